/*
 * Stand-in for Cordova's CordovaPlugin (the real framework is served only as AppCompat-based AARs
 * that cannot be built here): the members that this project's plugins use.
 */
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * There is no initialize or web view here, so the host sets cordova itself, which Cordova would do
 * while initializing the plugin.
 */
public class CordovaPlugin {
    /** Handed in by the host before execute is called. */
    public CordovaInterface cordova;

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
