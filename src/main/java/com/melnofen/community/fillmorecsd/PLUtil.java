package com.melnofen.community.fillmorecsd;

/**
 * The app's helpers: the shared ones, under the app's own package.
 */
public class PLUtil extends net.dorrilin.common.PLUtil {
}
