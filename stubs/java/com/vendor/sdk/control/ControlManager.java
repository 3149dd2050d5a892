// Stand-in for the vendor device SDK's ControlManager, only named as a field type; SdkManager
// gives no instance on this device.
package com.vendor.sdk.control;

public interface ControlManager {
}
