// Stand-in for the Amap location SDK's AMapLocationClientOption: the settings the stand-in
// AMapLocationClient reads (mode, interval, once-location, address); the network and cache
// settings have nothing to act on here.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }
    public enum AMapLocationProtocol { HTTP }

    AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
    long interval = 2000;
    boolean once, needAddress = true;

    public void setLocationMode(AMapLocationMode m) { mode = m; }
    public void setInterval(long ms) { interval = Math.max(ms, 1000); }
    public void setNeedAddress(boolean need) { needAddress = need; }
    public void setOnceLocation(boolean o) { once = o; }
    public void setOnceLocationLatest(boolean latest) { once |= latest; }
    public void setGpsFirst(boolean first) { }
    public void setHttpTimeOut(long ms) { }
    public void setSensorEnable(boolean enable) { }
    public void setWifiScan(boolean scan) { }
    public void setLocationCacheEnable(boolean enable) { }
    public static void setLocationProtocol(AMapLocationProtocol p) { }
}
