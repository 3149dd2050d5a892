/*
 * Shows the signed-in user's group members on a map and lets the user search for places in the
 * current city. Once the map loads, it sends a group GPS subscription packet. A repeating
 * 20-second alarm then broadcasts to a receiver registered here, and that receiver re-sends the
 * subscription. Each PersonGPSPacket from the UDP handler becomes one marker per account, kept in
 * mPoliceMarkers and moved on later packets. The own position comes from both the location client
 * and GpsLocationManager, and each source centers the map once through its own flag. onDestroy
 * undoes the listeners, subscription, receiver and alarm set up in onCreate.
 */
package com.evrelin.main.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.main.listener.GpsChangeListener;
import com.evrelin.main.location.MyLocation;
import com.evrelin.main.packet.PersonGPSPacket;
import com.evrelin.main.packet.SubcribeGroupGPSPacket;
import com.evrelin.main.packet.UnSubcribeGroupGPSPacket;
import com.evrelin.main.support.device2.ToastHelper;
import com.evrelin.main.support.gps.GpsLocationManager;
import com.evrelin.main.support.poimap.PoiAdapter;
import com.evrelin.main.support.poimap.PoiOverlayManager;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.util.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import evrelin.talkback.R;

public class GroupLocationActivity extends BaseSubActivity {
	/**
	 * The receiver's IntentFilter and the alarm's PendingIntent both use this action, and they
	 * must match for the alarm to reach GroupGpsReceiver.
	 */
	private static final String BroadcastGetGPSAction = "evrelin.talkback.BroadcastGetGPSReceiver";
	public static final String TAG = "GroupLocationActivity";
	private MapView mMapView = null;
	private BaiduMap mBaiduMap;
	LocationClient mLocationClient;
	/**
	 * One-time recentering flag for onMyGPSChanged, which is fed by GpsLocationManager.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	/**
	 * Separate one-time flag for the LocationClient callback in initLocation, so each of the two
	 * sources recenters once, independently of the other.
	 */
	boolean isFirstLocation = true;
	/**
	 * Maps an account to its member marker. Every mBaiduMap.clear() in this class also clears this
	 * map, because an entry kept after the clear would hold a marker that is no longer on the map.
	 */
	private HashMap<String, Marker> mPoliceMarkers = new HashMap<String, Marker>();
	private PoiSearch mPoiSearch;
	/**
	 * Set on each successful POI search and read by position in the list click handler, so it must
	 * stay the same list the adapter on mPoiList was built from.
	 */
	private List<PoiInfo> mAllPoi;
	private ListView mPoiList;
	private int mLoadIndex = 0;
	private BitmapDescriptor mBitmap,policeico;
	private RelativeLayout mPoiDetailView;
	/**
	 * City used by searchInCity until OnGpsChanged reports a non-null city.
	 */
	private String currentCity = "成都市";
	private EditText editTextSearch;
	private TextView btnSearch;
	private GroupGpsReceiver getgpsReceiver;
	/**
	 * Kept so UnRegistAlarmManger can cancel the same repeating alarm that RegistAlarmManger
	 * scheduled.
	 */
	private PendingIntent pireportgps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// 在使用SDK各组件之前初始化context信息，传入ApplicationContext
			SDKInitializer.initialize(getApplicationContext());
			setContentView(R.layout.activity_group_location);
			setActivityTitle("组员定位");
			policeico =BitmapDescriptorFactory.fromResource(R.drawable.u85);
			mBitmap = BitmapDescriptorFactory
					.fromResource(R.drawable.icon_marka);
			mMapView = (MapView) findViewById(R.id.baidumapview);
			if (mMapView != null) {
				mBaiduMap = mMapView.getMap();
				mMapView.removeViewAt(1);
				// 设置地图初始化缩放大小,级别越大,地图越清晰
				MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
						.zoomTo(15f);
				mBaiduMap.setMapStatus(mapStatusUpdate);
				mBaiduMap.setMyLocationEnabled(true);
				// The first subscription is sent only after the map has loaded; later ones come
				// from the 20-second alarm.
				mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						// The view has been laid out by now, so its bounds are known.
						if (mMapView != null) {
							mMapView.setScaleControlPosition(new android.graphics.Point(
									mMapView.getLeft() + 10, mMapView.getBottom() - 10));
						}

						subcribeGPS();
					}
				});
				editTextSearch = (EditText) findViewById(R.id.editTextSearch);
				btnSearch = (TextView) findViewById(R.id.btnSearch);

				mPoiDetailView = (RelativeLayout) findViewById(R.id.poi_detail);
				mPoiList = (ListView) findViewById(R.id.poi_list);
				mPoiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position indexes mAllPoi, which backs the current adapter; entries
						// without a location are ignored.
						PoiInfo poi = mAllPoi.get(position);
						if (poi.getLocation() == null)
							return;
						addPoiLoction(poi.getLocation());
					}
				});

				// 初始化PoiSearch模块
				mPoiSearch = PoiSearch.newInstance();
				// 设置搜索监听者
				mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
				// 监听地图点击
				mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng point) {

						// A map tap hides the POI panel and removes every overlay, member markers
						// included, until new member packets redraw them.
						showPoiDetailView(false);
						mBaiduMap.clear();
						mPoliceMarkers.clear();
					}

					@Override
					public void onMapPoiClick(MapPoi poi) {
					}

				});

				// Uses GpsLocationManager's last known fix, if one exists, so the map can center
				// before any change callback arrives.
				moveToMyLocationFirsttime();

				GpsLocationManager.getInstance().addOnGpsChangedListener(
						monGpsChangedListener);
				ImageButton btnmylocation = (ImageButton) findViewById(R.id.imageButtonmylocation);
				btnmylocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						locationMe();
					}
				});

				initLocation();
				// 每 20 秒重新订阅组员位置
				RegistBroadcastReceiver();
				// The first alarm fires 20 s from now and then every 20 s; each firing broadcasts
				// BroadcastGetGPSAction to the receiver registered just before.
				RegistAlarmManger();
				// The handler is keyed by the packet class's simple name, and onDestroy removes it
				// by the same key; each message's text is parsed into a PersonGPSPacket and drawn.
				PTTRunTime.getInstance().addUdpHandler(
						PersonGPSPacket.class.getSimpleName(),
						new StringListener() {
							@Override
							public void onMessage(String remoteData) {
								LogHelper.write("GroupLocation","OnReceive PersonGPSPacket "
													+ remoteData);
								showPersonLocation(new PersonGPSPacket(remoteData));
							}
						});
				btnSearch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String keyword = editTextSearch.getText().toString();
						// An empty keyword only shows a toast, and no search is sent.
						if (keyword.length() == 0) {
							ToastHelper.show(GroupLocationActivity.this,
									"请输入搜索关键字", Toast.LENGTH_SHORT);
						} else {
							ToastHelper.show(GroupLocationActivity.this,
									"开始搜索", Toast.LENGTH_SHORT);
							LogHelper.write("GroupLocationActivity", "search in " + currentCity + " " +keyword);
							PoiCitySearchOption query = new PoiCitySearchOption()
									.city(currentCity).keyword(keyword);
							// The result arrives later through poiListener.onGetPoiResult.
							mPoiSearch.searchInCity(query);
						}
					}
				});

			}
		} catch (Exception ex) {
			// Any exception during setup is printed and swallowed, and the activity keeps whatever
			// was set up before it.
			ex.printStackTrace();
		}
	}

	private void initLocation() {
		// The options below make the client report every 1000 ms in bd09ll coordinates with GPS
		// enabled.
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				// Direction is fixed at 100 instead of being taken from the fix; accuracy uses the
				// reported radius.
				MyLocationData data = new MyLocationData.Builder()
						.accuracy(location.getRadius())//
						.direction(100).latitude(location.getLatitude())//
						.longitude(location.getLongitude())//
						.build();
				mBaiduMap.setMyLocationData(data);

				// Only the first fix animates the camera; later fixes only move the own-location
				// dot.
				if (isFirstLocation) {
					MapStatusUpdate msu = MapStatusUpdateFactory
							.newLatLng(new LatLng(location.getLatitude(),
									location.getLongitude()));
					mBaiduMap.animateMapStatus(msu);
					isFirstLocation = false;
				}
			}
		});

		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setScanSpan(1000);
		option.setIsNeedLocationPoiList(true);

		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	// 调整地图视角到指定位置
	private void addPoiLoction(LatLng location) {
		// Clearing removes member markers too, so only this place's marker shows until new member
		// packets arrive.
		mBaiduMap.clear();
		mPoliceMarkers.clear();
		showPoiDetailView(false);
		MarkerOptions options = new MarkerOptions().position(location).icon(
				mBitmap);
		mBaiduMap.addOverlay(options);
		MapStatus.Builder planBuilder = new MapStatus.Builder();
		planBuilder.target(location);
		// Zoom 18 is closer than the initial 15 set in onCreate.
		planBuilder.zoom(18);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory
				.newMapStatus(planBuilder.build()));
	}

	// 显示兴趣点的信息
	private void showPoiDetailView(boolean isShow) {
		if (isShow) {
			mPoiDetailView.setVisibility(View.VISIBLE);
		} else {
			mPoiDetailView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		GpsLocationManager.getInstance().removeOnGpsChangedListener(
				monGpsChangedListener);

		PTTRunTime.getInstance().removeUdpHandler(PersonGPSPacket.class.getSimpleName());
		// The unsubscribe runs on its own thread and reads only SessionState, so it can finish
		// after the activity is gone.
		unSubcribeGPS();
		mLocationClient.stop();
		if (mBaiduMap != null) {
			mBaiduMap.setMyLocationEnabled(false);
		}
		if (mMapView != null) {
			mMapView.onDestroy();
			mMapView = null;
		}
		if (mPoiSearch != null)
			mPoiSearch.destroy();

		UnRegistBroadcastReceiver();
		UnRegistAlarmManger();
		super.onDestroy();

	}

	@Override
	protected void onResume() {

		// The map view is given the activity's resume and pause so the map SDK follows the
		// activity lifecycle.
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
	}

	private void showPersonLocation(final PersonGPSPacket gps) {
		try {
			// Everything is skipped when no user is logged in, and packets about the user's own
			// account are skipped too.
			if (gps == null || SessionState.getInstance().getUserInfo() == null
					|| gps.getUserAccount().equals(
							SessionState.getInstance().getUserInfo()
									.getUserAccount()))
				return;
			
			// gpsTime is parsed as yyyyMMddHHmmss; a fix older than 1800*1000 ms is only logged,
			// and the point is still drawn. For example, a fix at 12:00:00 received at 12:31:00
			// gives 1,860,000 ms, which is more than 1,800,000, so the times are logged.
			if(gps.getGpsTime() != null){
				try {
					SimpleDateFormat gpsTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					Date date = gpsTimeFormat.parse(gps.getGpsTime());
					long gpsms = date.getTime();
					long nowms = System.currentTimeMillis();
					
					if(nowms - gpsms > 1800*1000){
						LogHelper.write(TAG, "location: time ms " 
								+gpsms + " " + nowms );
					}
					
				} catch (Exception e) {
					LogHelper.write(e.toString());
				}
			}
			
			
			double lat = gps.getLat();
			double lng = gps.getLng();
			// A zero or negative latitude or longitude drops the packet, so only positive
			// coordinates reach the map.
			if(lat <= 0 || lng <= 0){
				return;
			}
			
			LatLng latLng = new LatLng(lat,lng);
			// A known account's marker is moved. Otherwise a marker is built from the layout with
			// the member's display name, turned into a bitmap, added, and stored under the
			// account.
			if (mPoliceMarkers.containsKey(gps.getUserAccount())) {
				Marker m = mPoliceMarkers.get(gps.getUserAccount());
				m.setPosition(latLng);
			} else {
				// 定义Maker坐标点
				View marker = View.inflate(GroupLocationActivity.this,
						R.layout.layout_mapmark_user, null);
				TextView txtName =((TextView)marker.findViewById(R.id.textView_mapmark_name));
				txtName.setText(getPersonName(gps.getUserAccount()));
				BitmapDescriptor policeico = BitmapDescriptorFactory
						.fromView(marker);
				MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(
						policeico);
				Marker personMarker = (Marker) (mBaiduMap.addOverlay(markerOptions));
				mPoliceMarkers.put(gps.getUserAccount(), personMarker);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("showPersonLocation Error", e);
		}
	}

	private GpsChangeListener monGpsChangedListener = new GpsChangeListener() {

		@Override
		public void OnGpsChanged(MyLocation loc) {
			// currentCity changes only on a non-null city, so it keeps the last known value or the
			// default.
			if (loc.getCity() != null) {
				currentCity = loc.getCity();
				LogHelper.write("OnGpsChanged " + currentCity);
			}
			LogHelper.write("GroupLocationActivity","OnGpsChanged my-loc " + loc.getStreet() );
			onMyGPSChanged(loc);
		}
	};

	private OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
		@Override
		public void onGetPoiResult(PoiResult result) {
			// 获取POI检索结果
			// 关闭进度 Dialog
			ToastHelper.cancel();
			// A null result and not found are handled alike: the index is reset, overlays and
			// member markers are cleared, the panel is hidden and a toast is shown.
			if (result == null
					|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
				mLoadIndex = 0;
				mBaiduMap.clear();
				mPoliceMarkers.clear();
				showPoiDetailView(false);
				ToastHelper.show(GroupLocationActivity.this, "未找到结果", Toast.LENGTH_SHORT);
				return;
			}
			if (result.error == SearchResult.ERRORNO.NO_ERROR) {
				// 打开poi详情显示
				showPoiDetailView(true);
				mBaiduMap.clear();
				mPoliceMarkers.clear();
				// The overlay waits for the panel's layout so its measured height can serve as
				// bottom padding in zoomToFit, keeping markers above the panel. The listener
				// removes itself, so it runs once per result.
				mPoiDetailView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								PoiOverlayManager overlay = new PoiMarkerClickListener(
										mBaiduMap);
								mBaiduMap.setOnMarkerClickListener(overlay);
								overlay.setPoiResult(result);
								overlay.redraw();
								overlay.zoomToFit(50, 50, 50,
										mPoiDetailView.getMeasuredHeight());
								mPoiDetailView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}
						});
				// 兴趣点列表适配器
				mAllPoi = result.getAllPoi();
				PoiAdapter poiAdapter = new PoiAdapter(
						GroupLocationActivity.this, mAllPoi);
				poiAdapter
						.setOnGetChildrenLocationListener(new PoiAdapter.PoiLocationListener() {
							@Override
							public void onLocationClick(LatLng location) {
								addPoiLoction(location);
							}
						});
				mPoiList.setAdapter(poiAdapter);
			} else if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
				// 当输入关键字在本市没有找到，但在其他城市找到时，返回包含该关键字信息的城市列表
				String strInfo = "在";
				for (CityInfo cityInfo : result.getSuggestCityList()) {
					strInfo += cityInfo.city;
					strInfo += ",";
				}
				strInfo += "找到结果";
				ToastHelper.show(GroupLocationActivity.this, strInfo, Toast.LENGTH_LONG);
			}

		}

		@Override
		public void onGetPoiDetailResult(PoiDetailResult result) {
		}

		@Override
		public void onGetPoiIndoorResult(PoiIndoorResult arg0) {
		}

		@Override
		public void onGetPoiDetailResult(PoiDetailSearchResult arg0) {
		}
	};

	private void locationMe() {
		try {
			// Centers only when GpsLocationManager reports available and has a last fix; otherwise
			// the button does nothing.
			if (GpsLocationManager.getInstance().isAvailable()
					&& GpsLocationManager.getInstance().getLastLocation() != null) {
				MapStatusUpdate msu = MapStatusUpdateFactory
						.newLatLng(new LatLng(GpsLocationManager.getInstance()
								.getLastLocation().getLatitude(),
								GpsLocationManager.getInstance()
										.getLastLocation().getLongitude()));
				mBaiduMap.animateMapStatus(msu);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("GroupLocationActivvity.locationMe Error:", e);
		}
	}

	private void moveToMyLocationFirsttime() {
		// Does nothing when no fix has been recorded yet.
		if (GpsLocationManager.getInstance().getLastLocation() != null) {
			onMyGPSChanged(GpsLocationManager.getInstance().getLastLocation());
		}
	}

	private void onMyGPSChanged(MyLocation location) {
		try {
			// mMapView is null after onDestroy, so late GPS callbacks return here.
			if (location == null || mMapView == null)
				return;

			// 定位数据
			MyLocationData locData = new MyLocationData.Builder()
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			// 设置定位数据
			mBaiduMap.setMyLocationData(locData);
			// The first fix jumps with setMapStatus instead of animating.
			if (isFirstLoc) {
				isFirstLoc = false;
				MapStatusUpdate msu = MapStatusUpdateFactory
						.newLatLng(new LatLng(location.getLatitude(), location
								.getLongitude()));
				mBaiduMap.setMapStatus(msu);
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("GroupLocationActivity.onMyGPSChanged Error:", e);
		}
	}

	// 重写监听
	protected class PoiMarkerClickListener extends PoiOverlayManager {
		PoiMarkerClickListener(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public boolean onPoiClick(int index) {
			super.onPoiClick(index);
			PoiInfo poi = getPoiResult().getAllPoi().get(index);
			return true;
		}
	}

	/**
	 * Looks up a display name among the current group's persons. Returns "" when the session,
	 * group or person list is null, when no account matches, or when any exception occurs.
	 */
	private String getPersonName(final String userAccount) {
		try {
			if (SessionState.getInstance().getUserInfo() == null
					|| SessionState.getInstance().getUserInfo().getCurrentGroup() == null
					|| SessionState.getInstance().getUserInfo()
							.getCurrentGroup().GetPersons() == null)
				return "";

			for (PersonInfo info : SessionState.getInstance().getUserInfo()
					.getCurrentGroup().GetPersons()) {
				if (info.getUserAccount().equals(userAccount)) {
					return info.getName();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private void RegistBroadcastReceiver() {
		// The receiver instance is reused if it already exists.
		if (getgpsReceiver == null) {
			getgpsReceiver = new GroupGpsReceiver();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastGetGPSAction);
		registerReceiver(getgpsReceiver, filter);
	}

	private void UnRegistBroadcastReceiver() {
		// Unregisters only if a receiver was created.
		if (getgpsReceiver != null)
			unregisterReceiver(getgpsReceiver);
	}

	private void RegistAlarmManger() {
		try {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (alarmManager != null) {
				// 1000 * 20 = 20,000 ms between subscription refreshes.
				final long REPORT_INTERVAL = 1000 * 20;
				// The broadcast intent carries only the action, which matches the filter in
				// RegistBroadcastReceiver.
				pireportgps = PendingIntent.getBroadcast(this, 0, new Intent(
						BroadcastGetGPSAction), 0);
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + REPORT_INTERVAL, REPORT_INTERVAL,
						pireportgps);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void UnRegistAlarmManger() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Cancelling needs the PendingIntent stored when the alarm was scheduled; if none was
		// stored, nothing happens.
		if (alarmManager != null && pireportgps != null)
			alarmManager.cancel(pireportgps);
	}

	/**
	 * onReceive runs on the main thread when the alarm fires, and the send is handed to a
	 * background thread.
	 */
	class GroupGpsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				new Thread(new Runnable() {
					@Override
					public void run() {							
						sendGetGroupGPSPacket();
					}
				}).start();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks that the session has a current group, then sends the same subscribe packet as
	 * subcribeGPS from a further thread.
	 */
	private void sendGetGroupGPSPacket() {
		try {
			if (SessionState.getInstance().getUserInfo() == null
					|| SessionState.getInstance().getUserInfo()
							.getCurrentGroup() == null)
				return;

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						SubcribeGroupGPSPacket packet = new SubcribeGroupGPSPacket();
						packet.setGroupID(SessionState.getInstance()
								.getUserInfo().getCurrentGroup().getID());

						PTTRunTime.getInstance().sendPacket(packet);

					} catch (Exception e) {
						e.printStackTrace();
						LogHelper.writeException(
								"GroupLocationActivity.subcribeGPS Error", e);
					}
				}
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException(
					"GroupLocationActivity.sendGetGroupGPSPacket Error", e);
		}
	}

	private void sendpacket() {

	};

	/**
	 * Sends the first subscription after the map loads; the session and group checks run on the
	 * worker thread before the group ID is read.
	 */
	private void subcribeGPS() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (SessionState.getInstance().getUserInfo() == null
							|| SessionState.getInstance().getUserInfo()
									.getCurrentGroup() == null)
						return;

					SubcribeGroupGPSPacket packet = new SubcribeGroupGPSPacket();
					packet.setGroupID(SessionState.getInstance().getUserInfo()
							.getCurrentGroup().getID());

					PTTRunTime.getInstance().sendPacket(packet);

				} catch (Exception e) {
					e.printStackTrace();
					LogHelper.writeException(
							"GroupLocationActivity.subcribeGPS Error", e);
				}
			}
		}).start();

	}

	/**
	 * Does the same as subcribeGPS with the unsubscribe packet, and is called from onDestroy.
	 */
	private void unSubcribeGPS() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (SessionState.getInstance().getUserInfo() == null
							|| SessionState.getInstance().getUserInfo()
									.getCurrentGroup() == null)
						return;
					UnSubcribeGroupGPSPacket packet = new UnSubcribeGroupGPSPacket();
					packet.setGroupID(SessionState.getInstance().getUserInfo()
							.getCurrentGroup().getID());

					PTTRunTime.getInstance().sendPacket(packet);

				} catch (Exception e) {
					e.printStackTrace();
					LogHelper.writeException(
							"GroupLocationActivity.unSubcribeGPS Error", e);
				}
			}
		}).start();
	}
	
	/**
	 * Back starts MainActivity and then finishes this activity, which triggers the cleanup in
	 * onDestroy.
	 */
	@Override
	public void onBackPressed(){
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
