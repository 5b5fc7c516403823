/*
 * Turns framework location updates into local broadcasts and back into callbacks.
 * startLocationUpdates registers one static listener on each enabled provider and posts a timeout
 * on the main-thread handler. Each fix cancels that timeout, is cached, and is broadcast with the
 * location as an extra. If no fix comes in time, the timeout broadcasts the same action without
 * the extra. Receivers from createBroadcastReceiver then run the success or failure callback. All
 * state is static and shared, and send needs the context that startLocationUpdates stores, so
 * startLocationUpdates must run first.
 */
package net.dorrilin.common.util.location;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The device's location from the framework's LocationManager. Each fix, or a failure when none
 * comes in time, is sent as the local broadcast "LocationUtilBroadcastUpdate".
 */
public class LocationUtil {

    public static final String BROADCAST_UPDATE = "LocationUtilBroadcastUpdate";
    private static final String EXTRA_LOCATION = "location";
    /**
     * Thirty seconds. If no fix has arrived by then, a failure broadcast goes out.
     */
    private static final long TIMEOUT_MILLIS = 30000;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static LocationManager locationManager;
    private static Context context;
    private static Location lastKnownLocation;

    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastKnownLocation = location;
            // Any fix cancels the pending failure. Later fixes are still broadcast one by one, not
            // only the first.
            handler.removeCallbacks(timeout);
            send(location);
        }
    };

    private static final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // Sends an intent with no location extra, which receivers read as null and treat as
            // failure.
            send(null);
        }
    };

    public static BroadcastReceiver createBroadcastReceiver(final ILocationUtilSuccessCallback success, final ILocationUtilFailureCallback failure) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the extra is absent this is null, so the failure callback runs instead of
                // the success callback.
                Location location = intent.getParcelableExtra(EXTRA_LOCATION);
                if (location != null) {
                    success.run(location);
                } else {
                    failure.run();
                }
            }
        };
    }

    /**
     * Needs the location permission. Fixes come from every enabled provider.
     */
    @SuppressLint("MissingPermission")
    public static void startLocationUpdates(Context context) {
        // The application context is stored because send uses it later, after the caller's context
        // may be gone.
        LocationUtil.context = context.getApplicationContext();
        locationManager = (LocationManager) LocationUtil.context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            // A minimum time and distance of 0 ask for every update the provider gives, delivered
            // on the main looper. If no provider is enabled, nothing is requested and only the
            // timeout fires.
            locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        }
        handler.postDelayed(timeout, TIMEOUT_MILLIS);
    }

    public static void stopLocationUpdates() {
        // Cancels the timeout first, so no failure broadcast follows a stop. The null check lets
        // this run before any start.
        handler.removeCallbacks(timeout);
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
    }

    public static boolean hasLastKnownLocation() {
        return getLastKnownLocation() != null;
    }

    @SuppressLint("MissingPermission")
    public static Location getLastKnownLocation() {
        // Providers are asked only while nothing is cached. Each non-null result overwrites the
        // previous one, so the last enabled provider with a fix wins. After that, only
        // onLocationChanged replaces the value.
        if (lastKnownLocation == null && locationManager != null) {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    lastKnownLocation = location;
                }
            }
        }
        return lastKnownLocation;
    }

    private static void send(Location location) {
        Intent intent = new Intent(BROADCAST_UPDATE);
        // A null location leaves the intent without the extra, and that absence is the failure
        // signal.
        if (location != null) {
            intent.putExtra(EXTRA_LOCATION, location);
        }
        // Uses the context stored by startLocationUpdates, so this must not run before that
        // method.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
