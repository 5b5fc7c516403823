package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sponsor's ad, shown among a screen's items at the frequency the server gives for its location.
 */
public class Advertisement {

    /**
     * Where ads are shown.
     */
    public enum Location {
        NEWS
    }

    /**
     * What is reported about an ad.
     */
    public enum Event {
        IMPRESSION
    }

    private static final Map<Location, Integer> frequencies = new HashMap<>();
    private static final Map<String, PLUtil.Callback<List<Advertisement>>> callbacks = new HashMap<>();

    private int id;
    private String title;
    private String sponsorName;
    private String imageUrl;
    private String thumbnailImageUrl;
    private String url;

    //region *** Loading ***

    /**
     * Loads the ads of a location and their frequency. The callback is called on the main thread
     * unless cancelLoadAdvertisementsCallback is called with the same tag first.
     */
    public static void loadAdvertisementsFromServer(final PLUtil.Callback<List<Advertisement>> callback, final Location location, final String tag) {
        callbacks.put(tag, callback);
        Api.AdvertisementsGet(location, new VolleyFuture<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                super.onResponse(json);
                JSONObject frequency = json.optJSONObject("frequency");
                frequencies.put(location, frequency == null ? 0 : frequency.optInt(location.name()));
                if (callbacks.remove(tag, callback)) {
                    callback.onSuccess(fromJSON(json.optJSONArray("ads")));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                if (callbacks.remove(tag, callback)) {
                    callback.onError(error);
                }
            }
        });
    }

    public static void cancelLoadAdvertisementsCallback(String tag) {
        callbacks.remove(tag);
    }

    /**
     * @return how many items come between two ads, or 0 for no ads.
     */
    public static int getFrequency(Location location) {
        Integer frequency = frequencies.get(location);
        return frequency == null ? 0 : frequency;
    }

    private static List<Advertisement> fromJSON(JSONArray array) {
        List<Advertisement> ads = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            Advertisement ad = new Advertisement();
            ad.id = json.optInt("id");
            ad.title = json.optString("title");
            ad.sponsorName = json.optString("sponsorName");
            ad.imageUrl = json.optString("imageUrl");
            ad.thumbnailImageUrl = json.optString("thumbnailImageUrl");
            ad.url = json.optString("url");
            ads.add(ad);
        }
        return ads;
    }

    //endregion

    /**
     * Opens the sponsor's page.
     */
    public static Intent viewDetailIntent(Context context, Advertisement ad) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(ad.url));
    }

    //region *** Getters ***

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    //endregion
}
