/*
 * Renders each OrderStatus as one row that shows its value text, for the filter screen's spinner.
 */
package com.ct.xb.goods.order.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ct.xiaobai.R;
import com.ct.xb.common.mode.OrderStatus;
import com.ct.xb.lib.adapter.BaseListAdapter;

public class OrderStatusAdapter extends BaseListAdapter<OrderStatus> {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row brings its holder in its tag, so the layout is inflated and the text view
		// looked up only once for each row view.
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.view_order_status, null);
			holder.text = (TextView) convertView.findViewById(R.id.tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OrderStatus status = items.get(position);
		holder.text.setText(status.value);
		return convertView;
	}

	private class ViewHolder {
		TextView text;
	}

}
