/*
 * Checks three reusable views by driving them directly, with no activity. Synthetic multi-touch
 * events zoom a TouchImageView, and the scale is read back from its image matrix. HUDCanvasView is
 * rendered into an off-screen Bitmap whose pixels are inspected. SquareFrameLayout is measured
 * with unequal exact specs.
 */
package com.soldavia.camera.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.soldavia.imaging.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reusable views. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void touchImageViewZoomsOnAPinchAlsoAfterThePictureIsReplaced() {
        TouchImageView view = new TouchImageView(context, null);
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Gives the view its 400x400 size, so the pinch, centred on (200,200), falls inside it.
        view.layout(0, 0, 400, 400);
        pinch(view);
        float zoomed = scale(view);
        assertTrue("zoomed in: " + zoomed, zoomed > 1.1f);

        // The new bitmap has a different size. The second pinch must still raise the scale by more
        // than 10% over the first, which holds only if the earlier zoom was kept.
        view.setImageBitmap(Bitmap.createBitmap(50, 80, Bitmap.Config.ARGB_8888));
        pinch(view);
        assertTrue(scale(view) > zoomed * 1.1f);
    }

    private static float scale(TouchImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // MSCALE_X of the image matrix is the horizontal zoom factor, 1 for an untouched matrix.
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers 100px apart that move to 300px, then 340px apart. */
    private static void pinch(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, 150));
        // The pointer index is shifted into the action bits so this POINTER_DOWN names pointer 1.
        // The detector reports no scale until two pointers are down.
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 150));
        // With left 50 the fingers sit at 50 and 350, which is 300 apart against the starting 100
        // (150 and 250). The next move, with left 30, puts them 340 apart.
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 2, 50));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 2, 30));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 30));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 1, 30));
    }

    /** Pointers at x = left and x = 400 - left, on y = 200. */
    private static MotionEvent event(long down, int action, int pointers, float left) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 1 mirrors pointer 0 about x = 200, so the span changes while the focus stays
            // at (200,200).
            coords[i].x = i == 0 ? left : 400 - left;
            coords[i].y = 200;
        }
        // Every event shares the same downTime, which ties them into one gesture. The eventTime is
        // taken fresh on each call.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void hudCanvasViewDrawsFillThenBorderInsideThePaddingInOrder() {
        HUDCanvasView hud = new HUDCanvasView(context, null);
        hud.setPadding(10, 10, 10, 10);
        hud.layout(0, 0, 100, 80);
        Paint fill = new Paint();
        fill.setColor(Color.RED);
        Paint border = new Paint();
        border.setColor(Color.BLUE);
        border.setStrokeWidth(4);
        hud.addShape(new RectShape(), fill, border);
        Paint over = new Paint();
        over.setColor(Color.GREEN);
        hud.addShape(new OvalShape(), over, null);

        Bitmap drawn = draw(hud);
        // The test never sets this style, so addShape must have switched the border paint to
        // STROKE.
        assertEquals(Paint.Style.STROKE, border.getStyle());
        // Padding 10 puts the drawing area at x 10..90 and y 10..70. Pixel (10,15) lies under the
        // 4px blue stroke on its left edge, while (15,15) is just inside and shows the red fill.
        assertEquals(Color.BLUE, drawn.getPixel(10, 15));
        assertEquals(Color.RED, drawn.getPixel(15, 15));
        // (40,30) lies inside the oval added second, so green there shows shapes are drawn in the
        // order added, the oval above the rectangle.
        assertEquals(Color.GREEN, drawn.getPixel(40, 30));
        // (5,5) and (95,75) lie in the padding, which stays transparent (0).
        assertEquals(0, drawn.getPixel(5, 5));
        assertEquals(0, drawn.getPixel(95, 75));

        hud.clear();
        // After clear, the oval's pixel is transparent too, so no shape is left to draw.
        assertEquals(0, draw(hud).getPixel(40, 30));
    }

    private static Bitmap draw(View view) {
        // The bitmap takes the size set by layout. Without layout the width and height would be 0,
        // which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void squareFrameLayoutTakesTheLargerSpecOnBothAxes() {
        SquareFrameLayout square = new SquareFrameLayout(context, null);
        View child = new View(context);
        square.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        square.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // The specs give 100 wide by 200 high. Both axes take the larger value, 200, and the
        // MATCH_PARENT child follows to 200x200.
        assertEquals(200, square.getMeasuredWidth());
        assertEquals(200, square.getMeasuredHeight());
        assertEquals(200, child.getMeasuredWidth());
        assertEquals(200, child.getMeasuredHeight());
    }
}
