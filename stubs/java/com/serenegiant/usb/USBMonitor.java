// Stand-in for the serenegiant UVCCamera library's USBMonitor: the devices are those the phone's
// UsbManager lists that match the filter; the phone's attach broadcast reaches onAttach from the
// monitor's creation until destroy; a permission request for a device the app may already use
// connects it at once (onConnect, no descriptor is opened: -1), any other is cancelled.
package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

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

    /** The opened-device handle the library passes to onConnect. */
    public static final class UsbControlBlock {
        private final UsbDevice device;

        private UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        public String getDeviceName() { return device.getDeviceName(); }
        public int getFileDescriptor() { return -1; }
        public int getVenderId() { return device.getVendorId(); }
        public int getProductId() { return device.getProductId(); }
        /** From the name /dev/bus/usb/BBB/DDD. */
        public int getBusNum() { return part(2); }
        public int getDevNum() { return part(1); }

        private int part(int fromEnd) {
            String[] p = String.valueOf(device.getDeviceName()).split("/");
            try { return Integer.parseInt(p[p.length - fromEnd]); } catch (Exception e) { return 0; }
        }
    }

    private final OnDeviceConnectListener listener;
    private final Context context;
    private final BroadcastReceiver attached = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            listener.onAttach((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
        }
    };
    private final UsbManager usbManager;
    private DeviceFilter filter;
    private boolean registered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.context = context;
        context.registerReceiver(attached, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    public void register() { registered = true; }
    public void unregister() { registered = false; }
    public void destroy() {
        registered = false;
        try {
            context.unregisterReceiver(attached);
        } catch (IllegalArgumentException e) {
            // already gone, with its context or by an earlier destroy
        }
    }
    public void setDeviceFilter(DeviceFilter filter) { this.filter = filter; }

    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        List<UsbDevice> result = new ArrayList<>();
        if (usbManager != null)
            for (UsbDevice d : usbManager.getDeviceList().values())
                if (filter == null || filter.matches(d)) result.add(d);
        return result;
    }

    public boolean requestPermission(UsbDevice device) {
        if (listener == null) return true;
        if (usbManager != null && device != null && usbManager.hasPermission(device))
            listener.onConnect(device, new UsbControlBlock(device), true);
        else
            listener.onCancel(device);
        return true;
    }
}
