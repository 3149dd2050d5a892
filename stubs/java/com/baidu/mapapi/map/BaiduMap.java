// Stand-in for the Baidu map SDK's BaiduMap: keeps the map status, the my-location point and the
// overlays (markers) the code adds, and reports the map as loaded right away. Nothing is drawn,
// so no click or marker-click ever happens.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnMapClickListener { void onMapClick(LatLng point); void onMapPoiClick(MapPoi poi); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnPolylineClickListener { boolean onPolylineClick(Polyline polyline); }

    final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);
    private MyLocationData myLocation;
    private boolean myLocationEnabled;
    private OnMapClickListener clickListener;
    private OnMarkerClickListener markerClickListener;

    BaiduMap() {
    }

    public void setMapStatus(MapStatusUpdate u) { status = u.applyTo(status); }
    public void animateMapStatus(MapStatusUpdate u) { setMapStatus(u); }
    public MapStatus getMapStatus() { return status; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setMyLocationData(MyLocationData d) { myLocation = d; }
    public MyLocationData getLocationData() { return myLocation; }
    public void setOnMapClickListener(OnMapClickListener l) { clickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback cb) {
        if (cb != null) new Handler(Looper.getMainLooper()).post(cb::onMapLoaded);
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.create();
        o.map = this;
        overlays.add(o);
        return o;
    }

    public List<Marker> getMarkersInBounds(com.baidu.mapapi.model.LatLngBounds b) {
        List<Marker> l = new ArrayList<>();
        for (Overlay o : overlays) {
            if (!(o instanceof Marker)) continue;
            LatLng p = ((Marker) o).getPosition();
            if (p.latitude <= b.northeast.latitude && p.latitude >= b.southwest.latitude
                    && p.longitude <= b.northeast.longitude && p.longitude >= b.southwest.longitude) l.add((Marker) o);
        }
        return l;
    }

    public void clear() {
        for (Overlay o : overlays) o.map = null;
        overlays.clear();
    }
}
