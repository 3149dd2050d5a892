// Stand-in for the serenegiant UVCCamera library's USBMonitor: no USB camera is attached here, so
// device lists are empty and no attach/connect callback is ever made.
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

public final class USBMonitor {
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);
        void onDettach(UsbDevice device);
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
        void onCancel(UsbDevice device);
    }

    /** The opened-device handle the library passes to onConnect; never made here. */
    public static final class UsbControlBlock {
        private UsbControlBlock() {
        }

        public String getDeviceName() { return null; }
        public int getFileDescriptor() { return -1; }
        public int getVenderId() { return 0; }
        public int getProductId() { return 0; }
        public int getBusNum() { return 0; }
        public int getDevNum() { return 0; }
    }

    private final OnDeviceConnectListener listener;
    private DeviceFilter filter;
    private boolean registered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.listener = listener;
    }

    public void register() { registered = true; }
    public void unregister() { registered = false; }
    public void destroy() { registered = false; }
    public void setDeviceFilter(DeviceFilter filter) { this.filter = filter; }

    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        return new ArrayList<>();
    }

    /** No device can be opened, so the request is cancelled at once. */
    public boolean requestPermission(UsbDevice device) {
        if (listener != null) listener.onCancel(device);
        return true;
    }
}
