/*
 * Presents orders as an expandable list in which each order is one group with exactly one child,
 * and both read the order at the group's position in the list given to the constructor. The list
 * is held by reference, so the owner's additions and clears show once it calls
 * notifyDataSetChanged. The group row shows the creation time, the number and a coloured status.
 * The child row shows the order details and wires three actions on each bind: opening the courier
 * address in WebActivity, sending a refund request, and copying identifiers on a long press. Rows
 * are recycled through holder objects kept in the view tags.
 */
package com.ct.xb.goods.order.adapter;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ct.xiaobai.R;
import com.ct.xb.common.http.client.ApiRequests;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.common.mode.XiaoBaiOrder;
import com.ct.xb.lib.activity.BaseActivity;
import com.ct.xb.lib.util.ActivityLauncher;
import com.ct.xb.web.WebActivity;

import java.util.List;

public class XiaoBaiOrderAdapter extends BaseExpandableListAdapter {

	private List<XiaoBaiOrder> orders;

	private Activity activity;

	public XiaoBaiOrderAdapter(List<XiaoBaiOrder> orders, Activity activity) {
		this.orders = orders;
		this.activity = activity;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// With one child per group, the child's data is the group's order itself.
		return orders.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// childPosition is always 0 here, since getChildrenCount returns 1.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder;
		if (null == convertView) {
			holder = new ChildViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.view_xiaobai_order_child_item, null);
			holder.addressText = (TextView) convertView
					.findViewById(R.id.tvAddres);
			holder.iccidText = (TextView) convertView
					.findViewById(R.id.tvICCID);
			holder.orderIdText = (TextView) convertView
					.findViewById(R.id.tvOrderId);
			holder.packageText = (TextView) convertView
					.findViewById(R.id.tvPackageName);
			holder.shopText = (TextView) convertView
					.findViewById(R.id.tvShopName);
			holder.userInfoLayout = (LinearLayout) convertView
					.findViewById(R.id.llUserInfo);
			holder.customerText = (TextView) convertView
					.findViewById(R.id.tvCustomerName);
			holder.mobileText = (TextView) convertView
					.findViewById(R.id.tvMobile);
			holder.userAddressText = (TextView) convertView
					.findViewById(R.id.tvUserAddress);
			//回显快递地址的按钮
			holder.buttonLayout = (RelativeLayout) convertView.findViewById(R.id.rl_button);
			holder.refundLayout = (RelativeLayout) convertView.findViewById(R.id.tuikuanlayout);
			holder.courierButton = (Button) convertView.findViewById(R.id.btn_orange);
			holder.refundButton = (Button) convertView.findViewById(R.id.tuikuan);
			holder.iccidLayout = (LinearLayout) convertView
					.findViewById(R.id.llICCID);
			convertView.setTag(holder);

		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		final XiaoBaiOrder order = orders.get(groupPosition);
		// A recycled view keeps the last order's visibility, so each optional layout is hidden
		// first and then shown only as this order needs.
		holder.buttonLayout.setVisibility(View.GONE);
		holder.userInfoLayout.setVisibility(View.GONE);
		holder.iccidLayout.setVisibility(View.GONE);
		// An order with no ICCID shows the customer name, mobile and address, and otherwise only
		// the ICCID row shows.
		if (TextUtils.isEmpty(order.getIccid())) {
			holder.userInfoLayout.setVisibility(View.VISIBLE);
			holder.customerText.setText(order.getCustomerName());
			holder.mobileText.setText(order.getMobile());
			holder.userAddressText.setText(order.getAddress());
		} else {
			holder.iccidLayout.setVisibility(View.VISIBLE);
			holder.iccidText.setText(order.getIccid());
		}
		
		// Province and city are joined by one space.
		holder.addressText.setText(order.getProv_name() + " "
				+ order.getCity_name());
		holder.packageText.setText(order.getPackages());
		holder.orderIdText.setText(order.getOrder_id());
		holder.shopText.setText(order.getAgent_name());
		
		// status is "办理成功"
		if (!TextUtils.isEmpty(order.getKdAddrs())
				&& "办理成功".equals(order.order_status_description)) {
			holder.buttonLayout.setVisibility(View.VISIBLE);
		} else {
			holder.buttonLayout.setVisibility(View.GONE);
		}
		//退款按钮回显
		// The refund entry shows only for status code "20102" with a non-empty amount. The amount
		// is compared as a string against "0".
		if (TextUtils.equals("20102", order.getOrder_status_code()) && !TextUtils.isEmpty(order.order_money) && !TextUtils.equals(order.order_money, "0")) {
			holder.refundLayout.setVisibility(View.VISIBLE);
		} else {
			holder.refundLayout.setVisibility(View.GONE);
		}
		// Listeners are set on every bind so that they capture this order, since a recycled view
		// would otherwise act on the order it showed before.
		holder.courierButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Bundle extras = new Bundle();
				extras.putString("url", order.getKdAddrs());
				extras.putInt("type", 1);
				ActivityLauncher.startActivity(activity, WebActivity.class, extras);
				
			}
		});
		holder.refundButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The pending notice is shown on the UI thread before the request is sent, and an
				// exception while showing it is only printed.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							((BaseActivity) activity).showToast("正在退款中....");
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
				// Sends the order id and amount, and the four remaining string arguments are
				// empty.
				ApiRequests.refund(order.getOrder_id(), order.order_money, "", "", "", "", new ResponseCallback() {
					
					@Override
					public void onSuccess(Response response) {
						// The result toast is posted to the UI thread.
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									// Shows the server's answer. If the toast throws, a fixed notice
									// that the request was submitted is shown instead.
									((BaseActivity) activity).showToast(response.description);
								} catch (Exception e) {
									((BaseActivity) activity).showToast("申请已提交，请不要重复操作；款项会在2到3个工作日内退回原支付账户，请耐心等待。");
									e.printStackTrace();
								}
							}
						});
						
					}
					
					@Override
					public void onError(Response response) {
						// On error the server's description is shown directly in this callback,
						// and a fixed format-error notice is shown if that throws.
						try {
							((BaseActivity) activity).showToast(response.description);
						} catch (Exception e) {
							((BaseActivity) activity).showToast("服务器返回格式错误");
							e.printStackTrace();
						}
					}
				});
			}
		});
		// A long press copies the order id, and when the order has an ICCID it copies two lines
		// with the ICCID first.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				try {
					ClipboardManager clipboard = (ClipboardManager) activity
							.getSystemService(Context.CLIPBOARD_SERVICE);
					if (TextUtils.isEmpty(order.getIccid()))
						clipboard.setText("订单号:" + order.getOrder_id());
					else
						clipboard.setText("ICCID:" + order.getIccid() + "\n订单号:"
								+ order.getOrder_id());

					Toast.makeText(activity.getBaseContext(), "复制成功",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every order has exactly one detail row.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return orders.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// Reads the live size of the shared list, so changes appear once the owner notifies.
		return orders.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		GroupViewHolder holder;
		if (null == convertView) {
			holder = new GroupViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.view_xiaobai_order_group_item, null);
			holder.dateText = (TextView) convertView.findViewById(R.id.tvDate);
			holder.phoneText = (TextView) convertView
					.findViewById(R.id.tvPhoneNum);
			holder.stateText = (TextView) convertView
					.findViewById(R.id.tvState);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		XiaoBaiOrder order = orders.get(groupPosition);
		holder.dateText.setText(order.getCreate_time());
		holder.phoneText.setText(order.getMdn());
		holder.stateText.setText(order.order_status_description);

		// set color by order status color
		String orderStatusColor = order.order_status_color;
		// Gray is the default, and only "color_red" and "color_green" change it, so null or any
		// other value stays gray.
		int colorRes = R.color.color_tv_gray;
		if ("color_red".equals(orderStatusColor))
			colorRes = R.color.color_tv_red;
		else if ("color_green".equals(orderStatusColor))
			colorRes = R.color.color_tv_green;
		holder.stateText.setTextColor(parent.getResources().getColor(colorRes));

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// The ids are positions, which shift when the list changes, so they are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Caches the child row's views, which are found once when the row is inflated.
	 */
	private class ChildViewHolder {
		TextView addressText;
		TextView iccidText;
		TextView orderIdText;
		TextView shopText;
		TextView packageText;
		LinearLayout userInfoLayout;
		TextView customerText;
		TextView mobileText;
		TextView userAddressText;
		//回显快递按钮的布局
		RelativeLayout buttonLayout;
		RelativeLayout refundLayout;
		Button courierButton;
		Button refundButton;
		LinearLayout iccidLayout;

	}

	/**
	 * Caches the group row's views, which are found once when the row is inflated.
	 */
	private class GroupViewHolder {
		TextView dateText;
		TextView stateText;
		TextView phoneText;
	}

}
