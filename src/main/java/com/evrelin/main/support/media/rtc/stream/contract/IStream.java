/*
 * Declares one camera stream as callers use it. It covers the flashlight and night vision, pushing
 * to a server through EasyPusher with ip, port and id, and local recording with MP4 cutting. It
 * also covers camera switching, focus, zoom, bitrate, resolution and orientation, preview on a
 * SurfaceTexture or SurfaceHolder, screen-on state and FPS reporting. updateStreamMode takes one
 * of the IStreamMode byte values.
 */
package com.evrelin.main.support.media.rtc.stream.contract;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.easydarwin.push.EasyPusher;

public interface IStream {
    boolean isNightVisionOn();

    void openNightVision();

    void closeNightVision();

    void openFlashLight();

    void closeFlashLight();

    /**
     * 云眼，流模式
     *
     * @param streamMode -1:无任何业务
     *                   0:开启窗口
     *                   1:云眼推流本地端
     *                   3:转发
     *                   4:录像
     *                   5:外部启动录像
     */
    void updateStreamMode(byte streamMode);

    boolean isPushing();

    /**
     * The result of starting the pusher comes back through the EasyPusher callback, not through a
     * return value.
     */
    void startPush(String ip, String port, String id, EasyPusher.OnInitPusherCallback onInitPusherCallback);

    void stopPush();

    boolean isRecording();

    Bitmap takeBmpFromCamera();

    int getCurOrientation();

    /**
     * 云眼，对焦
     */
    void autoFocus();

    void manualFocus(MotionEvent event);

    int getCurCameraID();

    void cutMp4File();

    /**
     * 开启录像
     */
    void startRecording();

    /**
     * 停止录像
     */
    void stopRecording();

    /**
     * 云眼前后摄
     */
    void switchCamera();

    // 0:后摄 1:前摄
    boolean switchCameraTo(int cameraID);

    /**
     * 云眼调节焦距
     */
    void zoom(boolean isZoomIn);

    /**
     * 云眼调节码流
     */
    void updateBitrate(float rate);

    /**
     * Java picks this overload for an int argument and the float one above for a float, so passing
     * 1 or 1f selects different methods.
     */
    void updateBitrate(int resolution);

    /**
     * 云眼调节分辨率
     */
    void updateResolution(int width, int height);

    /**
     * 云眼调整角度
     *
     * @param orientation 旋转角度，例如 0,90,180,270
     */
    void updateOrientation(int orientation, boolean frontCameraReversed);

    void destroy();

    void startPreview(SurfaceTexture view);

    void startPreview(SurfaceHolder holder);

    void setOnFpsMeasuredListener(OnFpsMeasuredListener onFpsMeasuredListener);

    void setIsScreenOn(boolean screenOn);

    /**
     * debug
     * @param frameCount 待推送buf帧数量
     */
    void debugPushBufFrameChange(int frameCount);
}
