// Stand-in for the vendor device SDK's SdkManager (keep-alive/device-admin SDK used on vivo
// devices). This device has no vendor service, so every manager getter returns null and init()
// does nothing.
package com.vendor.sdk;

import com.vendor.sdk.admin.DeviceAdminManager;
import com.vendor.sdk.app.AppManager;
import com.vendor.sdk.control.ControlManager;

public final class SdkManager {
    private SdkManager() {
    }

    public static DeviceAdminManager getDeviceAdminManager() { return null; }
    public static ControlManager getControlManager() { return null; }
    public static AppManager getAppManager() { return null; }
    public static void init() { }
}
