/* Stand-in for libyuv_utils, the JNI side of LibYuvUtil: I420 rotation by 90/180/270 degrees
 * (in place, through a scratch buffer) and NV21-to-I420 conversion, done here in plain C. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static unsigned char *scratch;
static size_t scratch_size;

static int ensure_scratch(size_t n) {
    if (scratch_size >= n) return 1;
    free(scratch);
    scratch = malloc(n);
    scratch_size = scratch ? n : 0;
    return scratch != NULL;
}

/* Rotates a w x h plane clockwise into dst (h x w for 90/270, w x h for 180). */
static void rotate_plane(const unsigned char *src, unsigned char *dst, int w, int h, int degrees) {
    int i, j;
    if (degrees == 180) {
        for (i = 0; i < w * h; i++) dst[i] = src[w * h - 1 - i];
    } else if (degrees == 90) {
        for (i = 0; i < w; i++)
            for (j = 0; j < h; j++) dst[i * h + j] = src[(h - 1 - j) * w + i];
    } else { /* 270 */
        for (i = 0; i < w; i++)
            for (j = 0; j < h; j++) dst[i * h + j] = src[j * w + (w - 1 - i)];
    }
}

JNIEXPORT void JNICALL Java_com_evrelin_main_support_media_rtc_stream_video_image_LibYuvUtil_allocateMemo(JNIEnv *env, jclass cls, jint w, jint h) {
    ensure_scratch((size_t) w * h * 3 / 2);
}

JNIEXPORT void JNICALL Java_com_evrelin_main_support_media_rtc_stream_video_image_LibYuvUtil_releaseMemo(JNIEnv *env, jclass cls) {
    free(scratch);
    scratch = NULL;
    scratch_size = 0;
}

JNIEXPORT void JNICALL Java_com_evrelin_main_support_media_rtc_stream_video_image_LibYuvUtil_rotateI420Ptr(JNIEnv *env, jclass cls,
        jbyteArray src, jint w, jint h, jint degrees) {
    size_t ySize = (size_t) w * h, cSize = ySize / 4, total = ySize + 2 * cSize;
    unsigned char *buf;
    degrees = ((degrees % 360) + 360) % 360;
    if (src == NULL || w <= 0 || h <= 0 || (degrees != 90 && degrees != 180 && degrees != 270)) return;
    if ((size_t) (*env)->GetArrayLength(env, src) < total || !ensure_scratch(total)) return;
    buf = (unsigned char *) (*env)->GetByteArrayElements(env, src, NULL);
    if (buf == NULL) return;
    rotate_plane(buf, scratch, w, h, degrees);
    rotate_plane(buf + ySize, scratch + ySize, w / 2, h / 2, degrees);
    rotate_plane(buf + ySize + cSize, scratch + ySize + cSize, w / 2, h / 2, degrees);
    memcpy(buf, scratch, total);
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *) buf, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_evrelin_main_support_media_rtc_stream_video_image_LibYuvUtil_convertNV21toI420(JNIEnv *env, jclass cls,
        jbyteArray src, jint w, jint h) {
    size_t ySize = (size_t) w * h, cSize = ySize / 4, total = ySize + 2 * cSize, i;
    jbyteArray out;
    unsigned char *in, *dst;
    if (src == NULL || w <= 0 || h <= 0 || (size_t) (*env)->GetArrayLength(env, src) < total) return NULL;
    out = (*env)->NewByteArray(env, (jsize) total);
    if (out == NULL) return NULL;
    in = (unsigned char *) (*env)->GetByteArrayElements(env, src, NULL);
    dst = (unsigned char *) (*env)->GetByteArrayElements(env, out, NULL);
    if (in != NULL && dst != NULL) {
        memcpy(dst, in, ySize);
        for (i = 0; i < cSize; i++) {
            dst[ySize + i] = in[ySize + 2 * i + 1];         /* U */
            dst[ySize + cSize + i] = in[ySize + 2 * i];     /* V */
        }
    }
    if (in != NULL) (*env)->ReleaseByteArrayElements(env, src, (jbyte *) in, JNI_ABORT);
    if (dst != NULL) (*env)->ReleaseByteArrayElements(env, out, (jbyte *) dst, 0);
    return out;
}
