/*
 * Follows the review screen through round trips to the crop screen. Host stands in for the Cordova
 * host and writes a 400x300 grey picture with a white 240x180 rectangle whose corners the scanner
 * should find. Each test opens the review screen and clicks its buttons. It then opens the
 * activity that screen started with Host.open and hands the result back with Host.returnResult.
 * Finally it checks the intent extras, the file on disk or which views are visible.
 */
package com.soldavia.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.InGauge.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

/** From the review screen's crop button to the crop screen and back. */
@RunWith(RobolectricTestRunner.class)
public class CropFlowTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Corners of the white rectangle in file pixels, as x,y pairs clockwise from the top-left.
     */
    private static final int[] DOCUMENT = {80, 60, 320, 60, 320, 240, 80, 240};

    private File document(String name) throws Exception {
        return Host.picture(dir.newFile(name), 400, 300, 30, DOCUMENT);
    }

    @Test
    public void cropSendsTheCornersFoundMappedToTheView() throws Exception {
        ImageMainActivity screen = new Host().review(document("a.jpg"));
        View view = screen.findViewById(R.id.imageView2);
        screen.findViewById(R.id.btnICrop).performClick();
        // While the crop screen is open, the review screen hides Retry.
        assertEquals(View.GONE, screen.findViewById(R.id.btnIRetry).getVisibility());

        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        // isExpanded 0 marks a crop launched with the corners found, rather than the full
        // rectangle.
        assertEquals(0, crop.getIntExtra("isExpanded", -1));
        int width = crop.getIntExtra("imgWidth", 0), height = crop.getIntExtra("imgHeight", 0);
        assertEquals(view.getWidth(), width);
        assertEquals(view.getHeight(), height);
        // The corners arrive as "x,y" pairs joined by the letter s.
        String[] corners = crop.getStringExtra("corners").split("s");
        assertEquals(4, corners.length);
        // The expected view positions carry an offset of four times dpToPx(6) on both axes.
        int offset = 4 * screen.dpToPx(6);
        for (int i = 0; i < 8; i += 2) {
            // Each corner is scaled from file to view pixels; in a 200-wide view, for example, x
            // 80 becomes 40 plus the offset. The order is not assumed, so each corner is searched
            // among all four within 4px.
            double x = DOCUMENT[i] * width / 400.0 + offset, y = DOCUMENT[i + 1] * height / 300.0 + offset;
            boolean found = false;
            for (String corner : corners) {
                String[] xy = corner.split(",");
                found |= Math.abs(Double.parseDouble(xy[0]) - x) < 4 && Math.abs(Double.parseDouble(xy[1]) - y) < 4;
            }
            assertTrue("corner near " + x + "," + y + " in " + crop.getStringExtra("corners"), found);
        }

        ImageMainActivity plain = new Host().review(Host.picture(dir.newFile("b.jpg"), 400, 300, 30));
        plain.findViewById(R.id.btnICrop).performClick();
        // A plain grey picture yields no corners, which are sent as the literal string "null".
        assertEquals("null", shadowOf(plain).getNextStartedActivityForResult().intent.getStringExtra("corners"));
    }

    @Test
    public void confirmedCornersWarpTheFileToABlackAndWhiteDocument() throws Exception {
        File file = document("a.png");
        ImageMainActivity screen = new Host().review(file);
        screen.findViewById(R.id.btnICrop).performClick();
        ImageCropActivity crop = Host.open(screen, ImageCropActivity.class);
        crop.findViewById(R.id.btnProcessCropping).performClick();
        Host.returnResult(crop, screen);

        Mat warped = Host.read(file);
        // The warped file takes the rectangle's size in file pixels, 240x180, within 4px.
        assertEquals(240, warped.cols(), 4);
        assertEquals(180, warped.rows(), 4);
        Mat grey = new Mat();
        // inRange marks pixels from 1 to 254. A count of zero means the output holds only pure
        // black and pure white.
        Core.inRange(warped, new Scalar(1), new Scalar(254), grey);
        assertEquals(0, Core.countNonZero(grey));
        // After a crop the result shows in the zoomable touchimage instead of imageView2, and Save
        // appears.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.touchimage).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.imageView2).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnSave).getVisibility());
        ReviewScreenTest.assertSize(warped.cols(), warped.rows(), ReviewScreenTest.shown(screen, R.id.touchimage));
    }

    @Test
    public void expandReopensTheCropScreenWithTheFullRectangleOrTheCornersFound() throws Exception {
        ImageMainActivity screen = new Host().review(document("a.jpg"));
        screen.findViewById(R.id.btnICrop).performClick();
        ImageCropActivity crop = Host.open(screen, ImageCropActivity.class);
        String found = crop.getIntent().getStringExtra("corners");

        // Expand closes the crop screen with isExpanded toggled to 1. The review screen then
        // reopens it with "null" corners, which means the full rectangle.
        crop.findViewById(R.id.btnCropExpand).performClick();
        Host.returnResult(crop, screen);
        ImageCropActivity expanded = Host.open(screen, ImageCropActivity.class);
        assertEquals("null", expanded.getIntent().getStringExtra("corners"));
        assertEquals(1, expanded.getIntent().getIntExtra("isExpanded", -1));

        // Expanding again toggles back to 0. The reopened screen gets the first corners string
        // unchanged, so the review screen kept the corners it found.
        expanded.findViewById(R.id.btnCropExpand).performClick();
        Host.returnResult(expanded, screen);
        ImageCropActivity again = Host.open(screen, ImageCropActivity.class);
        assertEquals(found, again.getIntent().getStringExtra("corners"));
        assertEquals(0, again.getIntent().getIntExtra("isExpanded", -1));
    }

    @Test
    public void cancelledCropBringsTheButtonsBack() throws Exception {
        ImageMainActivity screen = new Host().review(document("a.jpg"));
        screen.findViewById(R.id.btnICrop).performClick();
        ImageCropActivity crop = Host.open(screen, ImageCropActivity.class);
        // Back cancels the crop. The review screen must restore Crop, Retry and Rotate and still
        // show the original 400x300 picture.
        crop.onBackPressed();
        Host.returnResult(crop, screen);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnICrop).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnIRetry).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnRotate).getVisibility());
        ReviewScreenTest.assertSize(400, 300, ReviewScreenTest.shown(screen, R.id.imageView2));
    }
}
