/*
 * Stand-in for the Crashlytics crash reporting service, which this build cannot have. It keeps the
 * keys and user identifier that a crash report would carry, in memory only; nothing is sent.
 */
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

    private static final Map<String, String> keys = new HashMap<>();

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        keys.put("user_identifier", identifier);
    }
}
