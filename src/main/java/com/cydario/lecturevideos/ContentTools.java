/*
 * Holds the MIME type string used for MP4 video.
 */
package com.cydario.lecturevideos;

public class ContentTools {
    public static final String MIMETYPE_MP4 = "video/mp4";
}
