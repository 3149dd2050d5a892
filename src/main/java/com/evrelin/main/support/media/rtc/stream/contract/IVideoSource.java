/*
 * Declares a camera that produces preview frames. It is created, previewed, stopped and destroyed,
 * and it can switch or pick a camera, set resolution and orientation, focus, zoom, and turn the
 * flashlight and night vision on or off. SOURCE_* constants tell the built-in camera from a USB
 * (UVC) camera, and setWorkingHandler supplies the thread for its work.
 */
package com.evrelin.main.support.media.rtc.stream.contract;

import android.hardware.Camera;
import android.os.Handler;
import android.view.MotionEvent;

public interface IVideoSource {
    /**
     * 源码默认
     */
    int SOURCE_DEVICE_CAMERA = 1;
    /**
     * U盘
     */
    int SOURCE_UVC_CAMERA = 2;

    /**
     * Camera1打开指定ID的摄像头
     */
    void createCamera();
    void startPreview();
    void stopPreview();
    void destroy();

    boolean switchCameraTo(int cameraID);

    /**
     * 1280x720
     * 720x480
     */
    void updateResolution(int width, int height);

    void setOrientation(int orientation);

    void autoFocus();

    void zoom(boolean isZoomIn);

    /**
     * 当前处于前摄还是后摄
     */
    boolean isBackCamera();

    void switchCamera();

    int getCurrentCameraId();

    void manualFocus(MotionEvent event);

    /**
     * 设置工作线程
     */
    void setWorkingHandler(Handler mWorkingHandler);

    /**
     * 是否正在切换摄像头
     * @return boolean
     */
    boolean isSwitchingCamera();

    /**
     * 夜视模式
     */
    boolean isNightVisionOn();

    void openNightVision();

    void closeNightVision();

    /**
     * 手电筒
     */
    void openFlashLight();

    void closeFlashLight();

    /**
     * Uses the Camera1 Camera.Size type, and UvcCameraSource returns null here, so callers must
     * handle null.
     */
    Camera.Size getPreviewSize();

    boolean isSupportYV12();

}
