/*
 * A Cordova plugin that tells the JavaScript caller whether the GPS location provider is enabled,
 * answering "true" or "false" as a success string whatever the action name. execute saves its
 * callback context in a field so that onActivityResult can later answer through it, mapping a
 * cancelled, OK or other activity result to "false", "true" or "nothing".
 */
package com.brivono;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class GPSPlugin extends CordovaPlugin {
    /**
     * Replaced on every execute call, so only the newest caller gets activity results.
     */
    private CallbackContext callbackContext;
    private String status = "success";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Save the CallbackContext in a class variable so that it can be used in onActivityResult
        this.callbackContext = callbackContext;

        // getString(0) throws JSONException when args is empty, so such calls fail before any
        // reply.
        final String param0 = args.getString(0);

        Context mContext = cordova.getActivity().getApplicationContext();
        LocationManager mLocationManager = (LocationManager) this.cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location being on still gives
        // "false".
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            sendCallback("true", callbackContext);
        } else {
            sendCallback("false", callbackContext);
        }

        LOG.d("GPSPlugin", "EXECUTE " + param0);

        // return true to indicate that the action was successful
        return true;
    }

    private void sendCallback(String result, CallbackContext callbackContext) {
        // Each call in this class passes a non-empty literal, so it always takes the success
        // branch.
        if (result != null && result.length() > 0) {
            LOG.d("ImagingPlugin", "Callback " + result);
            callbackContext.success(result);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_CANCELED) {
            status = "false";
            sendCallback("false", this.callbackContext);
        }else if(resultCode == Activity.RESULT_OK){
            sendCallback("true", this.callbackContext);
        }else{
            sendCallback("nothing", this.callbackContext);
        }
    }
}
