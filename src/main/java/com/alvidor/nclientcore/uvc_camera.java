/*
 * Watches USB for a camera that matches the first filter from DeviceFilter.getDeviceFilters and
 * hands the opened device to native code. The constructor builds the USBMonitor, sets the filter,
 * registers it and scans at once, and refresh_dev asks for permission on the first matching device
 * or shows a toast when there is none. On connect, the vendor and product ids, file descriptor,
 * bus and device numbers and USBFS root go to nc_uvc_handle_connect, and the session is marked
 * ready. On disconnect, the native side is told and the ready flag is cleared, and destroy
 * releases the monitor.
 */
package com.alvidor.nclientcore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evrelin.core.SessionState;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;

import java.util.List;

public class uvc_camera {
    /**
     * Only element 0 is used, so the list needs at least one entry or the constructor's get(0)
     * throws.
     */
    final List<DeviceFilter> uvc_filter_;
    private USBMonitor mUSBMonitor;
    private Context context_;
    private String DEBUG_TAG="uvc_camera_java";
    public uvc_camera(Context c){
        Log.d(DEBUG_TAG,"uvc_camera::uvc_camera");
        context_=c;
        // Field initializers run before the constructor body, so mOnDeviceConnectListener is
        // already set here even though it is declared further down.
        mUSBMonitor=new USBMonitor(context_,mOnDeviceConnectListener);
        uvc_filter_=DeviceFilter.getDeviceFilters(context_,-1);
        mUSBMonitor.setDeviceFilter(uvc_filter_.get(0));
        mUSBMonitor.register();
        refresh_dev();
    }
    private void refresh_dev()
    {
        List<UsbDevice> uvc_devs=mUSBMonitor.getDeviceList(uvc_filter_.get(0));
        if(uvc_devs.isEmpty()){
            Log.d(DEBUG_TAG,"uvc_camera::refresh_dev not camera");
            // The toast is posted to the main looper, so it shows on the UI thread whichever
            // thread runs refresh_dev.
            new Handler(context_.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context_, "not usb camera", Toast.LENGTH_SHORT).show();

                }
            });
           return;
        }
        UsbDevice usb_dev=uvc_devs.get(0);

        Log.d(DEBUG_TAG,"uvc_camera::refresh_dev:"+usb_dev);

        mUSBMonitor.register();

        // Only the first matching device is requested; any other matching devices are ignored.
        mUSBMonitor.requestPermission(usb_dev);
    }
    public void destroy()
    {
        Log.d(DEBUG_TAG,"uvc_camera::destroy");
        mUSBMonitor.destroy();
    }

    private native void nc_uvc_handle_disconnect(int busnum,int devaddr,int fd,String str);
    private native int nc_uvc_handle_connect(int vid,int pid,int fd,int busnum,int devaddr,String str);
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            Log.d(DEBUG_TAG,"uvc_camera::onAttach:"+device);
            Toast.makeText(context_, "USB_DEVICE_ATTACHED", Toast.LENGTH_SHORT).show();

            // Scans again on each attach so that a camera plugged in later also gets a permission
            // request.
            refresh_dev();
        }

        @Override
        public void onDettach(final UsbDevice device) {
            Log.d(DEBUG_TAG,"uvc_camera::onDettach:"+device);
            Toast.makeText(context_, "USB_DEVICE_DETACHED", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
                Log.d(DEBUG_TAG,"uvc_camera::onConnect:"+device);
                Log.d(DEBUG_TAG,"uvc_camera::onConnect info:"+ctrlBlock.getDeviceName()+","+
                        ctrlBlock.getFileDescriptor()+","+
                        getUSBFSName(ctrlBlock));
                // The native call gets the device's ids, its open file descriptor, its bus and
                // device numbers and the USBFS root from getUSBFSName.
                nc_uvc_handle_connect(ctrlBlock.getVenderId(),ctrlBlock.getProductId(),
                        ctrlBlock.getFileDescriptor(),ctrlBlock.getBusNum(),ctrlBlock.getDevNum(),
                        getUSBFSName(ctrlBlock));
                // The USB camera is ready: photo, recording and camera upload now use it.
                SessionState.getInstance().setReady(true);

        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            Log.d(DEBUG_TAG,"uvc_camera::onDisconnect:"+device);
            // Called with zero bus, address and descriptor and an empty path, whichever device
            // left.
            nc_uvc_handle_disconnect(0,0,0,"");
            SessionState.getInstance().setReady(false);
        }

        @Override
        public void onCancel(final UsbDevice device) {
        }

        // Derives the USBFS root from the device name by dropping its last two path parts
        private final String getUSBFSName(final USBMonitor.UsbControlBlock ctrlBlock) {
            String result = null;
            final String name = ctrlBlock.getDeviceName();
            final String[] v = !TextUtils.isEmpty(name) ? name.split("/") : null;
            // Example: "/dev/bus/usb/001/002" splits into "", dev, bus, usb, 001 and 002 (length
            // 6); the loop adds parts 1 to 3 to the leading empty part, giving "/dev/bus/usb".
            if ((v != null) && (v.length > 2)) {
                final StringBuilder sb = new StringBuilder(v[0]);
                for (int i = 1; i < v.length - 2; i++)
                    sb.append("/").append(v[i]);
                result = sb.toString();
            }
            // An empty name, or one with two or fewer parts, falls back to DEFAULT_USBFS.
            if (TextUtils.isEmpty(result)) {
                Log.w(DEBUG_TAG, "failed to get USBFS path, try to use default path:" + name);
                result = DEFAULT_USBFS;
            }
            return result;
        }
        private static final String DEFAULT_USBFS = "/dev/bus/usb";
    };

}
