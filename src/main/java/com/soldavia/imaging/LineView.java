/*
 * Draws one fixed green line, 3 dp wide, between the coordinates given at construction each time
 * the view draws.
 */
package com.soldavia.imaging;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

public class LineView extends View {
    Paint paint = new Paint();
    private float endX;
    private float endY;
    private float startX;
    private float startY;
   
   public LineView(Context context, float xStart, float yStart, float xEnd, float yEnd) 
   {
      super(context);
      paint.setColor(Color.GREEN);
      paint.setStyle(Paint.Style.STROKE); //Change the style to stroke instead of the default (fill)
      paint.setStrokeWidth(dpToPixels(3, context));
      this.endX = xEnd;
      this.endY = yEnd;
      this.startX = xStart;
      this.startY = yStart;
   }

   @Override
   public void onDraw(Canvas canvas)
   {
      canvas.drawLine(startX, startY, endX, endY, paint);
   }
   public int dpToPixels(int dp, Context context){
   	    // Scales by the horizontal physical dpi over DENSITY_DEFAULT (160), not the density
   	    // bucket; 3 dp at 320 xdpi gives 6 pixels.
   	    float density = context.getResources().getDisplayMetrics().xdpi;
   	    return Math.round(((float)dp * (density / DisplayMetrics.DENSITY_DEFAULT)));
   }
}
