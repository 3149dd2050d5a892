/*
 * Base for list adapters that holds a context and the caller's list of items; subclasses supply
 * the row views. A null list counts as empty, and each item's id is its position.
 */
package com.evrelin.main.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    public Context context;
    public List<T> items;

    public BaseListAdapter(Context context, List<T> data) {
        this.context = context;
        this.items = data;
    }

    @Override
    public int getCount() {
        return (null == items) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
