/*
 * Obtains a single Baidu location fix and then shuts the client down. The constructor fixes
 * high-accuracy mode, bd09ll coordinates and a 1000 ms scan span. start() launches the client, and
 * the first onReceiveLocation stamps the static time, hands a converted MyLocation to the listener
 * and stops the client. Calling start() again begins a new one-shot round, because isStarted() is
 * false after that stop.
 */
package com.evrelin.main.location;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evrelin.main.listener.OnGpsChangedListener;
import com.evrelin.util.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BDOnceNetLocationManager {
	private Context _context;

	private OnGpsChangedListener monGpsChangedListener;

	private LocationClient mLocationClient;

	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	/**
	 * Static and separate from BDLocationManager's field; it is set only in the callback and reset
	 * to zero only by stop(), not by the stop inside the callback.
	 */
	public static long lastRefreshLoactionTime = 0;

	public BDOnceNetLocationManager(Context context) {
		_context = context;

		// 声明LocationClient类
		mLocationClient = new LocationClient(_context.getApplicationContext());
		// 注册监听函数
		mLocationClient.registerLocationListener(new MyLocationListenner());

		// 配置定位参数
		LocationClientOption option = new LocationClientOption();
		// 高精度定位模式：这种定位模式下，会同时使用网络定位和GPS定位，优先返回最高精度的定位结果
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// 打开gps
		option.setOpenGps(true);
		/**
		 * 定位SDK的定位类型，可选为百度经纬度坐标(bd09ll)，百度墨卡托坐标(bd09)，国测局经纬度坐标(gcj02)。<br>
		 * 默认：百度经纬度坐标(bd09ll) <br>
		 * 注：不保证设置的值一定生效，如定位失败时，定位结果会使用默认的坐标系。通过
		 * {@link BDLocation#getCoorType}可以得到当前定位结果的坐标系。
		 */
		// 设置定位数据的包含的坐标系
		option.setCoorType("bd09ll");

		// A 1000 ms span would repeat every second, but the callback stops the client after its
		// first fix.
		option.setScanSpan(1000);// 定位间隔1000毫秒
		option.setIsNeedAddress(true);// 获取地址

		mLocationClient.setLocOption(option);
	}

	public void start() {
		if (mLocationClient.isStarted())
			return;
		mLocationClient.start();
		LogHelper.write("BD LocationClient started");
	}

	public void stop() {
		mLocationClient.stop();
		lastRefreshLoactionTime = 0;
	}

	public void requestLocation() {
		// Forwards the request only while the client runs; otherwise it logs and returns.
		if (mLocationClient == null || !mLocationClient.isStarted()) {
			LogHelper.write("requestLocation : LocationClient not started");
		} else {
			mLocationClient.requestLocation();
		}
	}

	public MyLocation getLastKnownLocation() {
		return BDLocationConvert2Location(mLocationClient.getLastKnownLocation());
	}

	private MyLocation BDLocationConvert2Location(BDLocation loc) {
		if (loc == null)
			return null;
		MyLocation location = new MyLocation();
		// The coordinate type is read back from the client's option, with bd09ll mapping to 1 and
		// any other value to 3; the option set in the constructor yields 1.
		location.setCoordType("bd09ll".equals(mLocationClient.getLocOption().getCoorType()) ? 1 : 3);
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
			// Falls back to the current time when the fix time is empty or fails to parse as
			// yyyy-MM-dd HH:mm:ss.
			location.setTime(TextUtils.isEmpty(loc.getTime()) ? System.currentTimeMillis() : simpleDateFormat.parse(loc.getTime()).getTime());
		} catch (Exception e) {
			e.printStackTrace();
			location.setTime(System.currentTimeMillis());
		}
		return location;
	}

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
				lastRefreshLoactionTime = System.currentTimeMillis();

				if (monGpsChangedListener != null)
					monGpsChangedListener.OnGpsChanged(BDLocationConvert2Location(location));
				LogHelper.write("Get BD GPS:" + location.toString());
				// Stopping here makes each start() deliver one fix; the log line above runs first,
				// so the fix is recorded.
				mLocationClient.stop();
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
