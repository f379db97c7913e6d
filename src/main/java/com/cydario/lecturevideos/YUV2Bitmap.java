/*
 * Converts raw YUV or YVU frame bytes through a native library, writing either into a Bitmap or
 * into a caller byte array. Each public method forwards its arguments unchanged to the matching
 * native function. All are static synchronized, so through the class lock only one conversion runs
 * at a time across threads.
 */
package com.cydario.lecturevideos;

import android.graphics.Bitmap;

public class YUV2Bitmap
{
    private static final boolean log = false;
    private static final String TAG = "LectureVideos";

    /**
     * Loads the native library when the class is first initialised. If loading fails,
     * initialisation fails and none of the methods can be used.
     */
    static
    {
        System.loadLibrary("util");
    }

    //conversions are done natively, the returned result is ignored
    static synchronized public void convertYUV420Planar2Bitmap(byte[] input, int width, int height, int yWidth, int yHeight, Bitmap bitmap)
    {
        yuv420planar2bitmap(input, width, height, yWidth, yHeight, bitmap);
    }

    static synchronized public void convertYUV2Bitmap(byte[] input, int width, int height, int yWidth, int yHeight, Bitmap bitmap)
    {
        yuv2bitmap(input, width, height, yWidth, yHeight, bitmap);
    }

    /**
     * Byte-array variant: the output goes into bytes instead of a Bitmap, with the same input
     * arguments.
     */
    static synchronized public void convertYUV420Planar2Bitmap(byte[] input, int width, int height, int yWidth, int yHeight, byte[] bytes)
    {
        yuv420planar2bitmaparray(input, width, height, yWidth, yHeight, bytes);
    }

    static synchronized public void convertYUV2Bitmap(byte[] input, int width, int height, int yWidth, int yHeight, byte[] bytes)
    {
        yuv2bitmaparray(input, width, height, yWidth, yHeight, bytes);
    }

    /**
     * The YVU variants take the same arguments as the YUV ones and call the yvu native functions.
     */
    static synchronized public void convertYVU420Planar2Bitmap(byte[] input, int width, int height, int yWidth, int yHeight, Bitmap bitmap)
    {
        yvu420planar2bitmap(input, width, height, yWidth, yHeight, bitmap);
    }

    static synchronized public void convertYVU2Bitmap(byte[] input, int width, int height, int yWidth, int yHeight, Bitmap bitmap)
    {
        yvu2bitmap(input, width, height, yWidth, yHeight, bitmap);
    }

    static synchronized public void convertYVU420Planar2Bitmap(byte[] input, int width, int height, int yWidth, int yHeight, byte[] bytes)
    {
        yvu420planar2bitmaparray(input, width, height, yWidth, yHeight, bytes);
    }

    static synchronized public void convertYVU2Bitmap(byte[] input, int width, int height, int yWidth, int yHeight, byte[] bytes)
    {
        yvu2bitmaparray(input, width, height, yWidth, yHeight, bytes);
    }

    /**
     * Native entry points whose names and signatures must match the library's exported functions
     * for JNI to link them.
     */
    private static native boolean yuv420planar2bitmap(byte[] input, int width, int height, int yWidth, int yHeight, Bitmap bitmap);

    private static native boolean yuv2bitmap(byte[] input, int width, int height, int yWidth, int yHeight, Bitmap bitmap);

    private static native boolean yuv420planar2bitmaparray(byte[] input, int width, int height, int yWidth, int yHeight, byte[] bytes);

    private static native boolean yuv2bitmaparray(byte[] input, int width, int height, int yWidth, int yHeight, byte[] bytes);

    private static native boolean yvu420planar2bitmap(byte[] input, int width, int height, int yWidth, int yHeight, Bitmap bitmap);

    private static native boolean yvu2bitmap(byte[] input, int width, int height, int yWidth, int yHeight, Bitmap bitmap);

    private static native boolean yvu420planar2bitmaparray(byte[] input, int width, int height, int yWidth, int yHeight, byte[] bytes);

    private static native boolean yvu2bitmaparray(byte[] input, int width, int height, int yWidth, int yHeight, byte[] bytes);
}
