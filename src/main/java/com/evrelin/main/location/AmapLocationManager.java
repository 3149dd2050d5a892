/*
 * Wraps the AMap location client for one-shot positioning whose results are only written to the
 * log. The constructor builds the client and its options at once. start reuses or rebuilds that
 * client and starts a request. stop halts and destroys the client and drops the reference, so a
 * later start creates a fresh one through initClient. getLastLocation asks the current client for
 * its last known fix and converts it to MyLocation, or returns null after stop.
 */
package com.evrelin.main.location;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.evrelin.util.LogHelper;

public class AmapLocationManager {
    //声明AMapLocationClient类对象
    private AMapLocationClient locationClient = null;

    //声明AMapLocationClientOption对象
    private AMapLocationClientOption locationOption = null;

    /**
     * Each callback logs success when the error code is 0 and failure otherwise, followed by type,
     * longitude, latitude, country, province, city and city code; nothing is passed on to other
     * code.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation loc) {
            if (null != loc) {
                StringBuffer sb = new StringBuffer();
                sb.append("GDNet").append(loc.getErrorCode() == 0 ? "定位成功" : "定位失败").append(",");
                sb.append("定位类型: " + loc.getLocationType()).append(",");
                sb.append("经度: " + loc.getLongitude()).append(",");
                sb.append("纬度: " + loc.getLatitude()).append(",");
                sb.append("国家: " + loc.getCountry()).append(",");
                sb.append("省: " + loc.getProvince()).append(",");
                sb.append("市: " + loc.getCity()).append(",");
                sb.append("城市编码: " + loc.getCityCode()).append(",");

                LogHelper.write(sb.toString());
            }
            else {
                LogHelper.write("GD定位失败，loc is null");
            }
        }
    };

    private Context context;

    public AmapLocationManager(Context context) {
        this.context = context;
        initClient();
    }

    public void start() {
        // After stop the field is null, so start rebuilds the client here before the isStarted
        // check would dereference it.
        if (locationClient == null) {
            initClient();
        }
        // A client that is already running is left alone, so repeated start calls do not restart
        // the request.
        if (locationClient.isStarted()) {
            return;
        }
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    public void stop() {
        if (locationClient == null) {
            return;
        }
        locationClient.stopLocation();
        // The reference is dropped after onDestroy so the destroyed client is not used again;
        // start and getLastLocation rely on this null to know it is gone.
        locationClient.onDestroy();
        locationClient = null;
    }

    //初始化定位
    private void initClient() {
        //初始化client
        locationClient = new AMapLocationClient(context);
        locationOption = buildOption();
        //设置定位参数
        locationClient.setLocationOption(locationOption);

        //设置定位监听
        locationClient.setLocationListener(locationListener);
    }


    /**
     * With setOnceLocation(true), each start asks for a single fix rather than repeating at the
     * 2000 ms interval. setLocationProtocol is a static call, so it sets the protocol on the class
     * rather than on this one option object.
     */
    private AMapLocationClientOption buildOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();

        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否gps优先，只在高精度模式下有效。默认关闭
        option.setGpsFirst(false);
        //设置网络请求超时时间。默认为30秒。在仅设备模式下无效
        option.setHttpTimeOut(30000);
        //设置定位间隔。单位毫秒。默认为2000ms。最小值为1000ms。如果小于1000，按照1000算
        option.setInterval(2000);
        //设置是否返回地址信息（默认返回地址信息）
        option.setNeedAddress(true);
        //设置是否只定位一次。默认为false
        option.setOnceLocation(true);
        //设置是否获取最近的定位结果
        option.setOnceLocationLatest(true);
        //设置定位请求协议
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        //设置是否使用传感器  默认false
        option.setSensorEnable(false);
        //设置是否开启WIFI扫描。默认为true，如果设置为false会同时停止主动刷新，停止以后完全依赖于系统刷新，定位位置可能存在误差
        option.setWifiScan(false);
        //设置是否使用缓存
        option.setLocationCacheEnable(false);

        return option;
    }

    /**
     * Copies the field to a local so the null check and the call use the same client, even if stop
     * clears the field in between.
     */
    public MyLocation getLastLocation() {
        AMapLocationClient client = this.locationClient;
        return client == null ? null : LocationConverter.toMyLocation(client.getLastKnownLocation());
    }
}
