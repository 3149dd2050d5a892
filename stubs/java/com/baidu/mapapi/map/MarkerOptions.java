// Stand-in for the Baidu map SDK's MarkerOptions: position, icon and extra info of a marker.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private Bundle extraInfo;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }
    public MarkerOptions extraInfo(Bundle b) { extraInfo = b; return this; }

    @Override
    Overlay create() {
        return new Marker(position, icon, extraInfo);
    }
}
