// Stand-in for the Baidu location SDK's LocationClientOption: the settings the stand-in
// LocationClient reads (mode, GPS on/off, coordinate type, interval).
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    LocationMode mode = LocationMode.Hight_Accuracy;
    boolean openGps;
    String coorType = "gcj02";
    int scanSpan;

    public void setLocationMode(LocationMode mode) { this.mode = mode; }
    public void setOpenGps(boolean open) { openGps = open; }
    public void setCoorType(String type) { coorType = type; }
    public String getCoorType() { return coorType; }
    public void setScanSpan(int ms) { scanSpan = ms; }
    public void setIsNeedAddress(boolean need) { }
    public void setIsNeedLocationPoiList(boolean need) { }
}
