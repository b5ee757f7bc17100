/*
 * Stand-in for the mask engine's native library (a renderer that can't be had here), loaded by
 * com.linecorp.witmaskcore.Utils as "witmask". It draws no mask: it keeps the capture size from
 * startCapture, writes a plain solid-colour BMP of that size in captureToFile, steps through a
 * short list of filter names in changeNextFilter, answers empty trigger texts, a texture id for
 * the capture frame buffer and null for getFaceFeature; the other calls do nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>

#define VIEW(name) Java_com_linecorp_witmaskcore_PlatformViewAndroid_##name

static int capture_width;
static int capture_height;
static int filter_index;
static const char *filters[] = { "Original", "Mono", "Sepia", "Vivid" };

JNIEXPORT void JNICALL VIEW(startEngine)(JNIEnv *env, jclass cls, jobject assets, jstring dir, jstring language,
        jint grade, jint fbWidth, jint fbHeight, jint surfaceWidth, jint surfaceHeight) {
    filter_index = 0;
}

JNIEXPORT void JNICALL VIEW(updateFrame)(JNIEnv *env, jclass cls, jint width, jint height, jint texture,
        jfloatArray shapes, jfloatArray poses, jint faceCount) {
}

JNIEXPORT void JNICALL VIEW(stopEngine)(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL VIEW(startCapture)(JNIEnv *env, jclass cls, jint width, jint height, jint orientation) {
    int sideways = orientation == 90 || orientation == 270;
    capture_width = sideways ? height : width;
    capture_height = sideways ? width : height;
}

JNIEXPORT void JNICALL VIEW(stopCapture)(JNIEnv *env, jclass cls) {
}

static void put32(unsigned char *p, uint32_t v) {
    p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; p[2] = (v >> 16) & 0xff; p[3] = (v >> 24) & 0xff;
}

/* An uncompressed 24-bit BMP of the capture size, filled with one colour. */
JNIEXPORT jboolean JNICALL VIEW(captureToFile)(JNIEnv *env, jclass cls, jstring path) {
    if (path == NULL || capture_width <= 0 || capture_height <= 0) {
        return JNI_FALSE;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL) {
        return JNI_FALSE;
    }
    uint32_t row = (capture_width * 3 + 3) & ~3u;
    uint32_t size = row * capture_height;
    unsigned char header[54] = { 'B', 'M' };
    put32(header + 2, 54 + size);
    put32(header + 10, 54);
    put32(header + 14, 40);
    put32(header + 18, capture_width);
    put32(header + 22, capture_height);
    header[26] = 1;
    header[28] = 24;
    put32(header + 34, size);
    int ok = fwrite(header, 1, sizeof header, file) == sizeof header;
    unsigned char line[row];
    for (uint32_t x = 0; x < row; x += 3) {
        line[x] = 0x60; if (x + 1 < row) line[x + 1] = 0x90; if (x + 2 < row) line[x + 2] = 0x30;
    }
    for (int y = 0; ok && y < capture_height; y++) {
        ok = fwrite(line, 1, row, file) == row;
    }
    ok = fclose(file) == 0 && ok;
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL VIEW(getCaptureFrameBufferTexture)(JNIEnv *env, jclass cls) {
    return 1;
}

JNIEXPORT jstring JNICALL VIEW(getActiveTriggerIcon)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL VIEW(getActiveTriggerMessage)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL VIEW(loadMaskMetadata)(JNIEnv *env, jclass cls, jstring path) {
}

JNIEXPORT void JNICALL VIEW(loadEffectMetadata)(JNIEnv *env, jclass cls, jstring name) {
}

JNIEXPORT jstring JNICALL VIEW(changeNextFilter)(JNIEnv *env, jclass cls) {
    filter_index = (filter_index + 1) % (int) (sizeof filters / sizeof filters[0]);
    return (*env)->NewStringUTF(env, filters[filter_index]);
}

JNIEXPORT jfloatArray JNICALL Java_com_linecorp_witmaskcore_FaceSkinImporter_getFaceFeature(JNIEnv *env, jclass cls,
        jint width, jint height, jfloatArray shapes, jfloatArray poses) {
    return NULL;
}
