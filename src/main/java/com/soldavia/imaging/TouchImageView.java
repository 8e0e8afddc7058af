/*
 * Zooms by feeding every touch to a scale detector, which multiplies one Matrix about the
 * gesture's focus and installs it as the image matrix. The zoom therefore builds up across pinches
 * and survives setImageBitmap.
 */
package com.soldavia.imaging;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms its picture about the fingers' focus on a pinch. The zoom is kept when
 * the picture is replaced.
 */
public class TouchImageView extends ImageView {
	private final Matrix zoom = new Matrix();
	private final ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With the MATRIX scale type the view draws with the image matrix exactly as given, rather
		// than deriving one from the bitmap and view sizes.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(zoom);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Returning true claims the whole gesture, so the view keeps getting the moves and the
		// second pointer of a pinch.
		return true;
	}
}
