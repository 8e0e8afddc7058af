/*
 * Draws a list of shapes, each with an optional outline, inside the view's padding. addShape wraps
 * a shape with its paints and appends it, and clear empties the list. onDraw shifts the canvas by
 * the padding, resizes every shape to the inner area and paints the shapes in the order they were
 * added.
 */
package com.soldavia.camera.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class HUDCanvasView extends View {

	private ArrayList<PaintedShape> shapes;

	public HUDCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shapes = new ArrayList<PaintedShape>();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int paddingL = getPaddingLeft();
		int paddingT = getPaddingTop();
		int paddingR = getPaddingRight();
		int paddingB = getPaddingBottom();

		int usableWidth = getWidth() - paddingL - paddingR;
		int usableHeight = getHeight() - paddingT - paddingB;

		canvas.save();
		canvas.translate(paddingL, paddingT);
		for (PaintedShape shape : shapes)
		{
			// Each shape is resized to the area inside the padding before every draw, and the
			// canvas is shifted by the padding.
			shape.getShape().resize(usableWidth, usableHeight);
			shape.draw(canvas);
		}
		canvas.restore();
	}

	public PaintedShape addShape(Shape shape, Paint fillPaint,
			Paint borderPaint)
	{
		PaintedShape c = new PaintedShape(shape, fillPaint, borderPaint);
		shapes.add(c);
		return c;
	}

	public void clear()
	{
		shapes.clear();
	}

	public class PaintedShape
	{

		private final Shape shape;
		private final Paint fillPaint;
		private final Paint strokePaint;

		public PaintedShape(Shape shape, Paint fillPaint, Paint strokePaint)
		{
			this.shape = shape;
			this.fillPaint = fillPaint;
			this.strokePaint = strokePaint;
			// The caller's own stroke Paint is switched to stroke style here, so any other use of
			// that same Paint object sees the change.
			if (this.strokePaint != null) this.strokePaint.setStyle(Paint.Style.STROKE);
		}

		public void draw(Canvas canvas)
		{
			// Fill is drawn before the outline so the border lies on top of it.
			shape.draw(canvas, fillPaint);
			if (strokePaint != null) shape.draw(canvas, strokePaint);

		}

		public Shape getShape()
		{
			return shape;
		}

	}
}
