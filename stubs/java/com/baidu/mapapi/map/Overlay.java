// Stand-in for the Baidu map SDK's Overlay: one item the stand-in BaiduMap holds; remove() takes it
// off the map.
package com.baidu.mapapi.map;

public abstract class Overlay {
    BaiduMap map;

    public void remove() {
        if (map != null) map.overlays.remove(this);
        map = null;
    }
}
