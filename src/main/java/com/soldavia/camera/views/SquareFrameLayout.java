/*
 * Measures as a frame layout, passing the larger of its two incoming measure specs as both the
 * width and the height spec.
 */
package com.soldavia.camera.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {
    public SquareFrameLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }
    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int s = Math.max(wSpec, hSpec);  // force square
        super.onMeasure(s, s);
    }
}
