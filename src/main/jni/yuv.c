/*
 * Natives of Bitmap2YUV and YUV2Bitmap: RGBA bytes (R, G, B, A; rows of width * 4) to and from
 * YUV 4:2:0 (BT.601). The luma plane is stride x sliceHeight; planar chroma follows as two planes
 * of stride / 2 x sliceHeight / 2, semi-planar chroma as sliceHeight / 2 rows of stride bytes
 * holding interleaved pairs. The YVU forms put V before U.
 */
#include <jni.h>

#define JNI_BITMAP2YUV(name) Java_com_cydario_lecturevideos_Bitmap2YUV_##name
#define JNI_YUV2BITMAP(name) Java_com_cydario_lecturevideos_YUV2Bitmap_##name

static inline unsigned char clamp(int value) {
    return (unsigned char) (value < 0 ? 0 : (value > 255 ? 255 : value));
}

/* Offsets of the first U and V bytes, and the step between two chroma samples in a row and
 * between two chroma rows. Returns the bytes that the layout reaches, or -1 if they do not fit in size. */
static long chromaLayout(int stride, int sliceHeight, jboolean planar, jboolean swapUV, long size,
                         long *uOffset, long *vOffset, int *step, int *rowPitch) {
    long lumaSize = (long) stride * sliceHeight;
    long chromaPlaneSize = (long) (stride / 2) * (sliceHeight / 2);
    long first, second;
    if (planar) {
        first = lumaSize;
        second = lumaSize + chromaPlaneSize;
        *step = 1;
        *rowPitch = stride / 2;
    } else {
        first = lumaSize;
        second = lumaSize + 1;
        *step = 2;
        *rowPitch = stride;
    }
    *uOffset = swapUV ? second : first;
    *vOffset = swapUV ? first : second;
    long required = chromaPlaneSize > 0 ? (*uOffset > *vOffset ? *uOffset : *vOffset) +
            (long) (sliceHeight / 2 - 1) * *rowPitch + (long) (stride / 2 - 1) * *step + 1 : lumaSize;
    return (stride <= 0 || sliceHeight <= 0 || required > size) ? -1 : required;
}

static jboolean rgba2yuv(JNIEnv *env, jbyteArray bitmap, jint width, jint height, jint stride, jint sliceHeight,
                         jbyteArray yuvBuffer, jboolean planar, jboolean swapUV) {
    if (bitmap == NULL || yuvBuffer == NULL || width <= 0 || height <= 0) return JNI_FALSE;
    if (width > stride) width = stride;
    if (height > sliceHeight) height = sliceHeight;
    long yuvSize = (*env)->GetArrayLength(env, yuvBuffer);
    long uOffset, vOffset;
    int step, rowPitch;
    if ((*env)->GetArrayLength(env, bitmap) < (long) width * height * 4 ||
            chromaLayout(stride, sliceHeight, planar, swapUV, yuvSize, &uOffset, &vOffset, &step, &rowPitch) < 0)
        return JNI_FALSE;
    unsigned char *rgba = (*env)->GetPrimitiveArrayCritical(env, bitmap, NULL);
    unsigned char *yuv = (*env)->GetPrimitiveArrayCritical(env, yuvBuffer, NULL);
    if (rgba == NULL || yuv == NULL) {
        if (yuv != NULL) (*env)->ReleasePrimitiveArrayCritical(env, yuvBuffer, yuv, JNI_ABORT);
        if (rgba != NULL) (*env)->ReleasePrimitiveArrayCritical(env, bitmap, rgba, JNI_ABORT);
        return JNI_FALSE;
    }
    int chromaWidth = (width + 1) / 2 < stride / 2 ? (width + 1) / 2 : stride / 2;
    int chromaHeight = (height + 1) / 2 < sliceHeight / 2 ? (height + 1) / 2 : sliceHeight / 2;
    for (int y = 0; y < height; y++) {
        const unsigned char *pixel = rgba + (long) y * width * 4;
        unsigned char *luma = yuv + (long) y * stride;
        for (int x = 0; x < width; x++, pixel += 4) {
            luma[x] = (unsigned char) (((66 * pixel[0] + 129 * pixel[1] + 25 * pixel[2] + 128) >> 8) + 16);
        }
    }
    /* each chroma sample takes the top left pixel of its 2 x 2 block */
    for (int y = 0; y < chromaHeight; y++) {
        for (int x = 0; x < chromaWidth; x++) {
            const unsigned char *pixel = rgba + ((long) 2 * y * width + 2 * x) * 4;
            long offset = (long) y * rowPitch + (long) x * step;
            yuv[uOffset + offset] = (unsigned char) (((-38 * pixel[0] - 74 * pixel[1] + 112 * pixel[2] + 128) >> 8) + 128);
            yuv[vOffset + offset] = (unsigned char) (((112 * pixel[0] - 94 * pixel[1] - 18 * pixel[2] + 128) >> 8) + 128);
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, yuvBuffer, yuv, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, bitmap, rgba, JNI_ABORT);
    return JNI_TRUE;
}

static jboolean yuv2rgba(JNIEnv *env, jbyteArray input, jint width, jint height, jint stride, jint sliceHeight,
                         jbyteArray bytes, jboolean planar, jboolean swapUV) {
    if (input == NULL || bytes == NULL || width <= 0 || height <= 0) return JNI_FALSE;
    if (width > stride) width = stride;
    if (height > sliceHeight) height = sliceHeight;
    long uOffset, vOffset;
    int step, rowPitch;
    if ((*env)->GetArrayLength(env, bytes) < (long) width * height * 4 ||
            chromaLayout(stride, sliceHeight, planar, swapUV, (*env)->GetArrayLength(env, input), &uOffset, &vOffset, &step, &rowPitch) < 0)
        return JNI_FALSE;
    unsigned char *yuv = (*env)->GetPrimitiveArrayCritical(env, input, NULL);
    unsigned char *rgba = (*env)->GetPrimitiveArrayCritical(env, bytes, NULL);
    if (rgba == NULL || yuv == NULL) {
        if (rgba != NULL) (*env)->ReleasePrimitiveArrayCritical(env, bytes, rgba, JNI_ABORT);
        if (yuv != NULL) (*env)->ReleasePrimitiveArrayCritical(env, input, yuv, JNI_ABORT);
        return JNI_FALSE;
    }
    int chromaWidth = stride / 2, chromaHeight = sliceHeight / 2;
    for (int y = 0; y < height; y++) {
        int chromaY = y / 2 < chromaHeight ? y / 2 : chromaHeight - 1;
        unsigned char *pixel = rgba + (long) y * width * 4;
        for (int x = 0; x < width; x++, pixel += 4) {
            int chromaX = x / 2 < chromaWidth ? x / 2 : chromaWidth - 1;
            long offset = (long) chromaY * rowPitch + (long) chromaX * step;
            int c = 298 * (yuv[(long) y * stride + x] - 16) + 128;
            int d = (chromaX < 0 || chromaY < 0) ? 0 : yuv[uOffset + offset] - 128;
            int e = (chromaX < 0 || chromaY < 0) ? 0 : yuv[vOffset + offset] - 128;
            pixel[0] = clamp((c + 409 * e) >> 8);
            pixel[1] = clamp((c - 100 * d - 208 * e) >> 8);
            pixel[2] = clamp((c + 516 * d) >> 8);
            pixel[3] = 255;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, bytes, rgba, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, input, yuv, JNI_ABORT);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_BITMAP2YUV(bitmaparray2yuv420planar)(JNIEnv *env, jclass clazz, jbyteArray bitmap, jint width, jint height, jint stride, jint yStride, jbyteArray yuvBuffer) {
    return rgba2yuv(env, bitmap, width, height, stride, yStride, yuvBuffer, JNI_TRUE, JNI_FALSE);
}

JNIEXPORT jboolean JNICALL JNI_BITMAP2YUV(bitmaparray2yuv)(JNIEnv *env, jclass clazz, jbyteArray bitmap, jint width, jint height, jint stride, jint yStride, jbyteArray yuvBuffer) {
    return rgba2yuv(env, bitmap, width, height, stride, yStride, yuvBuffer, JNI_FALSE, JNI_FALSE);
}

JNIEXPORT jboolean JNICALL JNI_BITMAP2YUV(bitmaparray2yvu420planar)(JNIEnv *env, jclass clazz, jbyteArray bitmap, jint width, jint height, jint stride, jint yStride, jbyteArray yuvBuffer) {
    return rgba2yuv(env, bitmap, width, height, stride, yStride, yuvBuffer, JNI_TRUE, JNI_TRUE);
}

JNIEXPORT jboolean JNICALL JNI_BITMAP2YUV(bitmaparray2yvu)(JNIEnv *env, jclass clazz, jbyteArray bitmap, jint width, jint height, jint stride, jint yStride, jbyteArray yuvBuffer) {
    return rgba2yuv(env, bitmap, width, height, stride, yStride, yuvBuffer, JNI_FALSE, JNI_TRUE);
}

JNIEXPORT jboolean JNICALL JNI_YUV2BITMAP(yuv420planar2bitmaparray)(JNIEnv *env, jclass clazz, jbyteArray input, jint width, jint height, jint yWidth, jint yHeight, jbyteArray bytes) {
    return yuv2rgba(env, input, width, height, yWidth, yHeight, bytes, JNI_TRUE, JNI_FALSE);
}

JNIEXPORT jboolean JNICALL JNI_YUV2BITMAP(yuv2bitmaparray)(JNIEnv *env, jclass clazz, jbyteArray input, jint width, jint height, jint yWidth, jint yHeight, jbyteArray bytes) {
    return yuv2rgba(env, input, width, height, yWidth, yHeight, bytes, JNI_FALSE, JNI_FALSE);
}

JNIEXPORT jboolean JNICALL JNI_YUV2BITMAP(yvu420planar2bitmaparray)(JNIEnv *env, jclass clazz, jbyteArray input, jint width, jint height, jint yWidth, jint yHeight, jbyteArray bytes) {
    return yuv2rgba(env, input, width, height, yWidth, yHeight, bytes, JNI_TRUE, JNI_TRUE);
}

JNIEXPORT jboolean JNICALL JNI_YUV2BITMAP(yvu2bitmaparray)(JNIEnv *env, jclass clazz, jbyteArray input, jint width, jint height, jint yWidth, jint yHeight, jbyteArray bytes) {
    return yuv2rgba(env, input, width, height, yWidth, yHeight, bytes, JNI_FALSE, JNI_TRUE);
}
