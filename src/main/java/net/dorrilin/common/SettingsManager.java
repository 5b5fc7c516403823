package net.dorrilin.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores settings in the app's shared preferences.
 */
public class SettingsManager {

    private static SharedPreferences preferences() {
        return PLApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String getString(Setting setting, String defaultValue) {
        return preferences().getString(setting.getKey(), defaultValue);
    }

    public static void setString(Setting setting, String value) {
        preferences().edit().putString(setting.getKey(), value).apply();
    }
}
