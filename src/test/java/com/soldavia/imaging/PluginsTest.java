package com.soldavia.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.InGauge.R;
import com.brivono.GPSPlugin;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void imagingExecuteOpensTheReviewScreenOnTheUri() throws Exception {
        Host host = new Host();
        // Any action name is accepted and execute returns true.
        assertTrue(host.imaging.execute("any", new JSONArray().put("file:///tmp/a.jpg"), host.answer));

        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(ImageMainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("file:///tmp/a.jpg", started.intent.getStringExtra("imageUri"));
        // Request code 800 is the one the onActivityResult calls below must pass.
        assertEquals(800, started.requestCode);
        // No answer is sent until the review screen's result comes back.
        assertNull(host.answer.getMessage());
    }

    @Test
    public void imagingAnswersHowTheScreenClosed() throws Exception {
        File picture = Host.picture(dir.newFile("a.jpg"), 40, 30, 120);
        assertEquals("true", closeWith(picture, R.id.btnSave));
        // Save answers "true" and Retry answers "false".
        assertEquals("false", closeWith(picture, R.id.btnIRetry));

        Host host = new Host();
        host.review(picture);
        // RESULT_FIRST_USER + 4 is a code neither button produces, and the plugin answers
        // "nothing" for it.
        host.cordova.onActivityResult(800, Activity.RESULT_FIRST_USER + 4, null);
        assertEquals("nothing", host.answer.getMessage());
    }

    private static String closeWith(File picture, int button) throws JSONException {
        Host host = new Host();
        ImageMainActivity screen = host.review(picture);
        screen.findViewById(button).performClick();
        assertTrue(screen.isFinishing());
        host.cordova.onActivityResult(800, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Every outcome here arrives as a success message, never as an error.
        assertFalse(host.answer.isError());
        return host.answer.getMessage();
    }

    @Test
    public void gpsAnswersWhetherTheProviderIsEnabled() throws Exception {
        Host host = new Host();
        assertEquals("true", gps(host, true));
        assertEquals("false", gps(host, false));

        GPSPlugin plugin = new GPSPlugin();
        plugin.cordova = host.cordova;
        CallbackContext answer = new CallbackContext();
        try {
            // An empty argument array makes execute throw JSONException before any answer is sent.
            plugin.execute("status", new JSONArray(), answer);
            fail("empty arguments must throw");
        } catch (JSONException expected) {
            assertNull(answer.getMessage());
        }
    }

    private static String gps(Host host, boolean enabled) throws JSONException {
        LocationManager locations = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        GPSPlugin plugin = new GPSPlugin();
        plugin.cordova = host.cordova;
        CallbackContext answer = new CallbackContext();
        // The argument here is "x", not "gps", yet the answer still follows the provider state set
        // just above.
        assertTrue(plugin.execute("status", new JSONArray().put("x"), answer));
        return answer.getMessage();
    }
}
