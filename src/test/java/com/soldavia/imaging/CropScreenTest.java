/*
 * Opens ImageCropActivity directly with the extras the review screen sends: a corners string, a
 * view size of 272x335 and isExpanded. It then checks where the four handles sit, the LineView
 * edges drawn between them, and what each button or Back returns. Handle positions are read as
 * each handle view's centre, and edges are counted among the root layout's LineView children.
 * Results are read from the activity's shadow once it is finishing.
 */
package com.soldavia.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.InGauge.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crop screen as the review screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class CropScreenTest {
    /** Top-left, bottom-left, bottom-right, top-right, in view pixels. */
    private static final String CORNERS = "100.5,180s100,380s250,380s250,180";

    private static ImageCropActivity open(String corners, int expanded) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCropActivity.class)
                .putExtra("corners", corners).putExtra("imgWidth", 272).putExtra("imgHeight", 335)
                .putExtra("isExpanded", expanded);
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();
        // Runs anything posted to the main looper during setup, so handle positions and edges are
        // settled before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    @Test
    public void handlesSitOnTheCornersJoinedByFourGreenEdges() {
        ImageCropActivity crop = open(CORNERS, 0);
        // The corners string gives 100.5 here, which passes within assertCentre's 1px tolerance.
        assertCentre(crop, R.id.icTopLeft, 100, 180);
        assertCentre(crop, R.id.icBottomLeft, 100, 380);
        assertCentre(crop, R.id.icBottomRight, 250, 380);
        assertCentre(crop, R.id.icTopRight, 250, 180);

        ViewGroup root = crop.findViewById(R.id.root1CroppingRelative);
        assertEquals(4, edges(root).size());
        Bitmap drawn = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(drawn));
        // Each point is the midpoint of one edge. For example, (175,180) lies halfway between
        // top-left (100,180) and top-right (250,180), so green there shows that edge is drawn.
        assertEquals(Color.GREEN, drawn.getPixel(175, 180));
        assertEquals(Color.GREEN, drawn.getPixel(100, 280));
        assertEquals(Color.GREEN, drawn.getPixel(175, 380));
        assertEquals(Color.GREEN, drawn.getPixel(250, 280));
    }

    @Test
    public void nullOrCloseCornersGiveTheInsetRectangleAndAutocropIcon() {
        // Top-left and bottom-left 2px apart vertically.
        for (String corners : new String[] {"null", "100,180s100,182s250,380s250,180"}) {
            ImageCropActivity crop = open(corners, 0);
            // In both cases the handles fall back to the corners of the 272x335 image rectangle,
            // placed dpToPx(25) in from the root's top-left.
            int inset = crop.dpToPx(25);
            assertCentre(crop, R.id.icTopLeft, inset, inset);
            assertCentre(crop, R.id.icBottomLeft, inset + 272, inset);
            assertCentre(crop, R.id.icBottomRight, inset + 272, inset + 335);
            assertCentre(crop, R.id.icTopRight, inset, inset + 335);
            ImageButton expand = crop.findViewById(R.id.btnCropExpand);
            // getCreatedFromResId names the drawable the button was given: autocrop for the
            // fallback rectangle, expand when real corners were used.
            assertEquals(R.drawable.autocrop, shadowOf(expand.getDrawable()).getCreatedFromResId());
        }
        ImageButton expand = open(CORNERS, 0).findViewById(R.id.btnCropExpand);
        assertEquals(R.drawable.expand, shadowOf(expand.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void draggingAHandleMovesItRedrawsItsEdgesAndRebuildsTheCorners() {
        ImageCropActivity crop = open(CORNERS, 0);
        ViewGroup root = crop.findViewById(R.id.root1CroppingRelative);
        List<View> before = edges(root);
        View handle = crop.findViewById(R.id.icTopLeft);

        // The touch moves by (30,20), and the handle's centre moves from (100,180) to (130,200).
        // So the handle follows the drag's change, not the absolute touch position.
        touch(handle, MotionEvent.ACTION_DOWN, 200, 200);
        touch(handle, MotionEvent.ACTION_MOVE, 230, 220);
        // Runs the redraw posted during the move before the finger lifts.
        shadowOf(Looper.getMainLooper()).idle();
        touch(handle, MotionEvent.ACTION_UP, 230, 220);
        assertCentre(crop, R.id.icTopLeft, 130, 200);
        List<View> after = edges(root);
        assertEquals(4, after.size());
        // Removing the old edges leaves only new ones. Two remain, so the two edges meeting the
        // moved handle were replaced and the other two kept.
        after.removeAll(before);
        assertEquals(2, after.size());

        crop.findViewById(R.id.btnProcessCropping).performClick();
        Intent result = shadowOf(crop).getResultIntent();
        // After a drag the corners are rebuilt from the handles. Index 1 then holds the top-right
        // (250,180), not the second pair of the original string.
        assertEquals(130, result.getDoubleExtra("x0", 0), 1);
        assertEquals(200, result.getDoubleExtra("y0", 0), 1);
        assertEquals(250, result.getDoubleExtra("x1", 0), 1);
        assertEquals(180, result.getDoubleExtra("y1", 0), 1);
    }

    @Test
    public void confirmReturnsTheCorners() {
        ImageCropActivity crop = open(CORNERS, 0);
        crop.findViewById(R.id.btnProcessCropping).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        // Without a drag, the result repeats the string's corners in order and exactly, 100.5
        // included, hence delta 0.
        double[] expected = {100.5, 180, 100, 380, 250, 380, 250, 180};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[2 * i], result.getDoubleExtra("x" + i, -1), 0);
            assertEquals(expected[2 * i + 1], result.getDoubleExtra("y" + i, -1), 0);
        }
    }

    @Test
    public void expandReturnsCodeOneWithIsExpandedToggled() {
        for (int launched = 0; launched <= 1; launched++) {
            ImageCropActivity crop = open(CORNERS, launched);
            crop.findViewById(R.id.btnCropExpand).performClick();
            assertTrue(crop.isFinishing());
            // Expand finishes with result code 1, unlike RESULT_OK (-1) from confirm, so the
            // review screen can tell the two apart.
            assertEquals(1, shadowOf(crop).getResultCode());
            // The returned isExpanded is the flip of the launched value: 0 gives 1 and 1 gives 0.
            assertEquals(1 - launched, shadowOf(crop).getResultIntent().getIntExtra("isExpanded", -1));
        }
    }

    @Test
    public void backCancels() {
        ImageCropActivity crop = open(CORNERS, 0);
        crop.onBackPressed();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }

    private static void assertCentre(Activity crop, int id, double x, double y) {
        View handle = crop.findViewById(id);
        // getX and getY give the handle's left and top, so adding half its size yields its centre.
        assertEquals(x, handle.getX() + handle.getWidth() / 2, 1);
        assertEquals(y, handle.getY() + handle.getHeight() / 2, 1);
    }

    private static List<View> edges(ViewGroup root) {
        List<View> edges = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof LineView) edges.add(root.getChildAt(i));
        return edges;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down and event times are equal. It is recycled after
        // dispatch, so the view must not hold on to it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
