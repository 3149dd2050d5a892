package com.evrelin.main.support.poimap;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

import evrelin.talkback.R;

/**
 * 创建利用poi 绘制覆盖物的子类
 */



public class PoiOverlayManager extends OverlayManager {

    // 保存一份poi信息，在处理覆盖物点击事件时根据poi index来获取相关poi 信息
    private PoiResult poiResult = null;

    public PoiOverlayManager(BaiduMap baiduMap) {
        super(baiduMap);
    }

    public void setPoiResult(PoiResult result) {
        this.poiResult = result;
    }

    @Override
    public final List<OverlayOptions> buildOverlayOptions() {
        // Returning null here makes redraw draw nothing new.
        if (poiResult == null || poiResult.getAllPoi() == null) {
            return null;
        }

        List<OverlayOptions> markerList = new ArrayList<OverlayOptions>();

        int poiCount = 0;
        // At most 10 markers are built. POIs without a location are skipped and do not count
        // toward the ten.
        for (int i = 0; i < poiResult.getAllPoi().size() && poiCount < 10; i++) {
            if (poiResult.getAllPoi().get(i).location == null) {
                 continue;
            }
            poiCount++;
            Bundle pios=new Bundle();
            // The index refers to getAllPoi(), not the marker count. If POI 0 has no location, the
            // first marker carries index 1.
            pios.putInt("index", i);

            markerList.add(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marka))
                    .extraInfo(pios)
                    .position(poiResult.getAllPoi().get(i).location));
        }
        return markerList;
    }
    public PoiResult getPoiResult(){return poiResult;}

    @Override
    public final boolean onMarkerClick(Marker marker) {
        // Markers this manager did not add are ignored, and false lets other handlers see the
        // click.
        if (!overlays.contains(marker)) {
            return false;
        }
        if (marker.getExtraInfo() != null) {
            int index = marker.getExtraInfo().getInt("index");
            return onPoiClick(index);
        }

        return false;
    }

    /**
     * The default handles nothing. Index points into getPoiResult().getAllPoi(); override to react
     * and return true.
     */
    public boolean onPoiClick(int index) {

        return false;
    }

    /**
     * Polyline clicks are never handled here.
     */
    @Override
    public boolean onPolylineClick(Polyline arg0) {
        return false;
    }

}
