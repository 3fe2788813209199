/*
 * Binds each BluetoothDeviceInfo in the inherited items list to a row showing its name and
 * address, and reuses recycled rows through a ViewHolder kept in the view's tag.
 */
package com.ct.xb.idcardscan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ct.xiaobai.R;
import com.ct.xb.lib.adapter.BaseListAdapter;

/**
 * 该类适配扫描出的蓝牙设备列表
 */
public class DeviceListAdapter extends BaseListAdapter<BluetoothDeviceInfo> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = null;
        // A fresh row is inflated and its two text views are looked up once; recycled rows skip
        // findViewById by reading the holder back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.view_findbluetooth_item, null);
            holder.addressView = (TextView) view.findViewById(R.id.bluetooth_address);
            holder.nameView = (TextView) view.findViewById(R.id.bluetooth_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        // The position indexes the inherited items list directly.
        BluetoothDeviceInfo device = items.get(position);
        holder.addressView.setText(device.getAddress());
        holder.nameView.setText(device.getName());
        return view;
    }
    
    private class ViewHolder {
        TextView nameView;
        TextView addressView;
    }
}
