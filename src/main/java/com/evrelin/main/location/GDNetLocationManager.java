/*
 * Runs a single AMap network location and logs the result. The constructor builds a client with
 * single-shot options. start() recreates the client if stop() has cleared it, applies the option
 * again and starts locating. The listener only writes a log line for each result.
 * getLastKnownLocation() returns null while the client is cleared and otherwise converts the
 * client's cached fix.
 */
package com.evrelin.main.location;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.evrelin.util.LogHelper;

public class GDNetLocationManager {
	private Context _context;

	private AMapLocationClient locationClient = null;
	// 默认的定位参数
	private AMapLocationClientOption locationOption = null;

	public GDNetLocationManager(Context context) {
		_context = context;

		initLocation();
	}
	public void start() {
		if (locationClient == null)
			initLocation();
		// Returns early when the client is already running, so it is not started a second time.
		if (locationClient.isStarted())
			return;
		locationClient.setLocationOption(locationOption);
		locationClient.startLocation();
	}

	public void stop() {
		if (locationClient == null)
			return;
		locationClient.stopLocation();
		// The client is destroyed and the field is cleared. start() recreates the client
		// after stop().
		locationClient.onDestroy();
		locationClient = null;
	}

	private void initLocation() {
		// 初始化client
		locationClient = new AMapLocationClient(_context);
		// locationOption is replaced with a new default option each time a client is built.
		locationOption = getDefaultOption();
		/**
		 * 设置定位参数
		 */
		locationClient.setLocationOption(locationOption);
		// 设置定位监听
		locationClient.setLocationListener(locationListener);
	}

	// 单次网络定位的默认参数
	private AMapLocationClientOption getDefaultOption() {
		AMapLocationClientOption mOption = new AMapLocationClientOption();
		mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);// 可选，设置定位模式，可选的模式有高精度、仅设备、仅网络。默认为高精度模式

		mOption.setGpsFirst(false);// 可选，设置是否gps优先，只在高精度模式下有效。默认关闭

		mOption.setHttpTimeOut(30000);// 可选，设置网络请求超时时间。默认为30秒。在仅设备模式下无效

		mOption.setInterval(2000);// 可选，设置定位间隔。默认为2秒

		mOption.setNeedAddress(true);// 可选，设置是否返回逆地理地址信息。默认是true

		// With single-shot mode on, each start() asks for one result.
		mOption.setOnceLocation(true);// 可选，设置是否单次定位。默认是false

		mOption.setOnceLocationLatest(true);// 可选，设置是否等待wifi刷新，默认为false.如果设置为true,会自动变为单次定位，持续定位时不要使用

		// Called on the class rather than on mOption, so the protocol choice is not tied to this
		// option object.
		AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);// 可选，设置网络请求的协议。可选HTTP或者HTTPS。默认为HTTP

		mOption.setSensorEnable(false);// 可选，设置是否使用传感器。默认是false

		mOption.setWifiScan(false); // 可选，设置是否开启wifi扫描。默认为true，如果设置为false会同时停止主动刷新，停止以后完全依赖于系统刷新，定位位置可能存在误差

		mOption.setLocationCacheEnable(false); // 可选，设置是否使用缓存定位，默认为true

		return mOption;
	}

	AMapLocationListener locationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation loc) {
			if (loc != null) {

				StringBuffer sb = new StringBuffer();
				sb.append("GDNet");
				// An error code of 0 is logged as success and any other code as failure; the
				// coordinates are logged either way.
				sb.append(loc.getErrorCode() == 0 ? "定位成功" : "定位失败");
				sb.append(",");
				sb.append("定位类型: " + loc.getLocationType() + ",");
				sb.append("经度: " + loc.getLongitude() + ",");
				sb.append("纬度: " + loc.getLatitude() + ",");
				sb.append("国家: " + loc.getCountry() + ",");
				sb.append("省: " + loc.getProvince() + ",");
				sb.append("市: " + loc.getCity() + ",");
				sb.append("城市编码: " + loc.getCityCode() + ",");
				
				LogHelper.write(sb.toString());
			} else {
				LogHelper.write("GD定位失败，loc is null");
			}
		}
	};

	public MyLocation getLastKnownLocation() {
		// Null after stop(), because stop() clears the client.
		if (locationClient == null)
			return null;
		// Conversion is delegated to LocationConverter.
		return LocationConverter.toMyLocation(locationClient.getLastKnownLocation());
	}
}
