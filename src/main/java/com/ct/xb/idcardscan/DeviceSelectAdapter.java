/*
 * Lists device models with display names from two parallel arrays and marks the model currently
 * stored in UserSession. setDevices supplies the arrays. getView colors the stored model's row and
 * shows its check image. selectDevice stores the tapped row's model in upper case and redraws the
 * list so the highlight moves.
 */
package com.ct.xb.idcardscan;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ct.xiaobai.R;
import com.ct.xb.common.util.Logger;
import com.ct.xb.common.util.UserSession;

/**
 * 设备型号选择列表的适配器
 */
public class DeviceSelectAdapter extends BaseAdapter {
    
    /**
     * Parallel to names: index i of each array describes the same row. getCount follows models
     * alone, so names must be at least as long.
     */
    private String[] models;
    private String[] names;
    
    @Override
    public int getCount() {
        return models == null ? 0 : models.length;
    }

    @Override
    public Object getItem(int position) {
        return getModelAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setDevices(String[] models, String[] names) {
        // A null array in either argument keeps the previous data and skips the refresh.
        if (models == null || names == null)
            return;
        this.models = models;
        this.names = names;
        this.notifyDataSetChanged();
    }

    public String getModelAt(int position) {
        // Returns null before setDevices has run; an out-of-range position throws
        // ArrayIndexOutOfBoundsException.
        return models == null ? null : models[position];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        Context context = parent.getContext();
        ViewHolder viewHolder;
        View view;
        
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view =  LayoutInflater.from(context).inflate(R.layout.view_deviceselect_item, null);
            viewHolder.modelView = (TextView) view.findViewById(R.id.deviceselect_model);
            viewHolder.nameView = (TextView) view.findViewById(R.id.deviceselect_name);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.deviceselect_select_img);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        
        viewHolder.modelView.setText(models[position]);
        viewHolder.nameView.setText(names[position]);
        
        //获取当前设置的模块型号
        String model = UserSession.getDeviceModel();
        // The match is exact and case-sensitive against the row's text, so a stored "ABC"
        // highlights a row reading "ABC" but not one reading "abc".
        if (!TextUtils.isEmpty(model) && TextUtils.equals(viewHolder.modelView.getText(), model)) {//已选型号
            viewHolder.modelView.setTextColor(context.getResources().getColor(R.color.golden_yellow));
            viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.golden_yellow));
            viewHolder.imageView.setVisibility(View.VISIBLE);
        } else {
            // Recycled rows may still carry the highlight colors and the visible image, so the
            // unselected branch resets all three.
            viewHolder.modelView.setTextColor(context.getResources().getColor(android.R.color.black));
            viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.color_tv_gray));
            viewHolder.imageView.setVisibility(View.GONE);
        }
        
        return view;
    }
    
    static class ViewHolder {
        TextView modelView;
        TextView nameView;
        ImageView imageView;
    }
    
    //选择模块
    public void selectDevice(int position) {
    	//设置模块型号
        UserSession.setDeviceModel(getModelAt(position).toUpperCase());
        Logger.log(getModelAt(position).toUpperCase());
        // Redrawing re-runs getView, so the old row loses the highlight and the new row gains it.
        DeviceSelectAdapter.this.notifyDataSetChanged();
    }

}
