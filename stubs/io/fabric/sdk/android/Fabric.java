/*
 * Stand-in for the Fabric crash reporting service's starter, which this build cannot have. It only
 * remembers the kits it was given; nothing leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static List<Object> kits;

    public static void with(Context context, Object... kits) {
        Fabric.kits = Arrays.asList(kits);
    }
}
