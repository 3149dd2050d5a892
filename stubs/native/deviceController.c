/* Stand-in for the talrator B5 device library libdeviceController (LEDs, infrared light, laser,
 * light sensor): this machine has none of that hardware, so every call answers -1. */
#include <jni.h>

#define NO_DEVICE(name) \
    JNIEXPORT jint JNICALL Java_com_talrator_extsdk_DeviceController_##name(JNIEnv *env, jobject self, jint on) { return -1; }

NO_DEVICE(nativeRedLedOnOff)
NO_DEVICE(nativeGreenLedOnOff)
NO_DEVICE(nativeYellowLedOnOff)
NO_DEVICE(nativeWhiteLedOnOff)
NO_DEVICE(nativeInfraredLightOnOff)
NO_DEVICE(nativeInfraredPolarizerOnOff)
NO_DEVICE(nativeLaserOnOff)

JNIEXPORT jint JNICALL Java_com_talrator_extsdk_DeviceController_nativeGetPhotoresistorValue(JNIEnv *env, jobject self) { return -1; }
