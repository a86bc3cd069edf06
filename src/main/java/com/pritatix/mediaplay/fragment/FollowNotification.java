/*
 * Shows a paged, pull-to-refresh list of followed events, and acts as the listener for one reused
 * GetRequest. That request's code tells first load, refresh and load-more apart. onCreateView
 * sends the first page, onRefresh sends offset 0, and coming to rest at the bottom sends offset
 * loadIndex. onSuccessResponse then replaces or extends notificationList and hands it to the
 * adapter. Tapping a "streaming" or "stream_share" item sends a separate status request, and only
 * a "connected" status opens the video player.
 */
package com.pritatix.mediaplay.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.adapter.FollowNotificationAdapter;
import com.pritatix.mediaplay.mode.FlyVideoMode;
import com.pritatix.mediaplay.mode.LiveStatusMode;
import com.pritatix.mediaplay.mode.NotificationMode;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.ui.utils.UISkipUtils;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.widget.MySwipeRefreshLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注页面
 */

public class FollowNotification extends BaseFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, ResponseListener {
    /**
     * Codes handed back to this fragment's own response callbacks.
     */
    private static final int REFRESH = 2;
    private static final int LOAD_MORE = 3;
    private static final int FIRST_GET_MSG = 1;
    /**
     * Set by onScroll when the last row is on screen, and read by onScrollStateChanged.
     */
    private boolean mGetMore = false;
    /**
     * Single in-flight gate for load-more. A non-empty page, a failed page or a refresh re-enables
     * it; an empty page leaves it false.
     */
    private boolean canLoadMore = true;
    /**
     * Starts at 0 and is set to the list size after every parsed reply, so it always points past
     * the loaded rows.
     */
    private int loadIndex = 0;
    /**
     * The one paging request, reused for every page and cancelled in onDestroy.
     */
    private GetRequest request;
    private MySwipeRefreshLayout swipeRefreshLayout;
    private List<NotificationMode> notificationList = new ArrayList<NotificationMode>();
    private FollowNotificationAdapter adapter;
    /**
     * Shown or hidden only by ClearList, on first load and refresh.
     */
    private TextView noDataView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);
        noDataView = (TextView) view.findViewById(R.id.my_notification_no_data);
        ListView listView = (ListView) view.findViewById(R.id.notification_list);
        adapter = new FollowNotificationAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        swipeRefreshLayout = (MySwipeRefreshLayout) view.findViewById(R.id.notification_fragment_swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The fragment itself is the listener, so the success, fail and exception callbacks below
        // handle every page.
        request = new GetRequest("v1/followed_event", FIRST_GET_MSG, this);
        request.addParam("limit", "12");
        request.addParam("offset", "0");
        request.enqueue(getActivity());
        return view;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A page is asked for only when scrolling stops with the last row in view.
        if (mGetMore && scrollState == SCROLL_STATE_IDLE) {
            int lastPosition = view.getLastVisiblePosition();
            if (lastPosition == view.getCount() - 1 && canLoadMore) {
                // Cleared before sending, so repeated idle events do not send a second page.
                canLoadMore = false;
                request.replaceParam("offset", String.valueOf(loadIndex));
                request.setRequestCode(LOAD_MORE);
                request.enqueue(getActivity());
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        mGetMore = (firstVisibleItem + visibleItemCount == totalItemCount);
    }

    @Override
    public void onRefresh() {
        // Refresh re-enables load-more and asks for offset 0 with code REFRESH, so the reply
        // replaces the list.
        canLoadMore = true;
        request.replaceParam("offset", "0");
        request.setRequestCode(REFRESH);
        request.enqueue(getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //存的是type不是txt
        NotificationMode res = notificationList.get(position);
        String type = res.getType();
        // Each type passes a different user id: the sender for "streaming" and the receiver for
        // "stream_share". Other types do nothing.
        switch (type) {
            case "streaming":
                RequestWatchStream(res.getActivity_id(), res.getFrom_user_id());
                break;
            case "stream_share":
                RequestWatchStream(res.getActivity_id(), res.getTo_user_id());
                break;
        }
    }

    private void RequestWatchStream(final String room_id, final String userId) {
        // A separate request with code 0, not the paging field of the same name, and with its own
        // listener.
        GetRequest request = new GetRequest("v1/activity/stream_status", 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
                String resultJson = response.getString("result");
                // A reply that comes after the screen has closed is dropped.
                if (!isAdded() || TextUtils.isEmpty(resultJson)) {
                    return;
                }
                Gson gson = new Gson();
                LiveStatusMode liveStatusMode = gson.fromJson(resultJson, LiveStatusMode.class);
                if (liveStatusMode != null) {
                    // TextUtils.equals treats a null status as not equal, so it falls to the
                    // "stream not exist" message.
                    if (TextUtils.equals("connected", liveStatusMode.getStatus())) {
                        ArrayList<FlyVideoMode> datas = new ArrayList<>();
                        FlyVideoMode flyVideoMode = new FlyVideoMode();
                        flyVideoMode.setActivity_id(room_id);
                        // The cover URL is built from the chosen user id.
                        flyVideoMode.setCover_url(MediaUtils.getMd5Url(userId));
                        datas.add(flyVideoMode);
                        // Opens the player at index 0 of a one-item list made from the tapped
                        // item.
                        UISkipUtils.startVideoPlayerActivity(getActivity(), 0, datas);
                    } else {
                        showFragmentMessage(getResources().getString(R.string.stream_not_exist));
                    }
                }
            }

            @Override
            public void onFailResponse(String failMessage, int httpStatusCode, int requestCode) {
                // getResources needs the fragment to be attached.
                if (isAdded())
                    showFragmentMessage(getResources().getString(R.string.error_status_response, failMessage, httpStatusCode));
            }

            @Override
            public void onExceptionResponse(String exceptionMessage, int requestCode) {
                showFragmentMessage(exceptionMessage);
            }
        });
        request.addParam("activity_id", room_id);
        request.enqueue(getActivity());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Adds nothing beyond the base behaviour.
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        // The refresh spinner stops even when the result or its list is empty.
        if (REFRESH == requestCode)
            swipeRefreshLayout.setRefreshing(false);
        // The "result" value is a JSON string that is parsed again. A missing key throws
        // JSONException out of this callback.
        String jsonString = response.getString("result");
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }
        JSONObject resultObject = new JSONObject(jsonString);
        String listString = resultObject.getString("list");
        if (TextUtils.isEmpty(listString)) {
            return;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<NotificationMode>>() {
        }.getType();
        List<NotificationMode> datas = gson.fromJson(listString, type);
        if (datas != null) {
            // An empty page on load-more shows a toast and leaves canLoadMore false until a
            // refresh.
            switch (requestCode) {
                case FIRST_GET_MSG:
                    // First load and refresh both replace the list.
                    ClearList(datas);
                    break;

                case REFRESH:
                    // 刷新界面
                    ClearList(datas);
                    break;

                case LOAD_MORE:
                    // 加载消息... 若无新消息做出相应的提示
                    if (datas.size() == 0) {
                        showFragmentMessage(getActivity().getResources().getString(R.string.no_more_data_toast));
                    } else {
                        canLoadMore = true;
                        notificationList.addAll(datas);
                    }
                    break;

                default:
                    break;
            }
        }
        // Runs even when Gson returns null. It then only re-reads the current size and redraws.
        loadIndex = notificationList.size();
        if (adapter != null) {
            adapter.setNotificationList(notificationList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the list with the new page and toggles the empty view. With 0 items the list ends
     * empty and noDataView shows; with 5 items the list holds exactly those 5 and noDataView is
     * hidden.
     */
    private void ClearList(List<NotificationMode> datas) {
        if (!notificationList.isEmpty()) {
            notificationList.clear();
        }
        if (datas.size() > 0) {
            notificationList.addAll(datas);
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
    public void onFailResponse(String failMessage, int httpStatusCode, int requestCode) {
        // Only a refresh shows the spinner, so only a refresh stops it here; a failed page may be
        // asked for again.
        if (REFRESH == requestCode) {
            // Stops the spinner on a failed refresh; a failed page re-opens load-more so it can be
            // asked for again.
            swipeRefreshLayout.setRefreshing(false);
        } else if (LOAD_MORE == requestCode) {
            canLoadMore = true;
        }
        showFragmentMessage(getResources().getString(R.string.error_status_response, failMessage, httpStatusCode));
    }

    @Override
    public void onExceptionResponse(String exceptionMessage, int requestCode) {
        if (REFRESH == requestCode)
            swipeRefreshLayout.setRefreshing(false);
        else if (LOAD_MORE == requestCode)
            canLoadMore = true;
        showFragmentMessage(exceptionMessage);
    }

    @Override
    public void onDestroy() {
        // Only the paging request is cancelled here.
        if (request != null)
            request.Cancel();
        super.onDestroy();
    }

}
