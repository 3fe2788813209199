/*
 * Shows a paged list of orders filtered by status, date range and phone number, which it reads
 * from the launching intent's extras. init builds the views, reads the filters, attaches the
 * adapter, requests page 1 and then binds the listeners. requestOrders asks for 20 orders per
 * page, and its callback posts the answer to handler, so parsing and list changes happen in
 * handleMessage. A pull either restarts at page 1 or asks for the next page while hasMore holds.
 * loadingMore blocks a new pull until finishRefresh clears it, one second after each answer.
 */
package com.ct.xb.goods.order.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ct.xiaobai.R;
import com.ct.xb.base.activity.AppLoadingActivity;
import com.ct.xb.common.http.client.ApiRequests;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.request.OrderListRequest;
import com.ct.xb.common.http.response.OrderResponse;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.common.mode.OrderStatus;
import com.ct.xb.common.mode.XiaoBaiOrder;
import com.ct.xb.common.util.Logger;
import com.ct.xb.common.util.OrderStatusHelper;
import com.ct.xb.common.util.StringUtils;
import com.ct.xb.common.util.UserSession;
import com.ct.xb.goods.order.adapter.XiaoBaiOrderAdapter;
import com.ct.xb.lib.util.ActivityLauncher;
import com.ct.xb.lib.util.MessageSender;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class OrderInquiryActivity extends AppLoadingActivity implements
		View.OnClickListener {

	private TextView screenView;

	private PullToRefreshExpandableListView listView;

	private XiaoBaiOrderAdapter adapter;

	private List<XiaoBaiOrder> orders;

	private boolean loadingMore;

	private boolean hasMore = true;

	private int page = 1;

	// data transfer from screen page
	private String status = "";

	private String startDate = "";

	private String endDate = "";

	private String phoneNum = "";

	private String cid;

	private OrderStatusHelper statusLoader = null;

	private List<OrderStatus> statusList = null;

	/**
	 * Callbacks post here with what 1018 for a successful list request and 1019 for a failed one,
	 * while 1020 goes to onResponse. dismissProgress runs after every message, whichever case
	 * matched.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message message) {

			switch (message.what) {
			case 1018:
				handleOrderResponse((Response) message.obj);
				break;
			case 1019:
				handleError((Response) message.obj);
				break;
			case 1020:
				onResponse((Response) message.obj);
				break;
			default:
				break;

			}

			dismissProgress();
		};
	};

	@Override
	public void init() {
		setContentView(R.layout.activity_xiaobai_orderinquiry);

		initLoadingViews();
		initViews();
		initData();
		initList();
		loadFirstPage();
		bindListeners();
	}

	private void initViews() {
		screenView = findView(R.id.tvScreen);
		listView = findView(R.id.prelv);
	}

	private void initData() {

		// get the filter conditions
		Bundle extras = getIntent().getExtras();
		// The key "stauts" is spelled the same way in ScreenActivity.openOrderList, so changing
		// one side alone drops the status filter.
		status = extras.getString("stauts");
		startDate = extras.getString("startDate");
		endDate = extras.getString("endDate");
		phoneNum = extras.getString("phoneNum");

		statusLoader = new OrderStatusHelper();
		statusList = statusLoader.loadOrderStatuses(this);

		// order list and its adapter
		orders = new ArrayList<XiaoBaiOrder>();
		// The adapter holds this same list, so showOrders and checkEmpty change what is shown by
		// changing orders and then notifying.
		adapter = new XiaoBaiOrderAdapter(orders, this);

		// get cid
		cid = UserSession.getPhone();
	}

	private void initList() {
		// BOTH allows pulls at either end of the list, which feeds both branches of the refresh
		// listener.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getLoadingLayoutProxy(false, true).setPullLabel(
				getString(R.string.scroll_to_refresh_pull_label));
		listView.getRefreshableView().setAdapter(adapter);
		listView.getRefreshableView().setGroupIndicator(null);
		setLoadingVisible(false);
	}

	private void loadFirstPage() {
		refresh();
	}

	private void bindListeners() {
		screenView.setOnClickListener(this);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				// loadingMore stays true until the delayed task in finishRefresh clears it, so a
				// pull made while a request is pending, or within a second after its answer, is
				// ignored.
				if (loadingMore) {
					return;
				}
				loadingMore = true;

				if (listView.g()) {
					refresh();
				} else if (listView.h()) {
					loadNextPage();
				}

			}
		});

	}

	private void showOrders(OrderResponse response) {
		if (checkEmpty(response.list))
			return;

		// The page size is 20, matching setPagesize in requestOrders. Example: page 3 with
		// totalCount 55 gives 60 >= 55, so no further page is asked for, while page 2 gives 40 <
		// 55 and hasMore stays true.
		if (page * 20 >= (response.totalCount)) {
			hasMore = false;
		}

		// Only later pages get here, since an empty page 1 has already returned in checkEmpty, so
		// an empty later page adds nothing.
		if (response.list == null || response.list.size() == 0)
			return;

		orders.addAll(response.list);
		adapter.notifyDataSetChanged();

	}

	private boolean checkEmpty(List<XiaoBaiOrder> list) {
		// Only page 1 replaces the list. An empty first page hides the list and shows the
		// no-orders message. A non-empty first page clears the old orders before they are
		// appended, and paging starts over. Later pages only append.
		if (page != 1){
			return false;
		} else {
			if (list == null || list.size() == 0) {
				listView.setVisibility(View.GONE);
				showLoadingMessage("暂无订单信息", true);
				return true;
			} else {
				orders.clear();
				hasMore = true;
				hideLoading();
				listView.setVisibility(View.VISIBLE);
				return false;
			}
		}
	}

	/**
	 * ScreenActivity opens a new instance of this activity that carries the chosen filters.
	 */
	private void openScreen() {
		ActivityLauncher.startActivity(this, ScreenActivity.class);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvScreen:
			openScreen();
			break;
		}
	}

	private void refresh() {
		// Resetting to 1 makes checkEmpty clear the old orders once a non-empty answer arrives.
		page = 1;
		requestOrders();
	}

	private void loadNextPage() {
		if (hasMore) {
			// The page is advanced before the request, and handleError steps it back on failure.
			// With no more pages, the pull is only closed.
			page++;
			requestOrders();
		} else {
			finishRefresh();
		}
	}

	private void requestOrders() {
		OrderListRequest request = new OrderListRequest();

		// Must stay equal to the 20 that showOrders uses to decide hasMore.
		request.setPagesize("20");
		request.setCid(cid);
		request.setPageindex(page + "");

		// Filters are sent only when set, while cid and paging are always sent.
		if (!StringUtils.isEmpty(phoneNum)) {
			request.setPhoneNum(phoneNum);
		}
		if (!StringUtils.isEmpty(endDate)) {
			request.setEndtime(endDate);
		}
		if (!StringUtils.isEmpty(startDate)) {
			request.setStarttime(startDate);
		}
		if (!StringUtils.isEmpty(status)) {
			request.setOrderState(status);
		}

		Logger.log("phoneNum:" + phoneNum + " status:" + status + "startDate:"
				+ startDate + " endDate:" + endDate + " cid:" + cid);

		ApiRequests.getOrderList(request, new ResponseCallback() {

			@Override
			public void onSuccess(Response response) {
				// Answers go through handler, so the list is updated in handleMessage and not in
				// the callback.
				MessageSender.send(handler, 1018, response);
			}

			@Override
			public void onError(Response response) {
				MessageSender.send(handler, 1019, response);
			}
		});

	}

	private void handleOrderResponse(Response response) {
		// Called first, so the pull ends and loadingMore is released even when parsing gives null.
		finishRefresh();

		OrderResponse resp = statusLoader.parseOrders(this, statusList,
				response.object);
		if (resp != null)
			showOrders(resp);
	}

	private void handleError(Response response) {
		finishRefresh();
		// A failed next page is asked for again on the next pull.
		if (page > 1)
			page--;
	}

	private void finishRefresh() {
		// Both steps run one second later through the list's message queue, which keeps
		// loadingMore set for that long after each answer.
		listView.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadingMore = false;
				listView.l();
			}
		}, 1000);
	}

	private void onResponse(Response response) {
	}
}
