// Stand-in for the Amap location SDK's AMapLocationListener: receives the fixes that the stand-in
// AMapLocationClient takes from android.location.LocationManager.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
