/*
 * Stands in for the Cordova host in tests. Each instance owns a Robolectric Activity, a
 * CordovaInterface over it, an ImagingPlugin wired to that interface and one CallbackContext for
 * the plugin's answer. Static helpers open the activity a screen last started and pass a finished
 * screen's result back. Others write synthetic pictures and read them back with OpenCV.
 */
package com.soldavia.imaging;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;

/**
 * Does the Cordova host's part for the tests, as the README's example does, and writes their
 * pictures with OpenCV.
 */
final class Host {
    static {
        // Loads OpenCV once, before any helper builds a Mat or touches Imgcodecs.
        OpenCVLoader.initDebug();
    }

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final CordovaInterface cordova = new CordovaInterface(activity);
    final ImagingPlugin imaging = new ImagingPlugin();
    final CallbackContext answer = new CallbackContext();

    Host() {
        // The plugin must have cordova set before execute, since the tests see it start the review
        // screen from this host's activity.
        imaging.cordova = cordova;
    }

    /** Calls ImagingPlugin.execute on the file and opens the review screen it asks for. */
    ImageMainActivity review(File picture) throws JSONException {
        return review(Uri.fromFile(picture).toString());
    }

    ImageMainActivity review(String uri) throws JSONException {
        imaging.execute("open", new JSONArray().put(uri), answer);
        // The review screen is started for result from the host activity, so that is where it is
        // picked up.
        return open(activity, ImageMainActivity.class);
    }

    /** Opens the activity that `from` started last. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // getNextStartedActivityForResult takes the recorded start off the list. A second call
        // returns the next start, so each started screen can be opened only once.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of a finished screen back to the one that started it. */
    static void returnResult(Activity from, Activity to) {
        // The finished screen's own intent serves as the request, alongside its recorded result
        // code and data.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** A grey picture; with corners (x0,y0 .. x3,y3), a white quadrilateral on it. */
    static File picture(File file, int width, int height, int grey, int... corners) {
        // Mat takes rows (height) before columns (width); all three channels hold the same grey
        // value.
        Mat mat = new Mat(height, width, CvType.CV_8UC3, new Scalar(grey, grey, grey));
        // Any count other than eight values, none included, leaves the picture plain grey.
        if (corners.length == 8) {
            Point[] points = new Point[4];
            for (int i = 0; i < 4; i++) points[i] = new Point(corners[2 * i], corners[2 * i + 1]);
            Imgproc.fillConvexPoly(mat, new MatOfPoint(points), new Scalar(255, 255, 255));
        }
        Imgcodecs.imwrite(file.getPath(), mat);
        return file;
    }

    static Mat read(File file) {
        // Reads as one channel, so get returns a single value per pixel.
        return Imgcodecs.imread(file.getPath(), Imgcodecs.IMREAD_GRAYSCALE);
    }
}
