/*
 * Wraps a front/back camera switch on a video source in a Runnable for later execution.
 */
package com.evrelin.main.support.media.rtc.stream.video.camera;

import com.evrelin.main.support.media.rtc.stream.contract.IVideoSource;

public class SwitchCameraRunnable implements Runnable {
    private IVideoSource mCamera;

    public SwitchCameraRunnable(IVideoSource camera) {
        mCamera = camera;
    }

    @Override
    public void run() {
        // With a null source, run does nothing instead of throwing.
        if (mCamera != null) {
            mCamera.switchCamera();
        }
    }
}
