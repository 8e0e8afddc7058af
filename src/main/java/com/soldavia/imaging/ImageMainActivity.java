/*
 * Shows a captured image full screen and lets the user change its brightness and contrast, rotate
 * it, crop it to four detected corners, and then review it before returning RESULT_OK or
 * RESULT_CANCELED. The cleaned path from the launching intent (convertedUri, kept as imagePath) is
 * the file that DocumentScanner reads and rewrites. Each edit reloads the view from that file. The
 * displayed size in imageWidth and imageHeight links two steps: corners detected in source pixels
 * are scaled to it before ImageCropActivity opens, and the warp later uses it when the cropped
 * corners come back. Every corner sent out is shifted by four times padding, and that shift is
 * subtracted again in onActivityResult.
 */
package com.soldavia.imaging;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.InGauge.R;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class ImageMainActivity extends Activity implements View.OnTouchListener{

	private TouchImageView touchImage;
	private Button cropButton, retryButton, saveButton;
	private ImageButton rotateButton, brightButton;

	/**
	 * Gap between the finger and the dragged view's margins, recorded on ACTION_DOWN so the view
	 * does not jump to the finger on the first move.
	 */
	private int touchOffsetX, touchOffsetY;
	private ViewGroup imageContainer;
	private DocumentScanner imageProcessor;

	/**
	 * Pixel size of imageView. The starting value of 1 keeps the scale arithmetic defined until a
	 * layout pass or focus change sets the real size.
	 */
	private int imageWidth = 1, imageHeight = 1;
	/**
	 * Hold the source image width and height from the last corner detection.
	 */
	private double scaleX = 1, scaleY = 1;

	private String imagePath;
	/**
	 * Corner string from the last detection, sent again when the crop screen asks to be reopened
	 * unexpanded.
	 */
	private String cornersData = "";

	/**
	 * Replaced in onCreate by 6 dp in pixels; the corner offset is four times this value.
	 */
	private int padding = 20;
	/**
	 * Set when the cleaned URI contains the marker; the image then opens straight into zoomable
	 * review with cropping hidden.
	 */
	private boolean reviewMode = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.crop_image_initial_review);

		// Example: at an xdpi of 320, 6 dp becomes 12 px, so corners shift by 48 px.
		padding = dpToPx(6);
		Bundle bundle = getIntent().getExtras();
		final String imageURIStr = bundle.getString("imageUri");
		System.out.println("ImageURI : BEFORE :: "+imageURIStr);
		
		String convertedUri = imageURIStr.replace("\"","").replace("{path:","").replace("}","").replace("\\", "");
		System.out.println("ImageURI : AFTER :: "+convertedUri);
		
		if(convertedUri.contains("TPttt")){
			reviewMode = true;
		}
		final ImageView imageView = (ImageView) findViewById(R.id.imageView2);

		// Removes itself on first call, so the view size is read once after the first layout.
		imageView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						imageView.getViewTreeObserver().removeOnPreDrawListener(this);
						imageWidth = imageView.getWidth();
						imageHeight = imageView.getHeight();
						return true;
					}
				});

		imageView.setImageURI(Uri.parse(convertedUri));
		imagePath = convertedUri;
		final TextView textContrast = (TextView) findViewById(R.id.txtvalcontrast);
		final TextView textBright = (TextView) findViewById(R.id.txtvalbright);

		final Button close = (Button) findViewById(R.id.btnloclose);

		close.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				ViewGroup viewGroup = findViewById(R.id.loBright);
				viewGroup.setVisibility(View.GONE);
			}
		});

		
		// ImageView skips reloading a Uri equal to its current one, so clearing it first forces a
		// fresh decode of the file.
		imageView.setImageURI(null);
		imageView.setImageURI(Uri.parse(convertedUri));

		touchImage= (TouchImageView) findViewById(R.id.touchimage);
		imageView.setVisibility(View.VISIBLE);

		ViewGroup footer1;

		footer1 = (ViewGroup) findViewById(R.id.footermain);

		retryButton = (Button) findViewById(R.id.btnIRetry);
		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED,returnIntent);
				finish();
			}
		});

		rotateButton = (ImageButton) findViewById(R.id.btnRotate);
		rotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes any pending brightness or contrast result to disk first, so the rotation
				// keeps those edits.
				if(imageProcessor!=null) imageProcessor.saveCurrentImage(imagePath.replace("file://", ""));
				new DocumentScanner().rotateFile(convertedUri.replace("file://",""), 1);
				if(imageView.getVisibility()!=View.GONE)
				{
					imageView.setImageURI(null);
					imageView.setImageURI(Uri.parse(convertedUri));
					// Posted so the size is read after the view has laid out the rotated image,
					// whose width and height may have swapped.
					imageView.post(new Runnable() {
						public void run() { 
							imageWidth = imageView.getWidth();
							imageHeight = imageView.getHeight();
						}
					});
				}
				else {
					touchImage.setImageURI(null);
					touchImage.setImageURI(Uri.parse(convertedUri));
				}
			}
		});

		saveButton = (Button) findViewById(R.id.btnSave);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent returnIntent = new Intent();
				setResult(RESULT_OK,returnIntent);
				finish();
			}
		});
		brightButton = (ImageButton) findViewById(R.id.btnConbright);
		brightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

					ViewGroup viewGroup = findViewById(R.id.loBright);
					if(viewGroup.getVisibility() == View.GONE )
					{
						viewGroup.setVisibility(View.VISIBLE);
						// DocumentScanner is created lazily on first opening of the panel and
						// reused by both seek bars until refresh releases it.
						if(imageProcessor==null) imageProcessor = new DocumentScanner(imagePath.replace("file://", ""));
					}
					else
					{
						viewGroup.setVisibility(View.GONE);
					}
			}
		});
		SeekBar light = (SeekBar) findViewById(R.id.seekBarBright);
		light.setMax(100);
		// 50 is the neutral point of the brightness mapping below.
		light.setProgress(50);
		light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			int progress = 0;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
			{
				progress = progresValue;
				textBright.setText(progress+"/"+100);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Map the 0..100 progress to a brightness offset
				float value = 0;
				// Integer arithmetic: 100 gives 150, 51 gives 76, 49 gives 147-255 = -108, 10
				// gives -225, and 0 gives -255.
				if(progress>50 && progress>0) value = 3*progress/2;
				else if(progress == 50) value = 0;
				else if(progress<50 && progress>0) value = 3*progress-255;
				else if(progress == 0) value = -255;
				Bitmap bright = imageProcessor.applyBrightness((int)value, true, convertedUri.replace("file://", ""));
				// Whichever of the two views is currently showing receives the adjusted bitmap.
				if(imageView.getVisibility() == View.VISIBLE){
					imageView.setImageBitmap(null);
					imageView.setImageURI(null);
					imageView.setImageBitmap(bright);
				}
				else{
					touchImage.setImageBitmap(null);
					touchImage.setImageURI(null);
					touchImage.setImageBitmap(bright);
				}
			}
		});
		SeekBar contrast = (SeekBar) findViewById(R.id.seekBarContrast);
		contrast.setMax(100);
		// Progress goes to applyContrast unchanged, from 0 to 100, so this starting value is the
		// top of the range.
		contrast.setProgress(100);
	    contrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			int progress = 0;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
			{
				progress = progresValue;
				textContrast.setText(progress+"/"+100);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				float value = 0;
				value = progress>0 ? (float) progress:0;
				Bitmap bright = imageProcessor.applyContrast(value, true, convertedUri.replace("file://", ""));
				if(imageView.getVisibility() == View.VISIBLE){
					imageView.setImageBitmap(null);
					imageView.setImageURI(null);
					imageView.setImageBitmap(bright);
				}
				else{
					touchImage.setImageBitmap(null);
					touchImage.setImageURI(null);
					touchImage.setImageBitmap(bright);
				}
			}
		});
		Button refresh = (Button) findViewById(R.id.btnrefresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setProgress updates the value labels through onProgressChanged, but no image is
				// recomputed because onStopTrackingTouch only runs on a user drag.
				contrast.setProgress(100);
				light.setProgress(50);
				// Drops the processor's working state, and the view reloads the file as it is
				// stored on disk.
				imageProcessor.release();
				if(imageView.getVisibility() == View.VISIBLE){
					imageView.setImageURI(null);
					imageView.setImageURI(Uri.parse(imagePath));
				}
				else{
					touchImage.setImageURI(null);
					touchImage.setImageURI(Uri.parse(imagePath));
				}
			}
		});

		cropButton = (Button) findViewById(R.id.btnICrop);
		if(reviewMode){
			// Review mode swaps the fixed view for the zoomable one and offers only rotate and
			// save.
			touchImage= (TouchImageView) findViewById(R.id.touchimage);
			imageView.setVisibility(View.GONE);
			touchImage.setVisibility(View.VISIBLE);		
			touchImage.setImageURI(null);
			touchImage.setImageURI(Uri.parse(imagePath));
			rotateButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);
			cropButton.setVisibility(View.GONE);

			Toast.makeText(getApplicationContext(), "Pinch zoom to review",Toast.LENGTH_SHORT).show();
		}
		
		cropButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				ViewGroup viewGroup = findViewById(R.id.loBright);
				viewGroup.setVisibility(View.GONE);
				cropButton.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);
				rotateButton.setVisibility(View.GONE);
				brightButton.setVisibility(View.GONE);
				// Saves pending adjustments so corner detection and the crop screen see the edited
				// image.
				if(imageProcessor!=null) imageProcessor.saveCurrentImage(convertedUri.replace("file://", ""));
				touchImage.setVisibility(View.GONE);
				// Corners are scaled to imageView's size, so that view must be the one shown
				// beneath the crop screen.
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageURI(null);
				imageView.setImageURI(Uri.parse(imagePath));

				DocumentScanner ds = new DocumentScanner();


				// A non-null list has four corners followed by a fifth point holding the source
				// width and height.
				List<Point> currentPoints = ds.detectCorners(convertedUri.replace("file://", ""));

				String corners = "null";

				if(currentPoints!=null){
					double w,h;

					// The fifth entry holds the source image dimensions
					w = currentPoints.get(4).x;

					h = currentPoints.get(4).y;

					scaleX = w;
					scaleY = h;
					String coordinates="";

					// Turns the source size into view-per-source ratios. Example: a 2000 px wide
					// source shown 1000 px wide gives 0.5, so a corner at x 400 maps to 200 plus
					// the offset.
					w = imageWidth/w;
					h = imageHeight/h;

					for(int i=0; i<4; i++)
						coordinates += (currentPoints.get(i).x*w+padding+padding+padding+padding)+","+(currentPoints.get(i).y*h+padding+padding+padding+padding)+"s";

					corners = coordinates.substring(0, coordinates.length()-1);
				}

				cornersData = corners;
				Intent intent1 = new Intent(getApplicationContext(), ImageCropActivity.class);
				intent1.putExtra("corners", corners);
				intent1.putExtra("imageUri", convertedUri); 
				intent1.putExtra("imgWidth", imageWidth);
				intent1.putExtra("imgHeight", imageHeight);
				intent1.putExtra("isExpanded", 0);
				// Request code 800 is what onActivityResult matches for every crop result,
				// including relaunches.
				startActivityForResult(intent1, 800);


			}
		});

	}
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		// If the zoomable view is showing, imageView is made visible only long enough to read its
		// size and then hidden again, so the crop scaling always uses imageView's dimensions.
		ImageView imageView = (ImageView) findViewById(R.id.imageView2);

		boolean imgVisible = false;
		if(imageView.getVisibility() == View.GONE)
		{
			imageView.setVisibility(View.VISIBLE);
			touchImage.setVisibility(View.GONE);
			imgVisible = true;
		}

		imageWidth = imageView.getWidth();
		imageHeight = imageView.getHeight();

		if(imgVisible)
		{
			imageView.setVisibility(View.GONE);
			touchImage.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int x = (int) event.getRawX();
		final int y = (int) event.getRawY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v
			.getLayoutParams();


			// Gap between the finger and the view's current margins.
			touchOffsetX = x - lParams.leftMargin;
			touchOffsetY = y - lParams.topMargin;




			break;

		case MotionEvent.ACTION_MOVE:

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v
			.getLayoutParams();



			layoutParams.leftMargin = x - touchOffsetX;
			layoutParams.topMargin = y - touchOffsetY;

			// Negative right and bottom margins let the view keep its size when dragged past the
			// parent's right or bottom edge.
			layoutParams.rightMargin = -250;
			layoutParams.bottomMargin = -250;

			v.setLayoutParams(layoutParams);


			break;
		}
		// Uses imageContainer, so drags depend on that field being assigned.
		imageContainer.invalidate();
		return true;
	}

	/**
	 * Left empty so the back key does nothing; the screen closes only through retry or save.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 

		ImageView imageView = (ImageView) findViewById(R.id.imageView2);

		if (requestCode == 800)
		{
			String corners=null;
			if (resultCode == RESULT_OK)
			{
				double x0, y0, x1, y1, x2, y2, x3, y3;

				// Remove the offset added to the corners before cropping
				x0 = data.getExtras().getDouble("x0") - (padding + padding + padding + padding);

				y0 = data.getExtras().getDouble("y0") - (padding + padding + padding + padding);

				x1 = data.getExtras().getDouble("x1") - (padding + padding + padding + padding);

				y1 = data.getExtras().getDouble("y1") - (padding + padding + padding + padding);

				x2 = data.getExtras().getDouble("x2") - (padding + padding + padding + padding);

				y2 = data.getExtras().getDouble("y2") - (padding + padding + padding + padding);

				x3 = data.getExtras().getDouble("x3") - (padding + padding + padding + padding);

				y3 = data.getExtras().getDouble("y3") - (padding + padding + padding + padding);


				corners = x0+","+y0+" "+x1+","+y1+" "+x2+","+y2+" "+x3+","+y3+" ";
				System.out.println(corners);
				Log.d("Enhance", corners);


				ArrayList<Point> points = new ArrayList<Point>();
				points.add(new Point(x0, y0));
				points.add(new Point(x1, y1));
				points.add(new Point(x2, y2));
				points.add(new Point(x3, y3));
				// Warps the file in place using view-space points and the view size, and
				// overwrites the file that the views reload below.
				new DocumentScanner().saveWarpedImage(imagePath.replace("file://", ""), points, imageWidth, imageHeight);
				imageView.setImageURI(null);
				imageView.setImageURI(Uri.parse(imagePath));
				touchImage= (TouchImageView) findViewById(R.id.touchimage);
				imageView.setVisibility(View.GONE);
				touchImage.setVisibility(View.VISIBLE);		
				touchImage.setImageURI(null);
				touchImage.setImageURI(Uri.parse(imagePath));
				rotateButton.setVisibility(View.VISIBLE);
				saveButton.setVisibility(View.VISIBLE);

				Toast.makeText(getApplicationContext(), "Pinch zoom to review",Toast.LENGTH_SHORT).show();
			}

			else if (resultCode == RESULT_FIRST_USER){
				int isExpanded = data.getExtras().getInt("isExpanded");
				System.out.println("isExpanded "+isExpanded);
				if(isExpanded == 1){
					Intent intent1 = new Intent(getApplicationContext(), ImageCropActivity.class);
					intent1.putExtra("corners", "null");
					intent1.putExtra("imgWidth", imageWidth);
					intent1.putExtra("imgHeight", imageHeight);
					intent1.putExtra("isExpanded", isExpanded);
					startActivityForResult(intent1, 800);
				}

				else{
					Intent intent1 = new Intent(getApplicationContext(), ImageCropActivity.class);
					intent1.putExtra("corners", cornersData);
					intent1.putExtra("imgWidth", imageWidth);
					intent1.putExtra("imgHeight", imageHeight);
					intent1.putExtra("isExpanded", isExpanded);
					startActivityForResult(intent1, 800);
				}
			}

			else if (resultCode == RESULT_CANCELED) {
				cropButton.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.VISIBLE);
				rotateButton.setVisibility(View.VISIBLE);

				if(imageView.getVisibility() != View.GONE)
				{
					imageView.setImageURI(null);
					imageView.setImageURI(Uri.parse(imagePath));
				}
				else {
					touchImage.setImageURI(null);
					touchImage.setImageURI(Uri.parse(imagePath));
				}
			}
		}
	}


	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		// Scales by horizontal physical dpi over 160, not by the density bucket, so results follow
		// the screen's real pixel density.
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
		return px;
	}

}
