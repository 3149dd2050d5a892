/*
 * Wraps one android.hardware.Camera so a caller can open it with a chosen size, frame rate, focus
 * mode and preview target, run a buffered NV21 preview, and control flash, zoom, focus and the
 * front/back switch. createCamera must run before startPreview; stopPreview releases the device,
 * and restartCamera chains stop, create and start for resolution changes and camera switches. Each
 * preview frame passes through shouldProcessFrame, which measures the incoming rate every 100
 * frames and drops an even share of frames when it exceeds targetFps. Kept frames go to the
 * listener, and each buffer is queued back to the camera while previewing.
 */
package com.evrelin.main.support.media.rtc.stream.video.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.evrelin.main.support.media.rtc.manager.VideoManager;
import com.evrelin.main.support.media.rtc.stream.contract.IVideoSource;
import com.evrelin.main.support.media.rtc.stream.contract.OnFrameAvailableListener;
import com.evrelin.main.support.media.rtc.stream.video.image.LibYuvUtil;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * IVideoSource backed by the android.hardware.Camera API. It previews NV21 frames into a texture or
 * holder, passes them to the OnFrameAvailableListener, and thins them toward targetFps.
 */
public class CameraSource implements IVideoSource {

    private static final String TAG = "CameraSource";

    private Handler handler;

    private boolean nightVisionEnabled = false;
    /**
     * Set by startPreview and cleared by stopPreview; the preview callback re-queues buffers only
     * while it is true, and openNightVision requires it.
     */
    private boolean previewing = false;
    private boolean switching = false;
    /**
     * True only when createCamera picked the plain "auto" focus mode; autoFocus does nothing
     * otherwise.
     */
    private boolean autoFocusSupported = false;
    private boolean yv12Preview = false;

    private boolean fpsRangeFound = false;
    /**
     * When false, shouldProcessFrame passes every frame and skips rate measurement.
     */
    private boolean fpsMonitorEnabled = true;
    /**
     * A non-null texture wins over the holder in createCamera; each constructor sets just one of
     * them.
     */
    private SurfaceTexture previewTexture;
    private SurfaceHolder previewDisplay;

    //preview camera parameters
    private int width = 640;
    private int height = 480;
    /**
     * 0 is treated as the back camera and 1 as the front one: rotation, stabilization, night
     * vision and switchCamera all key on these two values.
     */
    private int cameraId = 0;
    private OnFrameAvailableListener frameProcessor;
    private int frameMode;
    private Camera camera;                     //camera
    /**
     * Read when the camera is opened, edited and applied once in createCamera; the other controls
     * fetch fresh parameters from the camera instead.
     */
    private Camera.Parameters cameraParameters;  //camera parameters

    //target frame rate
    private int targetFps = 25;
    private final byte sampleFactor=2;

    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                camera.cancelAutoFocus();
            }
        }
    };

    /**
     * Holder-based variant; createCamera uses the holder because no texture is set here.
     */
    public CameraSource(int width,
                        int height,
                        int frameMode,
                        int cameraId,
                        SurfaceHolder previewDisplay, OnFrameAvailableListener frameProcessor) {
        this.width = width;
        this.height = height;
        this.frameMode = frameMode;
        this.cameraId = cameraId;
        this.previewDisplay = previewDisplay;
        this.frameProcessor = frameProcessor;
        // frame mode 6 runs at a lower target frame rate
        this.targetFps = 25;
        if (frameMode == 6) {
            this.targetFps = 17;
        }
    }

    /**
     * Preview goes to the SurfaceTexture, which createCamera prefers over a holder.
     */
    public CameraSource(int width,
                        int height,
                        int frameMode,
                        int cameraId,
                        SurfaceTexture previewTexture, OnFrameAvailableListener frameProcessor) {
        this.width = width;
        this.height = height;
        this.frameMode = frameMode;
        this.cameraId = cameraId;
        this.previewTexture = previewTexture;
        this.frameProcessor = frameProcessor;
        // frame mode 6 runs at a lower target frame rate
        this.targetFps = 25;
        if (frameMode == 6) {
            this.targetFps = 17;
        }
    }

    @Override
    public void setOrientation(int rotation){
    }

    /**
     * Releases the device and reopens it with the current cameraId, width and height, so any of
     * these changed before the call takes effect; startPreview then rebuilds the callback and its
     * buffers.
     */
    private void restartCamera(){
        stopPreview();
        createCamera();
        startPreview();
    }

    @Override
    public void updateResolution(int w, int h) {
        // The new size takes effect only through the full restart: createCamera passes it to
        // setPreviewSize and startPreview sizes the native buffers from it.
        this.width = w;
        this.height = h;
        restartCamera();
    }

    @Override
    public void createCamera() {
        try {
            // Cleared first so that, if Camera.open throws, camera stays null and startPreview and
            // the controls skip their work.
            camera = null;
            camera = Camera.open(cameraId);
            cameraParameters = camera.getParameters();

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int cameraRotationOffset = info.orientation;
            // The front camera gets an extra 180 degrees; e.g. orientation 270 becomes 450, and
            // the modulo below turns it into 90.
            if (cameraId == 1) cameraRotationOffset += 180;
            int rotate = (cameraRotationOffset + 360) % 360;
            // Rotation is set only when VideoManager.enabled is true; otherwise the camera keeps
            // its default.
            if (VideoManager.enabled) {
                LogHelper.write(TAG, "cameraRotationOffset = " + cameraRotationOffset);
                LogHelper.write(TAG, "rotate = " + rotate);

                cameraParameters.setRotation(rotate);
            }

            yv12Preview =  false;
            if (yv12Preview) {
                cameraParameters.setPreviewFormat(ImageFormat.YV12);
                LogHelper.write(TAG, "camera preview use YV12");
            } else {
                cameraParameters.setPreviewFormat(ImageFormat.NV21);
                LogHelper.write(TAG, "camera preview use NV21");
            }
            LogHelper.write(TAG, "preview format = " + cameraParameters.getPreviewFormat());

            // A range touching 24 fps is preferred and sets fpsRangeFound; otherwise the range
            // with the highest maximum is used. Values are in thousandths of a frame per second,
            // so 24000 means 24 fps.
            int[] range = find24FpsRange(cameraParameters);
            if (range != null) {
                LogHelper.write(TAG, "camera framerate range: min " + range[0] / 1000 + " max " + range[1] / 1000);
                cameraParameters.setPreviewFpsRange(range[0], range[1]);
                fpsRangeFound = true;
            } else {
                range = findMaxFpsRange(cameraParameters);
                LogHelper.write(TAG, "camera framerate range: min " + range[0] / 1000 + " max " + range[1] / 1000);
                cameraParameters.setPreviewFpsRange(range[0], range[1]);
            }

            if(cameraId == 0){ //try to enable video stabilization on the back camera
                if (cameraParameters.isVideoStabilizationSupported()) {
                    cameraParameters.setVideoStabilization(true);
                }
            }

            // The size is passed as is; parameters reach the device only at setParameters below,
            // so a size the camera rejects makes that call throw and skips the rest, including the
            // preview target.
            cameraParameters.setPreviewSize(width, height);

            List<String> focusModes = cameraParameters.getSupportedFocusModes();
            if (focusModes != null) {
                // Continuous video focus is tried first and turns autoFocusSupported off;
                // continuous picture leaves the flag as it was; plain auto turns it on. If none is
                // listed, the default mode stays.
                if (focusModes.contains("continuous-video")) {
                    cameraParameters.setFocusMode("continuous-video");
                    autoFocusSupported = false;
                } else if (focusModes.contains("continuous-picture")) {
                    cameraParameters.setFocusMode("continuous-picture");
                    camera.cancelAutoFocus();
                } else if (focusModes.contains("auto")) {
                    cameraParameters.setFocusMode("auto");
                    autoFocusSupported = true;
                }
            }

            cameraParameters.setAntibanding("auto");

            // All parameter edits above take effect only here, in one call.
            camera.setParameters(cameraParameters);

            if (VideoManager.enabled) {
                int displayRotation = (cameraRotationOffset + 360) % 360;
                LogHelper.write(TAG, "cameraRotationOffset = " + cameraRotationOffset);
                LogHelper.write(TAG, "displayRotation = " + displayRotation);
                camera.setDisplayOrientation(displayRotation);
            }

            // The texture takes priority; with neither set the camera is opened but has no preview
            // target.
            if(previewTexture != null){
                camera.setPreviewTexture(previewTexture);
            }else if(previewDisplay != null) {
                camera.setPreviewDisplay(previewDisplay);
            }
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal apart from camera staying null
            // when the open itself failed.
            LogHelper.write(TAG, "open camera failed " + e);
        }
    }

    /**
     * Picks the range with the highest maximum, breaking ties by the higher minimum; e.g. from
     * [15000,30000] and [30000,30000] it returns the second. An empty list yields {0, 0}. The
     * returned array is the list element itself.
     */
    private int[] findMaxFpsRange(Camera.Parameters camPara) {
        int[] maxFps = new int[]{0, 0};
        List<int[]> supportedPreviewFpsRanges = camPara.getSupportedPreviewFpsRange();
        for (Iterator<int[]> it = supportedPreviewFpsRanges.iterator(); it.hasNext(); ) {
            int[] interval = it.next();
            if (interval[1] > maxFps[1] || (interval[0] > maxFps[0] && interval[1] == maxFps[1] )) {
                maxFps = interval;
            }
        }
        return maxFps;
    }

    /**
     * Returns a copy of the first listed range whose minimum or maximum is exactly 24000, such as
     * [15000,24000], or null when none matches.
     */
    private int[] find24FpsRange(Camera.Parameters camPara) {
        int[] fps = new int[]{0, 0};
        List<int[]> supportedPreviewFpsRanges = camPara.getSupportedPreviewFpsRange();
        for (Iterator<int[]> it = supportedPreviewFpsRanges.iterator(); it.hasNext(); ) {
            int[] interval = it.next();
            if (interval[0] == 24000 || interval[1] == 24000) {
                fps[0] = interval[0];
                fps[1] = interval[1];
                return fps;
            }
        }
        return null;
    }

    @Override
    public void startPreview() {
        if (camera != null) {
            try {
                // Paired with LibYuvUtil.releaseMemo in stopPreview.
                LibYuvUtil.allocateMemo(width, height);
                camera.startPreview();
                previewing = true;
                //queue preview callback buffers
                int format = camera.getParameters().getPreviewFormat();
                Camera.Size size = camera.getParameters().getPreviewSize();
                // Buffer size comes from the size and format the camera reports; NV21 uses 12 bits
                // per pixel, so 640x480 needs 640*480*12/8 = 460800 bytes.
                int bytes = (size.width * size.height * ImageFormat.getBitsPerPixel(format)) / 8;
                // Ten buffers circulate; a frame is delivered only into a free one, and the
                // callback hands each back after use.
                final int count = 10;
                for (int i = 0; i < count; i++) {
                    camera.addCallbackBuffer(new byte[bytes]);
                }
                camera.setPreviewCallbackWithBuffer(previewCallback);
            } catch (Exception e) {
                LogHelper.write(TAG, "startPreview " + e);
            }
        }
    }

    @Override
    public void stopPreview() {
        try {
            if (camera != null) {
                closeNightVision();
                // Cleared before the callback is removed so a frame still in flight does not
                // re-queue its buffer on a camera being released.
                previewing = false;
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                // After release the object cannot be used; a later createCamera opens a new one,
                // as restartCamera does.
                camera.release();
                LibYuvUtil.releaseMemo();

            }
        } catch (Exception e) {
            LogHelper.write(TAG, "stopPreview " + e);
        }
    }

    @Override
    public void openFlashLight() {
        try {
            if (camera != null) {
                // Flash is set on freshly read parameters, not on cameraParameters, so
                // createCamera does not reapply it after a restart.
                Camera.Parameters cameraParameters = camera.getParameters();
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(cameraParameters);
            }
        } catch (Exception e) {
            LogHelper.write(TAG, "openFlashLight " + e);
        }
    }

    @Override
    public void closeFlashLight() {
        try {
            if (camera != null) {
                Camera.Parameters cameraParameters = camera.getParameters();
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParameters);
            }
        } catch (Exception e) {
            LogHelper.write(TAG, "closeFlashLight " + e);
        }
    }

    @Override
    public boolean isNightVisionOn() {
        return nightVisionEnabled;
    }

    @Override
    public void openNightVision() {

        try {
            // Only flips the flag, and only with an open camera, an active preview and the back
            // camera; it does nothing if already on.
            if (camera != null && !nightVisionEnabled && previewing && cameraId == 0) {
                nightVisionEnabled = true;
            }
        } catch (Exception e) {
            LogHelper.write(TAG, "openNightVision " + e);
        }
    }

    @Override
    public void closeNightVision() {

        try {
            // stopPreview calls this, so the flag is off once an open camera is stopped.
            if (camera != null && nightVisionEnabled) {
                nightVisionEnabled = false;
            }
        } catch (Exception e) {
            LogHelper.write(TAG, "closeNightVision " + e);
        }
    }

    @Override
    public void autoFocus() {
        if (autoFocusSupported && camera != null) {
            try {
                // No callback is passed, so the result of the focus run is not observed.
                camera.autoFocus(null);
            } catch (Exception e) {
                LogHelper.write(TAG, "autoFocus " + e.toString());
            }
        }
    }

    @Override
    public void manualFocus(MotionEvent event) {
        if (event == null) {
            return;
        }
        if (camera != null) {
            try {
                final Camera.Parameters paras = camera.getParameters();
                final Camera.Size previewSize = paras.getPreviewSize();
                // The touch point is scaled against the preview size; the metering square is 1.5
                // times the 300-unit focus square, i.e. 450 units.
                Rect focusRect = calculateFocusRect(event.getX(), event.getY(), 1.0f, previewSize);
                Rect meteringRect = calculateFocusRect(event.getX(), event.getY(), 1.5f, previewSize);
                // Any running focus is stopped before new areas are set.
                camera.cancelAutoFocus();
                if (paras.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> focusAreas = new ArrayList<>();
                    // A single area with weight 800 on the Camera.Area scale of 1 to 1000.
                    focusAreas.add(new Camera.Area(focusRect, 800));
                    paras.setFocusAreas(focusAreas);
                } else {
                    LogHelper.write(TAG, "focus areas not supported");
                }
                if (paras.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> meteringAreas = new ArrayList<>();
                    meteringAreas.add(new Camera.Area(meteringRect, 800));
                    paras.setMeteringAreas(meteringAreas);
                } else {
                    LogHelper.write(TAG, "metering areas not supported");
                }
                // Saved before switching to macro so the callback below can restore it after the
                // focus run, whether it succeeded or not.
                final String originalFocusMode = paras.getFocusMode();
                List<String> supportedFocusModes = paras.getSupportedFocusModes();
                if (supportedFocusModes != null
                        && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    paras.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                }
                camera.setParameters(paras);
                this.camera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        final Camera.Parameters resetParas = camera.getParameters();
                        resetParas.setFocusMode(originalFocusMode);
                        camera.setParameters(resetParas);
                    }
                });
            } catch (Exception e) {
                LogHelper.write(TAG, "manualFocus " + e);
            }
        }
    }

    @Override
    public void zoom(boolean zoomIn) {
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                if (params.isZoomSupported()) {
                    int maxZoom = params.getMaxZoom();
                    int currentZoom = params.getZoom();
                    if (zoomIn) {
                        // Zoom moves one index per call and stays within 0 to getMaxZoom.
                        if (currentZoom < maxZoom) currentZoom += 1;
                    } else {
                        if (currentZoom > 0) currentZoom -= 1;
                    }
                    params.setZoom(currentZoom);
                    camera.setParameters(params);
                } else {
                    LogHelper.write(TAG, "zoom not supported");
                }
            } catch (Exception e) {
                LogHelper.write(TAG, "zoom " + e);
            }
        }
    }

    @Override
    public void switchCamera() {
        // The flag blocks a second switch until the posted restart finishes; isSwitchingCamera
        // reports it.
        if (switching) return;
        switching = true;
        // cameraId changes at once on the calling thread, before the old device is released on the
        // handler's thread.
        if (this.isBackCamera()) {
            cameraId = 1;
        } else {
            cameraId = 0;
        }

        // Requires setWorkingHandler to have been called. The restart runs on that handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (true) {
                    restartCamera();
                }

                // Cleared after the restart even when it failed, since restart errors are only
                // logged.
                switching = false;
            }
        });
    }

    @Override
    public boolean isSwitchingCamera() {
        return switching;
    }

    @Override
    public boolean isSupportYV12() {
        return yv12Preview;
    }

    @Override
    public boolean isBackCamera() {
        return cameraId == 0;
    }

    @Override
    public boolean switchCameraTo(int cameraID) {
        // Any id different from the current one triggers the 0/1 toggle in switchCamera; the
        // argument itself is never assigned. true means a switch was requested, which switchCamera
        // still ignores while another switch runs.
        if (cameraID == cameraId) return false;
        switchCamera();
        return true;
    }

    @Override
    public int getCurrentCameraId() {
        return cameraId;
    }

    @Override
    public Camera.Size getPreviewSize() {
        // Reads from the device on each call; null before a successful open or after destroy.
        return camera != null ? camera.getParameters().getPreviewSize() : null;
    }

    @Override
    public void setWorkingHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void destroy() {
        if (camera != null) {
            stopPreview();
            // stopPreview does not clear the field; only destroy does.
            camera = null;
        }
    }

    /**
     * Receives each filled buffer; data is one of the arrays queued by startPreview or re-queued
     * here.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        private byte[] buffer;
        private long previewCallbackTimes = 0;
        private long previewOutputTimes = 0;
        private long previewAverageFps = 0;
        private long encoderAverageFps = 0;
        private long previewFps = 0;
        private long encoderFps = 0;
        private boolean print = true;

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Called for every frame so the rate statistics also count frames that get dropped.
            boolean processFrame = shouldProcessFrame();
            if (frameProcessor != null && processFrame) {
                srcFrameCount++;
                // The listener gets the camera's own buffer and must be done with it on return,
                // because the same array is queued back to the camera right after.
                buffer = frameProcessor.onFrameAvailable(data, camera);
            } else {
                buffer = data;
            }
            // hand the buffer back to the camera for reuse
            if (CameraSource.this.camera != null && previewing) {
                // Runs only while the camera is set and previewing, so after stopPreview the
                // buffers stop circulating.
                CameraSource.this.camera.addCallbackBuffer(data);
            }
        }
    };

    //*****************************************以下是画面监控相关　***********
    long frameCount = 0;
    /**
     * Counts only frames passed to the OnFrameAvailableListener, which gives the "inEncoder" rate.
     */
    long srcFrameCount = 0;
    /**
     * Last measured incoming rate; it stays 0 until the first measurement, so every frame is kept
     * during the first 100.
     */
    int originPreviewFps = 0;
    int decodeFps = 0;
    /**
     * Time of the first counted frame; never reset, so the rates are averages since the first
     * frame, across restarts too.
     */
    long startTime = 0;

    long oldFrameTime = 0;
    long newFrameTime = 0;


    /**
     * 检查相机收到的帧率，每100帧计算一次，并决定是否该帧是否被丢弃
     */
    private boolean shouldProcessFrame() {

        if (!fpsMonitorEnabled) {
            return true;
        }


        ++frameCount;

        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }

        long tempTime = System.currentTimeMillis();

        // Whole seconds only, so a measurement waits until at least one second has passed; e.g.
        // 100 frames in 3.4 s gives 100/3 = 33 fps.
        long timeDiffSec = (tempTime - startTime) / 1000;

        if (timeDiffSec > 0 && frameCount % 100 == 0) {
            originPreviewFps = (int) (frameCount / timeDiffSec);
            // Counts only frames the listener received, so it reflects the rate after thinning.
            decodeFps = (int) (srcFrameCount / timeDiffSec);
            Log.d(TAG, "preview fps: " + originPreviewFps
                    + " inEncoder fps: " + decodeFps);
        }

        // The cumulative frame count serves as the position in the drop pattern.
        return shouldKeepFrame(originPreviewFps, frameCount);
    }

    /**
     * 检查相机收到的帧率
     * @return true:没有掉帧 false:需要掉帧
     */
    private boolean checkFrameInterval() {
        if(oldFrameTime == 0){
            newFrameTime = System.currentTimeMillis();
            oldFrameTime = newFrameTime;
            return true;
        }
        newFrameTime = System.currentTimeMillis();
        if(newFrameTime - oldFrameTime < 1000 /targetFps){
            return false;
        }
        oldFrameTime = newFrameTime;
        return true;
    }

    /**
     * 丢帧逻辑
     * @param originFramePerSec 单位时间内需要被判定的视频原始帧率
     * @param frameCount 单位时间内接收的视频原始帧的数量
     * @return true:不丢帧 false:需要丢帧
     */
    private boolean shouldKeepFrame(int originFramePerSec, long frameCount) {
        //没达到相机所设置的帧率，直接放行
        if(originFramePerSec <= targetFps){
            return true;
        }
        // Rates above 30 are treated as 30, which fixes the drop interval for fast cameras.
        if(originFramePerSec > 30) originFramePerSec =30;
        // One frame in every frameParity is dropped; e.g. 30 fps with target 25 gives 30/(30-25) =
        // 6, dropping every sixth frame for about 25 fps. With target 17, 30/13 = 2 drops every
        // other frame, about 15 fps.
        int frameParity = originFramePerSec / (originFramePerSec - targetFps);
        return frameCount % frameParity != 0;
    }

    private Rect calculateFocusRect(float x, float y, float coefficient, Camera.Size previewSize) {
        // Camera areas use a -1000..1000 grid on both axes, so a 300-unit square spans 15% of the
        // frame width.
        int length = Float.valueOf(300 * coefficient).intValue();
        // E.g. a touch at 320,240 on a 640x480 preview maps to 0,0, and with coefficient 1 the
        // square becomes -150,-150 to 150,150.
        int left = (int) ((x / previewSize.width) * 2000 - 1000);
        int top = (int) ((y / previewSize.height) * 2000 - 1000);
        int halfLen = length / 2;
        // Clamping to 1000 - length keeps the whole square inside the grid; a touch at x = 640
        // gives left 850, clamped to 700 for a 300 square.
        left = clamp(left - halfLen, -1000, 1000 - length);
        top = clamp(top - halfLen, -1000, 1000 - length);
        // The values are already integers, so the RectF and rounding leave them unchanged.
        RectF rect = new RectF(left, top, left + length, top + length);
        return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math
                .round(rect.bottom));
    }

    /**
     * The upper bound is checked first, so if min exceeds max the result is max.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }

        if (x < min) {
            return min;
        }

        return x;
    }
}
