package com.evrelin.main.support.poimap;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiChildrenInfo;
import com.baidu.mapapi.search.core.PoiDetailInfo;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

import evrelin.talkback.R;

/**
 * 为poi列表添加适配器
 */
public class PoiAdapter extends BaseAdapter implements ChildrenPoiAdapter.ChildLocationListener {
    private Context context;
    private List<PoiInfo> pois =null;
    private PoiLocationListener listener=null;
    public interface PoiLocationListener{
        void onLocationClick(LatLng locaton);
    }
    /**
     * The list is kept as given; getCount reads its size on every call, so callers must not pass
     * null.
     */
    public PoiAdapter(Context context, List<PoiInfo> pois){
        this.context=context;
        this.pois=pois;
    }
    @Override
    public int getCount() {
        return pois.size();
    }

    @Override
    public Object getItem(int position) {
        return pois.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    //这里去设置从adapter中去拿对应的view 和数据放到view中
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PoiViewHolder poiViewHolder=null;
        //没有可复用的view时加载布局并创建Holder
        if(convertView == null){
            poiViewHolder=new PoiViewHolder();
            convertView=View.inflate(context,R.layout.poi_item, null);
            poiViewHolder.nameView=(TextView) convertView.findViewById(R.id.poi_name);
            poiViewHolder.addressView=(TextView) convertView.findViewById(R.id.poi_address);
            poiViewHolder.childGrid = (GridView) convertView.findViewById(R.id.childer_poi_gridview);
            convertView.setTag(poiViewHolder);
        }else{
            poiViewHolder=(PoiViewHolder) convertView.getTag();
        }
        // Name and address get the fixed colour rgb(65,105,225) on every bind, so recycled rows
        // always show it.
        poiViewHolder.nameView.setText((pois.get(position)).getName());
        poiViewHolder.nameView.setTextColor(Color.rgb(65,105,225));
        poiViewHolder.addressView.setText((pois.get(position)).getAddress());
        poiViewHolder.addressView.setTextColor(Color.rgb(65,105,225));
        PoiDetailInfo poiDetailInfo = (pois.get(position)).getPoiDetailInfo();
        // The child grid shows only when detail info has a non-empty child list. Otherwise it is
        // set to GONE, so a recycled row never keeps the previous POI's children.
        if(poiDetailInfo != null && poiDetailInfo.getPoiChildrenInfoList() != null && poiDetailInfo.getPoiChildrenInfoList().size() > 0){
            poiViewHolder.childGrid.setVisibility(View.VISIBLE);
            List<PoiChildrenInfo> childInfo = poiDetailInfo.getPoiChildrenInfoList();
            // A new child adapter is built on every bind, with this adapter as its listener, so
            // child clicks reach the outer listener.
            ChildrenPoiAdapter childrenPoiAdapter=new ChildrenPoiAdapter(context,childInfo);
            childrenPoiAdapter.setOnGetChildrenLocationListener(this);
            poiViewHolder.childGrid.setAdapter(childrenPoiAdapter);
        }else {
            poiViewHolder.childGrid.setVisibility(View.GONE);
        }
        return convertView;
    }
    //定义Holder
    private static class PoiViewHolder{

        TextView nameView;
        TextView addressView;
        GridView childGrid;
    }

    /**
     * Forwards child-location clicks. A PoiLocationListener must be set before any child is
     * clicked.
     */
    @Override
    public void onLocationClick(LatLng location) {
        listener.onLocationClick(location);
    }

    public void setOnGetChildrenLocationListener(PoiLocationListener listener){
        this.listener=listener;
    }
}
