package com.melnofen.community.fillmorecsd;

import com.android.volley.Request;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's calls to its organization's server, beside the shared ones.
 */
public class Api extends net.dorrilin.common.Api {

    private static final Set<Integer> adImpressions = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * The IDs of a mash's entries, newest first, with the server's maxAge.
     */
    public static VolleyFuture<JSONObject> FeedEntryIDsGet(int mashID, VolleyFuture<JSONObject> future) {
        return organizationCall(Request.Method.GET, "/api/mashes/" + mashID + "/entryIDs", null, future);
    }

    /**
     * The entries named by the map's keys that changed after the date beside each ("0" for all).
     */
    public static VolleyFuture<JSONArray> FeedEntriesGet(Map<String, String> modifiedDates, VolleyFuture<JSONArray> future) {
        return organizationCall(Request.Method.POST, "/api/entries", modifiedDates, future);
    }

    /**
     * Reports an event of an ad. An impression is reported once per ad until clearAdImpressions.
     *
     * @return the call's future, or null when nothing was sent.
     */
    public static VolleyFuture<JSONObject> AdvertisementTrackEvent(Advertisement.Event event, int adID) {
        if (event == Advertisement.Event.IMPRESSION && !adImpressions.add(adID)) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("event", event.name());
        return organizationCall(Request.Method.POST, "/api/ads/" + adID + "/events", params, new VolleyFuture<JSONObject>());
    }

    public static void clearAdImpressions() {
        adImpressions.clear();
    }
}
