package com.evrelin.main.location;

import com.amap.api.location.AMapLocation;

/**
 * 高德定位结果转为 MyLocation（gcj02 坐标，coordType 3）。
 */
public class LocationConverter {

    /**
     * 空结果或定位失败（错误码非 0）时返回 null。
     */
    public static MyLocation toMyLocation(AMapLocation amap) {
        if (amap == null || amap.getErrorCode() != 0) {
            return null;
        }
        MyLocation location = new MyLocation();
        location.setCoordType(3);
        location.setLatitude(amap.getLatitude());
        location.setLongitude(amap.getLongitude());
        location.setSpeed(amap.getSpeed());
        location.setAltitude(amap.getAltitude());
        location.setAccuracy(amap.getAccuracy());
        location.setBearing(amap.getBearing());
        location.setLocType(amap.getLocationType());
        location.setCity(amap.getCity());
        location.setStreet(amap.getStreet());
        location.setSatelliteNumber(amap.getSatellites());
        location.setTime(amap.getTime() > 0 ? amap.getTime() : System.currentTimeMillis());
        return location;
    }
}
