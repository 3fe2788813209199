/*
 * Adapter for the home grid. It keeps the caller's list as the base adapter's items and, per
 * position, reuses the recycled cell or inflates a new one, then sets its name from sceneName. The
 * list reference is stored, not copied.
 */
package com.ct.xb.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ct.xb.common.http.response.GetHomePagePermissionsResponse;
import com.ct.xb.lib.adapter.BaseListAdapter;
import com.ct.xiaobai.R;

import java.util.List;

/**
 * The home grid: one cell per scene the user may open (its name; the icon is a placeholder).
 */
public class PermissionAdapter extends BaseListAdapter<GetHomePagePermissionsResponse> {
    private final Context context;

    public PermissionAdapter(Context context, List<GetHomePagePermissionsResponse> permissions) {
        this.context = context;
        this.items = permissions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the AdapterView adds the cell itself. parent is passed
            // only so the item root's layout params are built for it.
            convertView = LayoutInflater.from(context).inflate(R.layout.view_permission_item, parent, false);
        }
        TextView nameView = (TextView) convertView.findViewById(R.id.permission_name_tv);
        nameView.setText(items.get(position).sceneName);
        return convertView;
    }
}
