package net.dorrilin.common;

import android.content.Context;
import android.util.Log;

/**
 * The app's log, under one tag.
 */
public class PLLog {

    private static final String TAG = "PL";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    /**
     * Logs under the screen's name as well.
     */
    public static void error(Context context, String message, Exception e) {
        Log.e(TAG, (context == null ? "" : context.getClass().getSimpleName() + ": ") + message, e);
    }
}
