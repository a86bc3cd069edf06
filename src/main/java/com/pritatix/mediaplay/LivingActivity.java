/*
 * Shows a list of popular live streams fetched from "v1/search/hot_stream", with pull-to-refresh,
 * paging when the list is scrolled to its end, a like animation, and a button that opens the
 * streaming screen once camera and microphone access is granted. One GetRequest is reused for
 * every load. onCreate asks for the first 12 items at offset 0, onRefresh resets the offset to 0,
 * and paging sets the offset to the current list size. The request code then tells
 * onSuccessResponse whether to replace masterDatas or append to it. isHasDatas holds back a second
 * page request until the first one answers. Between onCreate and onDestroy the screen is
 * registered on the app event bus, and a StreamFinishedEvent removes the matching stream from the
 * list.
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.adapter.ConstantAdapter;
import com.pritatix.mediaplay.event.StreamFinishedEvent;
import com.pritatix.mediaplay.impl.LikeEventListner;
import com.pritatix.mediaplay.mode.HostStreamMode;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.WeiBoUtil;
import com.pritatix.mediaplay.widget.FavorLayout;
import com.pritatix.mediaplay.widget.MySwipeRefreshLayout;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LivingActivity extends BasicActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, LikeEventListner, ResponseListener {
    private MySwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while another page may be requested. Set false when a page request is sent, and back to
     * true by a non-empty page, a refresh or a failed page, so an empty page stops paging until
     * the next refresh.
     */
    private boolean isHasDatas = true;
    /**
     * Backing list handed to the adapter: replaced on the first load and on refresh, appended to
     * on load-more.
     */
    private List<HostStreamMode> masterDatas = new ArrayList<>();
    private LinearLayout noDataView;
    private ConstantAdapter mAdapter;
    /**
     * Set by onScroll: true when the last row of the list is on screen.
     */
    private boolean mGetMore = false;
    private FavorLayout favorLayout;
    /**
     * Offset for the next page, set to masterDatas.size() after each parsed response, e.g. 12
     * after a full first page, then 24.
     */
    private int loadIndex = 0;
    /**
     * Single request object shared by all three loads; its offset and request code are overwritten
     * before each enqueue.
     */
    private GetRequest request;

    /**
     * Request codes, echoed back to the response callbacks, that tell which load an answer belongs
     * to.
     */
    private static final int FIRST_GET_MSG = 1;
    private static final int REFRESH = 2;
    private static final int LOAD_MORE = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_living);
        // From API 19 the status bar is made translucent and tinted with the theme colour.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }
        initView();
        request = new GetRequest("v1/search/hot_stream", FIRST_GET_MSG, this);
        request.addParam("limit", "12");
        request.addParam("offset", "0");
        // The progress view stays up until onSuccessResponse or a failure callback for
        // FIRST_GET_MSG hides it.
        showProgress();
        request.enqueue(this);
        // Registration is what lets onEventMainThread receive StreamFinishedEvent.
        MediaPlayer.getEventBus().register(this);
    }

    private void initView() {
        ((TextView) findViewById(R.id.bar_title)).setText(R.string.living_title);
        ImageView feedBackView = (ImageView) findViewById(R.id.feed_back);
        feedBackView.setVisibility(View.VISIBLE);
        feedBackView.setOnClickListener(this);
        swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        ((TextView) findViewById(R.id.bar_title)).setText(getString(R.string.living_title));
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setOnScrollListener(this);
        favorLayout = (FavorLayout) findViewById(R.id.favorLayout);
        mAdapter = new ConstantAdapter(this);
        mAdapter.setListener(this);
        listView.setAdapter(mAdapter);
        noDataView = (LinearLayout) findViewById(R.id.living_no_data);
        findViewById(R.id.living_post_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.living_post_button:
                // Runtime permissions exist only from API 23; on older systems they are granted at
                // install, so streaming starts at once.
                if (Build.VERSION.SDK_INT >= 23) {
                    checkAudioPermission();
                } else {
                    streamAction();
                }
                break;
            case R.id.feed_back:
                finish();
                break;
        }
    }

    /**
     * Collects only the permissions still denied. With none missing streaming starts directly;
     * otherwise just the missing ones are requested and onRequestPermissionsResult decides.
     */
    private void checkAudioPermission() {
        String[] PERMISSION = new String[]{"android.permission.CAMERA",
                "android.permission.RECORD_AUDIO",
        };
        List<String> hasNoPermission = new ArrayList<>();
        boolean flag = true;
        for (String p : PERMISSION) {
            if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(this, p)) {
                hasNoPermission.add(p);
                flag = false;
            }
        }
        if (flag) {
            streamAction();
        } else {
            ActivityCompat.requestPermissions(this, hasNoPermission.toArray(new String[hasNoPermission.size()]), 0);
        }
    }

    private void streamAction() {
        Intent it = new Intent(LivingActivity.this, LiveActivity.class);
        startActivity(it);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Streaming starts only when no returned result is a denial. An interrupted request (an
        // empty grantResults array) grants nothing.
        int count = 0;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                count++;
            }
        }
        // E.g. two permissions requested and one granted gives count 1 < 2, so the denial message
        // shows.
        if (count < grantResults.length || grantResults.length == 0) {
            showMsg(getResources().getString(R.string.permission_denied));
        } else {
            streamAction();
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRefresh() {
        // Refresh re-enables paging, and because the request object is shared its offset must go
        // back to 0.
        isHasDatas = true;
        request.replaceParam("offset", "0");
        request.setRequestCode(REFRESH);
        request.enqueue(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads only once scrolling stops on the last row, e.g. with 12 items the last visible
        // position is 11 and getCount() - 1 is 11.
        if (this.mGetMore && scrollState == SCROLL_STATE_IDLE) {
            int position = view.getLastVisiblePosition();
            int lastItem = view.getCount() - 1;
            if (position == lastItem && isHasDatas) {
                // Cleared before sending, so later idle events cannot queue a duplicate page
                // request.
                isHasDatas = false;
                request.replaceParam("offset", String.valueOf(loadIndex));
                request.setRequestCode(LOAD_MORE);
                request.enqueue(this);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // E.g. first visible 8 plus 4 visible equals a total of 12, so the end is reached.
        this.mGetMore = (firstVisibleItem + visibleItemCount == totalItemCount);
    }

    @Override
    public void favorClick() {
        favorLayout.addFavor();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed on to WeiBoUtil's authorize callback.
        WeiBoUtil.getInstance(this).authorizeCallBack(requestCode, resultCode, data);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        // "result" holds a JSON string whose "list" is a JSON array, which Gson parses into
        // HostStreamMode items; a missing key throws JSONException out of this method.
        String received = response.getString("result");
        String result = new JSONObject(received).getString("list");
        if (!TextUtils.isEmpty(result)) {
            Gson mGson = new Gson();
            Type type = new TypeToken<List<HostStreamMode>>() {
            }.getType();
            List<HostStreamMode> datas = mGson.fromJson(result, type);
            if (datas != null) {
                switch (requestCode) {
                    case FIRST_GET_MSG:
                        hideProgress();
                        ClearList(datas);
                        break;
                    case REFRESH:
                        swipeRefreshLayout.setRefreshing(false);
                        ClearList(datas);
                        break;
                    case LOAD_MORE:
                        // An empty page shows the no-more toast and leaves isHasDatas false,
                        // ending paging until refresh.
                        if (datas.size() == 0) {
                            showMsg(getResources().getString(R.string.no_more_data_toast));
                        } else {
                            isHasDatas = true;
                            masterDatas.addAll(datas);
                        }
                        break;
                }
            }
            // The next page starts after everything now held, e.g. 12 + 12 items gives offset 24.
            loadIndex = masterDatas.size();
            if (mAdapter != null) {
                mAdapter.setAlbums(masterDatas);
            }
        }
    }

    /**
     * Replaces the list with the new page and shows the empty view only when that page is empty.
     */
    private void ClearList(List<HostStreamMode> datas) {
        if (!masterDatas.isEmpty()) {
            masterDatas.clear();
        }
        if (datas.size() > 0) {
            masterDatas.addAll(datas);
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
    public void onFailResponse(String errorMsg, int errorCode, int requestCode) {
        // LOAD_MORE needs no spinner reset here; its page may be asked for again.
        switch (requestCode) {
            case FIRST_GET_MSG:
                hideProgress();
                break;
            case REFRESH:
                swipeRefreshLayout.setRefreshing(false);
                break;
            case LOAD_MORE:
                // Re-enabling paging lets the same offset be requested again by scrolling to the
                // end.
                isHasDatas = true;
                break;
        }
        showMsg(getResources().getString(R.string.error_status_response, errorMsg, errorCode));
    }

    @Override
    public void onExceptionResponse(String errorMsg, int requestCode) {
        // Same state handling as onFailResponse, but the raw error text is shown.
        switch (requestCode) {
            case FIRST_GET_MSG:
                hideProgress();
                break;
            case REFRESH:
                swipeRefreshLayout.setRefreshing(false);
                break;
            case LOAD_MORE:
                isHasDatas = true;
                break;
        }
        showMsg(errorMsg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaPlayer.getEventBus().unregister(this);
    }

    /**
     * Removes the first stream whose activity id matches the event. The loop breaks right after
     * the removal, so the for-each iterator is never advanced over the changed list.
     */
    public void onEventMainThread(StreamFinishedEvent event) {
        String streamId = event.getActivityId();
        for (HostStreamMode res : masterDatas
                ) {
            if (TextUtils.equals(res.getActivity_id(), streamId)) {
                masterDatas.remove(res);
                if (mAdapter != null) {
                    mAdapter.setAlbums(masterDatas);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
        }

    }
}
