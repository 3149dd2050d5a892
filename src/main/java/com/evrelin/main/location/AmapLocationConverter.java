package com.evrelin.main.location;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.evrelin.core.AppConfig;
import com.evrelin.main.listener.GpsChangeListener;
import com.evrelin.util.LogHelper;

/**
 * 高德连续定位：按上报间隔把每个有效定位转为 MyLocation 推给监听。
 * assist 为 true 时作为辅助定位（主定位超时时启用），固定用高精度模式。
 */
public class AmapLocationConverter implements GpsLocationSource {

    private final AMapLocationClient locationClient;
    private final AMapLocationClientOption locationOption;
    private GpsChangeListener gpsListener;
    private boolean started = false;

    public AmapLocationConverter(Context context) {
        this(context, false);
    }

    public AmapLocationConverter(Context context, boolean assist) {
        locationClient = new AMapLocationClient(context.getApplicationContext());
        locationOption = new AMapLocationClientOption();
        int mode = assist ? 1 : AppConfig.getGpsLocationMode();
        if (mode == 1) {
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        } else if (mode == 2) {
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        } else {
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        }
        locationOption.setInterval(Math.max(1000, AppConfig.getGpsReportInterval() * 1000));
        locationOption.setNeedAddress(true);
        locationOption.setOnceLocation(false);
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation loc) {
                try {
                    if (loc == null || loc.getErrorCode() != 0) {
                        LogHelper.write("AmapLocation", "定位失败：" + (loc == null ? "loc is null" : loc.getErrorCode() + "," + loc.getErrorInfo()));
                        return;
                    }
                    if (gpsListener != null) {
                        gpsListener.OnGpsChanged(LocationConverter.toMyLocation(loc));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.writeException("AmapLocationConverter.onLocationChanged Error", e);
                }
            }
        });
        LogHelper.write("AmapLocation Param: assist=" + assist + ",LocationMode=" + mode + ",Interval=" + AppConfig.getGpsReportInterval());
    }

    @Override
    public void start() {
        if (started) {
            return;
        }
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
        started = true;
    }

    @Override
    public void stop() {
        locationClient.stopLocation();
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public MyLocation getLastLocation() {
        return LocationConverter.toMyLocation(locationClient.getLastKnownLocation());
    }

    @Override
    public void setOnGpsChangedListener(GpsChangeListener listener) {
        gpsListener = listener;
    }
}
