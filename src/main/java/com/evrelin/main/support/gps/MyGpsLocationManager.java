/*
 * Tracks the device location and reports it. StartLocation picks a location provider from the
 * configured coordinate type, filters each fix it delivers, and posts the accepted ones to a
 * private worker thread. On that thread OnGpsChangedRunnable skips near-duplicate points, sends a
 * 67-byte UDP packet while the TCP link is up, records the fix with GpsFileManager and passes it
 * to registered listeners. A repeating alarm broadcast reports whether GPS is enabled, and the
 * service alarm-clock callback starts an auxiliary GDLocationManager when no fix has arrived
 * within the report interval; the next primary fix stops it. init must run before StartLocation,
 * and StopLocation undoes what StartLocation set up.
 */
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
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.evrelin.core.CachedData;
import com.evrelin.core.ConfigHelper;
import com.evrelin.core.PTTRunTime;
import com.evrelin.main.listener.OnAlarmClockFireListener;
import com.evrelin.main.listener.OnCheckGPSEnableListener;
import com.evrelin.main.listener.OnGpsChangedListener;
import com.evrelin.main.location.BDLocationManager;
import com.evrelin.main.location.GDLocationManager;
import com.evrelin.main.location.GPSLocationManager;
import com.evrelin.main.location.ILoactionManager;
import com.evrelin.main.location.MyLocation;
import com.evrelin.main.service.LocationApplication;
import com.evrelin.main.service.PTTService;
import com.evrelin.main.support.amap.AMapUtils;
import com.evrelin.util.ByteConvert;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * @explain:GPS定位上报
 *
 */
public class MyGpsLocationManager {
	private static final String TAG = "MyGpsLocationManager";
	
	/**
	 * A 120000 ms window: after any accepted fix, fixes of loc type 6 or 161 are dropped until it
	 * passes. For example, such a fix 90 s later is dropped and one 130 s later is used.
	 */
	private static final long GPS_REFRESH_TIMER = 2 * 60 * 1000;
	
	
	//计算偏移需要的参数
	private static double pi = 3.1415926535897932384626;
	/**
	 * Semi-major axis in metres, used with eccentricitySquared in wgs84_2_gcj02 to turn the
	 * metre-scale offsets into degrees.
	 */
	private static double earthRadius = 6378245.0;
	private static double eccentricitySquared = 0.00669342162296594323;
	
	/**
	 * Lazily created singleton, and its constructor starts the worker thread, so the first
	 * getInstance call spawns that thread.
	 */
	private static MyGpsLocationManager mInstance;
	private static LocationApplication instance;
	
	/**
	 * Kept so UnRegistCheckGPSEnableAlarmManger can cancel the same alarm that
	 * RegistCheckGPSEnableAlarmManger scheduled.
	 */
	private PendingIntent pendingIntentcheckgpsenable;
	/**
	 * Produces 14 ASCII digits, which exactly fill the time slot of the packet built in
	 * LocationToByte.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Becomes true only after a provider has actually started, so a start that fails on an unknown
	 * coordinate type can be retried.
	 */
	private boolean isStarted = false;
	/**
	 * Opened lazily by doSendLocationData and closed by StopLocation; while it stays open, the
	 * server address and port are not re-read from config.
	 */
	private DatagramSocket socket;
	private int mgpsserverport;
	private InetAddress mgpsserveraddress;
	/**
	 * Listeners are called on the worker thread, not on the thread that registered them.
	 */
	private List<OnGpsChangedListener> monGpsChangedListenerlist = new ArrayList<OnGpsChangedListener>();
	private OnCheckGPSEnableListener monCheckGPSEnableListenser;
	private ILoactionManager iLoactionManager;
	private GDLocationManager mgdLocationManager;
	private PowerManager.WakeLock mWakeLock;
    private Context appContext;

	
	
	private final String AlarmBroadcastCheckGPSEnableAction = "AlarmBroadcastCheckGPSEnableAction";
	
	/**
	 * Time of the last accepted fix, primary or auxiliary. Its starting value of 0 lets the first
	 * network fix through, and checkGPSUploadMiss compares against it.
	 */
	private long mLastGPSTime = 0L;
	
	/**
	 * Set each time a fix is reported, and read by the 30 m / 2 minute duplicate check in
	 * OnGpsChangedRunnable.
	 */
	private long lastReportTime = 0L;
	/**
	 * Last fix handed to reporting, which getLastKnownLocation and getLastKnownGcj02Location
	 * prefer over the provider's own value.
	 */
	private MyLocation mlastreportlocation;
	private MyLocation mLastlocation;
	
	/**
	 * Only stored and returned in this class.
	 */
	private int UseSetGPSInterval = 0;

	private CheckGPSEnableAlarmBroadcastReceiver checkCheckGPSEnableAlarmBroadcastReceiver;
	/**
	 * Receives the repeating alarm broadcast and passes the result of Util.isGPSEnable to the
	 * single enable listener, if one is set.
	 */
	class CheckGPSEnableAlarmBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				boolean IsEnable = Util.isGPSEnable(context);
				if(monCheckGPSEnableListenser != null){
					monCheckGPSEnableListenser.OnCheckGPSEnable(IsEnable);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogHelper.write("CheckGPSEnableAlarmBroadcastReceiver.onReceive Error:"	+ e.toString());
			}
		}
	}
	
	/**
	 * Bound to the looper of the thread that builds the singleton. It shows a long toast when it
	 * receives message 1001.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1001) {
				Toast.makeText(appContext, "GPS被禁用，请开启！", Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		}
	};
	
	private HandlerThread mWorkingThread;
    private Handler mHandler;
	/**
	 * Returns false so any message falls through to Handler.handleMessage; Runnables posted to
	 * mHandler run whatever this callback returns.
	 */
	private final Handler.Callback mCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	};

	@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    private MyGpsLocationManager() {
    	mWorkingThread = new HandlerThread(TAG);
        // The thread must be started before getLooper, which returns null for a thread that was
        // never started.
        mWorkingThread.start();
        mHandler = new Handler(mWorkingThread.getLooper(), mCallback);
	}
    
	@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
	public static MyGpsLocationManager getInstance() {
		if (mInstance == null)
			mInstance = new MyGpsLocationManager();
		return mInstance;
	}
	
	/**
	 * Keeps the application context, so the long-lived singleton does not hold a caller such as an
	 * Activity. Every system-service call below depends on this having run.
	 */
	public void init(Context context) {
		if (context == null) {
            throw new IllegalArgumentException("context can't be null");
        }
		 this.appContext = context.getApplicationContext();
	}

	public Context getAppContext(){
		return appContext;
	}
	
	/**
	 * Wake locks are reference counted by default, so each acquire here must be paired with one
	 * releaseWakeLock call; StartLocation acquires once per successful start.
	 */
	@SuppressLint("InvalidWakeLockTag")
	public void requestWakeLock() {
		try {
			if(mWakeLock == null) {
				PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
				mWakeLock= pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
				
			}
			
			mWakeLock.acquire();
			LogHelper.write(TAG, "enable wake lock ");
		} catch (Exception e) {
			LogHelper.write(TAG, "enable wake exception " + e);
		}
		
	}
	
	public void releaseWakeLock() {
		try {
			if(mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
				LogHelper.write(TAG, "release wake lock ");
			}
		} catch (Exception e) {
			LogHelper.write(TAG, "releaseWakeLock exception " + e);
		}
	}
	
	/** 
     * get current process name by pid 
     *  
     * @param pid 
     * @return 
     */  
    private static String getProcessName(int pid) {  
        // Reads the first line of /proc/<pid>/cmdline and returns null when that read fails.
        BufferedReader reader = null;  
        try {  
            reader = new BufferedReader(new FileReader("/proc/" + pid  
                    + "/cmdline"));  
            String processName = reader.readLine();  
            if (!TextUtils.isEmpty(processName)) {  
                // trim also strips the trailing NUL characters that cmdline ends with, since it
                // removes every edge character up to a space.
                processName = processName.trim();  
            }  
            return processName;  
        } catch (Throwable throwable) {  
            throwable.printStackTrace();  
        } finally {  
            try {  
                if (reader != null) {  
                    reader.close();  
                }  
            } catch (Exception exception) {  
                exception.printStackTrace();  
            }  
        }  
        return null;  
    }  
    
	/**
	 * Builds the provider only when none exists and calls start only when not already started. The
	 * wake lock, GPS-enable alarm and alarm-clock listener are set up only after the provider
	 * starts.
	 */
	public void StartLocation() {
		try {
			if (isStarted == true) {
				return;
			}
			if (iLoactionManager == null) {				
				// Types 1 and 3 both use BDLocationManager, which is handed the type; type 2 uses
				// GPSLocationManager and type 4 uses GDLocationManager. Any other value leaves no
				// provider.
				int coortype = ConfigHelper.getGPS_CoordType();
				if(coortype == 1 || coortype == 3) {
					 iLoactionManager = new BDLocationManager(appContext, ConfigHelper.getGPS_CoordType());
					 LogHelper.write( coortype == 3 ? "使用gcj02坐标坐标定位":"使用百度bd0911坐标定位");

				}else if(coortype == 2) {
					 iLoactionManager =  new GPSLocationManager(appContext);
					 LogHelper.write("使用wgs84坐标定位！");

				} else if(coortype == 4) {
					 iLoactionManager = new GDLocationManager(appContext);
					 LogHelper.write("使用高德坐标定位！");
				} 
				
				if(iLoactionManager != null) {
					LogHelper.write( "定位上报频率：" + ConfigHelper.getGPS_ReportInterval() + "秒，定位模式：" + ConfigHelper.getLocationMode());
					iLoactionManager.setOnGpsChangedListener(new OnGpsChangedListener() {

						@Override
						public void OnGpsChanged(MyLocation location) {
							try {
								// Rejects null fixes and those with a zero or Double.MIN_VALUE
								// coordinate before they can reset the timers below.
								if(location == null || location.getLatitude() == 0
										|| location.getLongitude() == 0
										|| location.getLongitude() == Double.MIN_VALUE
										|| location.getLatitude() == Double.MIN_VALUE) {
									LogHelper.write(TAG, "OnGpsChanged drop invalid location");
									return ;
								}

								if (location.getLocType() == 6
								|| location.getLocType() == 161) {

									// 无GPS, 2分钟以内丢弃网络定位
									if (System.currentTimeMillis() - mLastGPSTime <= GPS_REFRESH_TIMER) {
										LogHelper.write(TAG, "drop network location "
													+ location.getLocType());
										return ;
									} 

								} 

								LogHelper.write(TAG, "OnGpsChanged " + location.toString());
								// Updated before posting, so an alarm-clock check that runs
								// meanwhile sees the fresh time and does not start auxiliary
								// location.
								mLastGPSTime = System.currentTimeMillis();
								
								mLastlocation = location;

								// Reporting, UDP sending and listener calls run in order on the
								// worker thread rather than on the provider's callback thread.
								mHandler.post(new OnGpsChangedRunnable(location));

								// A primary fix makes the auxiliary manager unnecessary, so it is
								// stopped and dropped; checkGPSUploadMiss recreates it on the next
								// timeout.
								if(mgdLocationManager != null && mgdLocationManager.isStarted()) {								
									mgdLocationManager.stop();
									mgdLocationManager = null;
									LogHelper.write(TAG, "停止辅助定位！");
								}
							} catch (Exception e) {
								e.printStackTrace();
								LogHelper.write(TAG, "LocationApplication.OnGpsChanged Error " + e.toString());
							}
						}
					});
				} else {
					LogHelper.write("start location failed, unknown coordtype");
				}
			}
		

			if (iLoactionManager != null) {
				iLoactionManager.start();
				isStarted = true;
				requestWakeLock();
				
				// The receiver is registered before the alarm, whose first broadcast comes 5 s
				// later, so that broadcast is caught.
				RegistCheckGPSEnableAlarmBroadcastReceiver();
				RegistCheckGPSEnableAlarmManger();
				
				try{
					if(PTTService.getInstance() != null) {
						PTTService.getInstance().addOnAlarmClockFireListenser(myOnAlarmClockFireListener);
					}
				}catch (Exception e) {
					LogHelper.write(TAG, "PTTService Error:" + e.toString());
				}
			} else {
				LogHelper.write("start location failed!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("LocationApplication.StartLocation Error:", e);
		}

	}

	public void StopLocation() {
		try {
			releaseWakeLock();
			
			// Closing the socket and nulling it makes the next send re-read the server IP and port
			// from config.
			if (socket != null)
				socket.close();
			socket = null;
			if (iLoactionManager != null)
				iLoactionManager.stop();
			iLoactionManager = null;

			isStarted = false;
			UnRegistCheckGPSEnableAlarmBroadcastReceiver();
			UnRegistCheckGPSEnableAlarmManger();
			
			if(mgdLocationManager != null) {
				mgdLocationManager.stop();
				mgdLocationManager = null;
			}
			
			if(PTTService.getInstance() != null) {
				PTTService.getInstance().removeOnAlarmClockFireListenser(myOnAlarmClockFireListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("LocationApplication.StopLocation Error:", e);
		}
	}
	
	private OnAlarmClockFireListener myOnAlarmClockFireListener = new OnAlarmClockFireListener() {		
		@Override
		public void OnAlarmClockFire() {
			checkGPSUploadMiss();
		}
	};
	
	/**
	 * Starts auxiliary location once the time since the last fix exceeds the report interval. For
	 * example, with a 30 s interval and the last fix at t=0, an alarm at t=45 s starts it and one
	 * at t=20 s does nothing.
	 */
	private void checkGPSUploadMiss() {
		try {
			if(System.currentTimeMillis() > mLastGPSTime +  ConfigHelper.getGPS_ReportInterval() * 1000) {//定位超时
				if(mgdLocationManager == null) {
					// The second argument is passed to the GDLocationManager constructor here and
					// nowhere else in this class.
					mgdLocationManager = new GDLocationManager(appContext, true);
					mgdLocationManager.setOnGpsChangedListener(new OnGpsChangedListener() {						
						@Override
						public void OnGpsChanged(MyLocation location) {
							if(location == null) return; 
							try {
								mLastGPSTime = System.currentTimeMillis();
								// Auxiliary fixes are posted to mHandler too, so they run one at
								// a time with primary reports.
								mHandler.post(new OnGpsChangedRunnable(location));
							} catch (Exception e) {
								e.printStackTrace();
								LogHelper.writeException("LocationApplication.mgdLocationManager.OnGpsChanged Error", e);
							}
						}
					});				
				}
				
				// An auxiliary manager that is already running is left alone, so repeated alarms
				// do not restart it.
				if(mgdLocationManager.isStarted() == false) {
					mgdLocationManager.start();
					LogHelper.write("检测到定位超时，启动辅助定位！");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("LocationApplication.checkGPSUploadMiss Error:", e);
		}
	}
	
	/**
	 * Does nothing before StartLocation or after StopLocation.
	 */
	public void requestLocation(){
		if(iLoactionManager != null) {
			iLoactionManager.requestLocation();
		}
	}
	public boolean hasNewLoaction() {
		// True only within 60 s of the last accepted fix; for example, last fix at t=0 gives true
		// at 59 s and false at 61 s.
		return System.currentTimeMillis() <= mLastGPSTime + 60 * 1000;
	}
	
	public Date getNewLoactionTime() {
		// Requires a started provider, since it calls the manager StartLocation creates.
		return iLoactionManager.getNewLoactionTime();
	}
	
	/**
	 * 获取当前位置
	 * 
	 * @return
	 */
	public MyLocation getLastKnownLocation() {
		// The last reported fix wins. Without one, it falls back to the provider, or to null when
		// none is running.
		if(mlastreportlocation != null) {
			return mlastreportlocation;
		}

	   if(iLoactionManager == null) {
		   return null;
	   }else{
		   return iLoactionManager.getLastKnownLocation();
	   }
	}
	
	/**
	 * 获取当前位置GCJ02坐标
	 * @return
	 */
	public MyLocation getLastKnownGcj02Location() {
		// Type 2 goes through wgs84_2_gcj02 and type 1 through bd09_To_Gcj02, each on a new copy
		// whose coordinate type is left unchanged.
		if(mlastreportlocation == null) {
			return null;
		} else if(mlastreportlocation.getCoorType() == 2) {
			MyLocation location = new MyLocation(this.mlastreportlocation);
			location.setCoorType(this.mlastreportlocation.getCoorType());
			location.setLocType(this.mlastreportlocation.getLocType());		
			double[] dbls = wgs84_2_gcj02(this.mlastreportlocation.getLatitude(), this.mlastreportlocation.getLongitude());
			location.setLatitude(dbls[0]);
			location.setLongitude(dbls[1]);
			location.setAddress(this.mlastreportlocation.getAddress());
			return location;
		} else if(mlastreportlocation.getCoorType() == 1) {
			MyLocation location = new MyLocation(this.mlastreportlocation);
			location.setCoorType(this.mlastreportlocation.getCoorType());
			location.setLocType(this.mlastreportlocation.getLocType());		
			double[] dbls = bd09_To_Gcj02(this.mlastreportlocation.getLatitude(), this.mlastreportlocation.getLongitude());
			location.setLatitude(dbls[0]);
			location.setLongitude(dbls[1]);
			location.setAddress(this.mlastreportlocation.getAddress());
			return location;
		} else {
			// Any other coordinate type returns the stored object itself, so a caller that changes
			// it also changes the last reported fix.
			return this.mlastreportlocation;
		}
	}
	
	/**
	 * Runs on the worker thread, so each fix is processed fully before the next one starts.
	 */
	private class OnGpsChangedRunnable implements Runnable {
		private MyLocation mlocation;

		public OnGpsChangedRunnable(MyLocation location) {
			this.mlocation = location;
		}

		@Override
		@RequiresApi(api = Build.VERSION_CODES.ECLAIR)
		public void run() {
			// Applies only when both the previous reported fix and this one have loc type 5.
			if (mlastreportlocation != null
					&& mlastreportlocation.getLocType() == 5
					&& mlocation.getLocType() == 5) {
				Pair<Double, Double> start = new Pair<Double, Double>(mlastreportlocation.getLatitude(), mlastreportlocation.getLongitude());
				Pair<Double, Double> end = new Pair<Double, Double>(mlocation.getLatitude(), mlocation.getLongitude());
				
				float distance = AMapUtils.calculateLineDistance(start, end);
				
				long diff = System.currentTimeMillis() - lastReportTime;
				
				// With the previous type-5 point reported 60 s ago, a new one 20 m away is
				// ignored, while one 20 m away after 150 s, or 40 m away after 60 s, is reported.
				if(distance < 30 && diff < 2*60*1000) {
					LogHelper.write(TAG, "neighbouring wifi-location distance < 30m, ignore this point");
					return;
				}
			}

			mlastreportlocation = mlocation;
			if (mlocation == null) {
				return;
			}
			// Stamped before sending, so the duplicate check measures from the last report attempt
			// even when no TCP link was up.
			lastReportTime = System.currentTimeMillis();
			ReportLoactionInfo(mlocation);
			if(ConfigHelper.getWriteGPSLog()){
				LogHelper.write("Get GPS:" + mlocation.toString() + ",ServerIP="
						+ ConfigHelper.getGPSReportServerIP() + ",Port="
						+ ConfigHelper.getGPSReportServerPort());
			}
			performOnGpsChangedListener(mlocation);

		}
	}

	//上报定位到服务器
	private void ReportLoactionInfo(MyLocation location) {
		// Sends over UDP only when the TCP link is up, yet GpsFileManager receives the fix either
		// way. An empty packet returns early and skips the file record too.
		if (location == null)
			return;
		try {
						
			if(PTTRunTime.getInstance().isTcpConnected()) {
				byte[] data = LocationToByte(location);			
				
				if(data == null || data.length <= 0)
					return;
				
				doSendLocationData(data);
			} else {
				LogHelper.write(TAG, "Report Location tcp disconnected");
			}

			GpsFileManager.getInstance().onNewLocation(location);

			LogHelper.write(TAG, "ReportLoactionInfo");
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("ReportLoactionInfo Error:" + e.toString());
		}
	}



	//进行一次UDP上报定位数据
	private void doSendLocationData(byte[] data) throws Exception {
		// A missing server IP or a non-positive port makes this return without sending and without
		// creating the socket, so the next fix tries the config again.
		if(socket == null) {
			String gpsip = ConfigHelper.getGPSReportServerIP();
			mgpsserverport = ConfigHelper.getGPSReportServerPort();
			if(gpsip == null || gpsip.length() <= 0 || mgpsserverport <= 0)
				return ;		
				
			// Host name resolution may block, which is why this runs on the worker thread rather
			// than the provider callback.
			mgpsserveraddress = InetAddress.getByName(gpsip);
			socket = new DatagramSocket();
		}
		DatagramPacket pack = new DatagramPacket(data, data.length, mgpsserveraddress, mgpsserverport);
		socket.send(pack);
		Log.e("evrelin", "send gps to server!");
	}
	
	//位置信息转成byte数组
	private byte[] LocationToByte(MyLocation location) throws Exception {
		if(location == null) 
			return null;
		// The 67 bytes are 4 header, 20 account, 8 longitude, 8 latitude, 1 loc type, 4 bearing, 4
		// speed, 14 time and 4 accuracy, taking ByteConvert doubles as 8 bytes and floats as 4.
		ByteBuffer buffer = ByteBuffer.allocate(67);
		// The fourth header byte carries the coordinate type, cast to a single byte.
		byte[] header = {(byte) 0xff,(byte) 0xff, (byte) 0x00,(byte) location.getCoorType()};
		buffer.put(header);
		
		// The account name is GB2312-encoded and capped at 20 bytes. A shorter name is
		// zero-padded, since the 20-byte buffer starts zeroed, and a longer one is truncated.
		byte[] bgps = CachedData.getInstance().getLoginUserInfo().getUserAccount().getBytes("gb2312");
		int maxlen = 20;
		if(bgps.length > 20)
			maxlen = 20;
		else
			maxlen = bgps.length;
		
		ByteBuffer bufferUser = ByteBuffer.allocate(20);
		bufferUser.put(bgps, 0, maxlen);
		
		buffer.put(bufferUser.array());
		buffer.put(ByteConvert.ConvertDoubleToBytes(location.getLongitude()));//经度
		buffer.put(ByteConvert.ConvertDoubleToBytes(location.getLatitude()));//纬度
		buffer.put(new byte[] { (byte) location.getLocType()});//卫星定位模式
		buffer.put(ByteConvert.ConvertFloatToBytes(location.getBearing()));//地图角度
		buffer.put(ByteConvert.ConvertFloatToBytes(location.getSpeed()));//速度
		// Uses the platform default charset, which is fine because the pattern yields only ASCII
		// digits.
		buffer.put(sdf.format(location.getTime()).getBytes());//时间标记
		buffer.put(ByteConvert.ConvertFloatToBytes(location.getAccuracy()));//偏差值,GPS定位精度
		
		return buffer.array();

	}

	private void performOnGpsChangedListener(MyLocation location) {
		try {
			if (monGpsChangedListenerlist != null
					&& monGpsChangedListenerlist.size() > 0) {
				// Iterates over an array snapshot, so a listener can add or remove listeners
				// during its callback. One listener throwing does not stop the others.
				for (OnGpsChangedListener listener : monGpsChangedListenerlist
						.toArray(new OnGpsChangedListener[0])) {
					try {
						listener.OnGpsChanged(location);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("LocationApplicationn.performOnGpsChangedListener Error",
					e);
		}
	}

	/**
	 * No duplicate check: adding the same listener twice calls it twice per fix.
	 */
	public void addOnGpsChangedListener(OnGpsChangedListener listener) {
		if (listener != null)
			monGpsChangedListenerlist.add(listener);
	}

	/**
	 * Removes one occurrence, so a listener added twice stays registered once.
	 */
	public void removeOnGpsChangedListener(OnGpsChangedListener listener) {
		if (listener != null)
			monGpsChangedListenerlist.remove(listener);
	}
	
	public void setOnCheckGPSEnableListenser(
			OnCheckGPSEnableListener monCheckGPSEnableListenser) {
		this.monCheckGPSEnableListenser = monCheckGPSEnableListenser;
	}
	
	/**
	 * Repeats every 5 minutes, starting 5 s from now, and wakes the device. With the fixed request
	 * code 1025 and FLAG_UPDATE_CURRENT, a later registration reuses and updates the same
	 * PendingIntent.
	 */
	private void RegistCheckGPSEnableAlarmManger() {
		try {
			AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
			if (am != null) {
				Intent intent = new Intent(AlarmBroadcastCheckGPSEnableAction);// 设置动作
				pendingIntentcheckgpsenable = PendingIntent.getBroadcast(
						appContext, 1025, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 1000,
						5 * 60 * 1000, pendingIntentcheckgpsenable);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("RegistCheckGPSEnableAlarmManger Error:" + e.toString());
		}
	}

	private void UnRegistCheckGPSEnableAlarmManger() {
		try {
			AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
			// Does nothing before the first registration, because the PendingIntent is still null.
			if (am != null && pendingIntentcheckgpsenable != null) {
				am.cancel(pendingIntentcheckgpsenable);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("UnRegistCheckGPSEnableAlarmManger Error:"
					+ e.toString());
		}
	}

	private void RegistCheckGPSEnableAlarmBroadcastReceiver() {
		try {
			// Each registration creates a new receiver and overwrites the field, so only the
			// latest receiver can be unregistered.
			checkCheckGPSEnableAlarmBroadcastReceiver = new CheckGPSEnableAlarmBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(AlarmBroadcastCheckGPSEnableAction);
			appContext.registerReceiver(checkCheckGPSEnableAlarmBroadcastReceiver,
					filter);
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper
					.write("RegistCheckGPSEnableAlarmBroadcastReceiver Error:"
							+ e.toString());
		}
	}

	private void UnRegistCheckGPSEnableAlarmBroadcastReceiver() {
		try {
			// Registering or unregistering twice raises a platform exception, which is caught and
			// logged here.
			if (checkCheckGPSEnableAlarmBroadcastReceiver != null)
				appContext.unregisterReceiver(checkCheckGPSEnableAlarmBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper
					.write("UnRegistCheckGPSEnableAlarmBroadcastReceiver Error:"
							+ e.toString());
		}
	}
	
	/**
	 * WGS84--国际坐标转国测局坐标
	 * 
	 * @return GCJ-02
	 */
	public static double[] wgs84_2_gcj02(double wgLat, double wgLon) {
		// Points outside the box tested by outOfChina are returned unchanged.
		if (outOfChina(wgLat, wgLon)) {
			return new double[] { wgLat, wgLon };
		}
		// Both series take offsets from longitude 105 and latitude 35, and give metre-scale
		// shifts.
		double dLat = transformLat(wgLon - 105.0, wgLat - 35.0);
		double dLon = transformLon(wgLon - 105.0, wgLat - 35.0);
		double radLat = wgLat / 180.0 * pi;
		double magic = Math.sin(radLat);
		// magic is 1 − e²·sin²(lat). magic·sqrtMagic is its 3/2 power, giving the meridian radius
		// in the latitude division, while sqrtMagic alone gives the prime-vertical radius used for
		// longitude, scaled by cos(lat).
		magic = 1 - eccentricitySquared * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0)
				/ ((earthRadius * (1 - eccentricitySquared)) / (magic * sqrtMagic) * pi);
		dLon = (dLon * 180.0) / (earthRadius / sqrtMagic * Math.cos(radLat) * pi);
		return new double[] { wgLat + dLat, wgLon + dLon };
	}
	
	/**
     * 
     * bd坐标转火星坐标
     * @param bd_lat
     * @param bd_lon
     * @return
     */
    public static double[] bd09_To_Gcj02(double bd_lat, double bd_lon) {
        // Removes the fixed 0.0065/0.006 shift, then corrects the polar radius and angle by small
        // sine and cosine terms before converting back to lat/lon.
        double x = bd_lon - 0.0065;
        double y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * pi * 3000.0 / 180.0);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * pi * 3000.0 / 180.0);
        double gg_lng = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new double[] {gg_lat, gg_lng };
    }

	/**
	 * Polynomial terms plus sine series in the shifted coordinates; the result is a metre-scale
	 * offset that wgs84_2_gcj02 converts to degrees.
	 */
	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
				+ 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * pi) + 320.0 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1
				* Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
		return ret;
	}

	/**
	 * A plain longitude/latitude box. For example, (48.85, 2.35) fails the longitude test because
	 * 2.35 < 72.004, so it counts as outside.
	 */
	private static boolean outOfChina(double lat, double lon) {
		if (lon < 72.004 || lon > 137.8347)
			return true;
		if (lat < 0.8293 || lat > 55.8271)
			return true;
		return false;
	}

	public int getUseSetGPSInterval() {
		return UseSetGPSInterval;
	}

	public void setUseSetGPSInterval(int UseSetGPSInterval) {
		this.UseSetGPSInterval = UseSetGPSInterval;
	}

}
