/*
 * Declares paired calls by which an admin component sets, with a boolean result, and reads integer
 * policies for USB transfer, USB debugging, OTG and USB AP.
 */
package com.vivo.enterprise.peripheral;

import android.content.ComponentName;

public interface DeviceUsbManager {

    /**
     * set the usb transfer policy
     */
    boolean setUsbTransferPolicy(ComponentName who, int policy);
    /**
     * The interface fixes no range for these int policy values.
     */
    int getUsbTransferPolicy(ComponentName who);
    boolean setUsbDebugPolicy(ComponentName who, int policy);
    int getUsbDebugPolicy(ComponentName who);
    boolean setOtgPolicy(ComponentName who, int policy);
    int getOtgPolicy(ComponentName who);
    boolean setUsbApPolicy(ComponentName who, int policy);
    int getUsbApPolicy(ComponentName who);

}
