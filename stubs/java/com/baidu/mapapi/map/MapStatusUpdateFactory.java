// Stand-in for the Baidu map SDK's MapStatusUpdateFactory. Fitting bounds centres the map on
// them; with nothing drawn the zoom is left as it is.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdateFactory {
    public static MapStatusUpdate zoomTo(float zoom) { return new MapStatusUpdate(null, zoom); }
    public static MapStatusUpdate newLatLng(LatLng p) { return new MapStatusUpdate(p, null); }
    public static MapStatusUpdate newMapStatus(MapStatus s) { return new MapStatusUpdate(s.target, s.zoom); }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds b, int left, int top, int right, int bottom) {
        return new MapStatusUpdate(b.getCenter(), null);
    }
}
