/*
 * Cordova bridge that takes the first string argument of any action as an image URI, opens
 * ImageMainActivity with it, and reports back through the callback saved by execute. The
 * activity's result code becomes "false" for cancel, "true" for OK, and "nothing" for anything
 * else.
 */
package com.soldavia.imaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class ImagingPlugin extends CordovaPlugin {
  private String lastResult = "success";
  private CallbackContext callbackContext;
  
  @Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
	// Saved so onActivityResult can answer the JavaScript call that opened the editor.
	this.callbackContext = callbackContext;
	
	String data = args.getString(0);
	
	Context context = cordova.getActivity().getApplicationContext();
    CharSequence text = "Hello " + data;
	int duration = Toast.LENGTH_SHORT;

	Toast toast = Toast.makeText(context, text, duration);
	    
	Intent intent = new Intent(context, ImageMainActivity.class);
	intent.putExtra("imageUri", data);
	// Registers this plugin to receive the activity result; request code 800 is not checked on
	// return.
	cordova.startActivityForResult(this, intent, 800);
	
	LOG.d("ImagingPlugin", "EXECUTE "+data);
	
	// Returns true for every action name, since action is never examined.
	return true;
		
  }
	
  private void sendResult(String data, CallbackContext callbackContext) {
	// Null or empty data becomes an error callback; the three strings passed in here are all
	// non-empty.
	if (data != null && data.length() > 0) {
	  LOG.d("ImagingPlugin", "Callback "+data);
	  callbackContext.success(data);
	} else {
	  callbackContext.error("Expected one non-empty string argument.");
	}
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, 
		                            Intent data){
      super.onActivityResult(requestCode, resultCode, data);
	  
	if (resultCode == Activity.RESULT_CANCELED) {
		lastResult = "false";
		sendResult(lastResult,callbackContext);
	} else if (resultCode == Activity.RESULT_OK) {
		sendResult("true",callbackContext);
		
	} else {
		sendResult("nothing",callbackContext);
	}
		
  }
  
}
