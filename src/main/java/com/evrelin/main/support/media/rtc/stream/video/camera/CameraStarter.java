/*
 * Runnable that opens the camera of a VideoSource and then starts its preview, in that order, on
 * whatever thread runs it.
 */
package com.evrelin.main.support.media.rtc.stream.video.camera;

import androidx.annotation.NonNull;

import com.evrelin.main.support.media.rtc.stream.control.VideoSource;

public class CameraStarter implements Runnable{

    private VideoSource source;
    public CameraStarter(@NonNull VideoSource source){
        this.source = source;
    }

    @Override
    public void run() {
        source.openCamera();
        source.startPreview();
    }
}
