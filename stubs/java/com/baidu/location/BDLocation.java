// Stand-in for the Baidu location SDK's BDLocation: one fix from android.location.LocationManager
// in the coordinate system the client asked for (bd09ll, gcj02 or wgs84), with locType 61 for GPS
// and 161 for network fixes. There is no reverse geocoding: city and street are null.
package com.baidu.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;
    private final double latitude, longitude, altitude;
    private final float speed, radius, direction;
    private final int locType, satelliteNumber;
    private final String time, coorType;
    private final Address address = new Address(null, null);

    BDLocation(Location l, double[] latLng, String coorType, int satellites) {
        latitude = latLng[0];
        longitude = latLng[1];
        altitude = l.getAltitude();
        speed = l.getSpeed() * 3.6f; // the Baidu SDK reports km/h
        radius = l.getAccuracy();
        direction = l.getBearing();
        locType = android.location.LocationManager.GPS_PROVIDER.equals(l.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
        satelliteNumber = satellites;
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(l.getTime() > 0 ? l.getTime() : System.currentTimeMillis()));
        this.coorType = coorType;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getAltitude() { return altitude; }
    public float getSpeed() { return speed; }
    public float getRadius() { return radius; }
    public float getDerect() { return direction; }
    public int getLocType() { return locType; }
    public int getSatelliteNumber() { return satelliteNumber; }
    public String getTime() { return time; }
    public String getCoorType() { return coorType; }
    public String getCity() { return address.city; }
    public Address getAddress() { return address; }

    @Override
    public String toString() {
        return "BDLocation[" + coorType + " " + latitude + "," + longitude + " type=" + locType + " radius=" + radius + " time=" + time + "]";
    }
}
