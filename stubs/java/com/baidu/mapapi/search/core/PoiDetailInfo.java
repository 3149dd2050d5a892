// Stand-in for the Baidu search SDK's PoiDetailInfo: the sub-points of a POI.
package com.baidu.mapapi.search.core;

import java.util.List;

public class PoiDetailInfo {
    private List<PoiChildrenInfo> children;

    public List<PoiChildrenInfo> getPoiChildrenInfoList() { return children; }
    public void setPoiChildrenInfoList(List<PoiChildrenInfo> l) { children = l; }
}
