/* Stand-in for the NS SDK's libnclientcore: the Java peers' natives (camera frames, decoder
 * output, UVC connect) have no engine pipeline behind them, so they do nothing; no context is
 * handed out and a connected UVC device is not taken over (-1). */
#include <jni.h>

JNIEXPORT jobject JNICALL Java_com_alvidor_nclientcore_VideoCaptureAndroid_GetContext(JNIEnv *env, jclass cls) { return NULL; }

JNIEXPORT void JNICALL Java_com_alvidor_nclientcore_VideoCaptureAndroid_OnOrientationChanged(JNIEnv *env, jobject self, jlong capturer, jint degrees) { }

JNIEXPORT void JNICALL Java_com_alvidor_nclientcore_VideoCaptureAndroid_ProvideCameraFrame(JNIEnv *env, jobject self,
        jbyteArray data, jint length, jint faceOrientation, jint rotation, jlong timeStamp, jlong capturer) { }

JNIEXPORT void JNICALL Java_com_alvidor_nclientcore_VideoCodec_00024Decoder_ai_1on_1decoder(JNIEnv *env, jobject self,
        jobject frame, jint len, jlong nativeObj) { }

JNIEXPORT jint JNICALL Java_com_alvidor_nclientcore_uvc_1camera_nc_1uvc_1handle_1connect(JNIEnv *env, jobject self,
        jint vid, jint pid, jint fd, jint busnum, jint devaddr, jstring usbfs) { return -1; }

JNIEXPORT void JNICALL Java_com_alvidor_nclientcore_uvc_1camera_nc_1uvc_1handle_1disconnect(JNIEnv *env, jobject self,
        jint busnum, jint devaddr, jint fd, jstring usbfs) { }
