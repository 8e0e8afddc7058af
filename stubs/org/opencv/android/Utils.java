/*
 * Stand-in for OpenCV's Android Utils, whose served natives are built for Android: copies a
 * bitmap's pixels into an RGBA Mat.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    /** mat becomes a CV_8UC4 Mat of the bitmap's size, channels in R, G, B, A order. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // getPixels returns colours without premultiplied alpha, so a translucent pixel keeps its
        // full R, G and B here. OpenCV's bitmapToMat, with its default unPremultiplyAlpha of
        // false, copies premultiplied values instead. Any bitmap config is accepted, where
        // OpenCV's accepts only ARGB_8888 and RGB_565.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[4 * i] = (byte) Color.red(pixels[i]);
            rgba[4 * i + 1] = (byte) Color.green(pixels[i]);
            rgba[4 * i + 2] = (byte) Color.blue(pixels[i]);
            rgba[4 * i + 3] = (byte) Color.alpha(pixels[i]);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }
}
