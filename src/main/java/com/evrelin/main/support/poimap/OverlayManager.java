package com.evrelin.main.support.poimap;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 *  基类
 */

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener, BaiduMap.OnPolylineClickListener {

    BaiduMap map = null;

    private List<OverlayOptions> pendingOptions = null;

    List<Overlay> overlays = null;

     /**
      * map may be null; then redraw, removeOverlays and zoomToFit all do nothing.
      */
     public OverlayManager(BaiduMap map) {
        this.map = map;
        if (pendingOptions == null) {
            pendingOptions = new ArrayList<>();
        }

        if (overlays == null) {
            overlays = new ArrayList<>();
        }
    }

    public abstract List<OverlayOptions> buildOverlayOptions();

    /**
     * Old overlays are removed before the new options are added. buildOverlayOptions is called
     * twice, and only the second result is drawn.
     */
    public final void redraw() {
         if (map == null) {
            return;
        }

        this.removeOverlays();

        if (buildOverlayOptions() != null) {
            pendingOptions.addAll(buildOverlayOptions());
        }
        for (OverlayOptions options : pendingOptions) {
            overlays.add(map.addOverlay(options));
        }
    }

    /**
     * 清除所有的覆盖物
     */
    public final void removeOverlays() {
         if (map == null) {
            return;
        }

        // Overlays leave the map and both lists are emptied, so the next redraw starts from
        // nothing.
        for (Overlay overlay : overlays) {
            overlay.remove();
        }
        pendingOptions.clear();
        overlays.clear();
    }

    /**
     * 缩放地图，使所有Overlay都在合适的视野内<p>
     * 注： 该方法只对Marker类型的overlay有效
     */
    public void zoomToFit(int left,int right,int up,int downO) {
         if (map == null) {
            return;
        }
        // With no overlays the view is left unchanged. Only Marker positions feed the bounds.
        if (overlays.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Overlay overlay : overlays) {
                // polyline 中的点可能太多，只按marker 缩放
                if (overlay instanceof Marker) {
                    builder.include(((Marker) overlay).getPosition());
                }
            }
            map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build(),left,right,up,downO));
        }
    }

}
