/*
 * Declares the controls of a video encoding pipeline: frame rate and size, a SurfaceTexture or
 * SurfaceHolder for output, touch input, mute, pause and resume, stop, reset and release, camera
 * switching and flipping, recording and snapshots. A MuxerTrackSync sink and a PushExecutor state
 * listener are attached through setters, as are listeners for codec restarts, measured FPS and
 * per-frame encoding.
 */
package com.evrelin.main.support.media.rtc.stream.control;

import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.evrelin.main.support.media.rtc.stream.video.muxing.MuxerTrackSync;
import com.evrelin.main.support.media.rtc.stream.video.sink.PushExecutor;

public interface StreamEncoder {
    public void setFrameRate(int frameRate);
    public void setSize(int width,int height);
    public void setSurfaceTexture(SurfaceTexture surfaceTexture);
    public void onTouch(MotionEvent event);
    public void setSurfaceHolder(SurfaceHolder surfaceHolder);
    public void setMuted(boolean muted);
    public void stop();
    public void reset();
    public boolean isEncoding();
    public void pause();
    public void resume();
    public boolean isPaused();
    public int getFps();
    public  void setVideoSink(MuxerTrackSync test);
    public void setStateListener(PushExecutor testListener);
    public void switchCamera();
    public void flip();
    public void startRecord();
    public void stopRecord();
    public void takeSnapshot();
    public void release();
    void setOnCodecRestartListener(CodecControl.OnCodecRestartListener onCodecRestartListener);

    void setOnFpsMeasuredListener(FpsListener listener);

    void setOnFrameEncodeListener(FrameEncodeListener listener);
    public void start5();
}
