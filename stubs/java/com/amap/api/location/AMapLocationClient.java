// Stand-in for the Amap location SDK's AMapLocationClient: takes fixes from
// android.location.LocationManager (GPS and/or network provider by the option's mode, at the
// option's interval; once-location stops after the first), converts WGS-84 to GCJ-02 inside China
// with the Baidu location stand-in's conversion, and hands them to the listener as AMapLocation.
// Amap's addresses come from its online service; here, when the option asks for them, the nearest
// centre of a small city catalogue within RADIUS gives the city, its province and city code.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.baidu.location.LocationClient;

public class AMapLocationClient {
    // name, province, city code, centre latitude and longitude
    private static final String[][] CITIES = {
            {"北京市", "北京市", "010", "39.904", "116.407"},
            {"上海市", "上海市", "021", "31.230", "121.474"},
            {"成都市", "四川省", "028", "30.660", "104.066"},
            {"西安市", "陕西省", "029", "34.341", "108.940"}};
    private static final float RADIUS = 50000; // metres
    private final Context context;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;
    private final LocationListener androidListener = this::deliver;

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationOption(AMapLocationClientOption o) { option = o; }
    public void setLocationListener(AMapLocationListener l) { listener = l; }
    public boolean isStarted() { return started; }

    public void startLocation() {
        if (started) return;
        started = true;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        for (String p : providers()) {
            try {
                manager().requestLocationUpdates(p, option.interval, 0, androidListener, looper);
            } catch (Exception e) { // no permission or no such provider
                Log.w("AMapLocationClient", "requestLocationUpdates " + p + ": " + e);
            }
        }
    }

    public void stopLocation() {
        started = false;
        manager().removeUpdates(androidListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** The newest fix the providers have, or null. */
    public AMapLocation getLastKnownLocation() {
        Location best = null;
        for (String p : providers()) {
            try {
                Location l = manager().getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (Exception e) {
                Log.w("AMapLocationClient", "getLastKnownLocation " + p + ": " + e);
            }
        }
        return best == null ? null : convert(best);
    }

    private String[] providers() {
        if (option.mode == AMapLocationClientOption.AMapLocationMode.Battery_Saving) return new String[]{LocationManager.NETWORK_PROVIDER};
        if (option.mode == AMapLocationClientOption.AMapLocationMode.Device_Sensors) return new String[]{LocationManager.GPS_PROVIDER};
        return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void deliver(Location l) {
        if (option.once) stopLocation();
        if (listener != null) listener.onLocationChanged(convert(l));
    }

    private AMapLocation convert(Location l) {
        double lat = l.getLatitude(), lng = l.getLongitude();
        String[] city = null;
        float[] d = new float[1];
        float nearest = RADIUS;
        for (String[] c : option.needAddress ? CITIES : new String[0][]) {
            Location.distanceBetween(lat, lng, Double.parseDouble(c[3]), Double.parseDouble(c[4]), d);
            if (d[0] < nearest) {
                nearest = d[0];
                city = c;
            }
        }
        return new AMapLocation(l, LocationClient.outOfChina(lat, lng) ? new double[]{lat, lng} : LocationClient.wgsToGcj(lat, lng), city);
    }
}
