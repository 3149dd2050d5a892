// Stand-in for the Amap location SDK's AMapLocation: one fix from android.location.LocationManager,
// in GCJ-02 inside China, with error code 0, location type 1 for GPS and 6 for network fixes, and
// the address that the stand-in client's city catalogue gives (all null far from every city).
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {
    private final String[] city; // name, province, city code

    AMapLocation(Location l, double[] latLng, String[] city) {
        super(l);
        setLatitude(latLng[0]);
        setLongitude(latLng[1]);
        this.city = city == null ? new String[3] : city;
    }

    public int getErrorCode() { return 0; }
    public String getErrorInfo() { return "success"; }
    public int getLocationType() { return LocationManager.GPS_PROVIDER.equals(getProvider()) ? 1 : 6; }
    public String getCountry() { return city[0] == null ? null : "中国"; }
    public String getProvince() { return city[1]; }
    public String getCity() { return city[0]; }
    public String getCityCode() { return city[2]; }
    public String getStreet() { return null; }
    public int getSatellites() { return getExtras() == null ? 0 : getExtras().getInt("satellites", 0); }
}
