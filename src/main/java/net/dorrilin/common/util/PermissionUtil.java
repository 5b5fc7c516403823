package net.dorrilin.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Asks for a permission and runs what waits on the answer. An activity passes its
 * onRequestPermissionsResult on to processPermissionsResult.
 */
public class PermissionUtil {

    private static final int REQUEST_CODE = 200;
    private static final PermissionUtil instance = new PermissionUtil();

    private Runnable granted;
    private Runnable denied;

    public static PermissionUtil getInstance() {
        return instance;
    }

    public static void requestLocationPermission(Activity activity, Runnable granted) {
        requestLocationPermission(activity, granted, null);
    }

    /**
     * Runs granted at once when the location permission is held; otherwise asks for it.
     */
    public static void requestLocationPermission(Activity activity, Runnable granted, Runnable denied) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            granted.run();
            return;
        }
        instance.granted = granted;
        instance.denied = denied;
        activity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_CODE);
    }

    public void processPermissionsResult(String[] permissions, int[] grantResults) {
        Runnable next = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ? granted : denied;
        granted = null;
        denied = null;
        if (next != null) {
            next.run();
        }
    }
}
