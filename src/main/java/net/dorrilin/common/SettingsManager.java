/*
 * Reads and writes typed settings in one private shared preferences file named "settings", keyed
 * by each Setting's key. Integer sets are kept as string sets, and integer lists as comma-joined
 * text, so only the list form keeps order. Every write goes through apply(), which updates the
 * in-memory values at once and saves to disk in the background.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.SharedPreferences;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Stores settings in the app's shared preferences.
 */
public class SettingsManager {

    private static SharedPreferences preferences() {
        // Looked up on each call rather than held in a field, with the application context
        // supplying it.
        return PLApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String getString(Setting setting, String defaultValue) {
        return preferences().getString(setting.getKey(), defaultValue);
    }

    public static void setString(Setting setting, String value) {
        preferences().edit().putString(setting.getKey(), value).apply();
    }

    /**
     * @return the stored value, or null when there is none.
     */
    public static Boolean getBoolean(Setting setting) {
        // The contains check tells an absent value from a stored false; the false default is never
        // returned, since the key is known to be there.
        return preferences().contains(setting.getKey()) ? preferences().getBoolean(setting.getKey(), false) : null;
    }

    public static void setBoolean(Setting setting, boolean value) {
        preferences().edit().putBoolean(setting.getKey(), value).apply();
    }

    public static Set<Integer> getIntegerSet(Setting setting) {
        Set<Integer> values = new HashSet<>();
        for (String value : preferences().getStringSet(setting.getKey(), new HashSet<String>())) {
            // Each stored string must be a decimal integer, or Integer.valueOf throws
            // NumberFormatException.
            values.add(Integer.valueOf(value));
        }
        return values;
    }

    public static void setIntegerSet(Setting setting, Set<Integer> values) {
        Set<String> strings = new HashSet<>();
        for (Integer value : values) {
            strings.add(String.valueOf(value));
        }
        preferences().edit().putStringSet(setting.getKey(), strings).apply();
    }

    public static long getLong(Setting setting, long defaultValue) {
        return preferences().getLong(setting.getKey(), defaultValue);
    }

    public static void setLong(Setting setting, long value) {
        preferences().edit().putLong(setting.getKey(), value).apply();
    }

    public static void remove(Setting setting) {
        preferences().edit().remove(setting.getKey()).apply();
    }

    /**
     * Kept in order as comma-separated text.
     */
    public static List<Integer> getIntegerList(Setting setting) {
        List<Integer> values = new ArrayList<>();
        // An empty or absent value splits into no parts, giving an empty list; "3,1,2" gives [3,
        // 1, 2] in that order.
        for (String value : TextUtils.split(getString(setting, ""), ",")) {
            values.add(Integer.valueOf(value));
        }
        return values;
    }

    public static void setIntegerList(Setting setting, List<Integer> values) {
        setString(setting, TextUtils.join(",", values));
    }

    /**
     * Kept as JSON text.
     */
    public static void setStringList(Setting setting, List<String> values) {
        setString(setting, new JSONArray(values).toString());
    }
}
