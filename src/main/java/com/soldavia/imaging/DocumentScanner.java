/*
 * Finds a four-sided document outline in a photo with OpenCV, warps it to an upright rectangle and
 * binarizes it, and separately adjusts brightness and contrast of Android bitmaps. detectCorners
 * detects on a copy at most 650 pixels high, then maps the corners back to full size;
 * saveWarpedImage takes corners back, rescales them and overwrites the file with the warped page.
 * Fields carry state between these steps: corners, contours, scaleX/scaleY and maxArea. The bitmap
 * side chains applyBrightness and applyContrast through their cached bitmaps, while sourceMode and
 * saved decide what saveCurrentImage writes.
 */
package com.soldavia.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class DocumentScanner {
	
	private boolean debug = false;
	/**
	 * Largest quadrilateral contour area accepted so far; it persists across detectDocument calls,
	 * so a later image only yields a new outline when one of its four-point contours beats this
	 * area.
	 */
	private double maxArea = -1;
	private Mat outlineMat = null;
	private List<MatOfPoint> contours;
	private List<Point> corners;
	/**
	 * Factors from working-image size to full-image size, set by drawScaledContours or
	 * saveWarpedImage and read by scaleCorners.
	 */
	double scaleX = 0;
	double scaleY = 0;
	private String filePath;
	
	/**
	 * Selects what saveCurrentImage writes: -1 nothing, 0 adjustedBitmap from applyBrightness, 1
	 * contrastBitmap from applyContrast.
	 */
	private int sourceMode = -1;
	private Mat cachedMat = null;
	private Bitmap adjustedBitmap = null;
	private Mat scratchMat = null;
	private Bitmap contrastBitmap = null;
	/**
	 * Set false by each adjustment and by release, and true after saveCurrentImage writes, so
	 * repeated saves write once per change.
	 */
	private boolean saved = true;
	
	static {
		// Loads OpenCV's native code when the class is first used, before any Mat is created;
		// failure is only logged and does not stop the class from loading.
		if (!OpenCVLoader.initDebug()) {
		    Log.d("ERROR", "Unable to load OpenCV");
		} else {
		    Log.d("SUCCESS", "OpenCV loaded");
		}
	}
	
	public DocumentScanner(){
		
	}
	public DocumentScanner(String path){
		this.filePath = path;
	}
	
	private List<Point> scaleCorners()
	{
		// Works on the corners list itself, so the Point objects are scaled in place and anyone
		// holding corners sees the new values; a second call scales them again.
		List<Point> tmp_corners = corners;	
		for(int i=0; i < tmp_corners.size(); i++)
		{
			tmp_corners.get(i).x = tmp_corners.get(i).x * scaleX;
			tmp_corners.get(i).y = tmp_corners.get(i).y * scaleY;
		}
		return tmp_corners;
	}
	
	private Mat drawScaledContours(Mat m1, Mat m0)
	{
		List<MatOfPoint> mtmpContours = contours;
		int m1_height = m1.height();
		int m0_height = m0.height();
		int m1_width = m1.width();
		int m0_width = m0.width();
		
		
		// Ratio of m1 to m0. For example, a height() of 1300 against 650 gives 2.0.
		scaleY = ((double)m1_height)/((double)m0_height);
		scaleX = ((double)m1_width)/((double)m0_width);
	
		if(debug) System.out.println("hdiffx: " + scaleY);
		if(debug) System.out.println("wdiffy: " + scaleX);
		
		// The first contour object is refilled with the scaled points of the last contour
		// iterated, and the list is reduced to that single contour before drawing; an empty list
		// throws here.
		MatOfPoint mcontour = mtmpContours.get(0);
		List<Point> mpoints = null;
		for(MatOfPoint co : mtmpContours)
		{
			
			mpoints = co.toList();
			for(Point p : mpoints)
			{
				p.x = p.x * scaleX;
				p.y = p.y * scaleY;
			}
		}
		mcontour.fromList(mpoints);
		mtmpContours.clear();
		mtmpContours.add(mcontour);
	
		// Draws in green with thickness 5 onto the full-size image, which is also the return
		// value.
		Imgproc.drawContours(m1, mtmpContours,-1 , new Scalar(0,255,0), 5);
		contours = mtmpContours;
		return m1;
	}
	
	private Mat detectDocument(Mat xImageSrc, Mat xImageWarp, Mat xImage)
	{
		double cannyMin = 84;
		double cannyMax = 200;
		Size blurSize = new Size(5, 5);
		
		// Grayscale, 5x5 Gaussian blur, then Canny with thresholds 84 and 200, each written back
		// into xImageSrc, so the caller's Mat is overwritten with the edge map.
		Imgproc.cvtColor(xImageSrc, xImageSrc, Imgproc.COLOR_BGR2GRAY);
		Imgproc.GaussianBlur(xImageSrc, xImageSrc, blurSize, 0.0);
		Imgproc.Canny(xImageSrc, xImageSrc, cannyMin, cannyMax);
		
		List<MatOfPoint> documentContours = new ArrayList<MatOfPoint>();
		// CHAIN_APPROX_NONE keeps every boundary pixel, so total() below is the contour's point
		// count; get(0) on the next line throws when no contour is found, which detectCorners
		// catches.
		Imgproc.findContours(xImageSrc, documentContours, new Mat(), Imgproc.RETR_CCOMP, Imgproc.CHAIN_APPROX_NONE);
		MatOfPoint largest = documentContours.get(0);
		MatOfPoint2f approx = new MatOfPoint2f();
		MatOfPoint2f curve = new MatOfPoint2f();
		
		Mat dc = documentContours.get(0);
		
		contours = new ArrayList<MatOfPoint>();
		
		for (int i = 0; i < documentContours.size(); i++) {
			MatOfPoint tmp_c = documentContours.get(i);
			double area = Imgproc.contourArea(tmp_c);
			// Only contours larger than every earlier accepted one are tested, so each accepted
			// contour is larger than the previous; a contour of 400 points is simplified with
			// tolerance 20 and kept only if exactly 4 vertices remain.
			if(area > maxArea)
			{
				// The cast applies to total() alone, and the result is then multiplied by 0.05.
				Imgproc.approxPolyDP(new MatOfPoint2f(tmp_c.toArray()), curve, (int) tmp_c.total()*0.05, true);
				if(curve.total() == 4)
				{
					maxArea = area;
					contours.add(tmp_c);
				 
					// approx keeps the vertices of the latest accepted quadrilateral, which become
					// the corner markers and corners below.
					curve.copyTo(approx);
				}
			}
		}
		
		try{
			// Keeps only the last accepted contour, which is the largest; when none was accepted,
			// get(-1) throws and contours stays empty.
			MatOfPoint longest = contours.get(contours.size()-1);
			contours = new ArrayList<MatOfPoint>();
			contours.add(longest);
		}catch(Exception e){
			if (debug) System.out.println("could not determine outline " + e.getMessage());
		}
		
		Imgproc.cvtColor(xImageSrc, xImageSrc, Imgproc.COLOR_BayerRG2BGR);
	
		// In detectCorners all three arguments are one Mat, so the outline and markers are drawn
		// onto the converted edge image.
		Imgproc.drawContours(xImageWarp, contours,-1 , new Scalar(0,255,0), 5);
		try{
			// Rows 0 to 3 of approx are the quadrilateral's vertices in approxPolyDP order; if no
			// quadrilateral was found, reading them fails and the catch leaves corners unchanged.
			double[] xy = approx.get(0, 0);
			Point point1 = new Point(xy[0], xy[1]);
			Imgproc.circle(xImageWarp,
							 new Point(point1.x,point1.y),
							 18, new Scalar(100,100,255), Imgproc.FILLED);
			Imgproc.circle(xImageWarp,
					new Point(point1.x,point1.y),
					19, new Scalar(0,255,255),2);
			String pointDetails = "Point 1: (" + point1.x + ", " + point1.y + ")";
			xy = approx.get(1, 0);			
			Point point2 = new Point(xy[0], xy[1]);
			
			Imgproc.circle(xImageWarp,
					new Point(point2.x,point2.y),
					20, new Scalar(0,255,255),3);
			
			pointDetails += "\nPoint 2: (" + point2.x + ", " + point2.y + ")";
			xy = approx.get(2, 0);			
			Point point3 = new Point(xy[0], xy[1]);
			
			Imgproc.circle(xImageWarp,
					new Point(point3.x,point3.y),
					20, new Scalar(0,255,255),3);
			
			pointDetails += "\nPoint 3: (" + point3.x + ", " + point3.y + ")";
			xy = approx.get(3, 0);			
			Point point4 = new Point(xy[0], xy[1]);
			
			Imgproc.circle(xImageWarp,
					new Point(point4.x,point4.y),
					20, new Scalar(0,255,255),3);
			
			pointDetails += "\nPoint 4: (" + point4.x + ", " + point4.y + ")";
			corners = new Vector<Point>();	
			corners.add(point1);
			corners.add(point2);
			corners.add(point3);
			corners.add(point4);
		}catch (Exception e) {
			if(debug) System.out.println("failed to get corrners " + e.getMessage());
		}
		
		return xImageWarp;
	}
	
	private Mat warpToDocument(Mat src)
	{
		// The center is the mean of the corners; (10,10), (100,12), (98,120), (8,118) give
		// (54,65), which warpPerspective uses to split top from bottom.
		Point c = new Point(0,0);
		if(corners != null)
		{
			for(int i=0; i<corners.size(); i++)
			{
				c.x += corners.get(i).x;
				c.y += corners.get(i).y;
			}
			c.x = c.x * (1/(double)corners.size());
			c.y = c.y * (1/(double)corners.size());
		}else
		{
			// With no corners, four fixed points are used and the center stays at (0,0).
			corners = new Vector<Point>();
			corners.add(new Point(5,5));
			corners.add(new Point(5,6));
			corners.add(new Point(6,6));
			corners.add(new Point(6,6));
		}
		
		return warpPerspective(corners, c, src);
	}
	
	private Mat warpPerspective(List<Point> cornerCoordinates,
			Point centerPoint,
			Mat src) 
	{
		List<Point> top = new Vector<Point>();
		List<Point> bottom = new Vector<Point>();
		
		// Points above the center's y go to top, the rest to bottom; indexes 0 and 1 of both lists
		// are read next, so each half needs two points. With the example above, top holds (10,10)
		// and (100,12).
		for(int i=0; i<cornerCoordinates.size(); i++)
		{
			if(cornerCoordinates.get(i).y < centerPoint.y)
			{
				top.add(cornerCoordinates.get(i));
			}else
			{
				bottom.add(cornerCoordinates.get(i));
			}
		}
		
		// Within each pair the smaller x is the left one, so a tilted quadrilateral still maps to
		// top-left, top-right, bottom-right, bottom-left.
		Point topLeft = (top.get(0).x > top.get(1).x) ? top.get(1) : top.get(0);
		Point topRight = (top.get(0).x > top.get(1).x) ? top.get(0) : top.get(1);
		Point bottomLeft = (bottom.get(0).x > bottom.get(1).x) ? bottom.get(1) : bottom.get(0);
		Point bottomRight = (bottom.get(0).x > bottom.get(1).x) ? bottom.get(0) : bottom.get(1);
		
		// Rewrites the caller's list in place in that clockwise order, matching targetCorners so
		// getPerspectiveTransform pairs them index by index.
		cornerCoordinates.clear();
		cornerCoordinates.add(topLeft);
		cornerCoordinates.add(topRight);
		cornerCoordinates.add(bottomRight);
		cornerCoordinates.add(bottomLeft);
		
		
		// Output size comes from the top and left edges only; top-left (10,10) and top-right
		// (100,12) give width ceil(sqrt(8104)) = 91.
		int topWidth = edgeWidth(topLeft, topRight);
		int bottomWidth = edgeWidth(bottomRight, bottomLeft);
		
		int leftHeight = edgeLength(topLeft, bottomLeft);
		int rightHeight = edgeLength(topRight, bottomRight);
		
		// Edges shorter than 5 pixels fall back to the full source dimension.
		if(topWidth < 5) topWidth = (int)src.width();
		if(leftHeight < 5) leftHeight = (int)src.height();
		
		// Mat.zeros takes rows before columns, so the height is passed first.
		Mat warped = Mat.zeros(leftHeight, topWidth, org.opencv.core.CvType.CV_8UC3);
		
		/// target point mapping
		List<Point> targetCorners = new Vector<Point>();
		
		targetCorners.add(new Point(0, 0));
		targetCorners.add(new Point(warped.cols(), 0));
		targetCorners.add(new Point(warped.cols(), warped.rows()));
		targetCorners.add(new Point(0, warped.rows()));
		
		Mat sourceMat = org.opencv.utils.Converters.vector_Point2f_to_Mat(cornerCoordinates);
		Mat targetMat = org.opencv.utils.Converters.vector_Point2f_to_Mat(targetCorners);
		if(debug) System.out.println(sourceMat.dump());
		if(debug) System.out.println(targetMat.dump());
		
		// Maps each source corner onto its rectangle corner; warpPerspective then fills warped at
		// its own size before it is thresholded.
		Mat transform = Imgproc.getPerspectiveTransform(sourceMat, targetMat);
		
		Imgproc.warpPerspective(src, warped, transform, warped.size());
		
		return thresholdImage(warped); 
		
	}
	
	/**
	 * Takes sqrt(dy² + dx²) and rounds up. For example, dy 100 and dx 10 give sqrt(10100) = 100.5,
	 * which becomes 101. When dx is 0 the result is dy.
	 */
	private int edgeLength(Point topLeft, Point bottomLeft)
	{
		int lengthAC = 0;
		double cmLine = topLeft.y - bottomLeft.y;
		cmLine = Math.abs(cmLine);
		double ipLine = topLeft.x - bottomLeft.x;
		ipLine = Math.abs(ipLine);
		
		if(ipLine > 0)
		{
			double hBC = cmLine * cmLine;
			double hAB = ipLine * ipLine;
			double difLing = Math.sqrt(hBC + hAB);
			lengthAC = new Double(Math.ceil(difLing)).intValue();
		} else {
			lengthAC = new Double(Math.ceil(cmLine)).intValue();
		}
		return lengthAC;
	}
	
	private int edgeWidth(Point topLeft, Point topRight)
	{
		// Same as edgeLength but with the special case on dy: points sharing a y give ceil(dx), so
		// (0,0) and (200,0) give 200; otherwise the diagonal length is rounded up.
		int widthAB = 0;
		double cmLine = topLeft.y - topRight.y;
		cmLine = Math.abs(cmLine);
		double ipLine = topLeft.x - topRight.x;
		ipLine = Math.abs(ipLine);
		
		if(cmLine > 0)
		{
			double hBC = cmLine * cmLine;
			double hAB = ipLine * ipLine;
			double difLing = Math.sqrt(hBC + hAB);
			widthAB = new Double(Math.ceil(difLing)).intValue();
		} else {
			widthAB = new Double(Math.ceil(ipLine)).intValue();
		}
		return widthAB;
	}
	
	private Mat thresholdImage(Mat src) 
	{		
		// dst is the same Mat as src, so the grayscale conversion and threshold both overwrite the
		// input.
		Mat dst = src;
		Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGR2GRAY); 
		int blockSize = 15;
		double c=8.0; 
		double maxValue = 255.0;
		int adaptiveMethod = Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C;
		// Each pixel is compared with the Gaussian-weighted mean of its 15x15 neighborhood minus
		// 8: above it becomes 255, otherwise 0, which keeps text readable under uneven lighting.
		Imgproc.adaptiveThreshold(src, dst, maxValue, adaptiveMethod, Imgproc.THRESH_BINARY, blockSize, c); 
		return dst;
    }
	
	/**
	 * Returns the four scaled corners plus a fifth Point holding m11.width() and m11.height(). Returns null
	 * when detection throws.
	 */
	public List<Point> detectCorners(String imagePath)
	{
		// m0 keeps the full-size image for mapping results back, while m1 is shrunk for detection.
		Mat m1 = Imgcodecs.imread(imagePath);
		double height=m1.height(), width=m1.width();
		Mat m0 = m1.clone();
		
		double targetHeight=650.0;
        
        // Caps the resize at 650. For example, height 1300 gives k 0.5 and a target size of
        // (width*0.5, 650), while height 400 gives k 1.
        targetHeight = (height < 650)? height : targetHeight;
        double k = targetHeight/height;

        // Width is scaled by the same k, so the aspect ratio is kept.
        Imgproc.resize(m1, m1, new Size(width*k,targetHeight),0.0,0.0, Imgproc.INTER_AREA);
		Mat xImage = m1.clone();
		
		List<Point> points = null;
		try {
			// drawScaledContours must run before scaleCorners, because it sets scaleX/scaleY to
			// full size over working size, which scaleCorners multiplies into the corners.
			Mat m11 = drawScaledContours(m0, detectDocument(xImage, xImage, xImage));
			points = scaleCorners();
			Point dimen = new Point(m11.width(), m11.height());
			points.add(dimen);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
				
		return points;	
	}
	
	public void saveWarpedImage(String imagePath, ArrayList<Point> ref_contours, double originalW, double originalH)
	{
		Mat m1 = Imgcodecs.imread(imagePath);
		double height=m1.height(), width=m1.width();
		Mat m0 = m1.clone();
		
		double targetHeight=650.0;
        
        targetHeight = (height < 650)? height : targetHeight;
        double k = targetHeight/height;

        Imgproc.resize(m1, m1, new Size(width*k,targetHeight),0.0,0.0, Imgproc.INTER_AREA);
		
		Imgproc.cvtColor(m1, m1, Imgproc.COLOR_BGR2GRAY); 
		Imgproc.GaussianBlur(m1, m1, new Size(5,5), 0.0);
		Imgproc.Canny(m1, m1, 75.0, 200.0);
		
		// ref_contours are taken to be in a space of originalW by originalH; with a 2000-wide
		// image and originalW 500, scaleX is 4, so x 100 becomes 400.
		scaleY = ((double)m0.height())/((double)originalH);
		scaleX = ((double)m0.width())/((double)originalW);
		try{
			// The caller's list becomes corners, so it is scaled and then reordered in place by
			// warpPerspective.
			corners = ref_contours;
			corners = scaleCorners();
			if(debug) System.out.println("maxArea: " + maxArea);		
			if(maxArea > 9000)
			{
				// The warped, thresholded page overwrites the file at imagePath.
				Imgcodecs.imwrite(imagePath, warpToDocument(m0));
			}else
			{
				Imgcodecs.imwrite(imagePath, warpToDocument(m0));
			}
		}catch (Exception e)
		{
			// warpToDocument throws before imwrite runs, so on failure the file is left as it was.
			e.printStackTrace();
			thresholdImage(m0);
		}
		
	}
	
	public void rotateFile(String mpath, int flipCode)
	{
		
		Mat m = Imgcodecs.imread(mpath);
		// Transposing then flipping turns the image a quarter turn: flipCode 1 gives clockwise, 0
		// counterclockwise, and the result overwrites the file.
		Core.flip(m.t(), m, flipCode);
		
		Imgcodecs.imwrite(mpath, m);
	}
	
	public Bitmap applyBrightness(int amt, boolean refresh, String path)
	{
		sourceMode = 0;
		BitmapFactory.Options bo = new BitmapFactory.Options();
		bo.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Starts from contrastBitmap when present, so brightness stacks on a contrast change;
		// otherwise the file is decoded afresh and amt acts on the original pixels.
		Bitmap bitmap = contrastBitmap != null ? contrastBitmap : BitmapFactory.decodeFile(path,bo);
		adjustedBitmap = adjustBrightness(bitmap, amt);
		saved = false;
		return adjustedBitmap;
	}
	
	public Bitmap applyContrast(float cont, boolean refresh, String path)
	{
		sourceMode = 1;
		BitmapFactory.Options bo = new BitmapFactory.Options();
		bo.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Starts from adjustedBitmap when present, so contrast applies on top of brightness, and
		// the result feeds the next applyBrightness.
		Bitmap bitmap = adjustedBitmap != null ? adjustedBitmap : BitmapFactory.decodeFile(path,bo);
		contrastBitmap = adjustContrast(bitmap, cont);
		saved = false;
		return contrastBitmap;
	}

	public void release() {
		// Dropping both bitmaps and resetting sourceMode makes saveCurrentImage write nothing
		// until a new adjustment; outlineMat, when set, goes to the constructor's path.
		adjustedBitmap = null;
		contrastBitmap = null;
		sourceMode = -1;
		if (outlineMat != null) {
			Imgcodecs.imwrite(filePath,outlineMat);
		}
		saved = false;
	}
	
	public void saveCurrentImage(String path) {
		// bitmapToMat yields RGBA channel order, which is converted below because imwrite expects
		// OpenCV's BGR order.
		Mat pixels = new Mat();
		if (sourceMode == 0) {
			if (adjustedBitmap != null) {
				Utils.bitmapToMat(adjustedBitmap,pixels);
			}
		}
		if (sourceMode == 1) {
			if (contrastBitmap != null) {
				Utils.bitmapToMat(contrastBitmap,pixels);
			}
		}
		
		// Writes only while an adjustment is pending; conversion or write errors are printed and
		// saved is still set.
		if (sourceMode != -1 && !saved) {
			try {
				Imgproc.cvtColor(pixels, pixels, Imgproc.COLOR_RGB2BGR);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Imgcodecs.imwrite(path,pixels);
			} catch (Exception e) {
				e.printStackTrace();
			}
			saved = true;
		}
	}
	
	public static Bitmap adjustBrightness(Bitmap src, int amt) {

		// Adds amt to each color channel and clamps to 0..255, keeping alpha; red 250 with amt 10
		// becomes 255, and amt -30 turns 20 into 0.
		int width = src.getWidth();
		int height = src.getHeight();

		Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());

		int A, R, G, B;
		int pixel, r, g, b;
		for(int x = 0; x < width; ++x)
			for(int y = 0; y < height; ++y) {
				pixel = src.getPixel(x, y);

				A = Color.alpha(pixel);
				r = Color.red(pixel);
				g = Color.green(pixel);
				b = Color.blue(pixel);

				R = r + amt;
				if(R > 255) R = 255; else if(R < 0) R = 0;

				G = g + amt;
				if(G > 255) G = 255; else if(G < 0) G = 0;

				B = b + amt;
				if(B > 255) B = 255; else if(B < 0) B = 0;

				result.setPixel(x, y, Color.argb(A, R, G, B));
			}

		return result;
	}
 
	public static Bitmap adjustContrast(Bitmap src, double value) {

		int width = src.getWidth();
		int height = src.getHeight();

		Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());

		int A, R, G, B;
		int pixel;
		// Squares (100+value)/100: value 50 gives 2.25, 0 gives 1, and -100 gives 0.
		double contrast = Math.pow((100+value)/100, 2);
		
		for(int x = 0; x < width; ++x)
			for(int y = 0; y < height; ++y) {
				pixel = src.getPixel(x, y);

				A = Color.alpha(pixel);

				// Stretches each channel around mid-gray: red 200 with factor 2.25 gives
				// ((0.784-0.5)*2.25+0.5)*255, about 290, clamped to 255; factor 0 maps every
				// channel to 127.
				R = (int) (((((Color.red(pixel)/255.0)-0.5)*contrast)+0.5)*255.0);
				if(R < 0) R = 0; else if(R > 255) R = 255;

				G = (int) (((((Color.green(pixel)/255.0)-0.5)*contrast)+0.5)*255.0);
				if(G < 0) G = 0; else if(G > 255) G = 255;

				B = (int) (((((Color.blue(pixel)/255.0)-0.5)*contrast)+0.5)*255.0);
				if(B < 0) B = 0; else if(B > 255) B = 255;

				result.setPixel(x, y, Color.argb(A, R, G, B));
			}

		return result;
	}
	
}
