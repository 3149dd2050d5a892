package com.evrelin.main.support.poimap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiChildrenInfo;

import java.util.List;

import evrelin.talkback.R;

/**
 * Lists the child POIs of one result by name. Clicking a name passes that child's location to the
 * listener.
 */
public class ChildrenPoiAdapter extends BaseAdapter {
    private Context context;
    private List<PoiChildrenInfo> poiChildren=null;
    public static interface ChildLocationListener{
        public void onLocationClick(LatLng locaton);
    }
    /**
     * The list is kept as given, not copied. A null list makes getCount throw.
     */
    public ChildrenPoiAdapter(Context context,List<PoiChildrenInfo> list){
        this.context=context;
        poiChildren=list;
    }
    @Override
    public int getCount(){
        return poiChildren.size();
    }

    @Override
    public Object getItem(int position) {
        return poiChildren.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder=null;
        // The holder keeps the name view, so recycled rows skip findViewById.
        if(convertView == null){
            viewHolder=new ViewHolder();
            convertView=View.inflate(context,R.layout.children_poi_item,null);
            viewHolder.nameView=(TextView) convertView.findViewById(R.id.children_poi_name);
            convertView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder) convertView.getTag();
        }
        viewHolder.nameView.setText((poiChildren.get(position)).getShowName());
        // A fresh click listener is set on every bind, so a recycled row reports the position it
        // was last bound to. setOnGetChildrenLocationListener must be called before the first
        // click.
        viewHolder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PoiChildrenInfo poiChildrenInfo=poiChildren.get(position);
                listener.onLocationClick(poiChildrenInfo.getLocation());
            }
        });
        return convertView;
    }
    private static class ViewHolder{
        TextView nameView;
    }

    private  ChildLocationListener listener;
    public void setOnGetChildrenLocationListener(ChildLocationListener listener){
        this.listener=listener;
    }
}
