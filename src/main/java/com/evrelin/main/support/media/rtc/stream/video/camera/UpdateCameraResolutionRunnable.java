/*
 * Wraps a resolution change in a Runnable; width and height are captured at construction and
 * applied to the source when run executes.
 */
package com.evrelin.main.support.media.rtc.stream.video.camera;

import com.evrelin.main.support.media.rtc.stream.contract.IVideoSource;

public class UpdateCameraResolutionRunnable implements Runnable {
    private IVideoSource mCamera;
    private int width;
    private int height;

    public UpdateCameraResolutionRunnable(IVideoSource camera, int width, int height) {
        mCamera = camera;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // A null source skips the update; otherwise both values are passed on as given.
        if (mCamera != null) {
            mCamera.updateResolution(width, height);
        }
    }
}
