/*
 * Run by a LocationUtil broadcast receiver when an update arrives without a location.
 */
package net.dorrilin.common.util.location;

public interface ILocationUtilFailureCallback {

    void run();
}
