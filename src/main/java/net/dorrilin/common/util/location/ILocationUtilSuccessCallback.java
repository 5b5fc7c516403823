/*
 * Run by a LocationUtil broadcast receiver with the fix an update carries.
 */
package net.dorrilin.common.util.location;

import android.location.Location;

public interface ILocationUtilSuccessCallback {

    void run(Location location);
}
