// Stand-in for the Baidu map SDK's Marker: a point overlay with its position, icon and extra info.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private LatLng position;
    private final BitmapDescriptor icon;
    private final Bundle extraInfo;

    Marker(LatLng position, BitmapDescriptor icon, Bundle extraInfo) {
        this.position = position;
        this.icon = icon;
        this.extraInfo = extraInfo;
    }

    public void setPosition(LatLng p) { position = p; }
    public LatLng getPosition() { return position; }
    public Bundle getExtraInfo() { return extraInfo; }
    public BitmapDescriptor getIcon() { return icon; }
}
