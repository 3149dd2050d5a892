// Stand-in for the Baidu search SDK's PoiChildrenInfo: a sub-point (gate, exit) of a POI.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiChildrenInfo {
    private String showName;
    private LatLng location;

    public String getShowName() { return showName; }
    public LatLng getLocation() { return location; }
    public void setShowName(String s) { showName = s; }
    public void setLocation(LatLng l) { location = l; }
}
