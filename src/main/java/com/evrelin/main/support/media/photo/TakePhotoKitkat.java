/*
 * Drives the android.hardware.Camera API to show a back-camera preview on a texture view and to
 * save JPEG shots. The texture listener opens and configures the camera once the surface exists
 * and releases it when the surface is destroyed, and onResume and onPause do the same for the
 * screen's lifecycle. takePicture hands the JPEG bytes to the picture callback, which writes a
 * file, restarts the preview and posts two messages. From these the handler reports the saved file
 * and, a second later, readiness for the next shot. The open camera and the last output file are
 * fields shared by all these callbacks.
 */
package com.evrelin.main.support.media.photo;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.TextureView;

import com.evrelin.core.CachedData;
import com.evrelin.main.support.widget.AutoFitTextureView;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TakePhotoKitkat {
    private static final String TAG = "takePic";

    private AutoFitTextureView mTextureView;
    private SurfaceTexture surfaceTexture;

    /**
     * Set by the picture callback to the file it writes and read by the handler when reporting, so
     * it names the newest shot.
     */
    private File mOutputFile;
    /**
     * Null when no camera is open; every method that uses it, except openCamera, checks it first,
     * and closeCamera sets it back to null.
     */
    private Camera mCamera;
    private OnPhotoSavedListener onPhotoSavedListener;

    /**
     * Message codes for mHandler: the first reports a saved file, the second says a new shot may
     * be taken.
     */
    private static final int SAVE_PHOTO_COMPLETE = 1;
    private static final int SAVE_PHOTO_AFTER_START_PREVIEW = 2;

    public TakePhotoKitkat(AutoFitTextureView textureView, OnPhotoSavedListener listener) {
        this.mTextureView = textureView;
        this.onPhotoSavedListener = listener;
        this.mTextureView.setSurfaceTextureListener(surfaceTextureListener);
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates this object, and the listener is called on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SAVE_PHOTO_COMPLETE:
                    if (mOutputFile == null) {
                        Log.i(TAG, "Error! Output file is null");
                        return;
                    }
                    if (onPhotoSavedListener != null) {
                        // This class always passes an empty description with the saved file.
                        onPhotoSavedListener.onPhotoSaved(mOutputFile, "");
                    }
                    break;
                case SAVE_PHOTO_AFTER_START_PREVIEW:
                    if (onPhotoSavedListener != null) {
                        onPhotoSavedListener.onTakePhotoAvailable();
                    }
                    break;
            }
        }
    };


    TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture1, int width, int height) {
            // The surface must be stored before openCamera, because openCamera ends by binding the
            // preview to it with setPreviewTexture.
            surfaceTexture = surfaceTexture1;
            openCamera();
            startPreview();
            if (onPhotoSavedListener != null) {
                onPhotoSavedListener.onTakePhotoAvailable();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // The preview is stopped before the camera is released; returning true tells the view
            // that it may release the SurfaceTexture itself.
            stopPreview();
            closeCamera();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    /**
     * Opens the back camera and sets rotation, formats, focus, picture and preview sizes, flash
     * and white balance in one setParameters call, then binds the preview to the stored surface.
     */
    private void openCamera() {
        try {
            int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            mCamera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            // Adding 360 and taking the remainder keeps the value in 0 to 359; for example, a
            // sensor orientation of 90 gives 450 % 360 = 90. The same value rotates both the saved
            // JPEG and the on-screen preview.
            int rotation = info.orientation + 360;
            rotation = rotation % 360;

            Camera.Parameters mParameters = mCamera.getParameters();
            mParameters.setRotation(rotation);
            mParameters.setPreviewFormat(ImageFormat.NV21);
            mParameters.setPictureFormat(ImageFormat.JPEG);


            List<String> focusModes = mParameters.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            //设置保存图片尺寸

            Camera.Size targetSize = mCamera.new Size(1280, 720);
            boolean isHaveTarget = false;
            int pW = 1280;
            int pH = 720;
            // Picks the largest supported size of at least 1920x1080 with the same 16:9 ratio,
            // checked by cross-multiplying. With 1920x1080, 3840x2160 and 4000x3000 supported, the
            // result is 3840x2160, because 3840*1080 equals 1920*2160 while 4000*2160 differs from
            // 3840*3000.
            for (Camera.Size size : mParameters.getSupportedPictureSizes()) {
                if (size.width >= 1920 && size.height >= 1080) {
                    if (size.width * pH == pW * size.height) {
                        if (pW < size.width && pH < size.height) {
                            pW = size.width;
                            pH = size.height;
                        }
                    }
                }
                if (size.equals(targetSize)) {
                    isHaveTarget = true;
                }
            }
            // When no large 16:9 size was found and 1280x720 itself is not supported, 640x480 is
            // used. If 1280x720 is supported, it is kept.
            if (pW == 1280 && pH == 720 && !isHaveTarget) {
                pW = 640;
                pH = 480;
            }
            mParameters.setPictureSize(pW, pH);

            //设置预览尺寸
            int pictureW = pW;
            int pictureH = pH;
            pW = 1280;
            pH = 720;
            isHaveTarget = false;
            // The preview prefers exactly the chosen picture size. Otherwise it uses 1920x1080
            // when supported and the current choice is smaller, and in the end falls back to
            // 1280x720 or 640x480 the same way as the picture size.
            for (Camera.Size size : mParameters.getSupportedPreviewSizes()) {
                if (size.width == pictureW && size.height == pictureH) {
                    pW = pictureW;
                    pH = pictureH;

                } else {
                    if (size.width == 1920 && size.height == 1080) {
                        if (pW < 1920 && pH < 1080) {
                            pW = 1920;
                            pH = 1080;
                        }
                    }

                }
                if (size.equals(targetSize)) {
                    isHaveTarget = true;
                }
            }
            if (pW == 1280 && pH == 720 && !isHaveTarget) {
                pW = 640;
                pH = 480;
            }
            mParameters.setPreviewSize(pW, pH);
            //尝试自动闪光灯
            List<String> flashModes = mParameters.getSupportedFlashModes();
            if (flashModes != null) {
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }

            }

            //打开录制提示
            mParameters.setRecordingHint(true);

            List<String> wbModes = mParameters.getSupportedWhiteBalance();
            if (wbModes != null) {
                if (wbModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                    mParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                }

            }

            // A value the device rejects makes this call throw, and then the catch also skips
            // setting the display orientation and the preview texture.
            mCamera.setParameters(mParameters);

            int displayOrientation = rotation % 360;
            mCamera.setDisplayOrientation(displayOrientation);
            mCamera.setPreviewTexture(surfaceTexture);

        } catch (Exception e) {
            // Failures are only logged; if Camera.open succeeded, mCamera stays set and later
            // calls still use it.
            LogHelper.write(TAG, "" + e.toString());
        }
    }

    private void startPreview() {
        if (mCamera != null) {
            // autoFocus needs a running preview, so it comes after startPreview; a focus failure
            // is caught so that the buffer is still added.
            mCamera.startPreview();

            try {
                mCamera.autoFocus(null);
            } catch (Exception e) {
                LogHelper.write(TAG, "" + e.toString());
            }
            // The buffer holds one preview frame. NV21 uses 12 bits per pixel, so 1920x1080 gives
            // 1920*1080*12/8 = 3110400 bytes.
            int previewFormat = mCamera.getParameters().getPreviewFormat();
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            int buffSize = previewSize.width
                    * previewSize.height
                    * ImageFormat.getBitsPerPixel(previewFormat) / 8;
            mCamera.addCallbackBuffer(new byte[buffSize]);
        }
    }

    /**
     * Reads, changes and writes back the whole parameter set, so the other settings from
     * openCamera are kept.
     */
    public void setAutoFlashlight() {
        if (mCamera != null) {
            Camera.Parameters mParameters = mCamera.getParameters();
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            mCamera.setParameters(mParameters);
        }

    }

    public void closeFlashLight() {
        if (mCamera != null) {
            Camera.Parameters mParameters = mCamera.getParameters();
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(mParameters);
        }
    }

    public void takePicture() {
        if (mCamera != null) {
            try {
                // Only a JPEG callback is passed; the raw callback is null, and a failure such as
                // a call made while another shot is in progress is only logged.
                mCamera.takePicture(shutterCallback, null, pictureCallback);
            } catch (Exception e) {
                LogHelper.write(TAG, "" + e.toString());
            }
        }
    }

    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {

        }
    };
    /**
     * Gives the name of the day folder, one folder per calendar day.
     */
    private final SimpleDateFormat dateformat_yyyyMMDD = new SimpleDateFormat(
            "yyyyMMdd");
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // The path is <base>/ptttakephoto/<yyyyMMdd>/<account>_<millis>.jpg, and each
                // day's folder is created on first use.
                String localworkcirclepath = Util.getMyFileSaveBasePath() + "/"
                        + "ptttakephoto" + "/";
                localworkcirclepath = localworkcirclepath
                        + dateformat_yyyyMMDD.format(new Date(System
                        .currentTimeMillis())) + "/";
                File localworkcircleFolder = new File(localworkcirclepath);
                if (!localworkcircleFolder.exists()) {
                    localworkcircleFolder.mkdirs();
                }
                // Two shots by the same account in the same millisecond get the same name, and the
                // second overwrites the first.
                long mtime = new Date(System.currentTimeMillis()).getTime();
                String fileName = CachedData.getInstance().getLoginUserInfo().getUserAccount() + "_" + mtime + ".jpg";
                mOutputFile = new File(localworkcircleFolder, fileName);
                if (!mOutputFile.exists()) {
                    mOutputFile.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(mOutputFile);
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }
                // Sent only after the bytes are written and the stream is closed, so the listener
                // receives a complete file.
                mHandler.sendEmptyMessage(SAVE_PHOTO_COMPLETE);
            } catch (Exception e) {
                LogHelper.write(TAG, "" + e.toString());
            }
            // Runs even when saving failed: the camera leaves preview after taking a picture, so
            // preview must be restarted before the next shot. Readiness is reported 1000 ms later.
            startPreview();
            mHandler.sendEmptyMessageDelayed(SAVE_PHOTO_AFTER_START_PREVIEW, 1000);
        }
    };

    /**
     * Cancels any focus in progress, stops the preview and clears the buffered preview callback,
     * all before the camera may be released.
     */
    private void stopPreview() {
        if (mCamera != null) {
            mCamera.cancelAutoFocus();
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
        }
    }

    /**
     * Releasing and then nulling the field makes every later call a no-op until openCamera runs
     * again.
     */
    private void closeCamera() {
        if (mCamera != null) {
            try {
                mCamera.release();
            } catch (Exception e) {
                LogHelper.write(TAG, "" + e.toString());
            }
            mCamera = null;
        }
    }


    /**
     * If the surface already exists, the camera is opened at once; otherwise the listener's
     * surface-available callback opens it later.
     */
    public void onResume() {
        if (mTextureView != null) {
            if (mTextureView.isAvailable()) {

                openCamera();
                startPreview();
            } else {
                mTextureView.setSurfaceTextureListener(surfaceTextureListener);
            }
        }
    }

    /**
     * The same teardown as surface destruction, so the camera is freed for other apps while
     * paused.
     */
    public void onPause() {
        stopPreview();
        closeCamera();
    }
}
