/*
 * Wraps camera startup for a video source in a Runnable, so it can be posted to a thread or
 * executor.
 */
package com.evrelin.main.support.media.rtc.stream.video.camera;

import androidx.annotation.NonNull;

import com.evrelin.main.support.media.rtc.stream.contract.IVideoSource;

public class StartPreviewRunnable implements Runnable {
    private IVideoSource mSource;

    public StartPreviewRunnable(@NonNull IVideoSource source) {
        mSource = source;
    }

    @Override
    public void run() {
        // createCamera runs before startPreview, so the preview acts on the camera just created.
        mSource.createCamera();
        mSource.startPreview();
    }
}
