/*
 * Declares the video half of a stream. It covers camera control (switch, zoom, focus, flashlight,
 * night vision), encoder settings (bitrate, resolution, orientation, stream mode), codec start and
 * stop, key-frame requests and flushing. It also covers preview on a SurfaceTexture or
 * SurfaceHolder and handing output to a SenderThread and an Mp4Manager. Listeners report each
 * frame's encode begin and end, codec restarts and the measured FPS.
 */
package com.evrelin.main.support.media.rtc.stream.contract;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.evrelin.main.support.media.rtc.stream.video.mp4.Mp4Manager;
import com.evrelin.main.support.media.rtc.stream.video.sender.SenderThread;

public interface IVideoStream {
    // 云眼前后摄
    void switchCamera();
    void sendLatestIFrame();

    boolean switchCameraTo(int cameraID);
    // 云眼，调节焦距
    void zoom(boolean b);
    // 调节码率
    void updateBitrate(int resolution);
    void updateBitrate(float rate);
    /**
     * 调节分辨率
     */
    void setResolution(int width, int height);

    /**
     * 设置旋转
     */
    void setOrientation(int orientation);

    void setMp4Manager(Mp4Manager mp4Manager);

    void startCodec();

    void stopCodec();

    // 录像收到该消息后，刷新，使得，能够尽快录像到本地
    void forceFlush();

    void requestIFrame();

    void updateStreamMode(byte streamModeExternalLaunchRecord);

    /**
     * IStream.debugPushBufFrameChange describes frameCount as the number of frames waiting to be
     * pushed. An overload at the end of the interface also takes a frame rate.
     */
    boolean bufFrameChange(int frameCount);

    // 从摄像头中获取图片
    Bitmap takeBmpFromCamera();

    void autoFocus();

    void manualFocus(MotionEvent event);

    void setOnFrameEncodeListener(OnFrameEncodeListener onFrameEncodeListener);

    void setOnCodecRestartListener(IVideoCodec.OnCodecRestartListener onCodecRestartListener);

    void startPreview(SurfaceTexture message);

    void startPreview(SurfaceHolder holder);

    // 关闭
    void destroyStream();

    void setSender(SenderThread senderThread);

    int getCurrentOrientation();

    void tryToAddTrackManually();

    void setOnFpsMeasuredListener(OnFpsMeasuredListener onFpsMeasuredListener);

    boolean isMediaFormatSaved();

    boolean isNightVisionOn();

    void openNightVision();

    void closeNightVision();

    void openFlashLight();

    void closeFlashLight();

    int getCurrentCameraId();

    boolean isBackCamera();

    boolean bufFrameChange(int frameCount, float frameRate);

}
