/*
 * Stand-in for the Google Analytics service's tracker, which this build cannot have. Hits are
 * written to the log under the tracking ID instead of being sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(hit);
        params.put("&cd", screenName);
        Log.d("Analytics", trackingId + " " + params);
    }
}
