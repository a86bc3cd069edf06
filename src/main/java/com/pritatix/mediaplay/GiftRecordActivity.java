/*
 * Shows a paged list of received gift log entries from the "v1/gift/recv_log" endpoint, twelve per
 * page. One GetRequest is built in onCreate and reused for every call: its offset and request code
 * are rewritten before each enqueue, and the code returned to onSuccessResponse decides whether
 * the reply replaces the list (first load, pull refresh) or appends to it (scroll to bottom).
 * receiveLogs holds the entries, loadIndex is the next offset, and canLoadMore gates paging.
 * onScroll sets mGetMore, which onScrollStateChanged reads.
 */
package com.pritatix.mediaplay;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.adapter.GiftRecordAdapter;
import com.pritatix.mediaplay.mode.GiftReceiveLog;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.widget.MySwipeRefreshLayout;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftRecordActivity extends BasicActivity
		implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, ResponseListener {
	/**
	 * Request codes sent with the shared request and passed back to the callbacks to pick how a
	 * reply is handled.
	 */
	private static final int FIRST_GET_MSG = 1;
	private static final int REFRESH = 2;
	private static final int LOAD_MORE = 3;
	private List<GiftReceiveLog> receiveLogs = new ArrayList<GiftReceiveLog>();
	private GetRequest request;
	private GiftRecordAdapter adapter;
	private TextView noDataView;
	private MySwipeRefreshLayout swipeRefreshLayout;
	/**
	 * True while the last row is in view, as computed by onScroll. Paging starts only when it
	 * holds.
	 */
	private boolean mGetMore = false;
	/**
	 * Also stays false after an empty LOAD_MORE page, so paging stops until a pull refresh sets it
	 * true again.
	 */
	private boolean canLoadMore = true;
	/**
	 * Offset for the next page, reset to the held entry count after each handled reply; 12
	 * first-loaded entries plus a 12-entry page give 24.
	 */
	private int loadIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_record);
		// 适配透明状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintColor(
					ContextCompat.getColor(GiftRecordActivity.this, R.color.theme_dim));
		}
		initView();
		// Offset 0 with limit 12 asks for the first page. Later calls change only offset and
		// request code, so the limit stays 12.
		request = new GetRequest("v1/gift/recv_log", FIRST_GET_MSG, this);
		request.addParam("offset", "0");
		request.addParam("limit", "12");
		request.enqueue(this);
	}

	private void initView() {
		TextView titleView = (TextView) findViewById(R.id.bar_title);
		titleView.setText(R.string.gift_record);
		ImageView feedBackView = (ImageView) findViewById(R.id.feed_back);
		feedBackView.setVisibility(View.VISIBLE);
		// The activity handles this click itself; onClick finishes the screen for this view.
		feedBackView.setOnClickListener(this);
		noDataView = (TextView) findViewById(R.id.gift_record_no_data);
		adapter = new GiftRecordAdapter(this);
		ListView listView = (ListView) findViewById(R.id.gift_record_list);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.gift_record_swipe_container);
		swipeRefreshLayout.setOnRefreshListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.feed_back:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		request.Cancel();
	}

	@Override
	public void onRefresh() {
		// A refresh restarts from offset 0 and re-enables paging, so a list stopped by an empty
		// page can page again.
		canLoadMore = true;
		request.replaceParam("offset", "0");
		request.setRequestCode(REFRESH);
		request.enqueue(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 当不滚动时
		if (mGetMore) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// 判断是否滚动到底部
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					// 加载更多功能的代码
					if (canLoadMore) {
						// Cleared before the request goes out, so further idle-at-bottom events
						// send no duplicate page request. A non-empty or failed LOAD_MORE reply or
						// a pull refresh sets it back.
						canLoadMore = false;
						// With 24 entries held this asks for offset 24, twelve more entries.
						request.replaceParam("offset", String.valueOf(loadIndex));
						request.setRequestCode(LOAD_MORE);
						request.enqueue(this);
					}
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, first 5 plus 7 visible equals 12 total, so the last row shows. An empty
		// list also gives true (0 + 0 == 0).
		mGetMore = (firstVisibleItem + visibleItemCount == totalItemCount);
	}

	@Override
	public void onSuccessResponse(JSONObject jsonObject, String cookie, int requestCode) throws JSONException {
		// A missing key throws JSONException out to the caller, and the list is left unchanged.
		// The refresh spinner is stopped first, so such a reply does not leave it spinning.
		if (REFRESH == requestCode) {
			swipeRefreshLayout.setRefreshing(false);
		}
		// "result" is itself JSON text, parsed a second time to read its "list" string, which Gson
		// turns into entries.
		String result = jsonObject.getString("result");
		if (!TextUtils.isEmpty(result)) {
			JSONObject json = new JSONObject(result);
			String data = json.getString("list");
			if (!TextUtils.isEmpty(data)) {
				Gson gson = new Gson();
				Type type = new TypeToken<List<GiftReceiveLog>>() {
				}.getType();
				List<GiftReceiveLog> list = gson.fromJson(data, type);
				// A null list from Gson changes neither the entries nor loadIndex.
				if (list != null) {
					switch (requestCode) {
					case FIRST_GET_MSG:
						ClearList(list);
						break;
					case REFRESH:
						ClearList(list);
						break;
					case LOAD_MORE:
						// An empty page adds nothing and leaves canLoadMore false.
						if (list.size() > 0) {
							receiveLogs.addAll(list);
							canLoadMore = true;
						}
						break;
					}
					// Recomputed after every handled reply, so the next LOAD_MORE offset follows
					// the held count.
					loadIndex = receiveLogs.size();
					if (adapter != null) {
						adapter.setReceiveLogs(receiveLogs);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Replaces the held entries with logs. The no-data text shows only when logs is empty. Used
	 * for the first load and for refresh.
	 */
	private void ClearList(List<GiftReceiveLog> logs) {
		if (!receiveLogs.isEmpty()) {
			receiveLogs.clear();
		}
		if (logs.size() > 0) {
			receiveLogs.addAll(logs);
			if (noDataView.getVisibility() == View.VISIBLE) {
				noDataView.setVisibility(View.GONE);
			}
		} else {
			if (noDataView.getVisibility() == View.GONE) {
				noDataView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onFailResponse(String message, int status, int requestCode) {
		// Only a pull refresh started the spinner, so only it needs stopping. A failed LOAD_MORE
		// re-enables paging, so the next scroll to the bottom asks again.
		if (REFRESH == requestCode) {
			swipeRefreshLayout.setRefreshing(false);
		} else if (LOAD_MORE == requestCode) {
			canLoadMore = true;
		}
		// The error string is formatted with the server message and status code.
		showMsg(getResources().getString(R.string.error_status_response, message, status));
	}

	@Override
	public void onExceptionResponse(String message, int requestCode) {
		if (REFRESH == requestCode) {
			swipeRefreshLayout.setRefreshing(false);
		} else if (LOAD_MORE == requestCode) {
			canLoadMore = true;
		}
		showMsg(message);
	}
}
