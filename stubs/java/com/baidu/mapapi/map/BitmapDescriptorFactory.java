// Stand-in for the Baidu map SDK's BitmapDescriptorFactory: makes icon descriptors; the map
// stand-in draws nothing, so a view icon is not rendered.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }

    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor(0, view);
    }
}
