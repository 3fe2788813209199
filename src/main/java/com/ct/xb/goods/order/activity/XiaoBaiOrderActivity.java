/*
 * Shows the user's orders as a paged, pull-to-refresh expandable list, with an order count above
 * it and a filter screen. init finds the views, builds the adapter over the orders list and
 * attaches it, then requests the first page and the count. Every network callback posts a numbered
 * message to handler, which routes it to the list or count code and then dismisses any progress
 * dialog. Paging state is held in pageIndex and hasMore: each request asks for pageIndex, and
 * pageIndex only advances once a non-empty page has been appended. Filters returned from
 * ScreenActivity overwrite the filter fields and restart at page one.
 */
package com.ct.xb.goods.order.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ct.xiaobai.R;
import com.ct.xb.base.activity.AppLoadingActivity;
import com.ct.xb.common.util.OrderStatusHelper;
import com.ct.xb.common.util.StringUtils;
import com.ct.xb.common.util.UserSession;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.client.ApiRequests;
import com.ct.xb.common.http.request.OrderListRequest;
import com.ct.xb.common.http.response.OrderResponse;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.common.mode.OrderStatus;
import com.ct.xb.common.mode.XiaoBaiOrder;
import com.ct.xb.goods.order.adapter.XiaoBaiOrderAdapter;
import com.ct.xb.lib.util.ActivityLauncher;
import com.ct.xb.lib.util.MessageSender;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 小白代订单处理
 *
 */
public class XiaoBaiOrderActivity extends AppLoadingActivity implements View.OnClickListener {

    // 每页条数
    private static final int COUNT_OF_PAGE = 20;

    // 筛选
    private TextView screenView;

    // 统计数量
    private TextView countView;

    // 下拉列表
    private PullToRefreshExpandableListView refreshListView;

    /**
     * Built in initData over orders; after appendOrders adds rows to that list it calls
     * notifyDataSetChanged on this adapter.
     */
    private XiaoBaiOrderAdapter orderAdapter;

    // 是否还有更多 分页使用
    private boolean hasMore = true;

    // 当前第几页数据
    private int pageIndex = 1;

    // 数据列表
    private List<XiaoBaiOrder> orders;

    // 是否在刷新中，用于避免重复快速刷新问题
    private boolean refreshing;

    // 用户的经销商主键
    private String cid;

    // 订单状态
    private String orderStatus = "";

    // 开始时间
    private String startDate = "";

    // 结束时间
    private String endDate = "";

    // 手机号码
    private String phoneNum = "";

    // 订单状态解析工具
    private OrderStatusHelper statusHelper = null;

    // 缓存的订单状态列表
    private List<OrderStatus> statuses = null;

    @Override
    public void init() {
        // Order matters: views must be found before initList configures them, and the adapter from
        // initData must exist before initList attaches it. The first request goes out before
        // listeners are bound, so that load never passes through the refreshing guard.
        setContentView(R.layout.activity_xiaobai_order);
        initLoadingViews();
        initViews();
        initData();
        initList();
        loadData();
        bindListeners();
    }

    // 初始化View
    private void initViews() {
        screenView = findView(R.id.tvScreen);
        countView = findView(R.id.tvCount);
        refreshListView = findView(R.id.prelv);
    }

    // 初始化数据
    private void initData() {
        statusHelper = new OrderStatusHelper();
        statuses = statusHelper.loadOrderStatuses(this);
        orders = new ArrayList<XiaoBaiOrder>();
        // 订单列表
        orderAdapter = new XiaoBaiOrderAdapter(orders, this);
        // Taken from the session phone and sent as the cid of every list and count request.
        cid = UserSession.getPhone();
    }

    // 初始化列表
    private void initList() {
        // BOTH allows pulling from either end; the listener in bindListeners then picks
        // reloadFirstPage or loadNextPage.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.scroll_to_refresh_pull_label));
        refreshListView.getRefreshableView().setAdapter(orderAdapter);
        refreshListView.getRefreshableView().setGroupIndicator(null);
        // Hides the loading view at start; handleEmptyList shows it again with a message only when
        // the first page comes back empty.
        setLoadingVisible(false);
    }

    // 加载数据
    private void loadData() {
        reloadFirstPage();
        requestCount();
    }

    // 绑定事件监听
    private void bindListeners() {
        screenView.setOnClickListener(this);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                // refreshing stays true from here until the delayed task in finishRefresh runs, so
                // pulls during a request and for one second after its reply are dropped.
                if (refreshing) {
                    return;
                }
                refreshing = true;
                if (refreshListView.g()) {
                    // 下拉刷新，则重新加载数据
                    reloadFirstPage();
                } else if (refreshListView.h()) {
                    // 上拉刷新，加载下一页数据
                    loadNextPage();
                }
            }
        });
    }

    // 追加获取到的订单
    private void appendOrders(OrderResponse orderList) {
        if (handleEmptyList(orderList.list)) {
            return;
        }
        // Uses pageIndex before it is incremented, which is the page just received. With 20 per
        // page, page 2 and totalCount 35 give 40 >= 35, so hasMore becomes false and the next
        // pull-up only finishes the refresh.
        if (COUNT_OF_PAGE * pageIndex >= orderList.totalCount) {
            hasMore = false;
            showToast("数据已经全部加载完毕");
        }
        // The page number only advances when rows came back, so an empty later page leaves
        // pageIndex unchanged and the next pull-up asks for the same page.
        if (orderList.list != null && orderList.list.size() != 0) {
            // 页码 +1
            pageIndex++;
            orders.addAll(orderList.list);
            orderAdapter.notifyDataSetChanged();
        }
    }

    // 处理获取第一页订单列表为空的情况
    private boolean handleEmptyList(List<XiaoBaiOrder> orderList) {
        boolean isEmpty;
        // 不是首次页面，不需要处理空
        if (pageIndex != 1) {
            // Later pages are never handled as empty here; an empty later page simply appends
            // nothing.
            return false;
        }
        // 首次页面没有数据
        if (orderList == null || orderList.size() == 0) {
            // The list is hidden and the loading view shows the no-orders message; orders is not
            // cleared in this branch.
            refreshListView.setVisibility(View.GONE);
            showLoadingMessage("暂无订单信息", true);
            isEmpty = true;
        } else {
            // Clearing happens here, not when the request is sent, so old rows stay visible until
            // the new first page arrives. Paging starts over with it.
            orders.clear();
            hasMore = true;
            hideLoading();
            refreshListView.setVisibility(View.VISIBLE);
            isEmpty = false;
        }
        return isEmpty;
    }

    /********************************* 处理筛选界面 ***********************************/

    private void openScreen() {
        // 10001 is the request code that onActivityResult checks before applying the returned
        // filter.
        ActivityLauncher.startActivityForResult(this, ScreenActivity.class, 10001);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvScreen:
                openScreen();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10001 with result code 10000 and an Intent present is applied;
        // anything else is ignored.
        if (requestCode == 10001 && resultCode == 10000 && data != null) {
            applyFilter(data.getExtras());
        }
    }

    // 套用筛选条件
    private void applyFilter(Bundle data) {
        if (data == null) {
            return;
        }
        // The keys are read as the filter screen writes them, including "stauts"; Bundle.getString
        // returns null for a missing key.
        orderStatus = data.getString("stauts");
        startDate = data.getString("startDate");
        endDate = data.getString("endDate");
        phoneNum = data.getString("phoneNum");
        // Resetting to page one makes the reply pass through handleEmptyList, which clears the old
        // rows before the filtered ones are appended.
        pageIndex = 1;
        showProgress(R.string.data_loging);
        requestOrders();
    }

    /********************************* 处理分页加载数据 ***********************************/
    // 重新加载第一页数据
    private void reloadFirstPage() {
        pageIndex = 1;
        requestOrders();
    }

    private void loadNextPage() {
        if (hasMore) {
            requestOrders();
        } else {
            finishRefresh();
        }
    }

    private void requestOrders() {
        OrderListRequest request = new OrderListRequest();
        // Page size and index are sent as strings; for the third page that is pagesize "20" and
        // pageindex "3".
        request.setPagesize(COUNT_OF_PAGE + "");
        request.setCid(cid);
        request.setPageindex(pageIndex + "");
        // Each filter is added only when non-empty, so the initial empty strings request the
        // unfiltered list.
        if (!StringUtils.isEmpty(phoneNum)) {
            request.setPhoneNum(phoneNum);
        }
        if (!StringUtils.isEmpty(endDate)) {
            request.setEndtime(endDate);
        }
        if (!StringUtils.isEmpty(startDate)) {
            request.setStarttime(startDate);
        }
        if (!StringUtils.isEmpty(orderStatus)) {
            request.setOrderState(orderStatus);
        }
        ApiRequests.getOrderList(request, new ResponseCallback() {
            @Override
            public void onSuccess(Response response) {
                // The callbacks only forward the Response to handler, and all view updates happen
                // in handleMessage on the thread that created handler.
                MessageSender.send(handler, 1018, response);
            }

            @Override
            public void onError(Response response) {
                MessageSender.send(handler, 1019, response);
            }
        });
    }

    private void requestCount() {
        String businessType = "20101";
        ApiRequests.getOrderCount(cid, businessType, new ResponseCallback() {
            @Override
            public void onSuccess(Response response) {
                // handleMessage has a case for 1020 only; a 1021 message reaches just the
                // dismissProgress call.
                MessageSender.send(handler, 1020, response);
            }

            @Override
            public void onError(Response response) {
                MessageSender.send(handler, 1021, response);
            }
        });
    }

    // 显示统计数量
    private void showCount(Response response) {
        countView.setText(response.object.toString());
    }

    /********************************* 消息响应 ***********************************/

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1018:
                    handleOrdersLoaded((Response) msg.obj);
                    break;
                case 1019:
                    handleOrdersFailed((Response) msg.obj);
                    break;
                case 1020:
                    showCount((Response) msg.obj);
                    break;
                default:
                    break;
            }
            // Runs after every message, including the count messages, which open no progress
            // dialog.
            dismissProgress();
        }
    };

    // 订单列表处理加载请求
    private void handleOrdersLoaded(Response response) {
        // The refresh is finished before parsing, so the pull indicator resets even when
        // parseOrders returns null and nothing is appended.
        finishRefresh();
        OrderResponse orderResponse = statusHelper.parseOrders(this, statuses, response.object);
        if (orderResponse != null) {
            appendOrders(orderResponse);
        }
    }

    // 订单列表获取失败
    private void handleOrdersFailed(Response response) {
        finishRefresh();
    }

    // 完成下拉刷新动作
    private void finishRefresh() {
        // The one-second delay keeps refreshing true for that long, which is what throttles
        // repeated pulls.
        refreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshing = false;
                refreshListView.l();
            }
        }, 1000);
    }

}
