/*
 * Declares the top-level controls for previewing and pushing a camera stream: preview start and
 * stop, resolution, boolean options by integer key, surface and touch input, flash, mute, camera
 * switching and flipping, recording and snapshots. startPush takes a server ip and port as strings
 * with an id and an EasyPusher init callback; isPushing, isStarted and isRecording report state.
 */
package com.evrelin.main.support.media.rtc.stream.control;

import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.easydarwin.push.EasyPusher;

public interface Streamer {
    public  void setFlashEnabled(boolean camera2);
    public  boolean isRecording();
    public  void switchCamera();
    public  void resume();
    void setOnFpsMeasuredListener(FpsListener listener);
    void startPreview();
    void setResolution(int w,int h);
    void setOption(int key,boolean on);
    void setSurfaceTexture(SurfaceTexture surfaceTexture);


    public void onTouch(MotionEvent event);
    public void setSurfaceHolder(SurfaceHolder surfaceHolder);
    public void startPush(String ip, String  port,String mId,
                                 EasyPusher.OnInitPusherCallback callback);
    public void setMuted(boolean muted) ;


    public void stopPreview();
    public void release();

    boolean isPushing();

    public  void stopPush();

    public int getFps();
    public void pause();
    public boolean isStarted();
    public void takeSnapshot();
    public void flip();
    public void startRecord();
    public void stopRecord();

}
