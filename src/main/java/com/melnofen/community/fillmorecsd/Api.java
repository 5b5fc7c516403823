package com.melnofen.community.fillmorecsd;

import com.android.volley.Request;

import java.util.Map;

import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's calls to its organization's server, beside the shared ones.
 */
public class Api extends net.dorrilin.common.Api {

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
}
