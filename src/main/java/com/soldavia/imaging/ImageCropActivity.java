/*
 * Lets the user adjust four crop corners over an image and returns them to the calling activity.
 * onCreate reads a corner string, the image size and an expanded flag from the intent extras, then
 * setupControls calls placeHandles, which positions four handle images and has drawEdges join them
 * with LineViews. onTouch drags a handle by changing its layout margins, redraws that handle's two
 * edges on each move and rebuilds the corners field when the finger lifts. The process button
 * returns the corners with RESULT_OK, the expand button returns a flipped flag with
 * RESULT_FIRST_USER, and back returns RESULT_CANCELED.
 */
package com.soldavia.imaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.InGauge.R;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class ImageCropActivity extends Activity implements View.OnTouchListener {
    /**
     * Lines drawn between neighbouring handles; each is removed from rootLayout before its
     * replacement is added, so one view per edge stays in the layout.
     */
    private LineView topEdge = null;
    private LineView rightEdge = null;
    private LineView leftEdge = null;
    private LineView bottomEdge = null;


    private ViewGroup rootLayout;
    private ImageView topLeftHandle;
    private ImageView topRightHandle;
    private ImageView bottomLeftHandle;
    private ImageView bottomRightHandle;

    /**
     * Placeholder pixel values; onCreate replaces them with dpToPx(47) and dpToPx(24), so the
     * offset is about half the handle size and shifting a handle back by it centres the handle on
     * its corner.
     */
    private int handleOffset = 75;
    private int handleSize = 150;

    /**
     * Distance from the touch point to the dragged handle's margins, set on ACTION_DOWN and
     * subtracted on each ACTION_MOVE so the handle keeps the grabbed spot under the finger.
     */
    private int dragOffsetX,dragOffsetY;

    /**
     * The current four corners: set by placeHandles, rebuilt on each finger lift, and read by the
     * process button.
     */
    private List<Point> corners;

    /**
     * Image size in pixels from the extras; it sizes the fallback rectangle and bounds touch
     * clamping, which is skipped while a value stays 1 or less.
     */
    private double imageWidth = 1;
    private double imageHeight = 1;
    private final int initialOffset = 0;
    /**
     * Expanded flag, 0 or 1 from the extras; placeHandles sets it to 1 when it falls back to the
     * full rectangle, and setupControls checks it afterwards to change the expand button image.
     */
    private int expanded = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_croping_activity);

        // Example: with xdpi 320 the scale is 2, so handles become 94 px wide and the offset 48
        // px.
        handleSize = dpToPx(47);
        System.out.println("dcs024 "+dpToPx(24));
        System.out.println("dcs025 "+dpToPx(25));
        handleOffset = dpToPx(24);

        System.out.println("dcs1 "+handleSize);

        System.out.println("dcs2 "+pxToDp(150));
        System.out.println("dcs3 "+pxToDp(20));
        System.out.println("dcs4 "+pxToDp(8));
        System.out.println("dcs5 "+pxToDp(75));

        Intent intent = getIntent();
        if(intent != null)  intent.getExtras();

        // The intent must carry extras holding a corners string; a missing int extra reads as 0.
        String strcorners = getIntent().getExtras().getString("corners");
        imageHeight = getIntent().getExtras().getInt("imgHeight") +0.0;
        imageWidth = getIntent().getExtras().getInt("imgWidth") +0.0;
        expanded =getIntent().getExtras().getInt("isExpanded");
        System.out.println("isExpanded "+expanded);

        // A corner string containing "null", or corners that fail the separation test, gives
        // setupControls null, so placeHandles uses the full-image rectangle.
        if(!strcorners.contains("null")){
            List<Point> corners = parseCorners(strcorners);
            if(areCornersSeparated(corners))
                setupControls(corners);
            else
                setupControls(null);
        }
        else setupControls(null);


        Toast.makeText(getApplicationContext(), "Drag the cricles to adjust cropping if needed", Toast.LENGTH_SHORT).show();
    }
    /**
     * Checks that certain corner pairs are not nearly aligned, returning false on the first
     * distance under 5. Only four ordered pairs reach a test: dx for (2,0) and (3,1), dy for (1,0)
     * and (3,2). Example: corner 0 at (10,10) and corner 1 at (200,12) give dy 2, so the corners
     * are rejected.
     */
    private boolean  areCornersSeparated(List<Point> cs)
    {
        for (int i = 0; i < cs.size(); i++)
            for (int j = 0; j < cs.size(); j++)
                if(i!=j)
                {
                    // Skips the pairs (0,3) and (1,2) in both orders.
                    if ((i != 0 || j != 3) && (i != 1 || j != 2) && (i != 2 || j != 1) && (i != 3 || j != 0))
                    {
                        double dx = Math.abs(cs.get(i).x - cs.get(j).x);
                        double dy = Math.abs(cs.get(i).y - cs.get(j).y);
                        System.out.println("i=" + i + " j=" + j + "  dx:" + dx + " dy:" + dy);
                        // True only when i is 2 or 3 and j is 0 or 1.
                        if((i!=0 && j!=2) && (i!=1 && j!=3))
                        {
                            if (dx < 5)
                                return false;
                        }
                        // True only when i is 1 or 3 and j is 0 or 2.
                        if((i!=0 && j!=1) && (i!=2 && j!=3))
                        {
                            if (dy < 5)
                                return false;
                        }
                    }
                }
        return true;
    }


    /**
     * Parses points written as x,y and joined by the letter s; for example "10,20s30,40" gives
     * (10,20) and (30,40). A part without a comma throws ArrayIndexOutOfBoundsException and a
     * non-numeric part throws NumberFormatException.
     */
    private List<Point> parseCorners(String cornersstr)
    {
        List<Point> cornerslst = new ArrayList<Point>();

        String [] ms = cornersstr.split("s");
        for(int i=0;i<ms.length;i++)
            cornerslst.add(new Point(Double.parseDouble(ms[i].split(",")[0]),Double.parseDouble(ms[i].split(",")[1])));
        return cornerslst;
    }
    /**
     * Places the handles before wiring the buttons, because placeHandles may set expanded to 1,
     * and the check at the end of this method reads it.
     */
    private void setupControls(List<Point> corners) {
        placeHandles(corners, false);


        Button btn = (Button)findViewById(R.id.btnProcessCropping);
        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                System.out.println("test");

                // Indices follow whichever list last filled corners: the placeHandles order
                // (handles top-left, bottom-left, bottom-right, top-right) or, after a drag, the
                // order top-left, top-right, bottom-left, bottom-right.
                returnIntent.putExtra("x0",ImageCropActivity.this.corners.get(0).x);
                returnIntent.putExtra("y0",ImageCropActivity.this.corners.get(0).y);

                returnIntent.putExtra("x1",ImageCropActivity.this.corners.get(1).x);
                returnIntent.putExtra("y1",ImageCropActivity.this.corners.get(1).y);

                returnIntent.putExtra("x2",ImageCropActivity.this.corners.get(2).x);
                returnIntent.putExtra("y2",ImageCropActivity.this.corners.get(2).y);

                returnIntent.putExtra("x3",ImageCropActivity.this.corners.get(3).x);
                returnIntent.putExtra("y3",ImageCropActivity.this.corners.get(3).y);

                setResult(Activity.RESULT_OK, returnIntent);

                Toast.makeText(getApplicationContext(), "Processing...",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        };

        btn.setOnClickListener(btnClickListener);

        ImageButton expandButton = (ImageButton) findViewById(R.id.btnCropExpand);
        expandButton.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Flips the value read again from the intent, not the field, so a fallback
                        // that set expanded to 1 does not change what is returned.
                        expanded =getIntent().getExtras().getInt("isExpanded");
                        System.out.println("isExpanded "+expanded);

                        if(expanded==0)
                            expanded=1;

                        else expanded=0;
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("isExpanded",expanded);
                        System.out.println("isExpanded "+expanded);
                        // RESULT_FIRST_USER lets the caller tell this isExpanded result apart from
                        // the RESULT_OK result that carries corner coordinates.
                        setResult(RESULT_FIRST_USER, returnIntent);
                        finish();
                    }
                });
        // Runs after placeHandles, so either an isExpanded extra of 1 or the full-image fallback
        // switches the button image.
        if(expanded==1)
            expandButton.setImageResource(R.drawable.autocrop);
    }

    /**
     * Positions each handle so its top-left sits handleOffset above and to the left of its corner,
     * then draws the edges and stores the list as corners. Uses the default rectangle when the
     * list is null, does not hold four points, or expandedCropping is true.
     */
    public void placeHandles(List<Point> corners, boolean expandedCropping)  {
        rootLayout = (ViewGroup) findViewById(R.id.root1CroppingRelative);
        int handleLength = handleSize;
        // fall back to the full image bounds when no usable corners were given
        if (corners == null || corners.size() != 4 || expandedCropping) {
            // Fallback rectangle offset by 25 dp; for example, at xdpi 160 with an 800 by 600
            // image it gives (25,25), (825,25), (825,625) and (25,625).
            corners = new ArrayList<Point>();
            corners.add(new Point(dpToPx(25), dpToPx(25)));
            corners.add(new Point(dpToPx(25) + imageWidth, dpToPx(25)));
            corners.add(new Point(dpToPx(25) + imageWidth, dpToPx(25) + imageHeight));
            corners.add(new Point(dpToPx(25), dpToPx(25) + imageHeight));
            expanded=1;
        }

        // Corner i goes to the handles in the order top-left, bottom-left, bottom-right,
        // top-right, and drawEdges pairs neighbours according to this mapping.
        topLeftHandle = (ImageView) rootLayout.findViewById(R.id.icTopLeft);
        // Each handle gets its own square LayoutParams of handleSize; sharing one instance would
        // tie the handles' margins together once onTouch edits them.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                handleLength, handleLength);
        topLeftHandle.setX((float)corners.get(0).x);
        topLeftHandle.setY((float) corners.get(0).y);
        topLeftHandle.setLayoutParams(params);
        topLeftHandle.setOnTouchListener(this);

        bottomLeftHandle = (ImageView) rootLayout.findViewById(R.id.icBottomLeft);
        bottomLeftHandle.setX((float)corners.get(1).x);
        bottomLeftHandle.setY((float) corners.get(1).y);
        params = new RelativeLayout.LayoutParams(
                handleLength, handleLength);
        bottomLeftHandle.setLayoutParams(params);
        bottomLeftHandle.setOnTouchListener(this);

        bottomRightHandle = (ImageView) rootLayout.findViewById(R.id.icBottomRight);
        bottomRightHandle.setX((float)corners.get(2).x);
        bottomRightHandle.setY((float) corners.get(2).y);
        params = new RelativeLayout.LayoutParams(
                handleLength, handleLength);
        bottomRightHandle.setLayoutParams(params);
        bottomRightHandle.setOnTouchListener(this);

        topRightHandle = (ImageView) rootLayout.findViewById(R.id.icTopRight);
        topRightHandle.setX((float)corners.get(3).x);
        topRightHandle.setY((float) corners.get(3).y);
        params = new RelativeLayout.LayoutParams(
                handleLength, handleLength);
        topRightHandle.setLayoutParams(params);
        topRightHandle.setOnTouchListener(this);

        // Only the views are shifted; the corner list itself keeps the unshifted points.
        topLeftHandle.setX(topLeftHandle.getX()-handleOffset);
        topLeftHandle.setY(topLeftHandle.getY()-handleOffset);

        topRightHandle.setX(topRightHandle.getX()-handleOffset);
        topRightHandle.setY(topRightHandle.getY()-handleOffset);

        bottomLeftHandle.setX(bottomLeftHandle.getX()-handleOffset);
        bottomLeftHandle.setY(bottomLeftHandle.getY()-handleOffset);

        bottomRightHandle.setX(bottomRightHandle.getX()-handleOffset);
        bottomRightHandle.setY(bottomRightHandle.getY()-handleOffset);


        // drawEdges reads the handle positions, so it must run after the shifts above.
        drawEdges(corners);
        this.corners = corners;
    }

    /**
     * Replaces the four edge lines in four blocks, each drawing two lines from one corner point to
     * its neighbouring handles, with handleOffset added back to each handle position. Each later
     * block removes a line the block before it added, so the final set is the left line from block
     * two, the bottom from block three, and the right and top from block four, forming the loop
     * top-left, bottom-left, bottom-right, top-right.
     */
    public void drawEdges(List<Point> corners)
    {
        // Removing the old views first keeps lines from an earlier call out of the layout.
        if(topEdge!=null)
            rootLayout.removeView(topEdge);

        if(leftEdge!=null)
            rootLayout.removeView(leftEdge);
        float x1 = (float)corners.get(0).x + 0;
        float y1 = (float)corners.get(0).y + 0;

        float x2 = (float)topRightHandle.getX()+topRightHandle.getWidth()/2;
        float y2 = (float)topRightHandle.getY()+topRightHandle.getHeight()/2;
        topEdge = new LineView(this, x1, y1,x2 + handleOffset,y2 + handleOffset);

        float x3 = (float)bottomLeftHandle.getX()+bottomLeftHandle.getWidth()/2;
        float y3 = (float) bottomLeftHandle.getY()+bottomLeftHandle.getHeight()/2;
        leftEdge = new LineView(this, x3+handleOffset, y3+handleOffset,x1,y1);

        rootLayout.addView(topEdge);
        rootLayout.addView(leftEdge);

        // The left line just added is discarded here and rebuilt below from the bottom-left
        // corner.
        if(leftEdge!=null)
            rootLayout.removeView(leftEdge);

        if(bottomEdge!=null)
            rootLayout.removeView(bottomEdge);

        x1 = (float)corners.get(1).x + 0;
        y1 = (float)corners.get(1).y + 0;

        x2 = (float)topLeftHandle.getX()+topLeftHandle.getWidth()/2;
        y2 = (float)topLeftHandle.getY()+topLeftHandle.getHeight()/2;
        leftEdge = new LineView(this, x1, y1,x2 + handleOffset,y2+ handleOffset);

        x3 = (float)bottomRightHandle.getX()+bottomRightHandle.getWidth()/2;
        y3 = (float) bottomRightHandle.getY()+bottomRightHandle.getHeight()/2;
        bottomEdge = new LineView(this, x3+handleOffset, y3+handleOffset,x1,y1);

        rootLayout.addView(leftEdge);
        rootLayout.addView(bottomEdge);



        if(bottomEdge!=null)
            rootLayout.removeView(bottomEdge);

        if(rightEdge!=null)
            rootLayout.removeView(rightEdge);
        x1 = (float)corners.get(2).x + 0;
        y1 = (float)corners.get(2).y + 0;

        x2 = (float)bottomLeftHandle.getX()+bottomLeftHandle.getWidth()/2;
        y2 = (float)bottomLeftHandle.getY()+bottomLeftHandle.getHeight()/2;
        bottomEdge = new LineView(this, x1, y1,x2 + handleOffset,y2+ handleOffset);

        x3 = (float)topRightHandle.getX()+topRightHandle.getWidth()/2;
        y3 = (float) topRightHandle.getY()+topRightHandle.getHeight()/2;
        rightEdge = new LineView(this, x3+handleOffset, y3+handleOffset,x1,y1);

        rootLayout.addView(bottomEdge);
        rootLayout.addView(rightEdge);



        if(rightEdge!=null)
            rootLayout.removeView(rightEdge);

        if(topEdge!=null)
            rootLayout.removeView(topEdge);
        x1 = (float)corners.get(3).x +0;
        y1 = (float)corners.get(3).y + 0;

        x2 = (float)bottomRightHandle.getX()+bottomRightHandle.getWidth()/2;
        y2 = (float)bottomRightHandle.getY()+bottomRightHandle.getHeight()/2;
        rightEdge = new LineView(this, x1, y1,x2 + handleOffset,y2 + handleOffset);

        x3 = (float)topLeftHandle.getX()+topLeftHandle.getWidth()/2;
        y3 = (float) topLeftHandle.getY()+topLeftHandle.getHeight()/2;
        topEdge = new LineView(this, x3+handleOffset, y3+handleOffset,x1,y1);

        rootLayout.addView(rightEdge);
        rootLayout.addView(topEdge);

    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Clamp bounds on raw screen coordinates; for example, a 1000 by 800 image with
        // slideMargin 160 limits X to 20..1160 and Y to 160..960.
        int calcImgRight = (int)imageWidth;
        int calcImgBottom = (int)imageHeight;

        int X = (int) event.getRawX();
        int Y = (int) event.getRawY();

        int slideMargin = 160;

        // keep the touch point within the image area plus a margin
        if(imageWidth>1){
            if(X > calcImgRight+slideMargin)
                X = calcImgRight+slideMargin;
            if(X < slideMargin/8)
                X = slideMargin/8;
        }
        if(imageHeight >1){
            if(Y > calcImgBottom+slideMargin)
                Y = calcImgBottom+slideMargin;
            if(Y < slideMargin)
                Y = slideMargin;
        }



        // Extra-finger down and up events are ignored, and the raw coordinates used always come
        // from the first pointer.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

                dragOffsetX = X - lParams.leftMargin;
                dragOffsetY = Y - lParams.topMargin;

                break;

            case MotionEvent.ACTION_UP: {

                if (view.getId() == R.id.icTopLeftRelative) {

                }

                if (view.getId() == R.id.icTopRightRelative) {

                }

                if (view.getId() == R.id.icBottomLeftRelative) {


                }

                if (view.getId() == R.id.icBottomRightRelative) {


                }
                // Corners are rebuilt from the current handle centres on every lift, whichever
                // handle was released, in the order top-left, top-right, bottom-left,
                // bottom-right.
                List<Point> cornerslst = new ArrayList<Point>();

                double x0 = bottomLeftHandle.getX()+bottomLeftHandle.getWidth()/2;
                double y0 = bottomLeftHandle.getY()+bottomLeftHandle.getHeight()/2;

                double x1 = topLeftHandle.getX()+topLeftHandle.getWidth()/2;
                double y1 = topLeftHandle.getY()+topLeftHandle.getHeight()/2;


                double x2 = topRightHandle.getX()+topRightHandle.getWidth()/2;
                double y2 = topRightHandle.getY()+topRightHandle.getHeight()/2;

                float x3 = (float)bottomRightHandle.getX()+bottomRightHandle.getWidth()/2;
                double y3 = bottomRightHandle.getY()+bottomRightHandle.getHeight()/2;
                cornerslst.add(new Point(x1,y1));
                cornerslst.add(new Point(x2,y2));
                cornerslst.add(new Point(x0,y0));


                cornerslst.add(new Point(x3,y3));

                corners = cornerslst;

                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_MOVE: {

                // The centre is taken from the new margins, which the handle's position shows only
                // after the next layout.
                float x = X - dragOffsetX + view.getTranslationX() + view.getWidth()/2 ;
                float y = Y - dragOffsetY + view.getTranslationY() + view.getHeight()/2;

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Example: a grab 30 px right of a 200 px left margin, with the finger now at raw
                // X 500, gives a new left margin of 470.
                layoutParams.leftMargin = X - dragOffsetX;
                layoutParams.topMargin = Y - dragOffsetY;
                layoutParams.rightMargin = -250;
                layoutParams.bottomMargin = -250;
                view.setLayoutParams(layoutParams);

                float x1, y1, x2, y2, x3, y3;

                // Only the dragged handle's two edges are rebuilt, from its new centre to the
                // neighbours' current centres; the other two lines stay as they are.
                if (view.getId() == R.id.icTopLeft) {
                    if(topEdge!=null)
                        rootLayout.removeView(topEdge);

                    if(leftEdge!=null)
                        rootLayout.removeView(leftEdge);

                    x1 = (float)topRightHandle.getX()+topRightHandle.getWidth()/2;
                    y1 = (float)topRightHandle.getY()+topRightHandle.getHeight()/2;
                    topEdge = new LineView(this, x, y,x1,y1);

                    x2 = (float)bottomLeftHandle.getX()+bottomLeftHandle.getWidth()/2;
                    y2 = (float) bottomLeftHandle.getY()+bottomLeftHandle.getHeight()/2;
                    leftEdge = new LineView(this, x2, y2,x,y);

                    rootLayout.addView(topEdge);
                    rootLayout.addView(leftEdge);

                }

                if (view.getId() == R.id.icTopRight) {

                    if(rightEdge!=null)
                        rootLayout.removeView(rightEdge);

                    if(topEdge!=null)
                        rootLayout.removeView(topEdge);
                    x3 = (float)bottomRightHandle.getX()+bottomRightHandle.getWidth()/2;
                    y3 = (float)bottomRightHandle.getY()+bottomRightHandle.getHeight()/2;
                    rightEdge = new LineView(this, x, y,x3,y3);

                    x2 = (float)topLeftHandle.getX()+topLeftHandle.getWidth()/2;
                    y2 = (float) topLeftHandle.getY()+topLeftHandle.getHeight()/2;
                    topEdge = new LineView(this, x2, y2,x,y);

                    rootLayout.addView(rightEdge);
                    rootLayout.addView(topEdge);
                }

                if (view.getId() == R.id.icBottomRight) {

                    if(bottomEdge!=null)
                        rootLayout.removeView(bottomEdge);

                    if(rightEdge!=null)
                        rootLayout.removeView(rightEdge);

                    x2 = (float)bottomLeftHandle.getX()+bottomLeftHandle.getWidth()/2;
                    y2 = (float)bottomLeftHandle.getY()+bottomLeftHandle.getHeight()/2;
                    bottomEdge = new LineView(this, x, y,x2,y2);

                    x1 = (float)topRightHandle.getX()+topRightHandle.getWidth()/2;
                    y1 = (float) topRightHandle.getY()+topRightHandle.getHeight()/2;
                    rightEdge = new LineView(this, x1, y1,x,y);

                    rootLayout.addView(bottomEdge);
                    rootLayout.addView(rightEdge);



                }
                if (view.getId() == R.id.icBottomLeft) {

                    if(leftEdge!=null)
                        rootLayout.removeView(leftEdge);

                    if(bottomEdge!=null)
                        rootLayout.removeView(bottomEdge);

                    x1 = (float)topLeftHandle.getX()+topLeftHandle.getWidth()/2;
                    y1 = (float)topLeftHandle.getY()+topLeftHandle.getHeight()/2;
                    leftEdge = new LineView(this, x, y,x1,y1);

                    x3 = (float)bottomRightHandle.getX()+bottomRightHandle.getWidth()/2;
                    y3 = (float)bottomRightHandle.getY()+bottomRightHandle.getHeight()/2;
                    bottomEdge = new LineView(this, x3, y3,x,y);

                    rootLayout.addView(leftEdge);
                    rootLayout.addView(bottomEdge);

                }


                break;
            }
        }

        rootLayout.invalidate();

        // Returning true consumes the gesture, so this view keeps receiving the move and up events
        // that follow ACTION_DOWN.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
    }
    @Override
    public void onBackPressed() {
        // Back returns RESULT_CANCELED with an empty intent, so the caller gets no corners.
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();


    }
    /**
     * Scales by the horizontal physical dpi over the 160 dpi baseline, not by the display density;
     * for example, at xdpi 480, 25 dp becomes 75 px.
     */
    public int dpToPx(int dp) {
        Context context = getApplicationContext();
        float px = dp * (context.getResources().getDisplayMetrics().xdpi / (float)DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * Inverse of dpToPx with the same xdpi scale, rounded; for example, 150 px at xdpi 480 gives
     * 50.
     */
    public int pxToDp(int px) {
        Context context = getApplicationContext();
        float dp = px / (context.getResources().getDisplayMetrics().xdpi / (float)DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(dp);
    }

}
