/*
 * Static helpers used across the screens. The session helpers keep the virtual host, token, login
 * ID, organization name and permissions in SettingsManager. The freshness helpers store a
 * timestamp for each resource and key. Other helpers place ads, run work in the background or on
 * the main thread, send local broadcasts, build dialogs, move maps, send analytics hits and
 * convert JSON and text. Api builds its URLs and Authorization header from getVirtualHost and
 * getAuthToken, so setVirtualHost and setAuthToken decide where later calls go and who they are
 * sent as.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dorrilin.common.model.Advertisement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by every screen.
 */
public class PLUtil {

    /**
     * A cached pool starts threads as needed and reuses idle ones, so tasks passed to execute run
     * at the same time, in no set order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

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
     * How much of a map typeSafeCast checks: FIRST checks its first entry.
     */
    public enum TypeCheck {
        FIRST
    }

    /**
     * Data fetched from the server, each kept for its own time before it is stale.
     */
    public enum Resource {
        /**
         * Fifteen minutes: 15 × 60 × 1000 = 900,000 ms.
         */
        FEED_ENTRY_IDS(15 * 60 * 1000L),
        /**
         * One hour, 3,600,000 ms. The L suffix makes the product a long, like the field.
         */
        FEED_ENTRIES(60 * 60 * 1000L);

        /**
         * isResourceStale compares this against the time that has passed since setUpdatedTime last
         * ran for the same resource and key.
         */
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

    /**
     * Null when no token is stored; organizationCall then sends no Authorization header.
     */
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

    /**
     * Chooses the organization's server. What was known of the last one's settings is dropped.
     */
    public static void setVirtualHost(String virtualHost) {
        SettingsManager.setString(Setting.VirtualHost, virtualHost);
        // The login-required flag belongs to the previous host, so it is removed; otherwise the
        // new host could be read with the old host's answer.
        SettingsManager.remove(Setting.LoginRequired);
    }

    public static void setLoginID(String loginID) {
        SettingsManager.setString(Setting.LoginID, loginID);
    }

    public static void setMyAccountID(int accountID) {
        // The int is widened to a long without loss.
        SettingsManager.setLong(Setting.MyAccountID, accountID);
    }

    public static void addPermissionsFromJson(JSONObject json) {
        // An absent or non-array "permissions" value makes optJSONArray return null, which stores
        // an empty list.
        SettingsManager.setStringList(Setting.Permissions, stringListFromJSONArray(json.optJSONArray("permissions")));
    }

    public static void setReachDomainUrl(String url) {
        SettingsManager.setString(Setting.ReachDomainUrl, url);
    }

    /**
     * Blocks while it asks the host, so it is meant for background threads.
     */
    public static boolean isHostReachable(String virtualHost) {
        try {
            // Only the stored scheme and the bare host root are used, not an API path.
            URL url = new URL(SettingsManager.getString(Setting.ApiScheme, "https") + "://" + virtualHost + "/");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // If no connection is made within 5000 ms, an IOException is raised, which returns
            // false.
            connection.setConnectTimeout(5000);
            // Any HTTP status, including an error code, counts as reachable. Only a failure to
            // connect or read, raised as an IOException, returns false.
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    //endregion

    //region *** Mashes ***

    /**
     * The name under which a mash's settings are kept; mash 1 is the news.
     */
    public static String MashName(int mashID) {
        // Mash 3, for example, gives "mash3", and ArticleViewPager then reads its IDs from
        // "mash3_entries".
        return mashID == 1 ? "news" : "mash" + mashID;
    }

    /**
     * Ads follow every frequency articles: with 5, at positions 5, 11, 17 and on. Every location
     * places them alike.
     */
    public static int generateAdvertisementIndex(int adIndex, int frequency, Advertisement.Location location) {
        // Each earlier ad takes up a slot, so ad n comes after (n + 1) × frequency articles plus
        // the n ads before it. With frequency 3, ads 0, 1 and 2 land at 3, 7 and 11. A frequency
        // of 0 puts ad n at position n.
        return (adIndex + 1) * frequency + adIndex;
    }

    //endregion

    //region *** Freshness ***

    private static Setting updatedTimeSetting(Resource resource, String key) {
        // One timestamp per resource and key. FEED_ENTRY_IDS with key "news", for example, uses
        // "updated_FEED_ENTRY_IDS_news".
        return Setting.fromKey("updated_" + resource.name() + "_" + key);
    }

    public static boolean isResourceStale(Resource resource, String key) {
        // A resource that was never marked, or was cleared, reads 0 and so counts as stale.
        long updated = SettingsManager.getLong(updatedTimeSetting(resource, key), 0);
        // Example: FEED_ENTRY_IDS marked 20 minutes ago gives 1,200,000 > 900,000, so it is stale;
        // marked 10 minutes ago, it is fresh. The test is strict, so at exactly maxAge the
        // resource is still fresh.
        return System.currentTimeMillis() - updated > resource.maxAgeMillis;
    }

    public static void setUpdatedTime(Resource resource, String key) {
        SettingsManager.setLong(updatedTimeSetting(resource, key), System.currentTimeMillis());
    }

    public static void clearUpdatedTime(Resource resource, String key) {
        // With the time removed, the next isResourceStale returns true, which forces a fetch.
        SettingsManager.remove(updatedTimeSetting(resource, key));
    }

    //endregion

    //region *** Tasks and Broadcasts ***

    public static void executeSerialAsyncTask(AsyncTask<Void, ?, ?> task) {
        // Tasks sent here run one at a time, in the order given, on AsyncTask's process-wide
        // serial executor, so they also wait behind any other task that uses it.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static boolean isNetworkOn() {
        ConnectivityManager manager = (ConnectivityManager) PLApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as off; a network that exists but
        // is not connected also counts as off.
        return info != null && info.isConnected();
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void executeOnMainThread(Runnable runnable) {
        // Posting always queues the runnable, even when called on the main thread, so it runs
        // after the current message has finished.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void sendBroadcast(Intent intent) {
        // The broadcast stays inside the app's process and reaches only receivers registered
        // through registerReceiver below.
        LocalBroadcastManager.getInstance(PLApplication.getContext()).sendBroadcast(intent);
    }

    public static void sendBroadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    public static void registerReceiver(BroadcastReceiver receiver, String action) {
        // Each call registers the receiver for one action; calling again with another action adds
        // a second filter.
        LocalBroadcastManager.getInstance(PLApplication.getContext()).registerReceiver(receiver, new IntentFilter(action));
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        // The receiver is removed from every action it was registered for.
        LocalBroadcastManager.getInstance(PLApplication.getContext()).unregisterReceiver(receiver);
    }

    //endregion

    //region *** Dialogs and Keyboard ***

    public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static ProgressDialog getProgressDialog(Context context, String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Indeterminate means the dialog shows a spinner rather than a progress amount.
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * Shows the soft keyboard for a focused view and hides it otherwise.
     */
    public static void updateKeyboardVisibility(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view.hasFocus()) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it, and the request only takes
            // effect while the view has focus.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //endregion

    //region *** Maps ***

    /**
     * Opens an address, or "latitude,longitude", in a maps app, marked with the label if given.
     */
    public static void viewAddress(String address, String label, Activity activity) {
        // Address "12 Main St" with label "Office", for example, becomes "12 Main St(Office)"
        // before it is encoded.
        String query = (label == null) ? address : address + "(" + label + ")";
        // geo:0,0 with a q parameter asks a maps app to search for the query rather than centre on
        // a point.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query))));
    }

    public static void zoomMapToFitMarkers(SupportMapFragment mapFragment, final List<Marker> markers) {
        // LatLngBounds.Builder throws when build is called with no points included, so an empty
        // list returns first.
        if (markers.isEmpty()) {
            return;
        }
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                for (Marker marker : markers) {
                    bounds.include(marker.getPosition());
                }
                // The 100 pixels of padding keep markers on the edge from touching the map's
                // border.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
            }
        });
    }

    //endregion

    //region *** Analytics ***

    public static void analyticsSendView(String screenName) {
        Map<String, String> hit = new HashMap<>();
        // The hit is a map of parameter names to values, and "&t" sets the hit type.
        hit.put("&t", "screenview");
        // The screen name is set on the tracker before sending, so the view hit carries it.
        PLApplication.getTracker().setScreenName(screenName);
        PLApplication.getTracker().send(hit);
    }

    public static void analyticsTrackEvent(Context context, String action) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "event");
        // The event category is the calling screen's simple class name, for example "Login".
        hit.put("&ec", context.getClass().getSimpleName());
        hit.put("&ea", action);
        PLApplication.getTracker().send(hit);
    }

    //endregion

    //region *** Collections and Text ***

    public static String join(Collection<?> values) {
        // Joins each value's toString with commas and no spaces or escaping. [1, 2, 3] gives
        // "1,2,3", and an empty collection gives "".
        return TextUtils.join(",", values);
    }

    public static <T> ArrayList<T> newArrayList(Collection<T> values) {
        // A new list, so adding to or removing from it does not change the given collection.
        return new ArrayList<>(values);
    }

    /**
     * @return the array, or null when the text is not one.
     */
    public static JSONArray parseJsonArray(String text) {
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            // Malformed text and text whose top-level value is not an array both return null.
            return null;
        }
    }

    public static List<String> stringListFromJSONArray(JSONArray array) {
        List<String> strings = new ArrayList<>();
        // A null array gives an empty list. Numbers and booleans become their text form.
        for (int i = 0; array != null && i < array.length(); i++) {
            strings.add(array.optString(i));
        }
        return strings;
    }

    /**
     * @throws JSONException when an element is not an object.
     */
    public static List<Map<String, String>> stringMapFromJSONArray(JSONArray array) throws JSONException {
        List<Map<String, String>> maps = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // A single element that is not an object throws, and no partial result is returned.
            JSONObject json = array.getJSONObject(i);
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value is converted with optString, so numbers become text and nested
                // objects become their JSON text.
                map.put(key, json.optString(key));
            }
            maps.add(map);
        }
        return maps;
    }

    /**
     * @throws ClassCastException when the entries checked are not of the given classes.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> typeSafeCast(Map<Object, Object> map, Class<K> keyClass, Class<V> valueClass, TypeCheck check) {
        // An empty map passes with nothing checked. Without FIRST, every entry is checked.
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            // cast throws ClassCastException on a mismatch; a null key or value passes, since cast
            // accepts null.
            keyClass.cast(entry.getKey());
            valueClass.cast(entry.getValue());
            // With FIRST, only the first entry the map's iterator yields is checked.
            if (check == TypeCheck.FIRST) {
                break;
            }
        }
        // The map is not copied. The same instance is returned under the new type, so entries put
        // in later are not checked.
        return (Map<K, V>) (Map<?, ?>) map;
    }

    /**
     * A label line over a value line, each in its colour and size resource.
     */
    public static CharSequence apply2LineStyle(String label, String value, int labelColorResId, int valueColorResId, int labelSizeResId, int valueSizeResId) {
        Context context = PLApplication.getContext();
        SpannableString text = new SpannableString(label + "\n" + value);
        // The label's spans include the newline. With the label "Date", split is 5, covering
        // "Date\n", and the value's spans start at index 5.
        int split = label.length() + 1;
        text.setSpan(new ForegroundColorSpan(context.getColor(labelColorResId)), 0, split, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(labelSizeResId)), 0, split, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(context.getColor(valueColorResId)), split, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(valueSizeResId)), split, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    public static boolean validateString(String value) {
        // Text that is only whitespace counts as empty: "  " fails and " a " passes.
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
