// Stand-in for the Baidu location SDK's BDLocationListener: receives the fixes that the
// stand-in LocationClient takes from android.location.LocationManager.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
