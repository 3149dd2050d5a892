/* Stand-in for the NS video SDK engine libns_sdk (the natives of com.ns.nssdk.NsSdkMain). There is
 * no camera pipeline and no NS video server here: init creates the engine's Java peer
 * com.alvidor.nclientcore.uvc_camera with the context it is given (it looks for a USB camera) and
 * close destroys it; preview succeeds; recording writes a plain stand-in recording to the file it
 * is given, its grey JPEG frame for each second recorded (at least one); a snapshot writes that
 * grey JPEG to the path it is given; login succeeds (0) when a user name and a video server
 * address and port are given, as a plain engine would once connected (-1 otherwise), and the call
 * operations answer false. The engine sends no callbacks through NsSdkMain.nss_cb. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static char record_path[4096];
static struct timespec record_start;
static jobject uvc; /* the engine's Java peer uvc_camera */

static const unsigned char grey_jpeg[] = {
0xff,0xd8,0xff,0xe0,0x00,0x10,0x4a,0x46,0x49,0x46,0x00,0x01,0x02,0x00,0x00,0x01,
0x00,0x01,0x00,0x00,0xff,0xdb,0x00,0x43,0x00,0x08,0x06,0x06,0x07,0x06,0x05,0x08,
0x07,0x07,0x07,0x09,0x09,0x08,0x0a,0x0c,0x14,0x0d,0x0c,0x0b,0x0b,0x0c,0x19,0x12,
0x13,0x0f,0x14,0x1d,0x1a,0x1f,0x1e,0x1d,0x1a,0x1c,0x1c,0x20,0x24,0x2e,0x27,0x20,
0x22,0x2c,0x23,0x1c,0x1c,0x28,0x37,0x29,0x2c,0x30,0x31,0x34,0x34,0x34,0x1f,0x27,
0x39,0x3d,0x38,0x32,0x3c,0x2e,0x33,0x34,0x32,0xff,0xc0,0x00,0x0b,0x08,0x00,0x10,
0x00,0x10,0x01,0x01,0x11,0x00,0xff,0xc4,0x00,0x1f,0x00,0x00,0x01,0x05,0x01,0x01,
0x01,0x01,0x01,0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x01,0x02,0x03,0x04,
0x05,0x06,0x07,0x08,0x09,0x0a,0x0b,0xff,0xc4,0x00,0xb5,0x10,0x00,0x02,0x01,0x03,
0x03,0x02,0x04,0x03,0x05,0x05,0x04,0x04,0x00,0x00,0x01,0x7d,0x01,0x02,0x03,0x00,
0x04,0x11,0x05,0x12,0x21,0x31,0x41,0x06,0x13,0x51,0x61,0x07,0x22,0x71,0x14,0x32,
0x81,0x91,0xa1,0x08,0x23,0x42,0xb1,0xc1,0x15,0x52,0xd1,0xf0,0x24,0x33,0x62,0x72,
0x82,0x09,0x0a,0x16,0x17,0x18,0x19,0x1a,0x25,0x26,0x27,0x28,0x29,0x2a,0x34,0x35,
0x36,0x37,0x38,0x39,0x3a,0x43,0x44,0x45,0x46,0x47,0x48,0x49,0x4a,0x53,0x54,0x55,
0x56,0x57,0x58,0x59,0x5a,0x63,0x64,0x65,0x66,0x67,0x68,0x69,0x6a,0x73,0x74,0x75,
0x76,0x77,0x78,0x79,0x7a,0x83,0x84,0x85,0x86,0x87,0x88,0x89,0x8a,0x92,0x93,0x94,
0x95,0x96,0x97,0x98,0x99,0x9a,0xa2,0xa3,0xa4,0xa5,0xa6,0xa7,0xa8,0xa9,0xaa,0xb2,
0xb3,0xb4,0xb5,0xb6,0xb7,0xb8,0xb9,0xba,0xc2,0xc3,0xc4,0xc5,0xc6,0xc7,0xc8,0xc9,
0xca,0xd2,0xd3,0xd4,0xd5,0xd6,0xd7,0xd8,0xd9,0xda,0xe1,0xe2,0xe3,0xe4,0xe5,0xe6,
0xe7,0xe8,0xe9,0xea,0xf1,0xf2,0xf3,0xf4,0xf5,0xf6,0xf7,0xf8,0xf9,0xfa,0xff,0xda,
0x00,0x08,0x01,0x01,0x00,0x00,0x3f,0x00,0x28,0xa2,0x8a,0xff,0xd9,
};

/* Copies a Java string into buf; 0 when null or too long. */
static int get_path(JNIEnv *env, jstring s, char *buf, size_t size) {
    const char *c;
    int ok;
    if (s == NULL) return 0;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return 0;
    ok = strlen(c) < size;
    if (ok) strcpy(buf, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return ok && buf[0] != 0;
}

/* Writes n grey frames to the recording, anew (mode "wb") or after what it holds ("ab"). */
static int write_frames(const char *mode, long n) {
    FILE *f = fopen(record_path, mode);
    if (f == NULL) return -1;
    for (; n > 0; n--) fwrite(grey_jpeg, 1, sizeof grey_jpeg, f);
    return fclose(f) == 0 ? 0 : -1;
}

/* Ends the running recording: one frame came at its start, one more follows for each further whole second. */
static void stop_recording(void) {
    struct timespec now;
    if (record_path[0] == 0) return;
    clock_gettime(CLOCK_MONOTONIC, &now);
    write_frames("ab", now.tv_sec - record_start.tv_sec - (now.tv_nsec < record_start.tv_nsec) - 1);
    record_path[0] = 0;
}

static int start_recording(JNIEnv *env, jstring path) {
    stop_recording();
    clock_gettime(CLOCK_MONOTONIC, &record_start);
    if (!get_path(env, path, record_path, sizeof record_path) || write_frames("wb", 1) != 0) {
        record_path[0] = 0;
        return -1;
    }
    return 0;
}

static void close_uvc(JNIEnv *env) {
    if (uvc == NULL) return;
    (*env)->CallVoidMethod(env, uvc, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, uvc), "destroy", "()V"));
    (*env)->DeleteGlobalRef(env, uvc);
    uvc = NULL;
}

/* A second init replaces the peer, which then takes the new context. */
JNIEXPORT void JNICALL Java_com_ns_nssdk_NsSdkMain_nssinit(JNIEnv *env, jclass cls, jobject activity) {
    jclass c = (*env)->FindClass(env, "com/alvidor/nclientcore/uvc_camera");
    jobject cam;
    close_uvc(env);
    if (c == NULL) return;
    cam = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Landroid/content/Context;)V"), activity);
    if (cam != NULL) uvc = (*env)->NewGlobalRef(env, cam);
}
JNIEXPORT void JNICALL Java_com_ns_nssdk_NsSdkMain_nssclose(JNIEnv *env, jclass cls) { stop_recording(); close_uvc(env); }
JNIEXPORT void JNICALL Java_com_ns_nssdk_NsSdkMain_nss_1add_1param(JNIEnv *env, jclass cls, jstring key, jstring value) { }
JNIEXPORT void JNICALL Java_com_ns_nssdk_NsSdkMain_nss_1add_1param_1obj(JNIEnv *env, jclass cls, jstring key, jstring name, jobject obj) { }
JNIEXPORT jint JNICALL Java_com_ns_nssdk_NsSdkMain_nss_1login(JNIEnv *env, jclass cls, jstring user, jint priority, jstring ip, jstring port) {
    char u[256], a[256], p[16];
    int n;
    if (!get_path(env, user, u, sizeof u) || !get_path(env, ip, a, sizeof a) || !get_path(env, port, p, sizeof p)) return -1;
    n = atoi(p);
    return n > 0 && n < 65536 ? 0 : -1;
}
JNIEXPORT void JNICALL Java_com_ns_nssdk_NsSdkMain_nss_1logout(JNIEnv *env, jclass cls, jstring user) { }
JNIEXPORT void JNICALL Java_com_ns_nssdk_NsSdkMain_nss_1switch_1camera(JNIEnv *env, jclass cls, jint isFront) { }
JNIEXPORT jint JNICALL Java_com_ns_nssdk_NsSdkMain_nss_1video_1start_1preview(JNIEnv *env, jclass cls, jint isLocal) { return 0; }
JNIEXPORT void JNICALL Java_com_ns_nssdk_NsSdkMain_nss_1video_1stop_1preview(JNIEnv *env, jclass cls) { }
JNIEXPORT jint JNICALL Java_com_ns_nssdk_NsSdkMain_nss_1audio_1switch_1speaker_1mode(JNIEnv *env, jclass cls, jint on) { return 0; }
JNIEXPORT void JNICALL Java_com_ns_nssdk_NsSdkMain_nss_1mod_1video_1osd(JNIEnv *env, jclass cls, jboolean on, jstring osd) { }

JNIEXPORT jint JNICALL Java_com_ns_nssdk_NsSdkMain_nss_1start_1recorded(JNIEnv *env, jclass cls, jboolean localMix, jint micSrc, jstring path) {
    return start_recording(env, path);
}

JNIEXPORT jint JNICALL Java_com_ns_nssdk_NsSdkMain_nss_1stop_1recorded(JNIEnv *env, jclass cls) {
    stop_recording();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ns_nssdk_NsSdkMain_nss_1renew_1recorded(JNIEnv *env, jclass cls, jstring path) {
    return start_recording(env, path);
}

/* The image goes to path, or to path/file_name when file_name is given (file_name alone when it is absolute). */
JNIEXPORT jint JNICALL Java_com_ns_nssdk_NsSdkMain_nss_1write_1video_1jpg(JNIEnv *env, jclass cls, jstring path, jstring position, jstring fileName) {
    char dir[4096], name[4096], full[8200];
    FILE *f;
    size_t n;
    int hasDir = get_path(env, path, dir, sizeof dir), hasName = get_path(env, fileName, name, sizeof name);
    if (hasName && name[0] == '/') strcpy(full, name);
    else if (hasName && hasDir) snprintf(full, sizeof full, "%s%s%s", dir, dir[strlen(dir) - 1] == '/' ? "" : "/", name);
    else if (hasDir) strcpy(full, dir);
    else return -1;
    if ((f = fopen(full, "wb")) == NULL) return -1;
    n = fwrite(grey_jpeg, 1, sizeof grey_jpeg, f);
    return fclose(f) == 0 && n == sizeof grey_jpeg ? 0 : -1;
}

JNIEXPORT jboolean JNICALL Java_com_ns_nssdk_NsSdkMain_NssGetGroupPart(JNIEnv *env, jclass cls, jstring group, jstring part) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ns_nssdk_NsSdkMain_NssOp(JNIEnv *env, jclass cls, jstring node, jstring src, jstring dst, jobjectArray ops) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ns_nssdk_NsSdkMain_NssOpAnswer(JNIEnv *env, jclass cls, jstring node, jboolean accept, jstring src, jstring dst, jobjectArray ops) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ns_nssdk_NsSdkMain_NssOpCancel(JNIEnv *env, jclass cls, jstring node, jstring src, jstring dst, jobjectArray ops) { return JNI_FALSE; }
