// Stand-in for the Baidu location SDK's LocationClient: takes fixes from
// android.location.LocationManager (GPS and/or network provider by the option's mode, with
// requestLocationUpdates at the option's interval), converts WGS-84 to the requested gcj02 or
// bd09ll coordinates inside China as the SDK does, and hands them to the registered listeners as
// BDLocation. An interval under 1000 ms means one fix, as in the SDK.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final List<Object> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private BDLocation last;
    private final LocationListener androidListener = new LocationListener() {
        @Override public void onLocationChanged(Location l) { deliver(l); }
        @Override public void onStatusChanged(String p, int s, Bundle b) { }
        @Override public void onProviderEnabled(String p) { }
        @Override public void onProviderDisabled(String p) { }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDAbstractLocationListener l) { listeners.add(l); }
    public void registerLocationListener(BDLocationListener l) { listeners.add(l); }
    public void setLocOption(LocationClientOption o) { option = o; }
    public LocationClientOption getLocOption() { return option; }
    public boolean isStarted() { return started; }

    public void start() {
        if (started) return;
        started = true;
        LocationManager lm = manager();
        if (lm == null) return;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        for (String p : providers()) {
            try {
                lm.requestLocationUpdates(p, Math.max(option.scanSpan, 1000), 0, androidListener, looper);
            } catch (Exception e) { // no permission or no such provider
                Log.w("LocationClient", "requestLocationUpdates " + p + ": " + e);
            }
        }
    }

    public void stop() {
        started = false;
        LocationManager lm = manager();
        if (lm != null) lm.removeUpdates(androidListener);
    }

    /** Delivers the newest fix the providers already have; 0 when asked while started, 1 otherwise. */
    public int requestLocation() {
        if (!started) return 1;
        Location l = lastAndroidFix();
        if (l != null) deliver(l);
        return 0;
    }

    public BDLocation getLastKnownLocation() {
        if (last != null) return last;
        Location l = lastAndroidFix();
        return l == null ? null : convert(l);
    }

    private List<String> providers() {
        List<String> ps = new ArrayList<>();
        LocationClientOption.LocationMode m = option.mode;
        if (m != LocationClientOption.LocationMode.Battery_Saving && (option.openGps || m == LocationClientOption.LocationMode.Device_Sensors))
            ps.add(LocationManager.GPS_PROVIDER);
        if (m != LocationClientOption.LocationMode.Device_Sensors)
            ps.add(LocationManager.NETWORK_PROVIDER);
        return ps;
    }

    private Location lastAndroidFix() {
        LocationManager lm = manager();
        Location best = null;
        if (lm == null) return null;
        for (String p : providers()) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (Exception e) {
                Log.w("LocationClient", "getLastKnownLocation " + p + ": " + e);
            }
        }
        return best;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void deliver(Location l) {
        BDLocation bd = convert(l);
        last = bd;
        if (option.scanSpan < 1000) stop();
        for (Object o : new ArrayList<>(listeners)) {
            if (o instanceof BDLocationListener) ((BDLocationListener) o).onReceiveLocation(bd);
            else ((BDAbstractLocationListener) o).onReceiveLocation(bd);
        }
    }

    private BDLocation convert(Location l) {
        double[] p = {l.getLatitude(), l.getLongitude()};
        String type = option.coorType == null ? "gcj02" : option.coorType;
        if (!outOfChina(p[0], p[1]) && !"wgs84".equalsIgnoreCase(type)) {
            p = wgsToGcj(p[0], p[1]);
            if (type.startsWith("bd09")) p = gcjToBd(p[0], p[1]);
        }
        Bundle extras = l.getExtras();
        return new BDLocation(l, p, type, extras == null ? 0 : extras.getInt("satellites", 0));
    }

    // WGS-84 -> GCJ-02 -> BD-09, the published conversion formulas (the first two used by the Amap stand-in too).
    public static boolean outOfChina(double lat, double lon) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    public static double[] wgsToGcj(double lat, double lon) {
        double a = 6378245.0, ee = 0.00669342162296594323, x = lon - 105.0, y = lat - 35.0, pi = Math.PI;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        double rad = lat / 180.0 * pi, magic = 1 - ee * Math.sin(rad) * Math.sin(rad), sq = Math.sqrt(magic);
        dLat = dLat * 180.0 / ((a * (1 - ee)) / (magic * sq) * pi);
        dLon = dLon * 180.0 / (a / sq * Math.cos(rad) * pi);
        return new double[]{lat + dLat, lon + dLon};
    }

    private static double[] gcjToBd(double lat, double lon) {
        double xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * xPi);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * xPi);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }
}
