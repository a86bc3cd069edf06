/*
 * Shows the user's charge log as a paged list. The first 12 entries are fetched on open, a
 * pull-to-refresh fetches again from offset 0 and replaces the list, and scrolling to the last row
 * fetches the next page starting at the current row count. One GetRequest object is reused for
 * every call; before each send its offset parameter and request code are replaced, and
 * onSuccessResponse uses that code to choose between replacing and appending. The flags mGetMore
 * and canLoadMore, set by the scroll callbacks, keep a second page request from going out while
 * one is pending.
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
import com.pritatix.mediaplay.adapter.TopupRecordAdapter;
import com.pritatix.mediaplay.mode.ChargeLog;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.widget.MySwipeRefreshLayout;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopupRecordActivity extends BasicActivity implements AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener, ResponseListener {

    private TextView noDataView;
    private MySwipeRefreshLayout swipeRefreshLayout;

    /**
     * Rows currently held; the adapter is handed this same list after each successful reply, and
     * its size becomes the next page offset.
     */
    private List<ChargeLog> logList = new ArrayList<>();
    private TopupRecordAdapter adapter;

    private GetRequest request;

    /**
     * Request codes that come back in each callback; they decide whether a reply replaces or
     * extends logList and which UI state a failure resets.
     */
    private static final int FIRST_GET_MSG = 1;//首次加载
    private static final int REFRESH = 2;//刷新动作
    private static final int LOAD_MORE = 3;//加载更多

    /**
     * True while the last row is on screen, as computed in onScroll; a load-more starts only when
     * scrolling stops with this set.
     */
    private boolean mGetMore = false;//滑动状态
    /**
     * Cleared when a load-more is sent and set again by a non-empty page or by a failure; an empty
     * page leaves it cleared until onRefresh.
     */
    private boolean canLoadMore = true;//重复加载标志
    /**
     * Offset for the next load-more, kept equal to logList.size(); after a first page of 12 rows
     * the next request asks for offset 12.
     */
    private int loadIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_record);

        // On KitKat and later the status bar is made translucent and tinted with the theme colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }
        initView();

        // The first page is offset 0 with 12 rows; later calls reuse this object, so the limit
        // stays 12.
        request = new GetRequest("v1/charge/log", FIRST_GET_MSG, this);
        request.addParam("offset", "0");
        request.addParam("limit", "12");
        request.enqueue(this);
    }

    private void initView() {
        ((TextView) findViewById(R.id.bar_title)).setText(R.string.topup_record_title);
        ImageView feedBackView = (ImageView)findViewById(R.id.feed_back);
        feedBackView.setVisibility(View.VISIBLE);
        feedBackView.setOnClickListener(this);

        noDataView = (TextView)findViewById(R.id.topup_record_no_data);

        adapter = new TopupRecordAdapter(this);
        ListView listView = (ListView)findViewById(R.id.topup_record_list);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        swipeRefreshLayout = (MySwipeRefreshLayout)findViewById(R.id.topup_record_swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feed_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the one shared request when the screen is destroyed.
        request.Cancel();
    }

    @Override
    public void onRefresh() {
        // Refresh turns paging back on, which an empty page may have turned off, and restarts from
        // offset 0.
        canLoadMore = true;
        request.replaceParam("offset", "0");
        request.setRequestCode(REFRESH);
        request.enqueue(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView v, int scrollState) {
        if (mGetMore && scrollState == SCROLL_STATE_IDLE) {
            int lastItem = v.getLastVisiblePosition();
            // The list must sit on its final row with no load-more outstanding; canLoadMore is
            // cleared before sending so another idle event cannot send the same offset twice.
            if (lastItem == v.getCount() - 1 && canLoadMore) {
                canLoadMore = false;
                request.replaceParam("offset", String.valueOf(loadIndex));
                request.setRequestCode(LOAD_MORE);
                request.enqueue(this);
            }
        }
    }

    @Override
    public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Holds only when the visible window reaches the end, e.g. first row 5 plus 7 visible rows
        // equals 12 total.
        mGetMore = (firstVisibleItem + visibleItemCount == totalItemCount);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        // The refresh spinner is stopped first, so a reply without a usable list does not leave it
        // spinning.
        if (REFRESH == requestCode)
            swipeRefreshLayout.setRefreshing(false);
        // The reply nests its list as text: result is read as a string and parsed again as an
        // object, and its list field is turned into ChargeLog objects by Gson.
        String result = response.getString("result");
        if (!TextUtils.isEmpty(result)) {
            JSONObject object = new JSONObject(result);
            String list = object.getString("list");
            if (!TextUtils.isEmpty(list)) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<ChargeLog>>() {
                }.getType();
                List<ChargeLog> data = gson.fromJson(list, type);
                if (data != null) {
                    // First load and refresh both replace the list; a load-more appends only a
                    // non-empty page, and only then turns paging back on.
                    switch (requestCode) {
                        case FIRST_GET_MSG:
                            ClearList(data);
                            break;
                        case REFRESH:
                            ClearList(data);
                            break;
                        case LOAD_MORE:
                            if (data.size() > 0) {
                                logList.addAll(data);
                                canLoadMore = true;
                            }
                            break;
                    }
                    // Recomputed after every branch so the next load-more continues where the held
                    // rows end.
                    loadIndex = logList.size();
                    if (adapter != null) {
                        adapter.setLogList(logList);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Replaces logList with data and shows the empty-state text only when data has no rows; each
     * visibility check skips setting a value already in place.
     */
    private void ClearList(List<ChargeLog> data) {
        if (!logList.isEmpty()) {
            logList.clear();
        }
        if (data.size() > 0) {
            logList.addAll(data);
            if (noDataView.getVisibility() == View.VISIBLE)
                noDataView.setVisibility(View.GONE);
        } else {
            if (noDataView.getVisibility() == View.GONE)
                noDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFailResponse(String message, int statusCode, int requestCode) {
        // Only a refresh turns the spinner on, so only a refresh turns it off. A failed load-more
        // re-enables paging, so the next scroll to the bottom asks again.
        if (REFRESH == requestCode)
            swipeRefreshLayout.setRefreshing(false);
        else if (LOAD_MORE == requestCode)
            canLoadMore = true;

        showMsg(getResources().getString(R.string.error_status_response, message, statusCode));
    }

    @Override
    public void onExceptionResponse(String msg, int requestCode) {
        // Same recovery as onFailResponse; the message is shown as it arrives.
        if (REFRESH == requestCode)
            swipeRefreshLayout.setRefreshing(false);
        else if (LOAD_MORE == requestCode)
            canLoadMore = true;

        showMsg(msg);
    }
}
