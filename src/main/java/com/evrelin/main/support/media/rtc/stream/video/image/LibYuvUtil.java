/*
 * Converts camera frames to I420 in native code and rotates them by a multiple of 90 degrees
 * chosen from the device orientation and the camera facing. Each public converter first builds an
 * I420 array, from YV12 through YuvPlanes.packPlanesWithMargin or from NV21 through the native
 * converter. It then passes that array to rotateI420 with the width and height unchanged.
 */
package com.evrelin.main.support.media.rtc.stream.video.image;

import com.evrelin.main.support.media.rtc.video.config.Config;
import com.evrelin.main.support.media.rtc.yuv.YuvPlanes;

public class LibYuvUtil {
    static {
        // Both libraries load when the class initializes, so they are in place before any native
        // method here can run.
        System.loadLibrary("yuv");
        System.loadLibrary("yuv_utils");
    }

    public static native void allocateMemo(int width, int heigh);

    public static native void rotateI420Ptr(byte[] src, int width, int height, int degrees);

    public static native byte[] convertNV21toI420(byte[] src, int width, int height);

    public static native void releaseMemo();

    static public byte[] convertYV12toI420AndRotate(byte[] yuv, int width, int height, int rotate, boolean front) {
        return rotateI420(YuvPlanes.packPlanesWithMargin(yuv, width, height), width, height, rotate, front);
    }

    static public byte[] convertNV21toI420AndRotate(byte[] nv21, int width, int height, int rotate, boolean front) {
        return rotateI420(convertNV21toI420(nv21, width, height), width, height, rotate, front);
    }

    /**
     * Front and back cameras get opposite angles in the two portrait cases. Landscape-left returns
     * the input without a native call, and unknown values call the native rotation with 0. The
     * array given to rotateI420Ptr is the one returned.
     */
    static private byte[] rotateI420(byte[] yuv, int width, int height, int rotate, boolean front) {
        switch (rotate) {
            case Config.ORIENTATION_PORTRAIT_UP: // Device near 0 degrees.
                rotateI420Ptr(yuv, width, height, front ? 90 : 270);
                break;
            case Config.ORIENTATION_LANDSCAPE_RIGHT: // Device near 90 degrees.
                rotateI420Ptr(yuv, width, height, 180);
                break;
            case Config.ORIENTATION_LANDSCAPE_LEFT: // Device near 270 degrees, frame left as it is.
                return yuv;
            case Config.ORIENTATION_PORTRAIT_DOWN: // Device near 180 degrees.
                rotateI420Ptr(yuv, width, height, front ? 270 : 90);
                break;
            default:
                rotateI420Ptr(yuv, width, height, 0);
                break;
        }
        return yuv;
    }
}
