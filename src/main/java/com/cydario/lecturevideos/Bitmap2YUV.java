/*
 * Wraps a native library so that Android bitmaps, raw pixel byte arrays, or no source image at all
 * can be written into a caller-supplied YUV byte buffer. Each public method forwards its arguments
 * unchanged to one private native method and ignores that method's boolean result, so callers get
 * no success or failure signal. All twelve public methods are static synchronized on
 * Bitmap2YUV.class, so only one conversion runs at a time across all threads. The YVU family takes
 * the same parameters as the YUV family but calls separate native entry points.
 */
package com.cydario.lecturevideos;

import android.graphics.Bitmap;

public class Bitmap2YUV {

    static { System.loadLibrary("util"); }

    private static final String TAG = LectureVideos.globalTAG;
    private static final boolean log = false;

    /**
     * Holds the class-wide lock for the whole native call, so a long conversion blocks every other
     * conversion in this class, including those on other threads.
     */
    public static synchronized void convertBitmap2YUV420Planar(Bitmap bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer) {
        bitmap2yuv420planar(bitmap, width, height, stride, yStride, yuvBuffer);
    }

    public static synchronized void convertBitmap2YUV(Bitmap bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer) {
        bitmap2yuv(bitmap, width, height, stride, yStride, yuvBuffer);
    }

    /**
     * Same as the Bitmap overload, but takes the source pixels from a byte array instead of a
     * Bitmap object.
     */
    public static synchronized void convertBitmap2YUV420Planar(byte[] bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer) {
        bitmaparray2yuv420planar(bitmap, width, height, stride, yStride, yuvBuffer);
    }

    public static synchronized void convertBitmap2YUV(byte[] bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer) {
        bitmaparray2yuv(bitmap, width, height, stride, yStride, yuvBuffer);
    }

    /**
     * Passes no source image, only the dimensions, strides and target buffer, so the native code
     * fills yuvBuffer without reading any input pixels.
     */
    public static synchronized void convertEmptyBitmap2YUV420Planar(int width, int height, int stride, int yStride, byte[] yuvBuffer) {
        emptybitmap2yuv420planar(width, height, stride, yStride, yuvBuffer);
    }

    public static synchronized void convertEmptyBitmap2YUV(int width, int height, int stride, int yStride, byte[] yuvBuffer) {
        emptybitmap2yuv(width, height, stride, yStride, yuvBuffer);
    }

    /**
     * Native methods are bound to the loaded library by name and signature, so renaming one or
     * changing its parameters needs a matching change in the native code; the boolean each returns
     * is dropped by the public wrappers.
     */
    private native static boolean bitmap2yuv420planar(Bitmap bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer);
    private native static boolean bitmap2yuv(Bitmap bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer);
    private native static boolean bitmaparray2yuv420planar(byte[] bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer);
    private native static boolean bitmaparray2yuv(byte[] bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer);
    private native static boolean emptybitmap2yuv420planar(int width, int height, int stride, int yStride, byte[] yuvBuffer);
    private native static boolean emptybitmap2yuv(int width, int height, int stride, int yStride, byte[] yuvBuffer);

    /**
     * YVU counterparts of the methods above, with identical parameters and the same class lock,
     * each forwarding to its own native method.
     */
    public static synchronized void convertBitmap2YVU420Planar(Bitmap bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer) {
        bitmap2yvu420planar(bitmap, width, height, stride, yStride, yuvBuffer);
    }

    public static synchronized void convertBitmap2YVU(Bitmap bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer) {
        bitmap2yvu(bitmap, width, height, stride, yStride, yuvBuffer);
    }

    public static synchronized void convertBitmap2YVU420Planar(byte[] bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer) {
        bitmaparray2yvu420planar(bitmap, width, height, stride, yStride, yuvBuffer);
    }

    public static synchronized void convertBitmap2YVU(byte[] bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer) {
        bitmaparray2yvu(bitmap, width, height, stride, yStride, yuvBuffer);
    }

    public static synchronized void convertEmptyBitmap2YVU420Planar(int width, int height, int stride, int yStride, byte[] yuvBuffer) {
        emptybitmap2yvu420planar(width, height, stride, yStride, yuvBuffer);
    }

    public static synchronized void convertEmptyBitmap2YVU(int width, int height, int stride, int yStride, byte[] yuvBuffer) {
        emptybitmap2yvu(width, height, stride, yStride, yuvBuffer);
    }

    /**
     * Native entry points for the YVU family, bound in the same way as the YUV ones.
     */
    private native static boolean bitmap2yvu420planar(Bitmap bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer);
    private native static boolean bitmap2yvu(Bitmap bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer);
    private native static boolean bitmaparray2yvu420planar(byte[] bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer);
    private native static boolean bitmaparray2yvu(byte[] bitmap, int width, int height, int stride, int yStride, byte[] yuvBuffer);
    private native static boolean emptybitmap2yvu420planar(int width, int height, int stride, int yStride, byte[] yuvBuffer);
    private native static boolean emptybitmap2yvu(int width, int height, int stride, int yStride, byte[] yuvBuffer);
}
