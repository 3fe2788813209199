/*
 * Shows a pull-to-refresh list of notices loaded page by page. Requests go out with a start id,
 * "0" for the first page or the last loaded notice's id for the next; callbacks post messages to
 * the handler, which parses the JSON with Gson and appends to the list the adapter shows. The
 * refreshing flag blocks overlapping pulls until a delayed done message clears it, and tapping a
 * row opens the notice in WebActivity.
 */
package com.ct.xb.notice.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.ct.xiaobai.R;
import com.ct.xb.base.activity.AppLoadingActivity;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.client.ApiRequests;
import com.ct.xb.common.http.response.NoticeResponse;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.common.mode.NoticeInfo;
import com.ct.xb.lib.util.ActivityLauncher;
import com.ct.xb.lib.util.MessageSender;
import com.ct.xb.notice.adapter.NoticeAdapter;
import com.ct.xb.web.WebActivity;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class NoticeActivity
	extends AppLoadingActivity
	implements OnItemClickListener
{
	private final static int MSG_ON_LOAD_SUCCESS = 1016;
	private final static int MSG_ON_LOAD_FAILED = 1017;
	private final static int MSG_REFRESH_DONE = 1022;
	private final static long DELAY_DONE = 1000L;
	private PullToRefreshListView listView;
	private List<NoticeInfo> notices;
	private NoticeAdapter adapter;
	/**
	 * Start id of the latest request; "0" marks a first-page load, which checkEmpty treats as a
	 * reload.
	 */
	private String startId;
	/**
	 * Cleared once a response reports surplusCount 0 and set again only by a pull-down reload, so
	 * pulling up stops requesting after the last page.
	 */
	private boolean hasMore = true;
	/**
	 * Set when a pull starts and cleared only in onRefreshDone; while set, further pulls are
	 * ignored.
	 */
	private boolean refreshing;

	/**
	 * Created on the thread that builds the activity, so callback results are handled there rather
	 * than on the callback's thread.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_ON_LOAD_SUCCESS:
					onLoadSuccess((Response) msg.obj);
					break;
				case MSG_ON_LOAD_FAILED:
					onLoadFailed((Response) msg.obj);
					break;
				case MSG_REFRESH_DONE:
					onRefreshDone();
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void init()
	{
		setContentView(R.layout.activity_notice);
		initLoadingViews();
		findViews();
		initAdapter();
		initListView();
		loadFirstPage();
		setListeners();
	}

	private void findViews()
	{
		listView = findView(R.id.ptrlv);
	}

	private void initAdapter()
	{
		notices = new ArrayList<NoticeInfo>();
		adapter = new NoticeAdapter();
		adapter.setItems(notices);
	}

	private void initListView()
	{
		// BOTH allows pulling down to reload and pulling up to load more.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		// 设置加载时的提示文字
		listView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.scroll_to_refresh_pull_label));
		listView.setAdapter(adapter);
		setLoadingVisible(false);
	}

	private void loadFirstPage()
	{
		loadNotices("0");
	}

	private void setListeners()
	{
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				if (refreshing)
				{
					return;
				}
				refreshing = true;
				// The first branch starts over from "0" with paging re-enabled; the second asks
				// for the next page.
				if (listView.g())
				{
					hasMore = true;
					loadNotices("0");
				} else if (listView.h())
				{
					// 上拉加载更多
					loadMore();
				}
			}
		});
	}

	private void loadMore()
	{
		if (hasMore && !notices.isEmpty())
		{
			int size = notices.size();
			// The next page starts at the last loaded notice.
			NoticeInfo noticeInfo = notices.get(size - 1);
			String noticeId = noticeInfo.getNoticeId();
			loadNotices(noticeId);
		} else
		{
			// With no more pages, or none loaded yet (a failed first page), only the pending refresh
			// is ended and no request is sent.
			finishRefreshDelayed();
		}
	}

	private void finishRefreshDelayed()
	{
		MessageSender.sendDelayed(handler, MSG_REFRESH_DONE, DELAY_DONE);
	}

	private void onRefreshDone()
	{
		refreshing = false;
		listView.l();
	}

	private void loadNotices(String startId)
	{
		this.startId = startId;
		ApiRequests.getNotice(startId, "2", 20, new ResponseCallback()
		{
			@Override
			public void onSuccess(Response response)
			{
				MessageSender.send(handler, MSG_ON_LOAD_SUCCESS, response);
			}

			@Override
			public void onError(Response response)
			{
				MessageSender.send(handler, MSG_ON_LOAD_FAILED, response);
			}
		});
	}

	private void showNotices(NoticeResponse response)
	{
		if (response == null)
		{
			return;
		}
		// Checked before the empty-list tests, so even an empty page ends paging.
		if (response.surplusCount == 0)
		{
			hasMore = false;
		}
		// On a first-page load this clears the old list and shows the list view, or shows the
		// no-data message and hides the list when the page is empty; a reload returning 20 notices
		// leaves exactly those 20.
		if (checkEmpty(response.list))
		{
			return;
		}
		// Guards later pages, where checkEmpty returns false without looking at the list.
		if (response.list == null || response.list.size() == 0)
		{
			return;
		}
		notices.addAll(response.list);
		adapter.notifyDataSetChanged();
	}

	private boolean checkEmpty(List<NoticeInfo> list)
	{
		if (!"0".equals(startId))
		{
			return false;
		}
		if (list == null || list.size() == 0)
		{
			showLoadingMessage("暂时没有数据", true);
			listView.setVisibility(View.GONE);
			return true;
		}
		notices.clear();
		hideLoading();
		listView.setVisibility(View.VISIBLE);
		return false;
	}

	private NoticeResponse parseResponse(Response response)
	{
		Gson gson = new Gson();
		return gson.fromJson(response.object, NoticeResponse.class);
	}

	private void onLoadSuccess(Response response)
	{
		// Both outcomes schedule the done message, which is what resets refreshing; without it
		// every later pull would be ignored.
		finishRefreshDelayed();
		NoticeResponse noticeResponse = parseResponse(response);
		showNotices(noticeResponse);
	}

	private void onLoadFailed(Response response)
	{
		finishRefreshDelayed();
		showLoadFailed(response.description);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Positions count one row ahead of the notices, so 0 is skipped and, for example, position
		// 3 maps to index 2.
		if (position == 0)
		{
			return;
		}
		position -= 1;
		if (position >= notices.size())
		{
			return;
		}
		NoticeInfo notice = adapter.getItem(position);
		openWebPage(notice.getNoticeContent(), notice.getNoticeTitle());
	}

	private void openWebPage(String url, String title)
	{
		Bundle extras = new Bundle();
		// The notice content is passed under "data" as the page to load, with its title under
		// "title".
		extras.putString("data", url);
		extras.putString("title", title);
		extras.putInt("type", 2);
		ActivityLauncher.startActivity(this, WebActivity.class, extras);
	}
}
