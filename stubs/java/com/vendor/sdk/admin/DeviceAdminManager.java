// Stand-in for the vendor device SDK's DeviceAdminManager (device-admin component of the vendor
// service); SdkManager gives no instance on this device.
package com.vendor.sdk.admin;

import android.content.ComponentName;

public interface DeviceAdminManager {
    ComponentName getAdmin();
    boolean setAdmin(ComponentName admin);
}
