/*
 * List adapter that shows each notice's title in a view_notice_item row, reusing recycled rows
 * through a ViewHolder kept in the row's tag.
 */
package com.ct.xb.notice.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ct.xiaobai.R;
import com.ct.xb.common.mode.NoticeInfo;
import com.ct.xb.lib.adapter.BaseListAdapter;

public class NoticeAdapter extends BaseListAdapter<NoticeInfo> {
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated and its title view cached in the tag only when no recycled view is
		// offered; otherwise the cached holder is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.view_notice_item, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// position must be a valid index into the list set through setItems.
		NoticeInfo noticeInfo = items.get(position);
		holder.titleView.setText(noticeInfo.getNoticeTitle());
		return convertView;
	}

	private class ViewHolder {
		TextView titleView;
	}
}
