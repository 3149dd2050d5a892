/*
 * Keeps one shared USBMonitor for USB cameras behind a lazily created singleton. startMonitor
 * stores the activity, creates the monitor with the caller's connect listener and registers it;
 * stopMonitor unregisters it. Device listing and permission requests depend on that stored state
 * and do nothing useful before startMonitor has run.
 */
package com.evrelin.util.usbcamera;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;

import java.util.List;

import evrelin.talkback.R;

public class UVCManager
{
    private static UVCManager mUVCManager;
    private USBMonitor mUSBMonitor;
    private Activity mActivity = null;

    private UVCManager()
    {
    }

    public static UVCManager getInstance()
    {
        // The instance is created on the first call and reused afterwards.
        if (mUVCManager == null)
            mUVCManager = new UVCManager();

        return mUVCManager;
    }

    public void startMonitor(Activity activity, USBMonitor.OnDeviceConnectListener onDeviceConnectListener)
    {
        mActivity = activity;
        mUSBMonitor = new USBMonitor(activity.getApplicationContext(), onDeviceConnectListener);

        if (mUSBMonitor != null)
        {
            mUSBMonitor.register();
        }

    }

    public void stopMonitor()
    {
        if (mUSBMonitor != null)
            mUSBMonitor.unregister();
    }

    /**
     * index picks a device from the filtered list; an empty or missing list, or an index at or
     * past its size, returns without asking.
     */
    public void requestPermission(int index)
    {
        List<UsbDevice> deviceList = getUsbDeviceList();
        if (deviceList == null || deviceList.size() == 0)
            return ;

        if (index >= deviceList.size())
            return ;

        if (mUSBMonitor != null)
        {
            mUSBMonitor.requestPermission(deviceList.get(index));
        }
    }

    public List<UsbDevice> getUsbDeviceList()
    {
        // Before startMonitor there is no activity, so the result is null.
        if (mActivity == null)
            return null;

        List<DeviceFilter> deviceFilters = DeviceFilter.getDeviceFilters(mActivity.getApplicationContext(), R.xml.device_filter1);
        List<UsbDevice> result = null;
        // Only the first filter read from the XML resource is applied; with no filters or no
        // monitor the result stays null.
        if (mUSBMonitor != null && deviceFilters != null && deviceFilters.size() > 0)
            result = mUSBMonitor.getDeviceList(deviceFilters.get(0));

        return result;
    }
}
