/*
 * Drives a full pass through both plugins on a Robolectric activity. It opens a picture through
 * ImagingPlugin and plays the review and crop screens as a user would. It then relays the review
 * screen's result back through the CordovaInterface, asks GPSPlugin for the provider status and
 * prints each answer. Both plugins share the one host activity and CordovaInterface, and each gets
 * its cordova field set before execute. The order matters: the crop result must reach the review
 * screen before Save, and the review result must reach cordova before the answer is read.
 */
package com.InGauge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brivono.GPSPlugin;
import com.soldavia.imaging.ImageCropActivity;
import com.soldavia.imaging.ImageMainActivity;
import com.soldavia.imaging.ImagingPlugin;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: does the Cordova host's part for both plugins, under Robolectric. Run it as the README
 * says, with -Dexample.image naming a picture.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsExample {

    @Test
    public void run() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaInterface cordova = new CordovaInterface(host);

        ImagingPlugin imaging = new ImagingPlugin();
        imaging.cordova = cordova;
        CallbackContext imagingAnswer = new CallbackContext();
        // The example.image property must be set, since System.getProperty returns null without it
        // and new File(null) throws NullPointerException.
        String uri = Uri.fromFile(new File(System.getProperty("example.image"))).toString();
        imaging.execute("open", new JSONArray().put(uri), imagingAnswer);

        // Robolectric records started activities instead of showing them. The intent and request
        // code taken here build the review screen and route its result back later.
        ShadowActivity.IntentForResult launch = shadowOf(host).getNextStartedActivityForResult();
        System.out.println("Review screen started: " + launch.intent + " extras " + launch.intent.getExtras()
                + ", request code " + launch.requestCode);
        ImageMainActivity review = Robolectric.buildActivity(ImageMainActivity.class, launch.intent).setup().get();

        // Crop, confirm the corners on the crop screen, then Save, as a user would.
        review.findViewById(R.id.btnICrop).performClick();
        Intent cropIntent = shadowOf(review).getNextStartedActivityForResult().intent;
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.btnProcessCropping).performClick();
        // Delivers the crop screen's result code and intent to the review screen, so the picture
        // is warped before Save is clicked.
        shadowOf(review).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        review.findViewById(R.id.btnSave).performClick();

        // Passing the launch's own request code routes the result to the imaging plugin's waiting
        // callback.
        cordova.onActivityResult(launch.requestCode, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        System.out.println("ImagingPlugin answered: " + imagingAnswer.getMessage());

        GPSPlugin gps = new GPSPlugin();
        gps.cordova = cordova;
        CallbackContext gpsAnswer = new CallbackContext();
        // The tests show the answer is the string "true" or "false", following the GPS provider's
        // enabled state.
        gps.execute("status", new JSONArray().put("gps"), gpsAnswer);
        System.out.println("GPSPlugin answered: " + gpsAnswer.getMessage());
    }
}
