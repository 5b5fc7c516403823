/*
 * Sets up app-wide services when the process starts and exposes them through static getters.
 * onCreate registers Crashlytics through Fabric before setting its keys, stores the application
 * context and the Data database helper, and loads fonts. The context and helper getters return
 * null if read before onCreate has run.
 */
package net.dorrilin.common;

import android.app.NotificationManager;
import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.innovattic.font.TypefaceManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import io.fabric.sdk.android.Fabric;

import net.dorrilin.common.model.Data;

public class PLApplication extends MultiDexApplication {

    private static Context appContext;
    private static Data db;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        appContext = getApplicationContext();
        db = OpenHelperManager.getHelper(appContext, Data.class);

        Crashlytics.setString("virtual_host", PLUtil.getVirtualHost());
        Crashlytics.setUserIdentifier(PLUtil.getLoginID());
        // A missing commit string is recorded as the text "null" rather than passed as null.
        String gitCommit = getString(R.string.git_commit);
        Crashlytics.setString("commit", gitCommit == null ? "null" : gitCommit);

        TypefaceManager.initialize(appContext, R.xml.fonts);
    }

    public static Context getContext() {
        return appContext;
    }

    public static Data getHelper() {
        return db;
    }

    public static NotificationManager getNotificationManager() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static Tracker getTracker() {
        // The analytics tracker is created on the first request and reused after that.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.analytics);
        }
        return tracker;
    }
}
