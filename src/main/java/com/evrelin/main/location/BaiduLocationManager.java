/*
 * Implements GpsLocationSource on top of the Baidu LocationClient, turning each fix into a
 * MyLocation and handing it to a registered GpsChangeListener. The constructor reads the location
 * mode and report interval from AppConfig, picks the coordinate system from coordType, and
 * registers an inner listener before any start. Because of that, the options stay fixed for the
 * life of the object. start does nothing while the client is running. stop halts the client and
 * clears the static lastLocationTime, which the listener stamps on every fix.
 */
package com.evrelin.main.location;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evrelin.core.AppConfig;
import com.evrelin.main.listener.GpsChangeListener;
import com.evrelin.util.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BaiduLocationManager implements GpsLocationSource {

    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    
    private LocationClient locationClient;
    private Context context;
    private GpsChangeListener gpsListener;//位置变化监听
    private int coordType;//坐标系类型

    /**
     * Static, so every instance shares it: the wall-clock milliseconds of the last received fix,
     * or 0 after stop.
     */
    public static long lastLocationTime = 0;//最近一次收到定位的时间


    public BaiduLocationManager(Context context, int coordType) {
        this.context = context;
        this.coordType = coordType;
        locationClient = new LocationClient(this.context.getApplicationContext());
        BaiduListener locationListener = new BaiduListener();// 注册监听函数
        locationClient.registerLocationListener(locationListener);

        LocationClientOption option = new LocationClientOption();//实例化LocationClientOption对象

        // Mode 1 gives high accuracy and 2 gives battery saving; 3, and any other value, falls
        // back to device sensors only.
        switch (AppConfig.getGpsLocationMode()) {
            case 1:
                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
                break;
            case 2:
                option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
                break;
            case 3://纯GPS数据
            default:
                option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
                break;
        }

        //可选，设置定位模式，默认高精度 LocationMode.Hight_Accuracy：高精度；LocationMode.Battery_Saving：低功耗；LocationMode. Device_Sensors：仅使用设备；
        option.setOpenGps(true);
        // Only coordType 3 asks for gcj02; every other value, for example 0 or 1, gets bd09ll. The
        // same coordType is stamped on each MyLocation, so consumers know which system the numbers
        // use.
        option.setCoorType((this.coordType == 3) ? "gcj02" : "bd09ll");
        //可选，设置返回经纬度坐标类型，默认gcj02 gcj02：国测局坐标；bd09ll：百度经纬度坐标；bd09：百度墨卡托坐标；  海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
        option.setScanSpan(AppConfig.getGpsReportInterval() * 1000);
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);//设置locationClientOption

        LogHelper.write("BDGPS Param: LocationMode=" + AppConfig.getGpsLocationMode() + ",Interval=" + AppConfig.getGpsReportInterval());
    }


    @Override
    public void start() {
        if (locationClient.isStarted()) {
            return;
        }
        locationClient.start();//启动SDK定位
    }

    @Override
    public void stop() {
        locationClient.stop();
        lastLocationTime = 0;//重置定位时间
    }


    @Override
    public MyLocation getLastLocation() {
        // Returns null when the client has no last known location, because toMyLocation maps a
        // null BDLocation to null.
        return toMyLocation(locationClient.getLastKnownLocation());

    }

    /**
     * Copies position, speed, altitude, radius as accuracy, direction as bearing, type, city,
     * satellite count and street. It then converts Baidu's time text with timeFormat; an empty
     * time, or one that fails to parse, is replaced by the current clock, so the result always has
     * a time.
     */
    private MyLocation toMyLocation(BDLocation bd) {
        if (bd == null) return null;
        MyLocation location = new MyLocation();
        location.setCoordType(this.coordType);

        location.setLatitude(bd.getLatitude());
        location.setLongitude(bd.getLongitude());

        location.setSpeed(bd.getSpeed());
        location.setAltitude(bd.getAltitude());
        location.setAccuracy(bd.getRadius());
        location.setBearing(bd.getDerect());
        location.setLocType(bd.getLocType());
        location.setCity(bd.getCity());
        location.setSatelliteNumber(bd.getSatelliteNumber());
        location.setStreet(bd.getAddress().street);

        try {
            location.setTime(TextUtils.isEmpty(bd.getTime()) ? System.currentTimeMillis() : timeFormat.parse(bd.getTime()).getTime());
        } catch (Exception e) {
            e.printStackTrace();
            location.setTime(System.currentTimeMillis());
        }
        return location;
    }


    //设置位置变化监听
    @Override
    public void setOnGpsChangedListener(GpsChangeListener listener) {
        gpsListener = listener;
    }


    class BaiduListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            try {
                LogHelper.write("BDLocation", "bd new location lat: " + location.getLatitude() + " lng: " + location.getLongitude());
                // The time is stamped before the listener call, so a fix counts as received even
                // if its conversion or the listener throws afterwards.
                BaiduLocationManager.lastLocationTime = System.currentTimeMillis();
                // With no listener set, fixes are only logged and timed; setOnGpsChangedListener
                // can add or replace the single listener at any time.
                if (gpsListener != null) {
                    gpsListener.OnGpsChanged(toMyLocation(location));
                }
            } catch (Exception e) {
                // Exceptions from the conversion or the listener are printed and dropped, so the
                // SDK callback returns normally.
                e.printStackTrace();
            }
        }

        @Override
        public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
            LogHelper.write("BDLocationManager.onLocDiagnosticMessage:var1=" + locType + ",var2=" + diagnosticType + ",var3=" + (diagnosticMessage == null ? "" : diagnosticMessage));
        }

    }
}
