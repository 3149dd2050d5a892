/*
 * Drives an Android camera for a native capturer. startCapture starts a CameraThread with its own
 * Looper, receives that thread's Handler through an Exchanger, posts the camera opening,
 * configuration and preview start to it, and blocks until it reports success. Each preview frame
 * arrives in onPreviewFrame on that thread, goes to the optional static VideoDataCallback and then
 * to native ProvideCameraFrame, and its buffer is handed back to the camera. After each frame,
 * static settings that differ from their last applied copy are pushed to the camera. Surface
 * callbacks, picture taking, torch and rotation requests are also posted to the camera thread, and
 * most wait on an Exchanger for the result. stopCapture must follow startCapture: it releases the
 * camera, quits the Looper, joins the thread and clears the applied copies so the next start sends
 * them again.
 */
package com.alvidor.nclientcore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Exchanger;

/**
 * 相机采集：在独立的CameraThread上打开并操作Camera，预览帧交给native层处理。
 */
public class VideoCaptureAndroid implements
        Camera.PreviewCallback, SurfaceHolder.Callback, Camera.AutoFocusCallback {
    private static final String TAG = "WEBRTC-JC";

    /**
     * Receives each raw NV21 preview frame on the camera thread before native code sees it. The
     * same array goes back to the camera right after both consumers return, so an implementation
     * that keeps the data must copy it.
     */
    public interface VideoDataCallback {
        public void onData(byte[] videoFrame);
    }


    /**
     * Holder of the caller's SurfaceView. When it is null, or its surface is not yet valid, the
     * preview goes to an off-screen SurfaceTexture instead. stopCaptureOnCameraThread clears it.
     */
    private SurfaceHolder localPreview;

    private Camera camera;
    /**
     * Filled once from Camera.getCameraInfo in the constructor, which may override its orientation
     * for some devices. Its facing decides the mirroring arithmetic in every rotation formula
     * below.
     */
    private final Camera.CameraInfo info;
    private final int id;
    /**
     * Passed back on every native call so the C++ side can find its own object for this capturer.
     */
    private final long native_capturer;  // |VideoCaptureAndroid*| in C++.
    /**
     * Off-screen preview target and its GL texture name, used when no valid display surface
     * exists. setPreviewTexture replaces both, and stopCaptureOnCameraThread deletes the texture.
     */
    private SurfaceTexture cameraSurfaceTexture;
    private int[] cameraGlTextures = null;
    /**
     * Created in the constructor only for some devices. startCapture enables it after the camera
     * opens and stopCapture disables it; it keeps camera_degrees_rt up to date.
     */
    private OrientationEventListener orientationListener = null;
    /**
     * Created lazily on the first saved picture and released in stopCapture.
     */
    private ToneGenerator toneGenerator = null;

    /**
     * Both are set in startCapture and cleared in stopCapture. Other entry points treat a non-null
     * handler as the sign that capture is running.
     */
    private CameraThread cameraThread;
    private Handler cameraThreadHandler;
    private Context context;

    /**
     * Number of preview buffers queued at start, or one fewer for some devices. Each buffer holds
     * one NV21 frame.
     */
    private final int numCaptureBuffers = 3;

    // Arbitrary queue depth.  Higher number means more memory allocated & held,
    // lower number means more sensitivity to processing time in the client (and
    // potentially stalling the capturer if it runs out of buffers to write to).

    private int frameCount;
    /**
     * Used only for the fps log line in onPreviewFrame.
     */
    private long lastCaptureTimeMs;
    private double averageDurationMs;

    // Requested size of each captured frame.
    private Camera.Size cap_res;
    /**
     * Kept with cap_res and is_cap_auto_focus so reconnect_camera can reopen the camera with the
     * same request.
     */
    private int cap_min_mfps;
    private int cap_max_mfps;

    /**
     * Static, so one callback is shared by every instance. The lock keeps a swap from happening in
     * the middle of a frame delivery.
     */
    public static VideoDataCallback video_data_cb_ = null;
    public static Object video_data_cb_lock_ = new Object();

    /**
     * Flips on each exec_manual_focus call, so the focus area alternates between two rectangles.
     */
    private boolean focus_flag = true;
    /**
     * Saved from startCapture. When true, exec_manual_focus does nothing.
     */
    private boolean is_auto_focus_ = false;


    // 单元测试
    public synchronized void test(SurfaceView surfaceView) {
        Log.d(TAG, "test ok");
    }

    /**
     * Requested overlay values, written by set_camear_osd_param from any thread. The Curr* copies
     * hold what was last pushed to the camera, so set_camera_osd can skip values that have not
     * changed.
     */
    public static String PoliceNum_ = null;
    public static String Lon_ = null;
    public static String Lat_ = null;
    public static String CurrPoliceNum_ = null;
    public static String CurrLat_ = null;
    public static String CurrLon_ = null;
    /**
     * Only stores the values. For the devices that use them, they reach the camera through
     * set_camera_osd on the next preview frame, or when a picture is taken.
     */
    public static void set_camear_osd_param(String policenum, String lon,String lat) {
        Log.d(TAG, "set_camear_osd_param:" + policenum  + "," + lon + "," + lat);
        PoliceNum_ = policenum;
        Lon_ = lon;
        Lat_ = lat;
    }

    /**
     * Same pairing of requested and applied values as above, read by set_camera_osd_yy.
     */
    public static boolean is_yy_show_time_ = false;
    public static boolean is_yy_curr_show_time_ = false;
    public static String yy_police_num_ = "";
    public static String yy_curr_police_num_ = "";
    public static String yy_gps_location_ = "";
    public static String yy_curr_gps_location_ = "";
    public static String yy_str_param_ = "";
    public static String yy_curr_str_param_ = "";
    /**
     * Stores the values only. set_camera_osd_yy applies them later on the camera thread, for some
     * devices.
     */
    public static void set_camear_osd_param_yy(boolean show_time, String police_num, String gps_location,
                                               String str_param) {
        Log.d(TAG, "set_camear_osd_param_yy:" + show_time + "," + police_num + "," + gps_location + "," + str_param);
        is_yy_show_time_ = show_time;
        yy_police_num_ = police_num;
        yy_gps_location_ = gps_location;
        yy_str_param_ = str_param;
    }

    /**
     * Requested and applied values for set_camera_ir. stopCapture sets the applied copy to -1, so
     * a requested 0 still counts as a change after a restart and is sent again.
     */
    public static int is_ir_val_ = 0;
    public static int is_curr_ir_val_ = 0;
    public static void set_camear_ir_enable(int val) {
        Log.d(TAG, "set_camear_ir_enable:" + val);
        is_ir_val_ = val;
    }


    /**
     * Picture size for take_picture. When either value is 0, set_camera_picture_size chooses a
     * size from the supported list instead.
     */
    public static int take_picture_w_ = 0;
    public static int take_picture_h_ = 0;
    public static void set_take_picture(int w, int h) {
        Log.d(TAG, "set_take_picture:" + w + "," +h);
        take_picture_w_ = w;
        take_picture_h_ = h;
    }


    /**
     * Requested flash mode name. curr_light_switch_ is the value light_switch last handled;
     * stopCapture resets it to empty.
     */
    public static String light_switch_ = "";
    public static String curr_light_switch_ = "";
    public static void set_light_switch(String val) {
        Log.d(TAG, "set_light_switch:" + val);
        light_switch_ = val;
    }



    /**
     * Requested focus mode name. curr_focus_mode_ is the last mode focus_mode set successfully;
     * stopCapture resets it to empty.
     */
    public static String focus_mode_ = "";
    public static String curr_focus_mode_ = "";
    public static void set_focus_mode(String val) {
        Log.d(TAG, "set_focus_mode:" + val);
        focus_mode_ = val;
    }


    /**
     * Taking the lock means a replacement callback, or null, only takes effect between frames,
     * never during an onData call.
     */
    public static void set_video_cb(VideoDataCallback video_data_cb) {
        synchronized (video_data_cb_lock_) {
            video_data_cb_ = video_data_cb;
        }
    }
    
    
    /**
     * Runs after each preview frame. Requested and applied values are compared case-insensitively,
     * so "AUTO" after "auto" does nothing. An unsupported mode or a failed setParameters leaves
     * curr_focus_mode_ unchanged, so the same attempt and its log line repeat on every frame.
     * Before any request both values are empty, so nothing happens.
     */
    private void focus_mode() {
        String focus_mode = "";
        Camera.Parameters parameters;
        boolean is_support = false;

        if (focus_mode_.equalsIgnoreCase(curr_focus_mode_)) {
            return;
        }
        if (camera == null) {
            return;
        }

        Log.d(TAG, "focus_mode:" + focus_mode_);

        focus_mode = focus_mode_;
        parameters = camera.getParameters();
        List<String> list = parameters.getSupportedFocusModes();
        if (list != null) {
            for (String s : list) {
                if (s.equalsIgnoreCase(focus_mode)) {
                    is_support = true;
                }
            }
        }

        if (false == is_support) {
            Log.d(TAG, "focus_mode error no supported:" + focus_mode);
            return;
        }
        
        try {
            parameters.setFocusMode(focus_mode);
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "focus_mode error exception:" + e);
            return;
        }
        
        // The applied copy is recorded only after setParameters succeeds.
        curr_focus_mode_ = focus_mode_;
        Log.d(TAG, "focus_mode ok");
    }
    
    
    /**
     * Unlike focus_mode, it records the request as handled even when the mode is unsupported or
     * setParameters throws, so each value is tried once. A null list of supported flash modes
     * returns before recording, so that case is checked again on the next frame.
     */
    private void light_switch() {
        if (light_switch_.equalsIgnoreCase(curr_light_switch_)) {
            return;
        }

        Log.d(TAG, "light_switch:" + light_switch_);

        Camera.Parameters parameters;
        List<String> list;
        parameters = camera.getParameters();
        list = parameters.getSupportedFlashModes();
        if (list == null) {
            return;
        }

        for (String s : list) {
            if (light_switch_.equalsIgnoreCase(s)) {
                try {
                    parameters.setFlashMode(light_switch_);
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        curr_light_switch_ = light_switch_;
    }

    /**
     * Maps is_ir_val_ to a camera parameter chosen by device checks in common. One device takes
     * the raw integer as "ir-status". Another maps 0, 1 and 2 to "led-mode" off, on and auto;
     * other values set nothing but are still recorded. All remaining devices get the mono color
     * effect for 1 and none for any other value. If setParameters throws, the applied value is
     * left unchanged, so it is retried on the next call.
     */
    private void set_camera_ir() {
        if (is_curr_ir_val_ == is_ir_val_) {
            return;
        }

        if (camera == null) {
            return;
        }

        Log.d(TAG, "set_camera_ir:" + is_ir_val_);

        try {
            Camera.Parameters params = camera.getParameters();

            if (common.is_HisenseZ1()) {
                params.set("ir-status", is_ir_val_);
            } else {
                if (common.is_9100q()) {
                    if (0 == is_ir_val_) {
                        params.set("led-mode", "off");
                    } else if (1 == is_ir_val_) {
                        params.set("led-mode", "on");
                    } else if (2 == is_ir_val_) {
                        params.set("led-mode", "auto");
                    }
                } else {
                    if (1 == is_ir_val_) {
                        params.setColorEffect("mono");
                    } else {
                        params.setColorEffect("none");
                    }
                }
            }
            camera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        is_curr_ir_val_ = is_ir_val_;
        Log.d(TAG, "set_camera_ir ok:" + is_curr_ir_val_);
    }

    /**
     * Returns early when all four values match their applied copies; strings are compared
     * case-insensitively. When is_yy_show_time_ is false no keys are written, but setParameters
     * still runs. The applied copies are updated even if setParameters threw, so a failed value is
     * not retried.
     */
    private void set_camera_osd_yy() {
        if (    is_yy_curr_show_time_ == is_yy_show_time_ && 
                yy_curr_police_num_.equalsIgnoreCase(yy_police_num_) &&
                yy_curr_gps_location_.equalsIgnoreCase(yy_gps_location_) &&
                yy_curr_str_param_.equalsIgnoreCase(yy_str_param_) 
                ) {
            return;
        }

        Log.d(TAG, "set_camera_osd_yy:" + is_yy_show_time_ + "," + yy_police_num_ + "," + yy_gps_location_ + "," +
            yy_str_param_);

        if (camera == null) {
            return;
        }

        try {
            Camera.Parameters params = camera.getParameters();
            if (is_yy_show_time_) {
                // Fixed coordinates: the time at (1,20), yy_police_num_ at (1,400) and
                // yy_gps_location_ at (1,350).
                params.set("osd_size", 2);

                params.set("osd_time_show", 1);
                params.set("osd_time_x", 1);
                params.set("osd_time_y", 20);

                params.set("osd_c1_show", 1);
                params.set("osd_c1_x", 1);
                params.set("osd_c1_y", 400);
                params.set("osd_c1_str", yy_police_num_);

                params.set("osd_c2_show", 1);
                params.set("osd_c2_x", 1);
                params.set("osd_c2_y", 350);
                params.set("osd_c2_str", yy_gps_location_);
            }
            camera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        is_yy_curr_show_time_ = is_yy_show_time_;
        yy_curr_police_num_ = yy_police_num_;
        yy_curr_gps_location_ = yy_gps_location_;
        yy_curr_str_param_ = yy_str_param_;
    }

    /**
     * The change check compares references, not contents, so a new String with the same text still
     * causes a write. After stopCapture the Curr* copies are null, so the first call writes as
     * soon as any value is set. With all three requested values null the watermarker is turned
     * off. Otherwise "mask-id" gets an "ID:" prefix, so 123 becomes "ID:123".
     */
    private void set_camera_osd() {
        if (CurrPoliceNum_ == PoliceNum_ && CurrLat_ == Lat_ && CurrLon_ == Lon_ ) {
            return;
        }

        if (camera == null) {
            return;
        }
        
        try {
            Camera.Parameters params = camera.getParameters();
            if (PoliceNum_ == null && Lon_ == null && Lat_ == null) {
                params.set("watermarker", 0);
            } else {
                params.set("watermarker", 1);
                params.set("mask-id", "ID:" + PoliceNum_);
                params.set("mask-lon", Lon_);
                params.set("mask-lat", Lat_);
            }
            camera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        CurrPoliceNum_ = PoliceNum_;
        CurrLat_ = Lat_;
        CurrLon_ = Lon_;
    }

    // Called by native code.  Returns true when the camera was started.
    synchronized private boolean startCapture(final int width, final int height, final int min_mfps,
            final int max_mfps, final boolean is_auto_focus, final SurfaceView surfaceView) {
        // Runs on the caller's thread and blocks twice: first until the new CameraThread hands
        // over its Handler, then until startCaptureOnCameraThread sends its result. It throws if a
        // previous capture was not stopped. The SurfaceView's holder is stored before the camera
        // thread starts, so that thread sees it.
        Log.d(TAG, "startCapture: " + width + "x" + height + "@" + min_mfps + ":" + max_mfps + ",auto_focus: "
                + is_auto_focus);

        is_auto_focus_ = is_auto_focus;


        if (cameraThread != null || cameraThreadHandler != null) {
            throw new RuntimeException("Camera thread already started!");
        }

        if (null != surfaceView) {
            localPreview = surfaceView.getHolder();
        }

        Exchanger<Handler> handlerExchanger = new Exchanger<Handler>();
        cameraThread = new CameraThread(handlerExchanger);

        cameraThread.start();
        // Waits until CameraThread.run offers the Handler it created on its own Looper. Until then
        // there is nothing to post to.
        cameraThreadHandler = exchange(handlerExchanger, null);

        final Exchanger<Boolean> result = new Exchanger<Boolean>();

        cameraThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                startCaptureOnCameraThread(width, height, min_mfps, max_mfps, is_auto_focus, result);
            }
        });

        // The false sent here only completes the rendezvous; the value returned is the one sent by
        // the camera thread.
        boolean ret = exchange(result, false);

        // Orientation updates start only after the camera has opened. The listener also ignores
        // events while cameraThread is null.
        if (orientationListener != null) {
            orientationListener.enable();
        }

        return ret;
    }


    private void setDisplayOrientation() {
        // Rotates the on-screen preview to match the display rotation; display rotation only
        // counts for camera ids 0 and 1. Front cameras are mirrored: sensor 270 with display 90
        // gives (360 - 360 % 360) % 360 = 0. A back camera with sensor 90 gives 90 at display 0
        // and 0 at display 90. One device check skips the call entirely.
        Log.d(TAG, "setDisplayOrientation");

        if (camera == null) {
            return;
        }

        if (common.is_HisenseZ1()) {
            return;
        }

        int display_degree = 0;
        if (id == 0 || id == 1) {
            display_degree = getDeviceOrientation();
        }


        int info_orientation = info.orientation;
        // A sensor orientation out of range is treated as 0, and several device checks force a
        // fixed value after that.
        if (info.orientation < 0 || info.orientation > 360) {
            info_orientation = 0;
        }
        if ((common.is_1006a() || common.is_P1HD()) && (Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing)) {
            info_orientation = 180;
        }
        if (common.is_len6753()) {
            info_orientation = 0;
        }


        int degrees = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            degrees = (360 - (info_orientation + display_degree) % 360) % 360;
        } else {
            degrees = (info_orientation - display_degree + 360) % 360;
        }


        this.camera.setDisplayOrientation(degrees);
        Log.d(TAG, "setDisplayOrientation OK:" + info.orientation + "," + display_degree + "," + degrees);

    }

    /**
     * Points the preview at a new off-screen SurfaceTexture backed by a new external OES texture,
     * so frames keep reaching the preview callback without a visible surface. The new target is
     * attached before the old SurfaceTexture and texture are released, so the camera is never left
     * holding a released one. The GLES calls act on whatever GL context is current on the camera
     * thread. An IOException is rethrown unchecked.
     */
    private void setPreviewTexture() throws IOException {
        try {
            SurfaceTexture oldSurfaceTexture = cameraSurfaceTexture;
            int[] oldGlTextures = cameraGlTextures;
            cameraGlTextures = new int[1];
            GLES20.glGenTextures(1, cameraGlTextures, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraGlTextures[0]);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);


            cameraSurfaceTexture = new SurfaceTexture(cameraGlTextures[0]);
            // No frame listener is set: frames are read through the preview callback, not from the
            // texture.
            cameraSurfaceTexture.setOnFrameAvailableListener(null);
            this.camera.setPreviewTexture(cameraSurfaceTexture);
            if (oldSurfaceTexture != null) {
                oldSurfaceTexture.release();
            }
            if (oldGlTextures != null) {
                GLES20.glDeleteTextures(1, oldGlTextures, 0);
            }
        } catch (IOException e) {
            Log.d(TAG, "setPreviewTexture error: " + e);
            throw new RuntimeException(e);
        }
    }

    // Called on cameraThread so must not "synchronized".
    private boolean is_camera_disconnect = false;
    private boolean is_cap_auto_focus = false;
    private boolean startCaptureOnCameraThread(
            int width, int height, int min_mfps, int max_mfps, boolean is_auto_focus,
            Exchanger<Boolean> result) {
        Throwable error = null;
        try {
            // Opens and configures the camera on the camera thread in a fixed order: parameters
            // first (stabilization, optional continuous focus, preview size, frame rate, NV21
            // format), then the overlays, the preview target, the buffers and callbacks, and
            // startPreview last. On any IOException or RuntimeException the camera is released and
            // false is sent. result is null when reconnect_camera calls this, and that caller only
            // gets the return value.
            Log.d(TAG, "startCaptureOnCameraThread 1");
            camera = Camera.open(id);
            cap_res = camera.new Size(width, height);
            cap_min_mfps = min_mfps;
            cap_max_mfps = max_mfps;
            is_cap_auto_focus = is_auto_focus;
            Camera.Parameters parameters = camera.getParameters();
            Log.d(TAG, "isVideoStabilizationSupported: " + parameters.isVideoStabilizationSupported());
            if (parameters.isVideoStabilizationSupported()) {
                parameters.setVideoStabilization(true);
            }

            // Continuous-picture focus is used only when the camera supports it and is not
            // excluded. Front cameras are excluded unless one of two device checks holds, and
            // three other device checks exclude it outright.
            if (is_auto_focus) {
                List<String> focusModes = parameters.getSupportedFocusModes();
                boolean is_supp_continuous_picture = false;
                if (null != focusModes) {
                    for (String item : focusModes) {
                        if (item.equalsIgnoreCase("continuous-picture")) {
                            is_supp_continuous_picture = true;
                        }
                    }
                }

                if ((! (Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing && (!common.is_9100())
                                && !common.is_3500B())
                                &&
                            ! common.is_M181()
                            &&
                            ! common.is_HisenseZ1() 
                            &&
                            !common.is_G115()
                    )
                        &&
                        is_supp_continuous_picture
                    ) {
                                /* 前摄像头不开自动对焦（9100、3500B除外） */
                    parameters.setFocusMode("continuous-picture");
                    Log.d(TAG, "auto focus");
                }
            }

            parameters.setPreviewSize(width, height);


            // Some devices get a fixed 25 fps and a 1920x1200 picture size. The others pass
            // min_mfps and max_mfps straight to setPreviewFpsRange.
            if (common.IsUniqueModel() || common.is_3500B()) {
            /* 直接写25fps */
                parameters.setPreviewFrameRate(25);
                parameters.setPictureSize(1920, 1200);
            } else {
                parameters.setPreviewFpsRange(min_mfps, max_mfps);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);

            if (common.is_HisenseZ1()) {
                parameters.set("zsl", "on");
                parameters.set("cds-mode", "off");
            }

            camera.setParameters(parameters);

            // The overlay parameters need an open camera, so they are pushed right after the main
            // setParameters, for the devices that use them.
            if (common.is_HisenseZ1()) {
                set_camera_osd();
            }
            if (common.is_T120B()) {
                set_camera_osd_yy();
            }
    
            // With a holder whose surface is already valid, the preview draws to it directly.
            // Otherwise it goes to an off-screen texture until surfaceCreated switches it to the
            // holder. The holder callback is registered first so that later surface events reach
            // this object.
            if (localPreview != null) {
                localPreview.addCallback(this);

                if (localPreview.getSurface() != null
                        && localPreview.getSurface().isValid()) {
                    setDisplayOrientation();
                    camera.setPreviewDisplay(localPreview);
                } else {
                    setPreviewTexture();
                }
            } else {
                setPreviewTexture();
            }

            // NV21 takes 12 bits per pixel, so 1280x720 needs 1280*720*12/8 = 1382400 bytes per
            // buffer.
            int bufSize = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;

            // While every queued buffer is held by a consumer, the camera drops frames. This is
            // why onPreviewFrame hands each buffer back.
            int buf_num = numCaptureBuffers;
            if (common.IsUniqueModel() || common.is_3500B()) {
                buf_num = numCaptureBuffers - 1;
            }
            for (int i = 0; i < buf_num; i++) {
                camera.addCallbackBuffer(new byte[bufSize]);
            }


            camera.setPreviewCallbackWithBuffer(this);
            // Runs on the camera thread, because the camera was opened there. For one device check
            // with camera id 2, a server-died error reopens the camera at once. Any other error
            // only sets the flag that the next surface change acts on.
            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int errorCode, Camera camera) {
                    Log.d(TAG, "onError:" + errorCode);

                    if (common.is_9100q() && 2 == id && Camera.CAMERA_ERROR_SERVER_DIED == errorCode) {
                        reconnect_camera(localPreview);
                        return;
                    }

                    is_camera_disconnect = true;
                }
            });


            frameCount = 0;
            // Calculate average camera fps.
            averageDurationMs = 1000 / max_mfps;
            camera.startPreview();
            is_camera_disconnect = false;
            if (null != result) {
                // Reached only after startPreview succeeded, so the waiting startCapture returns
                // true.
                exchange(result, true);
            }

            return true;
        } catch (IOException e) {
            error = e;
        } catch (RuntimeException e) {
            error = e;
        }


        Log.e(TAG, "startCapture failed:" + error);
        // Passes null so the teardown does not wait on an exchange that nobody is waiting for; the
        // failure itself is reported below.
        if (camera != null) {
            stopCaptureOnCameraThread(null);
        }

        if (null != result) {
            exchange(result, false);
        }
        return false;
    }

    // Called by native code.  Returns true when camera is known to be stopped.
    synchronized private boolean stopCapture() {
        // Returns false without doing anything when no camera thread exists. Otherwise it posts
        // the stop and the Looper quit as one task and waits for the release result. It then joins
        // the thread, so the thread has fully exited before the fields are cleared. If the post
        // fails, the thread is not joined and false is returned.
        Log.d(TAG, "stopCapture");

        if (cameraThreadHandler == null) {
            return false;
        }

        final Exchanger<Boolean> result = new Exchanger<Boolean>();

        boolean status = cameraThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                stopCaptureOnCameraThread(result);
                // Quitting the Looper ends CameraThread.run, which is what lets the join below
                // return.
                Looper.myLooper().quit();
            }
        });

        boolean ret = false;
        Log.d(TAG, "stopCapture 1");
        if (status) {
            ret = exchange(result, false);

            Log.d(TAG, "stopCapture 2");
            try {
                cameraThread.join();

                Log.d(TAG, "stopCapture 3");
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        cameraThreadHandler = null;
        cameraThread = null;

        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }

        // 重置当前参数，下次启动时重新下发
        CurrPoliceNum_ = null;
        CurrLat_ = null;
        CurrLon_ = null;
        curr_light_switch_ = "";
        curr_focus_mode_ = "";
        is_yy_curr_show_time_ = false;
        yy_curr_police_num_ = "";
        yy_curr_gps_location_ = "";
        yy_curr_str_param_ = "";
        // -1 is none of the usual 0, 1 or 2, so any of those counts as a change and is sent again
        // after a restart.
        is_curr_ir_val_ = -1;


        if (orientationListener != null) {
            orientationListener.disable();
        }

        Log.d(TAG, "stopCapture done");
        return ret;
    }
    

    // Called on camera thread so must not be "synchronized".
    private void stopCaptureOnCameraThread(Exchanger<Boolean> result) {
        // Tears down in the reverse order of startup: stop the preview, detach the frame and error
        // callbacks, clear both preview targets, delete the GL texture, release the camera, then
        // null the field and drop the holder. The result is still sent when no camera was open, so
        // the waiting caller never blocks.
        Log.d(TAG, "stopCaptureOnCameraThread 1");
        if (camera != null) {
            Log.d(TAG, "stopCaptureOnCameraThread 2");
            camera.stopPreview();

            Log.d(TAG, "stopCaptureOnCameraThread 3");
            camera.setPreviewCallbackWithBuffer(null);
            camera.setErrorCallback(null);

            Log.d(TAG, "stopCaptureOnCameraThread 4");
            try {
                camera.setPreviewDisplay(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "stopCaptureOnCameraThread 5");
            try {
                camera.setPreviewTexture(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "stopCaptureOnCameraThread 6");

            if (cameraGlTextures != null) {
                GLES20.glDeleteTextures(1, cameraGlTextures, 0);
                cameraGlTextures = null;
            }

            Log.d(TAG, "stopCaptureOnCameraThread 7");
            camera.release();

            Log.d(TAG, "stopCaptureOnCameraThread 8");
            camera = null;

            if (localPreview != null) {
                localPreview.removeCallback(this);
            }
            localPreview = null;

            Log.d(TAG, "stopCaptureOnCameraThread 9");
        }
        Log.d(TAG, "stopCaptureOnCameraThread 9");

        if (null != result) {
            exchange(result, true);
        }


        Log.d(TAG, "stopCaptureOnCameraThread 10");
    }

    /**
     * Converts the default display's rotation constant to degrees. Returns 0 when context is null.
     */
    private int getDeviceOrientation() {
        if (context == null) {
            return 0;
        }

        WindowManager wm = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera callbackCamera) {
        // Frames arrive on the camera thread because the camera was opened there. A null camera
        // means capture has already stopped. A different camera object throws rather than passing
        // a frame from another camera to native code.
        if (Thread.currentThread() != cameraThread) {
            throw new RuntimeException("Camera callback not on camera thread?!?");
        }

        if (camera == null) {
            return;
        }
        if (camera != callbackCamera) {
            throw new RuntimeException("Unexpected camera in callback!");
        }

        // A null frame still adds a fresh buffer so the number of queued buffers stays the same.
        // It is sized at 2 bytes per pixel, more than the 1.5 that NV21 needs.
        if (null == data) {
            Log.e(TAG, "onPreviewFrame data error");
            int bufSize = cap_res.width * cap_res.height * 2;
            camera.addCallbackBuffer(new byte[bufSize]);
            return;
        }

        // frameCount is checked before it is incremented, so this runs once per start, on the
        // sixth frame. With focus_flag still true it asks exec_manual_focus for the area
        // (0,0)-(80,80); the first two arguments do not affect it.
        if (5 == frameCount) {
            exec_manual_focus(100,100,80,80);
        }


        {
            // fps计算
            long captureTimeMs = SystemClock.elapsedRealtime();
            frameCount++;
            if (frameCount > 1) {//第一帧忽略
                double durationMs = captureTimeMs - lastCaptureTimeMs;
                // Exponential moving average that gives the newest interval a weight of 0.1: an
                // average of 40 with a new interval of 50 gives 41. Every 3000 frames it is logged
                // as a rounded fps: 1000/41 + 0.5 gives 24.
                averageDurationMs = 0.9 * averageDurationMs + 0.1 * durationMs;
                if ((frameCount % 3000) == 0) {
                    Log.d(TAG, "Camera TS " + captureTimeMs +
                            ". Duration: " + (int) durationMs + " ms." +
                            " FPS: " + (int) (1000 / averageDurationMs + 0.5));
                }
            }

            lastCaptureTimeMs = captureTimeMs;

            // rotation carries the sensor orientation, and degrees carries the value computed by
            // the orientation listener (only for camera ids 0 and 1), with fixed overrides for two
            // device checks.
            int rotation = info.orientation;

            int degrees = 0;
            if (id == 0 || id == 1) {
                degrees = camera_degrees_rt;
            }


            if (common.is_len6753()) {
                degrees = 0;
            }
            if (common.is_MOSDC100()) {
                degrees = 90;
            }

            synchronized (video_data_cb_lock_) {
                if ( null != video_data_cb_) {
                    video_data_cb_.onData(data);
                }
            }

            // The length is the NV21 payload computed from cap_res, width*height*3/2, which is
            // 1382400 for 1280x720. It is not the array length.
            ProvideCameraFrame(data, cap_res.width * cap_res.height * 3 / 2, rotation, degrees,
                    captureTimeMs, native_capturer);

            // The buffer goes back only after both consumers have finished with it, because the
            // camera writes a later frame into it.
            camera.addCallbackBuffer(data);
        }



        // Pending settings are applied here, between frames, on the camera thread. Each call
        // returns early when nothing has changed.
        if (common.is_HisenseZ1()) {
            set_camera_osd();
        }
        if (common.is_T120B()){
            set_camera_osd_yy();
        }


        set_camera_ir();
        light_switch();
        focus_mode();
    }


    /**
     * Snaps an angle to a right angle: 46..135 gives 90, 136..225 gives 180, 226..315 gives 270,
     * and anything else (0..45, 316 and up, or negative) gives 0.
     */
    private int degrees_convert(int rotation) {
        int ret = 0;
        if (rotation > 45 && rotation <= 315) {
            if (rotation > 45 && rotation <= 135) {
                ret = 90;
            } else if (rotation > 135 && rotation <= 225) {
                ret = 180;
            } else if (rotation > 225 && rotation <= 315) {
                ret = 270;
            }
        }

        Log.d(TAG, "degrees_convert:" + rotation + "," + ret);
        return ret;
    }

    /**
     * The text height is 1/30 of the image height, so a 1080-pixel-high picture gets 36.
     */
    private int count_font_size(int height){
        return height/30;
    }

    /**
     * Uses integer division throughout: with base 640, height 2 and a 1920-wide image, 640/2 = 320
     * and 1920/320 = 6.
     */
    private int count_font_space(int base,int height,int font_height){
        return font_height / (base/height);
    }

    /**
     * Draws the text four times, shifted 3 px up, down, left and right in the paint's current
     * color, then once in white on top, which gives an outline. A new Paint is black, so the
     * outline is black. w is the x start and h the baseline. The paint is left white afterwards.
     */
    private void draw_osd(Canvas canvas, String text, int w, int h, Paint paint) {
        int font_space = 3;

        int dr_pos = h;
        canvas.drawText(text, w, dr_pos - font_space, paint);
        canvas.drawText(text, w, dr_pos + font_space, paint);
        canvas.drawText(text, w - font_space, dr_pos, paint);
        canvas.drawText(text, w + font_space, dr_pos, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, w, dr_pos, paint);
    }

    /**
     * Takes a JPEG and does the rest of the work inside the callback: decode, rotate (mirroring
     * front cameras), draw the text line, re-encode at quality 100, write to file_name, beep,
     * restore focus, restart the preview, then send whether the file was written. parameters and
     * focus_mode are non-null only on the autofocus path. takePicture stops the preview, which is
     * why startPreview is called at the end.
     */
    private void take_picture_exec(
            final boolean focus_succ,final String focus_mode,
            final Camera.Parameters parameters, final String file_name, final String osd_string, final boolean osd_time, final int rotate,
            final Exchanger<Boolean> result
            ) {

        // 拍照回调函数
        Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
            @SuppressLint("Assert")
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.v(TAG, "onPictureTaken:" + data);

                if (null == data) {
                    exchange(result, false);
                    return;
                }

                Bitmap srcBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data))
                        .copy(Bitmap.Config.RGB_565,true);

                Log.v(TAG, "onPictureTaken 1");
                int rotation = info.orientation;

                int degrees = 0;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // Combines the sensor orientation with the caller's rotate, mirrored for front
                    // cameras: a back sensor at 90 with rotate 90 gives 180, and a front sensor at
                    // 270 with rotate 90 gives 180. One device check then subtracts 90, and
                    // degrees_convert snaps the result.
                    degrees = (info.orientation - rotate + 360) % 360;
                } else {
                    degrees = (info.orientation + rotate) % 360;
                }

                if (common.is_camera_reverse()) {
                    degrees = (degrees - 90 + 360) % 360;
                }

                degrees = degrees_convert(degrees);

                Bitmap outputBitmap = null;
                // At 0 degrees the bitmap is copied unchanged. Otherwise it is rotated about its
                // center, and for front cameras also flipped horizontally, with filtering used
                // only in the front-camera case.
                if (degrees == 0) {
                    outputBitmap = Bitmap.createBitmap(srcBitmap);
                } else {
                    Matrix matrix = new Matrix();


                    matrix.setRotate(degrees,srcBitmap.getWidth()/2,srcBitmap.getHeight()/2);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        matrix.postScale(-1.0f, 1.0f, srcBitmap.getWidth()/2,srcBitmap.getHeight()/2);
                    }
                    outputBitmap = Bitmap.createBitmap(srcBitmap, 0,0,srcBitmap.getWidth(),srcBitmap.getHeight(),matrix,info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT );
                }


                Log.v(TAG, "onPictureTaken 2");

                Paint paint = new Paint();
                int font_size = count_font_size(outputBitmap.getHeight());
                paint.setTextSize(font_size);
                paint.setTextAlign(Paint.Align.LEFT);
                Canvas canvas = new Canvas(outputBitmap);

                Log.v(TAG, "onPictureTaken 3");

                // fontHeight is the full line height. The baseline is placed at two thirds of it
                // plus the margin, so the text sits just inside the top-left corner.
                Paint.FontMetrics fm = paint.getFontMetrics();
                float fontHeight = fm.bottom - fm.top;
                String osd_date = "";
                if (osd_time) {
                    // The date uses the device's default time zone and is followed by a space
                    // before osd_string.
                    osd_date = osd_date + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(new Date());
                    osd_date = osd_date + " ";
                }

                osd_date = osd_date + osd_string;

                // The margin grows with image width: 1920 wide gives 6 px, which is used both as
                // the x start and inside the baseline offset.
                int space = count_font_space(640,2,outputBitmap.getWidth());
                draw_osd(
                        canvas,
                        osd_date,
                        space,
                        (int)(fontHeight*2.0f/3.0f + space),
                        paint);


                int width = outputBitmap.getWidth();
                int height = outputBitmap.getHeight();

                Log.v(TAG, "onPictureTaken 4");

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] finalByte = stream.toByteArray();


                Log.v(TAG, "onPictureTaken 5");
                FileOutputStream outStream = null;
                // saved becomes false if writing or closing fails. Only then is the beep skipped
                // and false returned to the waiting caller.
                boolean saved = true;
                try {
                    outStream = new FileOutputStream(file_name);
                    outStream.write(finalByte);
                    outStream.flush();
                } catch (IOException e) {
                    Log.e(TAG, "onPictureTaken write error:" + e);
                    saved = false;
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, "onPictureTaken close error:" + e);
                            saved = false;
                        }
                    }
                }

                Log.v(TAG, "onPictureTaken 6");
                if (saved) {
                    // Created on the first saved picture and kept until stopCapture. The tone
                    // depends on whether autofocus succeeded; focus_succ is always true on the
                    // path without focusing.
                    if (toneGenerator == null) {
                        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                    }
                    ToneGenerator toneG = toneGenerator;
                    if (focus_succ) {
                        toneG.startTone(ToneGenerator.TONE_PROP_BEEP2);
                    } else {
                        toneG.startTone(ToneGenerator.TONE_PROP_PROMPT);
                    }
                }

                Log.v(TAG, "onPictureTaken 7");

                // On the autofocus path, the focus mode saved by take_picture_thread is written
                // back using the parameters read before focusing.
                if (null != parameters) {
                    try {
                        camera.autoFocus(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    parameters.setFocusMode(focus_mode);
                    camera.setParameters(parameters);
                }

                camera.startPreview();

                Log.v(TAG, "onPictureTaken 8");
                exchange(result, saved);

                Log.v(TAG, "onPictureTaken end:" + data);
            }
        };

        camera.takePicture(null, null, jpegCallback);
    }


    /* 宽高为0时，选用宽度小于4000的最大横向拍照尺寸 */
    void set_camera_picture_size(int width, int height) {
        // Candidates must beat the current best in both width and height, so list order matters.
        // From 4160x3120, 3264x2448 and 3840x2160 in that order, the first is rejected for width,
        // the second is taken, and the third is rejected because 2160 is not more than 2448. If
        // nothing qualifies, 0x0 is set.
        Camera.Parameters params = camera.getParameters();
        if (0 != width && 0 != height) {
            params.setPictureSize(width,height);
            camera.setParameters(params);
            return;
        }

        int o_w = 0;
        int o_h = 0;

        List<Camera.Size> photoSizeList = params.getSupportedPictureSizes();//获得所有支持的拍照尺寸
        for (int i = 0; i < photoSizeList.size(); i++) {
            Camera.Size s = photoSizeList.get(i);

            int aspectRatio = s.width * 100 / s.height;
            if ((s.width > o_w) && (s.height > o_h) && (s.width > s.height)&& (s.width<4000)) {
                o_w = s.width;
                o_h = s.height;
            }
        }

        params.setPictureSize(o_w,o_h);
        camera.setParameters(params);
    }

    private void take_picture_thread(
        final String file_name, final String osd_string, final boolean osd_time, final boolean is_auto_focus,
        final int mRotation, final Exchanger<Boolean> result
    ) {
        
        // Runs on the camera thread. It pushes pending settings for some devices and sets the
        // picture size. It then either shoots at once (non-back cameras, auto focus off, or two
        // device checks) or switches to "auto" focus, runs one autofocus, and shoots from its
        // callback, saving the original mode so it can be restored. The result is always sent
        // later from the picture callback, so this method returns before the picture exists.
        Log.v(TAG, "take_picture_thread:" + info.facing + "," + file_name + "," + osd_string + "," + 
                osd_time + "," + is_auto_focus + "," + mRotation);


        if (common.is_HisenseZ1() || common.is_T120B()) {
            set_camera_ir();
        }
        if (common.is_HisenseZ1()) {
            set_camera_osd();
        }

        if (common.is_T120B()) {
            set_camera_osd_yy();
        }

        set_camera_picture_size(take_picture_w_,take_picture_h_);

        if ((info.facing != Camera.CameraInfo.CAMERA_FACING_BACK) || (false == is_auto_focus) || common.is_HisenseZ1() || common.is_T120B()) {
            take_picture_exec(true, null, null, file_name, osd_string, osd_time, mRotation, result);
        } else {
            final Camera.Parameters original_param = camera.getParameters();
            final String original_focus_mode = original_param.getFocusMode();
            original_param.setFocusMode("auto");
            camera.setParameters(original_param);

            camera.autoFocus(
                    new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            Log.v(TAG, "onAutoFocus:" + success);
                            take_picture_exec(success, original_focus_mode, original_param, file_name, osd_string, osd_time, mRotation, result);
                        }
                    }
            );
        }


        Log.v(TAG, "take_picture_thread end:" + file_name + "," + osd_string + "," + osd_time);
    }


    /**
     * Blocks the caller until the picture callback sends whether the file was saved. It must not
     * be called on the camera thread: the wait would stall the Looper that runs the posted task
     * and delivers the callbacks.
     */
    @SuppressLint("Assert")
    private boolean take_picture(final String file_name, final String osd_string, final boolean osd_time, 
            final boolean is_auto_focus, final int mRotation) {
        if (camera == null || cameraThreadHandler == null) {
            return false;
        }

        Log.v(TAG, "take_picture:" + file_name + "," + osd_string + "," + osd_time + "," + mRotation);

        final Exchanger<Boolean> result = new Exchanger<Boolean>();

        cameraThreadHandler.postDelayed(
                new Runnable() {
            @Override
            public void run() {
                        take_picture_thread(file_name, osd_string, osd_time, is_auto_focus, mRotation, result);
            }
        },0);

        boolean ret = exchange(result, false);

        Log.v(TAG, "take_picture ok:" + file_name + "," + osd_string + "," + osd_time + "," + mRotation + "," + ret);
        return ret;
    }


    private void enabled_flash_torch(final boolean is_enabled) {
        if (camera == null || cameraThreadHandler == null) {
            return;
        }

        // Posts the flash change and returns without waiting. camera is checked again inside the
        // task because a stop may have released it in the meantime. curr_light_switch_ is not
        // updated, so a later light_switch request that differs from it is still applied.
        Log.v(TAG, "enabled_flash_torch:" + is_enabled);

        cameraThreadHandler.post(
                new Runnable() {
                    @Override
                    public void run() {

                        if (camera == null) {
                            return;
                        }

                        Camera.Parameters parms = null;

                        try {
                            parms = camera.getParameters();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "enabled_flash_torch camera.getParameters error");
                            return;
                        }

                        if (null == parms) {
                            Log.e(TAG, "enabled_flash_torch camera.getParameters error");
                            return;
                        }

                        if (is_enabled) {
                            parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else {
                            parms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                        
                        camera.setParameters(parms);
                    }
                }
        );
    }
    
    private boolean reconnect_camera(SurfaceHolder surfaceHolder) {
        // Restarts the camera on the camera thread with the saved request. Stopping clears
        // localPreview, so the holder is assigned after the stop and before the start. Passing
        // null as the result means neither step waits on an exchange, so this can run from
        // callbacks on the camera thread.
        Log.d(TAG, "reconnect_camera");
        stopCaptureOnCameraThread(null);
        localPreview=surfaceHolder;
        return startCaptureOnCameraThread(cap_res.width,cap_res.height, cap_min_mfps, cap_max_mfps, is_cap_auto_focus,null);
    }
    
    
    private void setPreviewDisplayOnCameraThread(
            final SurfaceHolder surfaceHolder, final Exchanger<IOException> result,Object obj
    ) {
        // Moves the preview between a holder and the off-screen texture. After a camera error it
        // reopens the camera with the new holder instead (or does nothing for a null holder) and
        // reports null. Otherwise it stops the preview, switches the target, attaches obj again as
        // the buffered preview callback and restarts. An IOException from the switch is sent back
        // in place of null.
        Log.d(TAG, "setPreviewDisplayOnCameraThread 1:" + surfaceHolder + "," + is_camera_disconnect);

        if (is_camera_disconnect) {
            if (null != surfaceHolder) {
                reconnect_camera(surfaceHolder);
            }

            exchange(result, null);
            return;
        }

        try {
            camera.stopPreview();
            Log.d(TAG, "setPreviewDisplayOnCameraThread 2:" + surfaceHolder + "," + is_camera_disconnect);
            if (surfaceHolder == null) {
                setPreviewTexture();
            } else {

                try {
                    // The texture target is cleared before the holder is set; a failure here is
                    // only logged.
                    camera.setPreviewTexture(null);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Log.d(TAG, "setPreviewDisplayOnCameraThread camera.setPreviewTexture error:" + ex);
                }

                setDisplayOrientation();
                camera.setPreviewDisplay(surfaceHolder);
                Log.d(TAG, "setPreviewDisplayOnCameraThread 5:" + surfaceHolder);
            }
            camera.setPreviewCallbackWithBuffer((Camera.PreviewCallback) obj);
            camera.startPreview();
            Log.d(TAG, "setPreviewDisplayOnCameraThread 6:" + surfaceHolder);
        } catch (IOException e) {
            Log.d(TAG, "setPreviewDisplayOnCameraThread 7:" + e);
            exchange(result, e);
            Log.d(TAG, "setPreviewDisplayOnCameraThread 8:" + e);
            return;
        }

        exchange(result, null);


        Log.d(TAG, "setPreviewDisplayOnCameraThread 9:" + surfaceHolder);
    }

    /**
     * Blocks until the other side calls exchange on the same Exchanger, then returns that side's
     * value. Interruption is rethrown as a RuntimeException, so callers never handle
     * InterruptedException.
     */
    private static <T> T exchange(Exchanger<T> exchanger, T value) {
        try {
            return exchanger.exchange(value);
        } catch (InterruptedException e) {
            Log.d(TAG, "exchange:" + e);
            throw new RuntimeException(e);
        }
    }

    private static native Context GetContext();
    private native void OnOrientationChanged(long native_capturer, int degrees);
    /**
     * onPreviewFrame passes the sensor orientation as face_orientation and the listener-derived
     * device angle as rotation.
     */
    private native void ProvideCameraFrame(
            byte[] data, int length, int face_orientation, int rotation, long timeStamp, 
            long native_capturer);


    /**
     * Owns the Looper that all camera work runs on. run prepares the Looper, creates the Handler
     * on it, hands the Handler to startCapture through the Exchanger, then loops until
     * stopCapture's task quits the Looper.
     */
    private class CameraThread extends Thread {
        private Exchanger<Handler> handlerExchanger;

        public CameraThread(Exchanger<Handler> handlerExchanger) {
            this.handlerExchanger = handlerExchanger;
            this.setName("CameraThread");
        }

        @Override
        public void run() {
            Looper.prepare();

            // The Handler is created after Looper.prepare so that it binds to this thread's
            // Looper.
            exchange(handlerExchanger, new Handler());
            Looper.loop();

            Log.d(TAG, "CameraThread exit");
        }
    }

    public VideoCaptureAndroid(int id, long native_capturer) {
        // Reads the camera info once; for one device check a back camera's orientation is forced
        // to 0 before any use. The orientation listener is created for all devices except four
        // checks. It turns raw sensor degrees into camera_degrees_rt without snapping: a back
        // sensor at 90 with the device at 90 gives 180, and a front sensor at 270 gives 180.
        Log.d(TAG, "VideoCaptureAndroid :" + id);

        this.id = id;
        this.native_capturer = native_capturer;
        this.context = GetContext();
        this.info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);

        // 0, 后置摄像头
        if (common.is_9200()) {
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                info.orientation = 0;
            }
        }

        if (!common.is_9100() && !common.is_3500B() && !common.is_HisenseZ1() && !common.is_T120B()) {
            orientationListener = new OrientationEventListener(GetContext()) {
                @Override
                public void onOrientationChanged(int degrees) {

                    if (cameraThread == null) {
                        return;
                    }
                    if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
                        return;
                    }

                    int real_degrees = 0;
                    // One device check adds 90 before the formulas, so a reading of 300 becomes
                    // 390; the back-camera formula's % 360 then wraps it to 30 for a sensor at 0.
                    if (common.is_T6A()) {
                        degrees = degrees + 90;
                    }
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        real_degrees = (info.orientation - degrees + 360) % 360;
                    } else {
                        real_degrees = (info.orientation + degrees) % 360;
                    }
                    camera_degrees_rt = real_degrees;
                }
            };
        }
    }

        /**
         * Stays 0 until the first orientation event, and stays 0 on devices that have no listener.
         * onPreviewFrame reads it for camera ids 0 and 1.
         */
        private int camera_degrees_rt = 0;

    /**
     * Required by Camera.AutoFocusCallback. The autoFocus calls in this class pass their own
     * callback or null, not this object.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    
    /**
     * Posts exec_manual_focus to the camera thread without waiting. Returns without doing anything
     * when capture is not running.
     */
    private void manual_focus(final int x,final int y,final int wid,final int hgt) {
        if (camera == null || cameraThreadHandler == null) {
            return;
        }

        Log.v(TAG, "manual_focus:" + x + "," + y + "," + wid + "," + hgt);
        cameraThreadHandler.post(
            new Runnable() {
                @Override
                public void run() {
                    exec_manual_focus(x,y,wid,hgt);
                }
            }
        );
    }
    
    private void exec_manual_focus(int x,int y,int wid,int hgt) {
        // Acts only when auto focus was not requested at start and one of three device checks
        // holds. It sets one focus area with weight 1 and starts an autofocus; x and y do not
        // affect it. Calls alternate between (0,0)-(wid,hgt) and (10,10)-(wid,hgt), so wid and hgt
        // of 80 give an 80x80 area, then 70x70. It needs an open camera.
        Log.d(TAG, "Camera manual_focus:"+x+","+y+","+wid+","+hgt+","+focus_flag);

        if (is_auto_focus_) {
            return;
        }

        if (! (common.IsUniqueModel() || common.is_3500B() || common.is_9100q())) {
            return;
        }

        Camera.Parameters original_param = camera.getParameters();
        List<Camera.Area> al = new ArrayList<Camera.Area>();
        if (focus_flag) {
            al.add(new Camera.Area(new Rect(0, 0, wid, hgt), 1));
        } else {
            al.add(new Camera.Area(new Rect(10, 10, wid, hgt), 1));
        }

        focus_flag = ! focus_flag;

        original_param.setFocusAreas(al);
        camera.setParameters(original_param);
        camera.autoFocus(null);
    }
    
    
    private synchronized void setPreviewRotation(final int rotation) {
        // Synchronized like the other entry points, and blocks until the camera thread has applied
        // the new display orientation.
        Log.v(TAG, "setPreviewRotation11:" + rotation);

        if (camera == null || cameraThreadHandler == null) {
            return;
        }

        final Exchanger<IOException> result = new Exchanger<IOException>();
        cameraThreadHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        setPreviewRotationOnCameraThread(rotation, result);
                    }
                }
        );

        exchange(result, null);
    }

    private void setPreviewRotationOnCameraThread(final int rotation, final Exchanger<IOException> result) {
        // Uses the caller's rotation directly, without the sensor orientation. A front camera gets
        // the mirrored angle, so 90 becomes 270 and 0 stays 0. A back camera gets the angle
        // unchanged.
        int device_rotation = rotation;

        // 前置摄像头做镜像
        int degrees = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            degrees = (360 - device_rotation) % 360;
        } else {
            degrees = device_rotation;
        }

        Log.v(TAG, "setPreviewRotation:" + device_rotation + "," + degrees);
        camera.setDisplayOrientation(degrees);

        exchange(result, null);
    }
    
    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only applies the display orientation again, on the camera thread. The new size and
        // format are logged, but the preview size stays as configured. It does not wait for the
        // posted task.
        Log.d(TAG, "VideoCaptureAndroid::surfaceChanged ignored: "
                + format + ": " + width + "x" + height + "," + getDeviceOrientation());

        if (camera == null || cameraThreadHandler == null) {
            return;
        }


        cameraThreadHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        setDisplayOrientation();
                    }
                }
        );

        
        Log.d(TAG, "VideoCaptureAndroid::surfaceChanged ret");
    }
    
    @Override
    public synchronized void surfaceCreated(final SurfaceHolder holder) {
        // Switches the preview to the new holder on the camera thread and waits for it. obj passes
        // this object as the preview callback, so frames keep arriving after the restart. An
        // IOException from the switch is only noted in the log.
        Log.d(TAG, "VideoCaptureAndroid::surfaceCreated:" + holder);

        if (camera == null || cameraThreadHandler == null) {
            return;
        }

        Log.d(TAG, "VideoCaptureAndroid::surfaceCreated a:" + holder);
        final Exchanger<IOException> result = new Exchanger<IOException>();
        Log.d(TAG, "VideoCaptureAndroid::surfaceCreated b:" + holder);
        final Object obj = this;
        cameraThreadHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        setPreviewDisplayOnCameraThread(holder, result,obj);
                    }
                }
        );


        Log.d(TAG, "VideoCaptureAndroid::surfaceCreated 1:" + holder);
        IOException e = exchange(result, null);
        Log.d(TAG, "VideoCaptureAndroid::surfaceCreated 2:" + holder);
        if (e != null) {
            Log.d(TAG, "VideoCaptureAndroid::surfaceCreated 3:" + holder);
        }

        Log.d(TAG, "VideoCaptureAndroid::surfaceCreated 4:" + holder);
    }
    
    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        // Moves the preview back to the off-screen texture and waits, so the camera has stopped
        // drawing into the surface before this callback returns and the surface is torn down.
        Log.d(TAG, "VideoCaptureAndroid::surfaceDestroyed");

        if (camera == null || cameraThreadHandler == null) {
            return;
        }

        final Exchanger<IOException> result = new Exchanger<IOException>();
        final Object obj = this;
        cameraThreadHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        setPreviewDisplayOnCameraThread(null, result,obj);
                    }
                }
        );
        IOException e = exchange(result, null);
    }
}
