// Stand-in for the Baidu map SDK's MapView: a plain ViewGroup that draws no map. Like the SDK's
// view it holds two child views (logo and zoom controls, both empty here), which the code may
// remove, and owns one BaiduMap that keeps the map state.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new View(context)); // logo
        addView(new View(context)); // zoom controls
    }

    public BaiduMap getMap() { return map; }
    public void setScaleControlPosition(Point p) { }
    public void onResume() { }
    public void onPause() { }
    public void onDestroy() { map.clear(); }
}
