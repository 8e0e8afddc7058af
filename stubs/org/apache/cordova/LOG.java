/*
 * Stand-in for Cordova's LOG: writes to Android's log.
 */
package org.apache.cordova;

import android.util.Log;

public class LOG {
    /**
     * Always logs, unlike Cordova's LOG, which drops messages below its set log level.
     */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
