package com.evrelin.main.support.gps;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.evrelin.core.AppConfig;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.main.listener.AlarmClockFireListener;
import com.evrelin.main.listener.CheckGpsEnableListener;
import com.evrelin.main.listener.GpsChangeListener;
import com.evrelin.main.location.AmapLocationConverter;
import com.evrelin.main.location.BaiduLocationManager;
import com.evrelin.main.location.GpsLocationSource;
import com.evrelin.main.location.MyLocation;
import com.evrelin.main.service.PTTService;
import com.evrelin.main.support.geo.GeoDistance;
import com.evrelin.util.ByteConvert;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class GpsLocationManager {
	private static GpsLocationManager instance;
	private Context context;
	
	private GpsLocationSource locationProvider;
	private MyLocation currentLocation;
	private MyLocation lastLocation;
	private PendingIntent alarmIntent;
	private CheckGpsEnableReceiver checkReceiver;

	/*
	 * 上报数据包中的时间格式：yyyyMMddHHmmss，24小时制
	*/
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss"); 

	private DatagramSocket socket;

	private InetAddress serverAddress;
	private int serverPort;

	private boolean running = false;
	private PowerManager.WakeLock wakeLock;

	/**
	 * These are ellipsoid parameters for wgs84ToGcj02. Changing them shifts every converted point.
	 */
	private static double pi = 3.1415926535897932384626;  
	private static double semiMajorAxis = 6378245.0;
	private static double eccentricitySquared = 0.00669342162296594323;  

	/** 辅助定位 */
	private AmapLocationConverter assistLocationProvider;

	/**
	 * message
	 * */
	private HandlerThread workerThread = null;
	private Handler workerHandler = null;
	private Handler.Callback messageCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	};

	@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
	private GpsLocationManager() {
		workerThread = new HandlerThread("MyGpsLocationManager");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper(), messageCallback);
	}

	@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
	public static GpsLocationManager getInstance() {
		if (instance == null) {
			instance = new GpsLocationManager();
		}
		return instance;
	}

	public void setContext(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context can't be null");
		}
		// Only the application context is kept, so this singleton does not hold on to an Activity.
		this.context = context.getApplicationContext();
	}

	private long lastFixTime = 0;
	private long lastReportTime = 0;

	private List<GpsChangeListener> gpsChangedListeners = new ArrayList<GpsChangeListener>();

	@SuppressLint("InvalidWakeLockTag")
	public void acquireWakeLock() {
		try {
			// The partial wake lock is created once and reused. It keeps the CPU running with the
			// screen off so reports and alarms continue.
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
				wakeLock.setReferenceCounted(false);
				
			}
			wakeLock.acquire();
			LogHelper.write("MyGpsLocationManager", "enable wake lock ");
		} catch (Exception ex) {
			LogHelper.write("MyGpsLocationManager", "enable wake exception " + ex);
		}
	}

	public void releaseWakeLock() {
		try {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				LogHelper.write("MyGpsLocationManager", "release wake lock ");
			}
		} catch (Exception ex) {
			LogHelper.write("MyGpsLocationManager", "releaseWakeLock exception " + ex);
		}
	}

	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1001) {
				Toast.makeText(context, "GPS被禁用，请开启！", Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		}
	};

	public void startLocation() {
		try {
			// This makes repeated start calls do nothing while location is running.
			if (running) {
				return;
			}

			acquireWakeLock();

			// The provider is built only once. A later start reuses it until stopLocation sets it
			// to null, so changing the coord type takes effect only after a stop.
			if (locationProvider == null) {
				// Types 1 and 3 use the Baidu provider, 2 uses WGS84, and 4 uses Amap. Any other
				// value leaves the provider null and nothing starts.
				int type = AppConfig.getGpsCoordType();
				if(type == 1 || type ==3) {
					locationProvider = new BaiduLocationManager(context, AppConfig.getGpsCoordType());
					LogHelper.write(type == 3 ? "使用gcj02坐标坐标定位" : "使用百度bd0911坐标定位");
				} else if(type == 2) {
					locationProvider = new com.evrelin.main.location.GpsLocationManager(context);
					LogHelper.write("使用wgs84坐标定位！");
				} else if (type == 4){
					// 高德定位
					locationProvider = new AmapLocationConverter(context);
					LogHelper.write("使用高德坐标定位！");
				}

				if (locationProvider != null) {
					LogHelper.write("定位上报频率：" + AppConfig.getGpsReportInterval() + "秒，定位模式："+AppConfig.getGpsLocationMode());
					locationProvider.setOnGpsChangedListener(new GpsChangeListener() {
						@Override
						public void OnGpsChanged(MyLocation location) {
							try {
								// Zero or Double.MIN_VALUE coordinates are treated as "no fix".
								// They do not update lastFixTime, so they count toward the upload
								// timeout.
								if (null == location || 0 == location.getLatitude() || 0 == location.getLongitude() || location.getLongitude() == Double.MIN_VALUE || location.getLatitude() == Double.MIN_VALUE) {
									LogHelper.write("MyGpsLocationManager", "OnGpsChanged drop invalid location");
									return;
								}
								if ((location.getLocType() == 6 || location.getLocType() == 161)&&System.currentTimeMillis()
										- lastFixTime <= 120000) {
									LogHelper.write("MyGpsLocationManager","ignore-drop network location "+ location.getLocType());
									return;
								}
								LogHelper.write("MyGpsLocationManager", "OnGpsChanged "+ location.toString());
								// This is set before the report is queued, so the timeout check
								// sees the fix even if reporting is slow.
								lastFixTime = System.currentTimeMillis();
								lastLocation = location;

								// Reports are queued on the single worker thread so they are
								// handled one at a time, in arrival order.
								workerHandler.post(new LocationReportRunnable(location));

								if (assistLocationProvider != null && assistLocationProvider.isStarted()){
									assistLocationProvider.stop();
									assistLocationProvider = null;
									LogHelper.write("MyGpsLocationManager", "停止辅助定位！");
								}
							} catch (Exception e) {
								e.printStackTrace();
								LogHelper.write("MyGpsLocationManager", "LocationApplication.OnGpsChanged Error "+ e);
							}
						}
					});
				} else {
					LogHelper.write("start location failed, unknown coordtype");
				}
			}

			if (locationProvider != null) {
				locationProvider.start();
				running = true;
				registerCheckReceiver();
				registerAlarm();
				// 监测定位上报、失败机制
				try {
					if (PTTService.getInstance() != null) {
						PTTService.getInstance().addOnAlarmClockFireListenser(alarmClockListener);
					}
				} catch (Exception e) {
					LogHelper.write("MyGpsLocationManager", "PTTService Error:"+ e);
				}
			} else {
				LogHelper.write("start location failed!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("LocationApplication.StartLocation Error:",e);
		}
	}

	public void stopLocation() {
		try {
			releaseWakeLock();
			// Clearing the socket makes the next session re-read the server settings.
			if (socket != null) {
				socket.close();
			}
			socket = null;
			if (locationProvider != null) {
				locationProvider.stop();			
			}
			locationProvider = null;
			running = false;
			unregisterCheckReceiver();
			unregisterAlarm();

			if (assistLocationProvider != null){
				assistLocationProvider.stop();
				assistLocationProvider = null;
			}

			if (PTTService.getInstance() != null) {
				PTTService.getInstance().removeOnAlarmClockFireListenser(alarmClockListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("LocationApplication.StopLocation Error:", e);
		}
	}

	/**
	 * 响应闹钟响起的事件
	 * */
	private AlarmClockFireListener alarmClockListener = new AlarmClockFireListener() {
		@Override
		public void onAlarmClockFire() {
			checkGpsUploadTimeout();
		}
	};

	/**
	 * The report interval is in seconds. With 30, auxiliary location starts once 30,000 ms pass
	 * without any fix. An interval of 0 or less turns the check off.
	 */
	private void checkGpsUploadTimeout() {
		try{
			if(AppConfig.getGpsReportInterval() > 0 && System.currentTimeMillis() > lastFixTime + AppConfig.getGpsReportInterval()*1000) {
				// 辅助定位模块尚未创建时创建一个
				if (assistLocationProvider == null){
					// Once started, the auxiliary provider runs until the main provider delivers a
					// valid point or stopLocation is called.
					assistLocationProvider = new AmapLocationConverter(context, true);
					assistLocationProvider.setOnGpsChangedListener(new GpsChangeListener() {
						@Override
						public void OnGpsChanged(MyLocation location) {
							if (null == location){
								return;
							}
							try {
								// This updates lastFixTime so the next alarm does not restart the
								// auxiliary provider while it keeps delivering.
								lastFixTime = System.currentTimeMillis();
								workerHandler.post(new LocationReportRunnable(location));
							} catch (Exception e) {
								e.printStackTrace();
								LogHelper.writeException("LocationApplication.mgdLocationManager.OnGpsChanged Error" , e);
							}
						}
					});
				}

				// 辅助定位尚未开始时启动
				if (!assistLocationProvider.isStarted()){
					assistLocationProvider.start();
					LogHelper.write("检测到定位超时，启动辅助定位！");
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("LocationApplication.checkGPSUploadMiss Error:" , ex);
		}
	}

	/**
	 * This prefers the last reported point and falls back to the provider's own last fix. It is
	 * null before start.
	 */
	public MyLocation getLastLocation() {
		if (currentLocation != null) {
			return currentLocation;
		}
		return  locationProvider == null ? null : locationProvider.getLastLocation();
	}
	
	public boolean isAvailable() {
		return true;
	}

	/**
	 * A WGS84 point returns a new converted copy, and coord type 1 goes through bd09ToGcj02. Any
	 * other type returns currentLocation itself, not a copy.
	 */
	public MyLocation getConvertedLocation() {
		if(currentLocation == null) {
			return null;
		}
		if(currentLocation.getCoordType() == 2) {//wgs84
			MyLocation l = new MyLocation(currentLocation);
			l.setCoordType(currentLocation.getCoordType());
			l.setLocType(currentLocation.getLocType());
			double[] p = wgs84ToGcj02(currentLocation.getLatitude(), currentLocation.getLongitude());
			l.setLatitude(p[0]);
			l.setLongitude(p[1]);
			l.setStreet(currentLocation.getStreet());
			return l;
		}
		else if(currentLocation.getCoordType() == 1) {//bd0911
			MyLocation l = new MyLocation(currentLocation);
			l.setCoordType(currentLocation.getCoordType());
			l.setLocType(currentLocation.getLocType());
			double[] p = bd09ToGcj02(currentLocation.getLatitude(), currentLocation.getLongitude());
			l.setLatitude(p[0]);
			l.setLongitude(p[1]);
			l.setStreet(currentLocation.getStreet());
			return l;
		}
		return currentLocation;
	}

	/**
	 * Returns {lat, lon}. Points outside the box in isOutOfChina come back unchanged.
	 */
	public static double[] wgs84ToGcj02(double lat, double lon) {
		double[] gps = new double[2];
		double dlat, dlon;

		if (isOutOfChina(lat, lon)) {
			gps[0] = lat;
			gps[1] = lon;
			return gps;
		}

		dlat = transformLatitude(lon - 105.0, lat - 35.0);
		dlon = transformLongitude(lon - 105.0, lat - 35.0);
		double radlat = lat / 180.0 * pi;
		double magic = Math.sin(radlat);
		magic = 1 - eccentricitySquared * magic * magic;
		double sqrtmagic = Math.sqrt(magic);

		dlat = (dlat * 180.0) / ((semiMajorAxis * (1 - eccentricitySquared)) / (magic * sqrtmagic) * pi);
		dlon = (dlon * 180.0) / (semiMajorAxis / sqrtmagic * Math.cos(radlat) * pi);

		gps[0] = (lat + dlat);
		gps[1] = (lon + dlon);
		return gps;
	}

	/**
	 * Returns {lat, lon} in that order, the reverse of the argument order inside the math.
	 */
	public static double[] bd09ToGcj02(double lat,double lon){
		double[] bd09 = new double[2];
		double x = lon - 0.0065,y = lat - 0.006;
		double z = Math.sqrt(x*x+y*y)-0.00002*Math.sin(y*Math.PI*3000.0/180.0);
		double theta = Math.atan2(y, x) - 0.000003*Math.cos(x * Math.PI*3000.0/180.0);
		bd09[1] = z*Math.cos(theta);
		bd09[0] = z*Math.sin(theta);
		return bd09;
	}

	private static double transformLatitude(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLongitude(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x+ 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0* pi)) * 2.0 / 3.0;
		return ret;
	}

	private static boolean isOutOfChina(double lat, double lon) {
	    if (lon < 72.004 || lon > 137.8347)  return true;    
	    if (lat < 0.8293 || lat > 55.8271)  return true;    
	    return false; 
	}

	/**
	 * GPS地理信息上报的子线程
	 * */
	private class LocationReportRunnable implements Runnable{
		private MyLocation location;
		public LocationReportRunnable(MyLocation location){
			this.location = location;
		}
		@Override
		@RequiresApi(api = Build.VERSION_CODES.ECLAIR)
		public void run() {
			// Listeners are told before the distance filter, so they also receive points that are
			// then not reported.
			LogHelper.write("MyGpsLocationManager", "OnGpsChangedRunnable");
			notifyListeners(location);

			// 如果相邻的两个点如果小于30m并且小于120s，认为这个结果不可用
			if (currentLocation != null && currentLocation.getLocType() == 5 && location.getLocType() == 5) {
				float distance = GeoDistance.distanceMeters((new Pair<Double, Double>(currentLocation.getLatitude(), currentLocation.getLongitude())),
						(new Pair<Double, Double>(location.getLatitude(), location.getLongitude())));
				// The gap is measured from the last report sent, not from the last fix received.
				long timeGap = System.currentTimeMillis() - lastReportTime;
				if (distance < 30 && timeGap < 120000) {
					LogHelper.write("MyGpsLocationManager", "neighbouring wifi-location distance < 30m, ignore this point");
					return;
				}
			}

			currentLocation = location;
			if (null == currentLocation)
				return;
			lastReportTime = System.currentTimeMillis();
			reportLocation(location);

			if (AppConfig.isAllowBackground())
				LogHelper.write("Get GPS:" + location.toString() + ",ServerIP=" + AppConfig.getGpsReportServerIp() + ",Port=" + AppConfig.getGpsReportServerPort());
		}
	}


	private void reportLocation(MyLocation location) {
		if (null == location) {
			return;
		}
		try {
				// The position goes out over UDP, but only while the TCP session is connected.
				// Otherwise it is only saved below.
				if (PTTRunTime.getInstance().isTCPConnected()) { // TCP连接正常时上报
					// 数据包组装
					byte[] gpsInfo = buildPacket(location);
					if (null == gpsInfo || gpsInfo.length <= 0)
						return;
					sendToServer(gpsInfo);
				}else {
					LogHelper.write("MyGpsLocationManager", "Report Location tcp disconnected");
				}
			// 保存本次位置
			GpsFileManager.getInstance().saveLocation(location);
			LogHelper.write("MyGpsLocationManager", "ReportLoactionInfo");
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("ReportLoactionInfo Error:" + e.toString());
		}
	}

	/**
	 * 发送到服务器
	 * 
	 * @param buffer
	 * @throws IOException
	 */
	private void sendToServer(byte[] buffer) throws IOException {
		// The socket and the server address are resolved once and reused. stopLocation clears the
		// socket, so the next send reads the IP and port from AppConfig again. An empty IP or a
		// port of zero or less drops the packet silently.
		if (socket == null) {
			String ServerIP = AppConfig.getGpsReportServerIp();
			serverPort = AppConfig.getGpsReportServerPort();
			if(ServerIP == null || ServerIP.length() <= 0 || serverPort <= 0)
				return;
			// This can do a DNS lookup. It must stay off the main thread, which holds because
			// reports run on the worker thread.
			serverAddress = InetAddress.getByName(ServerIP);

			socket = new DatagramSocket();
		}
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, serverAddress, serverPort);
		socket.send(packet);
		Log.e("evrelin","send gps to server!");
	}

	/**
	 * 组装数据包 格式：数据头（固定）+coordType(1)+账号(20)+longitude(8)+latitude(8)+locType(1)+bearing
	 * (4)+speed(4)+autoTime(14)+accuracy(4)
	 */
	private byte[] buildPacket(MyLocation location)
			throws UnsupportedEncodingException {
		if (location == null) {
			return null;
		}

		// The 67 bytes are 3 fixed header bytes + coordType 1 + account 20 + longitude 8 +
		// latitude 8 + locType 1 + bearing 4 + speed 4 + time 14 + accuracy 4. Any field that
		// grows makes a later put throw BufferOverflowException, which reportLocation catches, and
		// then nothing is sent or saved.
		ByteBuffer b = ByteBuffer.allocate(67);
		byte[] headMarker = new byte[] { (byte) 255, (byte) 255, (byte) 0,
				(byte) location.getCoordType() };
		b.put(headMarker);

		// The account is encoded as gb2312 and cut at 20 bytes. A shorter account leaves the rest
		// of the 20-byte field as zeros from allocate.
		byte[] idBytes = SessionState.getInstance().getUserInfo()
				.getUserAccount().getBytes("gb2312");
		int idLen = idBytes.length > 20 ? 20 : idBytes.length;

		ByteBuffer bid = ByteBuffer.allocate(20);
		bid.put(idBytes, 0, idLen);
		b.put(bid.array());

		b.put(ByteConvert.ConvertDoubleToBytes(location.getLongitude()));
		b.put(ByteConvert.ConvertDoubleToBytes(location.getLatitude()));
		byte[] locType = new byte[] { (byte) location.getLocType() };
		b.put(locType);
		b.put(ByteConvert.ConvertFloatToBytes(location.getBearing()));
		b.put(ByteConvert.ConvertFloatToBytes(location.getSpeed()));
		// The time must format to exactly 14 ASCII digits to fill its slot. For example, 2:05:09
		// pm on March 7 in year 2024 becomes "20240307140509".
		String dateStr = dateFormat.format(location.getTime());
		b.put(dateStr.getBytes());
		b.put(ByteConvert.ConvertFloatToBytes(location.getAccuracy()));

		return b.array();
	}
	
	private void notifyListeners(MyLocation location) {
		try {
			if(gpsChangedListeners != null && gpsChangedListeners.size() > 0) {
				// Each listener is guarded on its own, so one that throws does not stop the rest. A copy is
				// walked, so a listener that removes itself (WeatherHelper) does not end the loop.
				for(GpsChangeListener listener : new ArrayList<GpsChangeListener>(gpsChangedListeners)) {
					try {
						listener.OnGpsChanged(location);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("LocationApplicationn.performOnGpsChangedListener Error", ex);			
		}		
	}
	
	public void addOnGpsChangedListener(GpsChangeListener listener) {
		if(listener != null) {
			gpsChangedListeners.add(listener);
		}
	}
	
	public void removeOnGpsChangedListener(GpsChangeListener listener) {
		if(listener != null) {
			gpsChangedListeners.remove(listener);			
		}
	}
	
	private CheckGpsEnableListener gpsEnableListener;

	public void setOnCheckGPSEnableListenser(
			CheckGpsEnableListener checkGpsEnableListener) {
		gpsEnableListener = checkGpsEnableListener;
	}

	/**
	 * 检查GPS启用与否
	 */
	private final String alarmAction = "AlarmBroadcastCheckGPSEnableAction";

	/**
	 * 注册AlarmManager
	 */
	private void registerAlarm() {
		try {
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if(alarm != null){
				Intent intent = new Intent(alarmAction);
				// The fixed request code and FLAG_UPDATE_CURRENT make each registration reuse the
				// same PendingIntent, so unregisterAlarm can cancel it.
				alarmIntent = PendingIntent.getBroadcast(context, 1025, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				// The first check fires after 5 s, then every 5 min (300,000 ms). RTC_WAKEUP wakes
				// the device for each one.
				alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000*5, 1000*60*5, alarmIntent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.write("RegistCheckGPSEnableAlarmManger Error:" + ex.toString());
		}
	}

	private void unregisterAlarm() {
		try {
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if(alarm != null && alarmIntent != null){
				alarm.cancel(alarmIntent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper
					.write("UnRegistCheckGPSEnableAlarmManger Error:" + ex.toString());
		}
	}

	/**
	 * 注册AlarmManager接受器
	 */
	private void registerCheckReceiver() {
		try {
			checkReceiver = new CheckGpsEnableReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(alarmAction);
			context.registerReceiver(checkReceiver, filter);
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.write("RegistCheckGPSEnableAlarmBroadcastReceiver Error:"
					+ ex.toString());
		}
	}

	private void unregisterCheckReceiver() {
		try {
			if(checkReceiver != null) {
				context.unregisterReceiver(checkReceiver);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper
					.write("UnRegistCheckGPSEnableAlarmBroadcastReceiver Error:"
							+ ex.toString());
		}
	}

	/**
	 * This runs on every alarm broadcast and passes the current GPS enabled state to the listener,
	 * if one is set.
	 */
	class CheckGpsEnableReceiver extends BroadcastReceiver {
		/**
		 * 实现接受器接口的方法onReceive
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				boolean gpsEnabled = Util.isGPSEnable(context);
				if (gpsEnableListener != null)
					gpsEnableListener.onCheckGpsEnable(gpsEnabled);
			} catch (Exception ex) {
				ex.printStackTrace();
				LogHelper
						.write("CheckGPSEnableAlarmBroadcastReceiver.onReceive Error:"
								+ ex.toString());
			}
		}
	}

}
