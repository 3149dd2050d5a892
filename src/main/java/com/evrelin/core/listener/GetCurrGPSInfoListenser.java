/*
 * Single-method callback that returns a GPSInfo on demand to its caller.
 */
package com.evrelin.core.listener;

import com.evrelin.core.entity.GPSInfo;

public interface GetCurrGPSInfoListenser {
    GPSInfo getCurrGps();
}
