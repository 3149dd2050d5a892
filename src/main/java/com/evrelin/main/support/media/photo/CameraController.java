/*
 * Shows a live preview from camera 0 on a TextureView and saves JPEG photos into one folder per
 * day, reporting progress through PhotoCallback. The camera opens when the texture becomes
 * available, or in resume if it already is. openCamera configures the camera and attaches the
 * texture, startPreview starts it, and then onReady fires. takePhoto passes the capture to
 * pictureCallback, which writes the file, posts message 1 (saved), restarts the preview and posts
 * message 2 (ready) one second later. Destroying the surface, or calling close, stops the preview
 * and sets camera back to null. The public methods do nothing while camera is null.
 */
package com.evrelin.main.support.media.photo;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.TextureView;

import com.evrelin.core.SessionState;
import com.evrelin.main.support.widget.AutoFitTextureView;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CameraController {

    private Camera camera;
    private AutoFitTextureView textureView;
    private SurfaceTexture surfaceTexture;
    private PhotoCallback callback;
    private File photoFile;
    /**
     * Results go through this handler so callbacks run on its looper thread rather than the camera
     * callback thread. Message 1 reports photoFile, and message 2 reports readiness.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    if (photoFile == null) {
                        Log.i("takePic", "Error! Output file is null");
                        return;
                    }
                    if (callback != null) {
                        callback.onPhotoSaved(photoFile, "");
                    }
                    break;
                }
                case 2: {
                    if (callback != null) {
                        callback.onReady();
                    }
                    break;
                }
            }
        }
    };
    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            surfaceTexture = surface;
            openCamera();
            startPreview();
            // onReady is skipped when openCamera failed, because that path has already released
            // the camera and set it to null.
            if (callback != null && camera != null) {
                callback.onReady();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true tells the TextureView it may release the SurfaceTexture itself.
            stopPreview();
            releaseCamera();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    /**
     * Gives the eight-digit year-month-day name of the per-day folder.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                long date = System.currentTimeMillis();
                String savePath = Util.getMyFileSaveBasePath() + "/ptttakephoto/"
                        + dateFormat.format(new Date(date)) + "/";
                File saveDir = new File(savePath);
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                // The time is read again after the folder is created. The file name is the user
                // account, an underscore, this millisecond value and ".jpg".
                date = System.currentTimeMillis();
                String name = SessionState.getInstance().getUserInfo().getUserAccount() + "_" + date + ".jpg";
                photoFile = new File(saveDir, name);
                // The file is created only if missing. FileOutputStream replaces its contents
                // either way.
                if (!photoFile.exists()) {
                    photoFile.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(photoFile);
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }
                // Message 1 is posted only after a successful write. If the write fails, the
                // preview is still restarted and message 2 is still posted.
                handler.sendEmptyMessage(1);
            } catch (Exception ex) {
                LogHelper.write("takePic", ex.toString());
            }
            // The camera stops its preview when it takes a picture, so the preview must be
            // restarted before another photo can be taken.
            startPreview();
            handler.sendEmptyMessageDelayed(2, 1000);
        }
    };

    public CameraController(AutoFitTextureView textureView, PhotoCallback callback) {
        this.textureView = textureView;
        this.callback = callback;
        textureView.setSurfaceTextureListener(surfaceListener);
    }

    private void openCamera() {
        int id = 0;
        try {
            camera = Camera.open(id);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            int degrees = info.orientation;
            // Adding 360 and taking the remainder keeps the value in 0..359; for example, 90
            // becomes 450 and then 90.
            degrees += 360;
            degrees %= 360;
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(degrees);
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPictureFormat(ImageFormat.JPEG);
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // Starts at 1280x720. A supported size replaces it only if it is at least 1920x1080,
            // larger in both dimensions than the current pick, and has the same width/height
            // ratio. 1280x720 and 1920x1080 are both 16:9.
            int picture_width = 1280;
            int picture_height = 720;
            // Becomes true when 1280x720 is among the supported sizes. Camera.Size equality
            // compares width and height.
            boolean default_match = false;
            Camera.Size default_size = camera.new Size(1280, 720);
            List<Camera.Size> lsizes = parameters.getSupportedPictureSizes();
            // 如果可以1080p,切换至1080p.
            for (Camera.Size s : lsizes) {
                // Example: with 1920x1080 and then 3840x2160 supported, 1920*720 equals 1080*1280,
                // so 1920x1080 is taken first. Then 3840*1080 equals 2160*1920, so 3840x2160
                // replaces it. A 4000x3000 size gives 2,880,000 against 3,840,000 and is skipped.
                if (s.width >= 1920 && s.height >= 1080
                        && (s.width * picture_height) == (s.height * picture_width)
                        && (picture_width < s.width && picture_height < s.height)) {
                    picture_width = s.width;
                    picture_height = s.height;
                }
                if (s.equals(default_size)) {
                    default_match = true;
                }
            }
            // 默认使用640*480
            if (picture_width == 1280 && picture_height == 720
                    && !default_match) {
                picture_width = 640;
                picture_height = 480;
            }
            parameters.setPictureSize(picture_width, picture_height);

            lsizes = parameters.getSupportedPreviewSizes();
            int preview_width = 1280;
            int preview_height = 720;
            default_match = false;
            // 查找当前支持的分辨率和PICTURE一样
            for (Camera.Size s : lsizes) {
                // The result depends on list order. With a 1280x720 picture, the list [1280x720,
                // 1920x1080] ends at 1920x1080, but [1920x1080, 1280x720] ends at 1280x720.
                if (s.width == picture_width && s.height == picture_height) {
                    preview_width = picture_width;
                    preview_height = picture_height;
                } else if (s.width == 1920 && s.height == 1080) {
                    if (preview_width < 1920 && preview_height < 1080) {
                        preview_width = 1920;
                        preview_height = 1080;
                    }
                }
                if (s.equals(default_size)) {
                    default_match = true;
                }
            }
            // 默认使用640*480
            if (preview_width == 1280 && preview_height == 720 && !default_match) {
                preview_width = 640;
                preview_height = 480;
            }
            parameters.setPreviewSize(preview_width, preview_height);

            List<String> fmodes = parameters.getSupportedFlashModes();
            if (fmodes != null && fmodes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }
            parameters.setRecordingHint(true);
            // set auto WhiteBalance
            List<String> list_wb = parameters.getSupportedWhiteBalance();
            if (list_wb != null && list_wb.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }
            // If any value is rejected, setParameters throws. The display orientation and preview
            // texture are then never set, so the camera is released and no ready is reported.
            camera.setParameters(parameters);
            camera.setDisplayOrientation(degrees % 360);
            // The texture must be attached before startPreview can show frames on it.
            camera.setPreviewTexture(surfaceTexture);
        } catch (Exception ex) {
            LogHelper.write("takePic", ex.toString());
            releaseCamera();
        }
    }

    private void startPreview() {
        if (camera != null) {
            camera.startPreview();
            try {
                // A focus failure is only logged, so the preview keeps running.
                camera.autoFocus(null);
            } catch (Exception ex) {
                LogHelper.write("takePic", ex.toString());
            }
            int format = camera.getParameters().getPreviewFormat();
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The buffer holds one preview frame. For example, NV21 uses 12 bits per pixel, so
            // 1920x1080 gives 1920*1080*12/8 = 3,110,400 bytes.
            int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(format) / 8;
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
    }

    /**
     * Does nothing unless the camera supports auto flash.
     */
    public void enableFlash() {
        if (camera != null) {
            Camera.Parameters parameter = camera.getParameters();
            List<String> modes = parameter.getSupportedFlashModes();
            if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                return;
            }
            parameter.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            camera.setParameters(parameter);
        }
    }

    public void disableFlash() {
        if (camera != null) {
            Camera.Parameters param = camera.getParameters();
            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(param);
        }
    }

    /**
     * Does nothing while the camera is closed. A failed capture is only logged, and the callbacks
     * then do not run.
     */
    public void takePhoto() {
        if (camera != null) {
            try {
                camera.takePicture(shutterCallback, null, pictureCallback);
            } catch (Exception ex) {
                LogHelper.write("takePic", ex.toString());
            }
        }
    }

    private void stopPreview() {
        if (camera != null) {
            camera.cancelAutoFocus();
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
        }
    }

    /**
     * camera is set to null even if release throws, so later calls skip the closed camera.
     */
    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.release();
            } catch (Exception ex) {
                LogHelper.write("takePic", ex.toString());
            }
            camera = null;
        }
    }

    /**
     * An already-available texture will not fire onSurfaceTextureAvailable again, so it is opened
     * here directly. Unlike the listener path, this path does not call onReady.
     */
    public void resume() {
        if (textureView != null) {
            if (textureView.isAvailable()) {
                surfaceTexture = textureView.getSurfaceTexture();
                openCamera();
                startPreview();
            } else {
                textureView.setSurfaceTextureListener(surfaceListener);
            }
        }
    }

    public void close() {
        stopPreview();
        releaseCamera();
    }
}
