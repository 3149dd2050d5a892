/*
 * Wraps the Baidu LocationClient as an ILoactionManager that reports fixes repeatedly at the
 * configured interval. The constructor builds the client, registers the inner listener and applies
 * mode, coordinate type and scan span from AppConfig, but nothing is located until start(). Each
 * fix stamps the static lastRefreshLoactionTime, is converted to MyLocation and goes to the
 * OnGpsChangedListener if one is set. hasNewLoaction() and getNewLoactionTime() read that stamp.
 */
package com.evrelin.main.location;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evrelin.core.AppConfig;
import com.evrelin.main.listener.OnGpsChangedListener;
import com.evrelin.util.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocationManager implements ILoactionManager {
	private Context _context;

	private OnGpsChangedListener monGpsChangedListener;

	private LocationClient mLocationClient;

	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	private static final String TAG = "BDLocation";

	/**
	 * Static, so every instance shares it; it is zero after stop() until the next fix arrives.
	 */
	public static long lastRefreshLoactionTime = 0;

	/**
	 * A value of 3 selects gcj02 in the option and any other value selects bd09ll; the value is
	 * copied as-is into each MyLocation.
	 */
	private int mcoordtype;

	public BDLocationManager(Context context, int coordtype) {
		_context = context;
		mcoordtype = coordtype;

		// 声明LocationClient类
		mLocationClient = new LocationClient(_context.getApplicationContext());
		// 注册监听函数
		mLocationClient.registerLocationListener(new MyLocationListenner());

		// 配置定位参数
		LocationClientOption option = new LocationClientOption();

		// 2 selects battery saving; 3 and any unlisted value both use device sensors only.
		switch (AppConfig.getGpsLocationMode()) {
		case 1:// 高精度定位模式：这种定位模式下，会同时使用网络定位和GPS定位，优先返回最高精度的定位结果；
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			break;
		case 2:
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
			break;
		case 3:
			option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
			break;
		default:
			option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
		}

		// 打开gps
		option.setOpenGps(true);

		/**
		 * 定位SDK的定位类型，可选为百度经纬度坐标(bd09ll)，百度墨卡托坐标(bd09)，国测局经纬度坐标(gcj02)。<br>
		 * 默认：百度经纬度坐标(bd09ll) <br>
		 * 注：不保证设置的值一定生效，如定位失败时，定位结果会使用默认的坐标系。通过
		 * {@link BDLocation#getCoorType}可以得到当前定位结果的坐标系。
		 */
		// 设置定位数据的包含的坐标系
		option.setCoorType(mcoordtype == 3 ? "gcj02" : "bd09ll");

		// Multiplied by 1000 because the SDK takes milliseconds: a setting of 5 gives a 5000 ms
		// span.
		option.setScanSpan(AppConfig.getGpsReportInterval() * 1000);// 间隔时间
		option.setIsNeedAddress(true);// 获取地址

		mLocationClient.setLocOption(option);

		LogHelper.write("BDGPS Param: LocationMode=" + AppConfig.getGpsLocationMode() + ",Interval="
				+ AppConfig.getGpsReportInterval());
	}

	@Override
	public void start() {
		// Keeps a second start() from restarting a client that is already running.
		if (mLocationClient.isStarted())
			return;
		mLocationClient.start();
	}

	@Override
	public void stop() {
		mLocationClient.stop();
		lastRefreshLoactionTime = 0;
	}

	@Override
	public void requestLocation() {
		// Without a started client, the request is logged and dropped.
		if (mLocationClient == null || !mLocationClient.isStarted()) {
			Log.i("evrelin", "GPS is null or not started");
		} else {
			mLocationClient.requestLocation();
		}
	}

	@Override
	public boolean hasNewLoaction() {
		BDLocation loc = mLocationClient.getLastKnownLocation();
		// Fresh means a last known location exists and the stamp is at most 60,000 ms old: a stamp
		// 59 s old passes, one 61 s old fails, and a zero stamp always fails.
		return loc != null && (System.currentTimeMillis() <= lastRefreshLoactionTime + 1 * 60 * 1000);
	}

	@Override
	public Date getNewLoactionTime() {
		return new Date(lastRefreshLoactionTime);
	}

	@Override
	public MyLocation getLastKnownLocation() {
		return BDLocationConvert2Location(mLocationClient.getLastKnownLocation());
	}

	private MyLocation BDLocationConvert2Location(BDLocation loc) {
		if (loc == null)
			return null;
		MyLocation location = new MyLocation();
		location.setCoordType(mcoordtype);
		location.setLatitude(loc.getLatitude());
		location.setLongitude(loc.getLongitude());
		location.setSpeed(loc.getSpeed());
		location.setAltitude(loc.getAltitude());
		location.setAccuracy(loc.getRadius());
		location.setBearing(loc.getDerect());
		location.setLocType(loc.getLocType());
		location.setCity(loc.getCity());
		location.setSatelliteNumber(loc.getSatelliteNumber());
		location.setStreet(loc.getAddress().street);
		try {
			// Uses the fix's own time if it parses as yyyy-MM-dd HH:mm:ss, and the current time
			// when the string is empty or parsing throws.
			location.setTime(TextUtils.isEmpty(loc.getTime()) ? System.currentTimeMillis() : simpleDateFormat.parse(loc.getTime()).getTime());
		} catch (Exception e) {
			e.printStackTrace();
			location.setTime(System.currentTimeMillis());
		}
		return location;
	}

	@Override
	public void setOnGpsChangedListener(OnGpsChangedListener listener) {
		monGpsChangedListener = listener;
	}

	/**
	 * 实现定位回调
	 */
	class MyLocationListenner extends BDAbstractLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {

			try {
				LogHelper.write(TAG, "bd new location lat: " + location.getLatitude() + " lng: " + location.getLongitude());

				// Stamped before conversion, so freshness follows arrival even if the conversion
				// or the listener throws.
				lastRefreshLoactionTime = System.currentTimeMillis();

				if (monGpsChangedListener != null)
					monGpsChangedListener.OnGpsChanged(BDLocationConvert2Location(location));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
			LogHelper.write("BDLocationManager.onLocDiagnosticMessage:var1=" + locType + ",var2=" + diagnosticType + ",var3=" + (diagnosticMessage == null ? "" : diagnosticMessage));
		}
	}
}
