/*
 * Stand-in for OpenCV's Android loader, whose served natives are built for Android and cannot load
 * on the JVM: it hands on to openpnp's loader of the real OpenCV natives.
 */
package org.opencv.android;

public class OpenCVLoader {
    /**
     * Any Throwable during the load gives false, as a failed native load does in OpenCV's loader.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
