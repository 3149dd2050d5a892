/*
 * Abstract list adapter that keeps a caller-supplied context and list, answers count, item and id
 * queries from that list, and leaves building each row view to subclasses.
 */
package com.evrelin.main.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class MyBaseAdapter<T> extends BaseAdapter {
    public List<T> mAdapterDatas;
    public Context mContext;

    public MyBaseAdapter(Context context, List<T> sourcelist) {
        this.mContext = context;
        this.mAdapterDatas = sourcelist;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows rather than failing.
        return mAdapterDatas == null ? 0 : mAdapterDatas.size();
    }

    @Override
    public Object getItem(int position) {
        // Reads straight from the list, so position must lie in 0 to getCount() minus one.
        return mAdapterDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);
}
