/*
 * Tracks the device position through Android's LocationManager and publishes it in two ways: the
 * static lastLocation/lastLocationTime pair, and a callback to an optional GpsChangeListener. The
 * constructor only builds the LocationListener. start() fetches the system service, seeds
 * lastLocation from the best provider's cached fix and registers for GPS updates, while stop()
 * unregisters and drops the manager. Between the two, position updates and provider enable/disable
 * events arrive in the inner listener, which rewrites the shared static fields. getLastLocation()
 * reads the provider cache instead of those fields, so it returns null between stop() and the next
 * start().
 */
package com.evrelin.main.location;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.widget.Toast;

import com.evrelin.core.AppConfig;
import com.evrelin.main.listener.GpsChangeListener;
import com.evrelin.util.LogHelper;

import java.util.Iterator;

public class GpsLocationManager implements GpsLocationSource {

    /**
     * Static, so every instance and every reader share one value; start(), onLocationChanged and
     * onProviderEnabled set it, and onProviderDisabled clears it to null.
     */
    public static MyLocation lastLocation = null;
    /**
     * Wall-clock millis of the last callback refresh, with 0 meaning none; start() seeds
     * lastLocation without touching this, and stop() resets it to 0.
     */
    public static long lastLocationTime = 0L;

    private Context context;
    /**
     * Null until start() and again after stopUpdates(); getBestProvider() needs it whenever no
     * provider has been cached yet.
     */
    private LocationManager locationManager = null;
    private LocationListener locationListener;
    /**
     * Guards start() so a second call does not register the listener again; only stop() clears it.
     */
    private boolean started = false;

    private GpsChangeListener gpsChangedListener ;

    /**
     * Once non-null it is reused even across stop() and start(), because nothing shown resets it.
     */
    private String bestProvider = null;

    public GpsLocationManager(Context context) {
        super();
        this.context = context;
        initListener();
    }

    private void initListener() {
        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                try {
                    if (location != null) {
                        LogHelper.write("GpsLocation", "gps new location lat: " + location.getLatitude() + " lng: " + location.getLongitude() );

                        lastLocation = new MyLocation(location);
                        // Records the time of receipt from System.currentTimeMillis(), not the fix
                        // time carried inside the Location.
                        lastLocationTime = System.currentTimeMillis();
                        // The listener runs after both static fields are updated, so a listener
                        // that reads them sees the new fix; anything it throws is caught below and
                        // only logged.
                        if(gpsChangedListener !=null)
                            gpsChangedListener.OnGpsChanged(lastLocation);
                    } else {
                        LogHelper.write("GPS onReceiveLocation!GPS is null");
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.writeException("GPSLocationManager.onLocationChanged Error", e);
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                try {
                    // Disabling the provider invalidates the shared fix and its timestamp before
                    // the user is told to turn positioning back on.
                    lastLocation = null;
                    lastLocationTime = 0l;
                    Toast.makeText(
                            context,
                            "卫星定位功能被禁用，将无法定位。请开启！",
                            Toast.LENGTH_LONG).show();
                    LogHelper.write("卫星定位功能被禁用，将无法定位。请开启！");
                }  catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.writeException("GPSLocationManager.onProviderDisabled Error", e);
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                try {
                    // Reseeds the shared fix from the re-enabled provider's cache; with an empty
                    // cache the old values stay, which after a disable means null and 0.
                    Location location = locationManager
                            .getLastKnownLocation(provider);
                    if (location != null) {
                        lastLocation = new MyLocation(location);
                        lastLocationTime = System.currentTimeMillis();
                    }
                    Toast.makeText(
                            context,
                            "卫星定位功能启用成功！",
                            Toast.LENGTH_LONG).show();
                    LogHelper.write("卫星定位功能启用成功");
                }  catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.writeException("GPSLocationManager.onProviderEnabled Error", e);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // AVAILABLE logs nothing, only the two outage states are written to the log, and
                // any other status code matches no case.
                switch (status) {
                    case LocationProvider.AVAILABLE:
                        break;
                    case LocationProvider.OUT_OF_SERVICE:
                        LogHelper.write("当前GPS状态为服务区外状态.");
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        LogHelper.write("当前GPS状态为暂时不可用.");
                        break;
                }
            }
        };
    }

    /**
     * Asks once for fine, high-accuracy fixes with altitude, bearing and speed at low power, and
     * the true argument limits the choice to enabled providers. A null answer is not cached, so
     * the next call asks again: with every provider off it returns null now and a name after one
     * is enabled.
     */
    private String getBestProvider() {
        if (bestProvider == null) {
            Criteria cri = new Criteria();
            cri.setAccuracy(Criteria.ACCURACY_FINE);
            cri.setAltitudeRequired(true);
            cri.setBearingRequired(true);
            cri.setBearingAccuracy(Criteria.ACCURACY_HIGH);
            cri.setCostAllowed(true);
            cri.setPowerRequirement(Criteria.POWER_LOW);
            cri.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
            cri.setHorizontalAccuracy(android.location.Criteria.ACCURACY_HIGH);
            cri.setSpeedRequired(true);
            cri.setVerticalAccuracy(Criteria.ACCURACY_HIGH);

            bestProvider = locationManager.getBestProvider(cri, true);
        }
        return bestProvider;
    }

    /**
     * Unregisters the listener and nulls the manager; a second call does nothing because
     * locationManager is already null. It leaves started untouched, so only stop() lets start()
     * run again.
     */
    public void stopUpdates() {
        if (locationManager != null) {
            if (locationListener != null)
                locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }

    /**
     * Logs GPS engine events; the satellite case queries the manager for the current GpsStatus, so
     * it needs locationManager non-null when that event arrives.
     */
    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    LogHelper.write("GPS第一次定位");
                    break;

                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    LogHelper.write("卫星状态改变:");
                    GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                    int maxSatellites = gpsStatus.getMaxSatellites();

                    Iterator<GpsSatellite> satellites = gpsStatus.getSatellites().iterator();
                    int count = 0;
                    // The loop stops once count passes maxSatellites, so the logged figure is
                    // capped at maxSatellites + 1: with 12 allowed and 20 reported it logs 13.
                    while (satellites.hasNext() && count <= maxSatellites) {
                        GpsSatellite satellite = satellites.next();
                        count++;
                    }
                    LogHelper.write("搜索到：" + count + "颗卫星球");
                    break;

                case GpsStatus.GPS_EVENT_STARTED:
                    LogHelper.write("GPS定位启动");
                    break;

                case GpsStatus.GPS_EVENT_STOPPED:
                    LogHelper.write("GPS定位结束");
                    break;
            }
        }
    };


    @Override
    public void start() {
        if (started)
            return;

        // Fetched on each start because stopUpdates() nulls it.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Null when no enabled provider matches the criteria; the cached-fix lookup is then
        // skipped, but GPS updates are still requested below.
        String provider = getBestProvider();
        Location lastLoc = provider == null ? null : locationManager.getLastKnownLocation(provider);
        if (lastLoc != null) {
            lastLocation = new MyLocation(lastLoc);
        }

        // 定位间隔取自配置（秒），最小距离0米
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, AppConfig.getGpsReportInterval() * 1000, 0, locationListener);

        // Set only after registration returns, so if requestLocationUpdates throws, started stays
        // false and a later start() tries again.
        started = true;
    }

    @Override
    public void stop() {
        stopUpdates();
        started = false;
        // Only the timestamp is reset; lastLocation keeps its last value after stop().
        lastLocationTime = 0l;
    }

    @Override
    public MyLocation getLastLocation() {
        // Reads the provider cache on every call and returns a new MyLocation, not the static
        // lastLocation. Returns null when nothing is cached or when updates are not started.
        if (locationManager == null || getBestProvider() == null)
            return null;
        Location location = locationManager
                .getLastKnownLocation(getBestProvider());
        if (location == null) {
            return null;
        } else {
            return new MyLocation(location);
        }
    }

    @Override
    public void setOnGpsChangedListener(GpsChangeListener listener)
    {
        // Replaces any earlier listener, and null turns callbacks off because onLocationChanged
        // checks for it.
        gpsChangedListener =listener;
    }
}
