/*
 * Same single-method GPSInfo callback as in the listener package, declared again here.
 */
package com.evrelin.core.listenser;

import com.evrelin.core.entity.GPSInfo;

public interface GetCurrGPSInfoListenser {
    GPSInfo getCurrGps();
}
