// Stand-in for the vendor device SDK's AppManager (keep-alive list of the vendor service);
// SdkManager gives no instance on this device.
package com.vendor.sdk.app;

import android.content.ComponentName;

import java.util.List;

public interface AppManager {
    boolean enableKeepAlive(ComponentName admin, List<String> packages);
    boolean disableKeepAlive(ComponentName admin, List<String> packages);
}
