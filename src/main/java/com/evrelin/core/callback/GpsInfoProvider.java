/*
 * Callback that supplies a GPSInfo when asked.
 */
package com.evrelin.core.callback;

import com.evrelin.core.entity.GPSInfo;

/**GPSInfo获取回调接口
 */
public interface GpsInfoProvider {
    public GPSInfo getGpsInfo();
}
