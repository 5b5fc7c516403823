package net.dorrilin.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.dorrilin.common.model.Advertisement;

/**
 * Helpers shared by every screen.
 */
public class PLUtil {

    //region *** Types ***

    /**
     * The answer of a background load, given on the main thread.
     */
    public interface Callback<T> {

        void onSuccess(T result);

        void onError(Exception e);
    }

    public interface BitmapLoadedCallback {

        void bitmapLoaded(String url, Bitmap bitmap);
    }

    /**
     * Data fetched from the server, each kept for its own time before it is stale.
     */
    public enum Resource {
        FEED_ENTRY_IDS(15 * 60 * 1000L),
        FEED_ENTRIES(60 * 60 * 1000L);

        private final long maxAgeMillis;

        Resource(long maxAgeMillis) {
            this.maxAgeMillis = maxAgeMillis;
        }
    }

    //endregion

    //region *** Session ***

    public static String getVirtualHost() {
        return SettingsManager.getString(Setting.VirtualHost, null);
    }

    public static String getLoginID() {
        return SettingsManager.getString(Setting.LoginID, null);
    }

    public static String getAuthToken() {
        return SettingsManager.getString(Setting.AuthToken, null);
    }

    public static void setAuthToken(String token) {
        SettingsManager.setString(Setting.AuthToken, token);
    }

    public static String getOrgName() {
        return SettingsManager.getString(Setting.OrgName, null);
    }

    public static void setOrgName(String name) {
        SettingsManager.setString(Setting.OrgName, name);
    }

    //endregion

    //region *** Mashes ***

    /**
     * The name under which a mash's settings are kept; mash 1 is the news.
     */
    public static String MashName(int mashID) {
        return mashID == 1 ? "news" : "mash" + mashID;
    }

    /**
     * Ads follow every frequency articles: with 5, at positions 5, 11, 17 and on. Every location
     * places them alike.
     */
    public static int generateAdvertisementIndex(int adIndex, int frequency, Advertisement.Location location) {
        return (adIndex + 1) * frequency + adIndex;
    }

    //endregion

    //region *** Freshness ***

    private static Setting updatedTimeSetting(Resource resource, String key) {
        return Setting.fromKey("updated_" + resource.name() + "_" + key);
    }

    public static boolean isResourceStale(Resource resource, String key) {
        long updated = SettingsManager.getLong(updatedTimeSetting(resource, key), 0);
        return System.currentTimeMillis() - updated > resource.maxAgeMillis;
    }

    public static void setUpdatedTime(Resource resource, String key) {
        SettingsManager.setLong(updatedTimeSetting(resource, key), System.currentTimeMillis());
    }

    public static void clearUpdatedTime(Resource resource, String key) {
        SettingsManager.remove(updatedTimeSetting(resource, key));
    }

    //endregion

    //region *** Tasks and Broadcasts ***

    public static void executeSerialAsyncTask(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static boolean isNetworkOn() {
        ConnectivityManager manager = (ConnectivityManager) PLApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(PLApplication.getContext()).sendBroadcast(intent);
    }

    //endregion

    //region *** Analytics ***

    public static void analyticsSendView(String screenName) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        PLApplication.getTracker().setScreenName(screenName);
        PLApplication.getTracker().send(hit);
    }

    //endregion

    //region *** Collections and Text ***

    public static String join(Collection<?> values) {
        return TextUtils.join(",", values);
    }

    public static <T> ArrayList<T> newArrayList(Collection<T> values) {
        return new ArrayList<>(values);
    }

    public static boolean validateString(String value) {
        return value != null && value.trim().length() > 0;
    }

    public static boolean validateCollection(Collection<?> values) {
        return values != null && !values.isEmpty();
    }

    public static int getColor(int colorResId) {
        return PLApplication.getContext().getColor(colorResId);
    }

    //endregion
}
