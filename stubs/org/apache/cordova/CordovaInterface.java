/*
 * Stand-in for Cordova's CordovaInterface, the host's side of a plugin: it starts activities for a
 * plugin and hands their results back to that plugin.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

/**
 * A class built by the host around one activity, where Cordova's CordovaInterface is an interface.
 */
public class CordovaInterface {
    private final Activity activity;
    private CordovaPlugin activityResultCallback;

    public CordovaInterface(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Starts the activity from the host; its result goes to this plugin's onActivityResult. */
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        activityResultCallback = command;
        activity.startActivityForResult(intent, requestCode);
    }

    /** Called by the host activity with the result of an activity started above. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        CordovaPlugin callback = activityResultCallback;
        if (callback == null) return false;
        activityResultCallback = null;
        callback.onActivityResult(requestCode, resultCode, intent);
        return true;
    }
}
