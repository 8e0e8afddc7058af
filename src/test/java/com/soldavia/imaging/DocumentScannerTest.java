/*
 * Tests DocumentScanner's brightness and contrast filters on one-pixel bitmaps, and how it saves
 * pending edits. It also tests its perspective warp from view to file pixels and its corner
 * detection on pictures written by Host. Files are read back as greyscale, so each check compares
 * one value per pixel.
 */
package com.soldavia.imaging;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/** The scanner's rules that the review and crop screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DocumentScannerTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void brightnessClampsEachChannelAndContrastStretchesAboutTheMiddle() {
        Bitmap src = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, Color.rgb(250, 10, 128));
        // Brightness adds the amount to each channel and clamps to 0..255. With +10, 250 clamps to
        // 255; with -20, 10 clamps to 0.
        assertRgb(255, 20, 138, DocumentScanner.adjustBrightness(src, 10));
        assertRgb(230, 0, 108, DocumentScanner.adjustBrightness(src, -20));

        src.setPixel(0, 0, Color.rgb(200, 50, 128));
        assertRgb(200, 50, 128, DocumentScanner.adjustContrast(src, 0));
        // Contrast 100 pushes channels away from the middle: 200 goes to 255, 50 to 0 and 128 to
        // 129 within the 1 tolerance. Contrast -100 collapses every channel to 127.
        assertRgb(255, 0, 129, DocumentScanner.adjustContrast(src, 100));
        assertRgb(127, 127, 127, DocumentScanner.adjustContrast(src, -100));
    }

    private static void assertRgb(int r, int g, int b, Bitmap bitmap) {
        int pixel = bitmap.getPixel(0, 0);
        assertEquals(r, Color.red(pixel), 1);
        assertEquals(g, Color.green(pixel), 1);
        assertEquals(b, Color.blue(pixel), 1);
    }

    @Test
    public void saveCurrentImageWritesOnlyUnsavedEdits() throws Exception {
        File file = Host.picture(dir.newFile("a.png"), 20, 10, 100);
        String path = file.getPath();
        DocumentScanner scanner = new DocumentScanner(path);
        // With no edit pending, the save leaves the file's value at 100.
        scanner.saveCurrentImage(path);
        assertEquals(100, Host.read(file).get(5, 5)[0], 0);

        scanner.applyBrightness(50, true, path);
        scanner.saveCurrentImage(path);
        assertEquals(150, Host.read(file).get(5, 5)[0], 0);

        // The file is rewritten to 100 and saved again. It stays 100, so an edit already saved is
        // not written a second time.
        Host.picture(file, 20, 10, 100);
        scanner.saveCurrentImage(path);
        assertEquals(100, Host.read(file).get(5, 5)[0], 0);

        scanner.applyContrast(100, true, path);
        scanner.release();
        // After release, the pending contrast edit is dropped and the save leaves the file
        // unchanged.
        scanner.saveCurrentImage(path);
        assertEquals(100, Host.read(file).get(5, 5)[0], 0);
    }

    @Test
    public void warpSortsTheCornersAndScalesThemFromViewToFilePixels() throws Exception {
        // The document is 240x180 file pixels, shown in a view of half the file's size, with a
        // black outline near its top-left corner.
        double[] corners = {40, 30, 160, 30, 160, 120, 40, 120};
        // Each order lists the same four corners shuffled. The warp must sort them itself, since
        // every order must give the same output.
        for (int[] order : new int[][] {{0, 1, 2, 3}, {2, 0, 3, 1}, {3, 2, 1, 0}}) {
            ArrayList<Point> points = new ArrayList<>();
            for (int i : order) points.add(new Point(corners[2 * i], corners[2 * i + 1]));
            // The white rectangle spans 80..320 by 60..240 in the 400x300 file. The view corners
            // 40..160 by 30..120 in a 200x150 view map onto it by a factor of 2.
            String path = Host.picture(dir.newFile(Arrays.toString(order) + ".png"), 400, 300, 30,
                    80, 60, 320, 60, 320, 240, 80, 240).getPath();
            Mat picture = Imgcodecs.imread(path);
            // The outline spans file pixels (100,80) to (130,110). After the warp shifts by
            // (80,60) it sits at 20..50, so row 20, column 35 lies on its top edge and is black.
            // Pixels at (20,205) and (160,35) are plain white document.
            Imgproc.rectangle(picture, new Point(100, 80), new Point(130, 110), new Scalar(0, 0, 0), 2);
            Imgcodecs.imwrite(path, picture);

            new DocumentScanner().saveWarpedImage(path, points, 200, 150);
            Mat warped = Host.read(new File(path));
            assertEquals(240, warped.cols());
            assertEquals(180, warped.rows());
            assertEquals(0, warped.get(20, 35)[0], 0);
            assertEquals(255, warped.get(20, 205)[0], 0);
            assertEquals(255, warped.get(160, 35)[0], 0);
        }
    }

    @Test
    public void warpGivesASlantedDocumentTheLengthsOfItsEdges() throws Exception {
        // In view pixels, a rectangle turned by about 17 degrees, 104.4 by 52.2.
        ArrayList<Point> points = new ArrayList<>(Arrays.asList(
                new Point(40, 40), new Point(140, 70), new Point(125, 120), new Point(25, 90)));
        File file = Host.picture(dir.newFile("a.png"), 400, 300, 30);
        new DocumentScanner().saveWarpedImage(file.getPath(), points, 200, 150);
        Mat warped = Host.read(file);
        // The long edge is sqrt(100² + 30²) = 104.4 view pixels and the short one is sqrt(15² +
        // 50²) = 52.2. Doubled to file pixels they become 208.8 and 104.4, which the test expects
        // as 209 and 105.
        assertEquals(209, warped.cols());
        assertEquals(105, warped.rows());
    }

    @Test
    public void cornersComeFromTheLargestQuadAlsoWhenALargerShapeIsNoQuad() throws Exception {
        File file = Host.picture(dir.newFile("a.png"), 400, 300, 30, 220, 180, 320, 180, 320, 260, 220, 260);
        Mat picture = Imgcodecs.imread(file.getPath());
        // The triangle covers about 16100 pixels against the quad's 8000. It must be passed over
        // because it has no four corners.
        Imgproc.fillConvexPoly(picture, new MatOfPoint(new Point(20, 20), new Point(200, 30), new Point(40, 200)),
                new Scalar(255, 255, 255));
        Imgcodecs.imwrite(file.getPath(), picture);

        List<Point> corners = new DocumentScanner().detectCorners(file.getPath());
        // Compared as sets, so the order of the first four points does not matter.
        assertEquals(new HashSet<>(Arrays.asList(new Point(220, 180), new Point(320, 180), new Point(320, 260),
                new Point(220, 260))), new HashSet<>(corners.subList(0, 4)));
    }
}
