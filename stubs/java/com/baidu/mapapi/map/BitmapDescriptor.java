// Stand-in for the Baidu map SDK's BitmapDescriptor: names the marker icon (a resource id or a
// view); nothing is drawn, so getView (stand-in only) hands back the view a marker shows.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {
    final int resourceId;
    private final View view;

    BitmapDescriptor(int resourceId) {
        this(resourceId, null);
    }

    BitmapDescriptor(int resourceId, View view) {
        this.resourceId = resourceId;
        this.view = view;
    }

    public View getView() { return view; }
}
