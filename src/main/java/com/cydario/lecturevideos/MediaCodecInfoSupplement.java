/*
 * Groups two static codec color-format integer constants and an enum that separates planar from
 * semi-planar YUV layout.
 */
package com.cydario.lecturevideos;

public class MediaCodecInfoSupplement {
    public static class CodecCapabilities {
        public static final int COLOR_QCOM_FormatYUV420SemiPlanar = 0x7fa30c04;
        public static final int COLOR_QCOM_FormatYUV420SemiPlanar64x32Tile2m8ka = 0x7fa30c03;
        public enum ColorYUV { Planar, SemiPlanar }
    }
}
