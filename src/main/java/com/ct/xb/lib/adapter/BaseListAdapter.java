/*
 * Base list adapter backed by a List the caller supplies, leaving getView to subclasses. A missing
 * list counts as empty, and each item's id is its position.
 */
package com.ct.xb.lib.adapter;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected List<T> items=null;


    @Override
    public int getCount() {
        return items==null?0:items.size();
    }

    @Override
    public T getItem(int position) {
        // A position at or past the end returns null instead of throwing.
        return (items!=null&&items.size()>position)?items.get(position):null;
    }

    /**
     * 设置/更新数据并刷新列表
     */
    public void setItems(List<T> items){
        // Null is ignored, so the previous list stays and no refresh happens. The list is stored
        // by reference, so later changes to it show up after the next notify.
        if(items!=null){
            this.items=items;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


}
