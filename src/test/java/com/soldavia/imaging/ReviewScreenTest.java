/*
 * Drives ImageMainActivity under Robolectric on picture files written into a per-test temporary
 * folder, and checks which views show, the pixels on screen and in the file, and the activity
 * result. Each test writes a picture with Host.picture, opens it with Host.review, then acts
 * through clicks and the release helper. Pixels are read at the centre of the shown bitmap, or
 * from the file through Host.read, with small tolerances for lossy re-encoding.
 */
package com.soldavia.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.InGauge.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;

/** The review screen as ImagingPlugin opens it, on real picture files. */
@RunWith(RobolectricTestRunner.class)
public class ReviewScreenTest {
    /**
     * A fresh folder for each test, deleted afterwards, so tests can reuse the same file names.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void opensPlainAndWrappedUrisAndReviewModeOnTPttt() throws Exception {
        String uri = Uri.fromFile(Host.picture(dir.newFile("a.jpg"), 60, 40, 100)).toString();
        // Both forms must give the same screen: the plain file URI, and that URI inside a JSON
        // object under "path".
        for (String given : new String[] {uri, "{\"path\":\"" + uri + "\"}"}) {
            ImageMainActivity screen = new Host().review(given);
            assertSize(60, 40, shown(screen, R.id.imageView2));
            assertEquals(View.GONE, screen.findViewById(R.id.touchimage).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.btnICrop).getVisibility());
        }

        // A file name containing TPttt opens the touchimage view instead of imageView2, with crop
        // hidden and save shown.
        ImageMainActivity review = new Host().review(Host.picture(dir.newFile("aTPttt.jpg"), 60, 40, 100));
        assertSize(60, 40, shown(review, R.id.touchimage));
        assertEquals(View.VISIBLE, review.findViewById(R.id.touchimage).getVisibility());
        assertEquals(View.GONE, review.findViewById(R.id.imageView2).getVisibility());
        assertEquals(View.GONE, review.findViewById(R.id.btnICrop).getVisibility());
        assertEquals(View.VISIBLE, review.findViewById(R.id.btnSave).getVisibility());
    }

    @Test
    public void brightnessAndContrastBarsChainTheirEdits() throws Exception {
        ImageMainActivity screen = new Host().review(Host.picture(dir.newFile("a.jpg"), 60, 40, 100));
        View panel = screen.findViewById(R.id.loBright);
        screen.findViewById(R.id.btnConbright).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Starting from grey 100, the expected centre greys are: brightness 100 gives 250; adding
        // contrast 50 gives 255; then brightness 20, with contrast still at 50, gives 60.
        release(screen, R.id.seekBarBright, 100);
        assertEquals("100/100", ((TextView) screen.findViewById(R.id.txtvalbright)).getText().toString());
        assertGrey(250, shown(screen, R.id.imageView2));

        release(screen, R.id.seekBarContrast, 50);
        assertEquals("50/100", ((TextView) screen.findViewById(R.id.txtvalcontrast)).getText().toString());
        assertGrey(255, shown(screen, R.id.imageView2));

        release(screen, R.id.seekBarBright, 20);
        assertGrey(60, shown(screen, R.id.imageView2));

        screen.findViewById(R.id.btnloclose).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void refreshResetsTheBarsAndDropsTheEdits() throws Exception {
        File picture = Host.picture(dir.newFile("a.jpg"), 60, 40, 100);
        ImageMainActivity screen = new Host().review(picture);
        screen.findViewById(R.id.btnConbright).performClick();
        release(screen, R.id.seekBarBright, 100);
        release(screen, R.id.seekBarContrast, 50);

        // Refresh puts the bars back at brightness 50 and contrast 100, where the shown picture is
        // again grey 100.
        screen.findViewById(R.id.btnrefresh).performClick();
        assertEquals(50, ((SeekBar) screen.findViewById(R.id.seekBarBright)).getProgress());
        assertEquals(100, ((SeekBar) screen.findViewById(R.id.seekBarContrast)).getProgress());
        assertGrey(100, shown(screen, R.id.imageView2));

        // Rotate writes pending edits into the file, so a centre still near 100 shows that refresh
        // dropped the edits. (30, 20) is row and column, the centre of the turned 40-wide, 60-high
        // file.
        screen.findViewById(R.id.btnRotate).performClick();
        assertEquals(100, Host.read(picture).get(30, 20)[0], 3);
    }

    @Test
    public void rotateWritesPendingEditsThenTurnsTheFileClockwise() throws Exception {
        // A white band down the left side of a black picture.
        File picture = Host.picture(dir.newFile("a.jpg"), 60, 40, 0, 0, 0, 9, 0, 9, 39, 0, 39);
        ImageMainActivity screen = new Host().review(picture);
        screen.findViewById(R.id.btnConbright).performClick();
        release(screen, R.id.seekBarBright, 60);

        // A clockwise quarter turn makes the 60x40 file 40 wide and 60 high and moves the left
        // band to the top. Row 3 stays white at 255, while row 50, black before, reads about 90
        // from brightness 60, so the edit was written before turning.
        screen.findViewById(R.id.btnRotate).performClick();
        Mat file = Host.read(picture);
        assertEquals(40, file.cols());
        assertEquals(60, file.rows());
        assertEquals(255, file.get(3, 20)[0], 6);
        assertEquals(90, file.get(50, 20)[0], 6);
        assertSize(40, 60, shown(screen, R.id.imageView2));
    }

    @Test
    public void backDoesNothingRetryCancelsSaveConfirms() throws Exception {
        File picture = Host.picture(dir.newFile("a.jpg"), 60, 40, 100);
        ImageMainActivity screen = new Host().review(picture);
        // Back is ignored: only retry or save closes the screen.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.btnIRetry).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // A second screen on the same file, since the first one has finished.
        ImageMainActivity saved = new Host().review(picture);
        saved.findViewById(R.id.btnSave).performClick();
        assertTrue(saved.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(saved).getResultCode());
    }

    /** Moves the bar and lifts the finger from it. */
    static void release(Activity screen, int id, int progress) {
        // setProgress alone never calls onStopTrackingTouch, so the listener Robolectric recorded
        // is called by hand, as a finger lift would call it. With no listener set, this throws
        // NullPointerException.
        SeekBar bar = screen.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static Bitmap shown(Activity screen, int id) {
        // Throws ClassCastException unless the view holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
    }

    static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    private static void assertGrey(int grey, Bitmap bitmap) {
        // Only the centre pixel is sampled, and only red and blue are compared, within 3; this is
        // enough for a picture of uniform grey.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertEquals(grey, Color.red(pixel), 3);
        assertEquals(grey, Color.blue(pixel), 3);
    }
}
