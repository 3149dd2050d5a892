// Stand-in for the Baidu map SDK's BitmapDescriptor: names the marker icon (a resource id or a
// view); nothing is drawn.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
