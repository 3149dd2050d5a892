/*
 * Drives a USB video camera through USBMonitor callbacks. startPreview asks for permission for a
 * matching device, and once it is granted onConnect opens a UVCCamera on the working Handler.
 * There it sets the preview size, attaches the surface and the frame callback, and starts the
 * preview. Each frame is copied into a new byte array for the OnFrameAvailableListener. Detach,
 * disconnect, cancel, a failed connect and destroy all call releaseCamera. That method, like
 * onConnect's task, takes the object's monitor while changing mUVCCamera, mPreviewSurface and
 * isPreviewStarted. Device lists come from UsbManager, matched against the filters in
 * R.xml.device_filter.
 */
package com.evrelin.main.support.media.rtc.stream.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IButtonCallback;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.IStatusCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.evrelin.main.support.common.MyToast;
import com.evrelin.main.support.media.rtc.VideoPush;
import com.evrelin.main.support.media.rtc.manager.VideoManager;
import com.evrelin.main.support.media.rtc.stream.contract.IVideoSource;
import com.evrelin.main.support.media.rtc.stream.contract.OnFrameAvailableListener;
import com.evrelin.util.LogHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import evrelin.talkback.R;

/**
 * IVideoSource backed by a USB UVC camera through USBMonitor. There is one camera with no focus,
 * zoom, light, night vision or orientation control, so those members do nothing or return fixed
 * values. The preview is drawn to the given SurfaceTexture or SurfaceHolder, and raw frames go to
 * the listener.
 */
public class UvcCameraSource implements IVideoSource {
    private final static String TAG = "UvcCamera";

    private Context mContext;
    private Handler mWorkingHandler;
    private USBMonitor mUSBMonitor;
    private UVCCamera mUVCCamera;

    /**
     * Only set by its initializer, so isSupportYV12 returns false in this class.
     */
    private boolean bSupportYV12 = false;


    /**
     * Defaults that the constructor overwrites. onConnect asks the camera for this size.
     */
    private int previewWidth = 640;
    private int previewHeight = 480;
    private int streamMode;

    /**
     * Set by startPreview while it requests permission and by onConnect once the preview runs.
     * stopPreview and releaseCamera clear it. While it is true, startPreview returns without a new
     * request.
     */
    private boolean isPreviewStarted = false;

    private SurfaceTexture mSurfaceTexture;
    private SurfaceHolder mPreviewHolder;
    private OnFrameAvailableListener onFrameAvailableListener;
    /**
     * A Surface this class wraps around mSurfaceTexture and so must release. It is not used on the
     * holder path, where the holder owns its surface.
     */
    private Surface mPreviewSurface;

    /**
     * Registers the monitor at once, so device callbacks can arrive before startPreview. The
     * handler must be non-null because onConnect and onDettach post to it. destroy releases the
     * monitor.
     */
    public UvcCameraSource(int width, int height, int streamMode, SurfaceTexture surfaceTexture, OnFrameAvailableListener onFrameAvailableListener, Context context, Handler handler) {
        previewWidth = width;
        this.streamMode = streamMode;
        previewHeight = height;

        this.mSurfaceTexture = surfaceTexture;
        this.onFrameAvailableListener = onFrameAvailableListener;

        mContext = context;
        mWorkingHandler = handler;
        mUSBMonitor = new USBMonitor(context, mOnDeviceConnectListener);
        mUSBMonitor.register();
    }

    /**
     * Preview goes to the holder's surface, which stays the holder's, and mSurfaceTexture stays null.
     */
    public UvcCameraSource(int width, int height, int streamMode, SurfaceHolder holder, OnFrameAvailableListener onFrameAvailableListener, Context context, Handler handler) {
        this(width, height, streamMode, (SurfaceTexture) null, onFrameAvailableListener, context, handler);
        this.mPreviewHolder = holder;
    }

    /**
     * Requests permission for the device at index in the filtered list. A null or empty list, or
     * an index at or past the end, only returns; with two matching devices, index 2 does nothing.
     */
    public void requestPermission(int index) {
        List<UsbDevice> devList = getUsbDeviceList();
        if (devList == null || devList.size() == 0) {
            LogHelper.write(TAG, "requestPermission getUsbDeviceList null");
            return;
        }
        int count = devList.size();
        LogHelper.write(TAG, "devList.size " + count);
        if (index >= count) {
            return;
        }
        if (mUSBMonitor != null) {
            mUSBMonitor.requestPermission(devList.get(index));
        }
    }


    /**
     * Returns null once destroy has cleared the monitor or when no filter list loads. Otherwise it
     * returns the matching attached devices, which may be an empty list.
     */
    public List<UsbDevice> getUsbDeviceList() {
        final List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(mContext.getApplicationContext(), R.xml.device_filter);
        if (mUSBMonitor != null && filter != null) {
            return getDeviceList(mContext, filter);
        } else {
            return null;
        }
    }


    private USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            LogHelper.write(TAG, "OnDeviceConnectListener onAttach");
        }

        @Override
        public void onDettach(final UsbDevice device) {
            LogHelper.write(TAG, "OnDeviceConnectListener onDettach");
            // The camera is released at once on the listener thread. 1500 ms later, on the working
            // handler, any toast is cancelled and the floating video window is closed.
            releaseCamera();

            mWorkingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyToast.cancel();
                    // 拔掉U盘之后，所有U盘相关的画面全部关闭
                    VideoPush floatStream = VideoManager.getInstance().getVideoPush();
                    if (floatStream != null) {
                        floatStream.destroyFloatWindow();
                    }
                }
            }, 1500);


        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {

            LogHelper.write(TAG, "OnDeviceConnectListener onConnect");
            // Frees any camera from an earlier connection before the new one is opened on the
            // handler thread.
            releaseCamera();
            mWorkingHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Takes the same monitor as releaseCamera, so a release cannot run between
                    // opening the camera and storing it.
                    synchronized (UvcCameraSource.this) {
                    // The camera stays local until it is set up, and mUVCCamera is assigned only
                    // on success. Any failure leaves the field null.
                    UVCCamera ct = null;
                    try {
                        ct = new UVCCamera();
                        ct.open(ctrlBlock);
                        ct.setStatusCallback(new IStatusCallback() {
                            @Override
                            public void onStatus(final int statusClass, final int event, final int selector,
                                                 final int statusAttribute, final ByteBuffer data) {
                                LogHelper.write(TAG, "onStatus(statusClass=" + statusClass
                                        + "; " +
                                        "event=" + event + "; " +
                                        "selector=" + selector + "; " +
                                        "statusAttribute=" + statusAttribute + "; " +
                                        "data=...)");
                            }
                        });

                        ct.setButtonCallback(new IButtonCallback() {
                            @Override
                            public void onButton(final int button, final int state) {
                            }
                        });

                        // Drops a surface left over from a previous connection before a new one is
                        // created.
                        if (mPreviewSurface != null) {
                            mPreviewSurface.release();
                            mPreviewSurface = null;
                        }


                        try {
                            // Tries format value 1 first, then 0. If both reject the size, the
                            // camera is destroyed and never stored.
                            ct.setPreviewSize(previewWidth, previewHeight, 1);
                        } catch (final IllegalArgumentException e) {

                            // fallback to YUV mode
                            try {
                                ct.setPreviewSize(previewWidth, previewHeight, 0);
                            } catch (final IllegalArgumentException e2) {
                                // 释放 Camera
                                ct.destroy();
                                return;
                            }
                        }

                        // Without a SurfaceTexture or holder the camera is opened but no preview or
                        // frame callback runs.
                        if (mSurfaceTexture != null || mPreviewHolder != null) {
                            // A Surface is created only for a SurfaceTexture. For a holder its own
                            // surface is passed instead.
                            mPreviewSurface = mSurfaceTexture != null ? new Surface(mSurfaceTexture) : null;
                            ct.setPreviewDisplay(mPreviewSurface != null ? mPreviewSurface : mPreviewHolder.getSurface());

                            // Frames go to mFrameCallback, requested with pixel format value 5.
                            ct.setFrameCallback(mFrameCallback, 5);
                            ct.startPreview();

                            isPreviewStarted = true;
                        }
                        mUVCCamera = ct;
                    } catch (final Exception e) {
                        // releaseCamera clears any older camera and the surface made above. ct was
                        // never stored in mUVCCamera, so it is destroyed here, and errors from
                        // that are ignored.
                        releaseCamera();
                        if (ct != null) {
                            try {
                                ct.destroy();
                            } catch (final Exception e2) {
                            }
                        }
                        LogHelper.write(TAG, "onConnect exp");

                    }
                    }
                }
            });
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            LogHelper.write(TAG, "OnDeviceConnectListener onDisconnect");
            releaseCamera();
        }

        @Override
        public void onCancel(final UsbDevice device) {
            LogHelper.write(TAG, "OnDeviceConnectListener onCancel");
            releaseCamera();
        }
    };


    /**
     * Callbacks are detached before destroy. Exceptions from destroy are swallowed so the field
     * and the surface are still cleared. Called again with nothing open, it only resets
     * isPreviewStarted.
     */
    private synchronized void releaseCamera() {
        if (mUVCCamera != null) {
            try {
                mUVCCamera.setStatusCallback(null);
                mUVCCamera.setButtonCallback(null);
                mUVCCamera.destroy();
            } catch (final Exception e) {
            }
            mUVCCamera = null;

        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
        isPreviewStarted = false;
    }

    private IFrameCallback mFrameCallback = new IFrameCallback() {

        @Override
        public void onFrame(ByteBuffer frameData) {

            // The array is sized by capacity, not remaining, so the copy expects position 0 and
            // limit equal to capacity; otherwise get throws BufferUnderflowException. A new array
            // is made for every frame.
            int capacity = frameData.capacity();

            if (onFrameAvailableListener != null) {
                byte[] arr = new byte[capacity];
                frameData.get(arr);
                // No Camera1 object exists for a USB camera, so null is passed, and the listener's
                // returned bytes are not used here.
                onFrameAvailableListener.onFrameAvailable(arr, null);
            }
        }
    };

    /**
     * Nothing is made up front; the UVCCamera is created in onConnect after permission is granted.
     */
    @Override
    public void createCamera() {

    }

    /**
     * First asks for the first device that matches the first filter; if none is found, it falls
     * back to requestPermission(0) over all filters. The flag ends true only after the first path,
     * so after the fallback it is false and a later call requests again.
     */
    @Override
    public void startPreview() {
        if (isPreviewStarted) {
            return;
        }
        isPreviewStarted = true;
        boolean isRequest = false;
        final List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(mContext, R.xml.device_filter);
        if (filter != null && filter.size() > 0) {
            List<UsbDevice> devices = mUSBMonitor.getDeviceList(filter.get(0));
            if (devices != null && devices.size() > 0) {
                isRequest = true;
                mUSBMonitor.requestPermission(devices.get(0));
            }
        }
        if (!isRequest) {
            // get around for only one UVC Camera
            requestPermission(0);

        }
        isPreviewStarted = isRequest;
    }

    @Override
    public void stopPreview() {
        // Stops only the stream, and the camera stays open. Clearing the flag lets startPreview
        // request permission again.
        if (mUVCCamera != null && isPreviewStarted) {
            mUVCCamera.stopPreview();

            isPreviewStarted = false;
        }
    }
    @Override
    public boolean switchCameraTo(int cameraID) {
        return false;
    }



    @Override
    public void updateResolution(int width, int height) {

    }

    @Override
    public void setOrientation(int orientation) {

    }

    @Override
    public void autoFocus() {

    }

    @Override
    public void zoom(boolean isZoomIn) {

    }

    @Override
    public boolean isBackCamera() {
        return true;
    }

    @Override
    public void switchCamera() {

    }

    @Override
    public int getCurrentCameraId() {
        return 0;
    }

    @Override
    public void manualFocus(MotionEvent event) {

    }

    @Override
    public boolean isSupportYV12() {
        return bSupportYV12;
    }

    @Override
    public Camera.Size getPreviewSize() {
        return null;
    }

    /**
     * Later posts from onConnect and onDettach use the new handler; tasks already posted stay on
     * the old one.
     */
    @Override
    public void setWorkingHandler(Handler h) {
        mWorkingHandler = h;
    }

    @Override
    public void destroy() {
        // The camera is released before the monitor. With mUSBMonitor null afterwards,
        // getUsbDeviceList returns null and requestPermission does nothing.
        MyToast.cancel();

        releaseCamera();
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
    }

    @Override
    public boolean isSwitchingCamera() {
        return false;
    }

    @Override
    public boolean isNightVisionOn() {
        return false;
    }

    @Override
    public void openNightVision() {

    }

    @Override
    public void closeNightVision() {

    }

    @Override
    public void openFlashLight() {

    }

    @Override
    public void closeFlashLight() {

    }

    /**
     * Null before onConnect has stored a camera and after releaseCamera.
     */
    public List<Size> getSupportedSizeList() {
        if (mUVCCamera != null) {
            return mUVCCamera.getSupportedSizeList();
        }
        return null;
    }

    /**
     * First tests attached devices against the first filter only. It then falls back to
     * getDeviceList over all filters, which also accepts a subclass match. With no filters, any
     * attached USB device gives true, and any exception, such as a null UsbManager, gives false.
     */
    public static boolean hasUvcCamera(Context context) {
        try {
            final List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(context, R.xml.device_filter);
            UsbManager s = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (filter != null && filter.size() > 0) {
                DeviceFilter filterDevice = filter.get(0);
                for (UsbDevice device : s.getDeviceList().values()) {
                    if (filterDevice != null && filterDevice.matches(device)) {
                        return true;
                    }
                }
            }

            // getDeviceList 只会返回插上来的设备
            List<UsbDevice> devices = getDeviceList(context, filter);
            if (devices != null && devices.size() > 0) {
                return true;
            }
        } catch (Exception ex) {
            LogHelper.write(TAG, ex.toString());
        }
        return false;
    }

    /**
     * Returns null without a UsbManager and every attached device when there are no filters.
     * Otherwise the first filter that matches a device decides: the device is kept unless that
     * filter excludes, and later filters are skipped. With filters [A exclude, B], a device
     * matching both is dropped.
     */
    private static List<UsbDevice> getDeviceList(final Context context, final List<DeviceFilter> filters) throws IllegalStateException {
        final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            final HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            final List<UsbDevice> result = new ArrayList<UsbDevice>();
            if (deviceList != null) {
                if ((filters == null) || filters.isEmpty()) {
                    result.addAll(deviceList.values());
                } else {
                    for (final UsbDevice device : deviceList.values()) {
                        for (final DeviceFilter filter : filters) {
                            // A filter also counts as matching when its mSubclass equals the
                            // device's subclass, even if matches() fails.
                            if (((filter != null) && filter.matches(device)) || ((filter != null) && (filter.mSubclass == device.getDeviceSubclass()))) {
                                if (!filter.isExclude) {
                                    result.add(device);
                                }
                                break;
                            }
                            // 当前filter不匹配该设备
                            String model = Build.MODEL;
                            String androidVersion = Build.VERSION.RELEASE;
                            String deviceClass = String.valueOf(device.getDeviceClass());
                            String deviceSubClass = String.valueOf(device.getDeviceSubclass());
                            try {
                                String simpleInfo = "class=" + deviceClass + ", subclass=" + deviceSubClass;
                                LogHelper.write(TAG, "unknown usb device " + model + "/" + androidVersion + ":" + simpleInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return result;
        } else {
            return null;
        }
    }

}
