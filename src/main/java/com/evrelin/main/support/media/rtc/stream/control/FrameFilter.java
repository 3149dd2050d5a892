/*
 * Turns a raw frame buffer into a returned byte array; the camera argument may be null, as
 * UsbCameraStream passes it.
 */
package com.evrelin.main.support.media.rtc.stream.control;

import android.hardware.Camera;

public interface FrameFilter {
    public byte[] filterFrame(byte[] buffer, Camera camera);
}
