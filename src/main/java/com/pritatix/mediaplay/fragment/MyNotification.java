/*
 * Lists the current user's notifications twelve per page, with pull-to-refresh and loading more
 * when scrolled to the end. onCreateView builds one GetRequest carrying the stored user id and
 * sends the first page at once. Refresh and load-more reuse that request, changing only its offset
 * and request code. The response callbacks branch on that code: the first page and a refresh
 * replace myNotificationList, load-more appends, and loadIndex becomes the list size for the next
 * offset. Failures stop whichever indicator the code started and always show a message.
 */
package com.pritatix.mediaplay.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.adapter.MyNotificationAdapter;
import com.pritatix.mediaplay.mode.NotificationMode;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.widget.MySwipeRefreshLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyNotification extends BaseFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, ResponseListener {
    private static final int FIRST_GET_MSG = 1;
    private static final int REFRESH = 2;
    private static final int LOAD_MORE = 3;
    private TextView noDataView;
    private MySwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set by onScroll when the last adapter position is visible, and read when scrolling stops.
     */
    private boolean mGetMore = false;
    /**
     * Guards load-more so only one runs per page. It is cleared on send and set again by refresh,
     * a non-empty page or a failed page.
     */
    private boolean canLoadMore = true;
    /**
     * Offset for the next load-more. After each non-null parsed page it equals the list size, for
     * example 12 after a full first page and 20 after a second page of 8.
     */
    private int loadIndex = 0;
    private GetRequest request;
    private MyNotificationAdapter adapter;
    private List<NotificationMode> myNotificationList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);
        noDataView = (TextView) view.findViewById(R.id.my_notification_no_data);
        ListView listView = (ListView) view.findViewById(R.id.notification_list);
        adapter = new MyNotificationAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        swipeRefreshLayout = (MySwipeRefreshLayout) view.findViewById(R.id.notification_fragment_swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        showDialog();
        // The first page is sent straight away, since there is no header to wait for.
        request = new GetRequest("v1/peer_to_peer_event", FIRST_GET_MSG, this);
        request.addParam("user_id", ShareedPreferenceUtils.getUserId(getActivity()));
        request.addParam("limit", "12");
        request.addParam("offset", "0");
        request.enqueue(getActivity());
        return view;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A load-more runs only when scrolling stops with the last row visible and no other
        // load-more is pending.
        if (mGetMore && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            int lastPos = view.getLastVisiblePosition();
            if (lastPos == view.getCount() - 1 && canLoadMore) {
                canLoadMore = false;
                // Uses the list size recorded by the last successful page as the offset.
                request.replaceParam("offset", String.valueOf(loadIndex));
                request.setRequestCode(LOAD_MORE);
                request.enqueue(getActivity());
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mGetMore = (firstVisibleItem + visibleItemCount == totalItemCount);
    }

    @Override
    public void onRefresh() {
        // Refresh restarts from offset 0 and reopens load-more.
        canLoadMore = true;
        request.replaceParam("offset", "0");
        request.setRequestCode(REFRESH);
        request.enqueue(getActivity());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        // The dialog or the spinner stops even when the result or its list is empty.
        if (requestCode == FIRST_GET_MSG)
            hideDialog();
        else if (requestCode == REFRESH)
            swipeRefreshLayout.setRefreshing(false);
        // The payload is nested: result holds a JSON string whose list field Gson parses into
        // NotificationMode. An empty result or list leaves the data and loadIndex unchanged.
        String jsonString = response.getString("result");
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject object = new JSONObject(jsonString);
            jsonString = object.getString("list");
            if (!TextUtils.isEmpty(jsonString)) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<NotificationMode>>() {
                }.getType();
                List<NotificationMode> datas = gson.fromJson(jsonString, type);
                if (datas != null) {
                    switch (requestCode) {
                        case FIRST_GET_MSG:
                            ClearList(datas);
                            break;
                        case REFRESH:
                            ClearList(datas);
                            break;
                        case LOAD_MORE:
                            // An empty page keeps canLoadMore false, so no more pages are
                            // requested until the next refresh.
                            if (datas.size() == 0) {
                                showFragmentMessage(getActivity().getResources().getString(R.string.no_more_data_toast));
                            } else {
                                canLoadMore = true;
                                myNotificationList.addAll(datas);
                            }
                            break;
                    }
                    loadIndex = myNotificationList.size();
                    if (adapter != null) {
                        adapter.setMyNotificationList(myNotificationList);
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }
    }

    /**
     * Replaces the list with the new page and shows the no-data text only when that page is empty.
     */
    private void ClearList(List<NotificationMode> datas) {
        if (!myNotificationList.isEmpty()) {
            myNotificationList.clear();
        }
        if (datas.size() > 0) {
            myNotificationList.addAll(datas);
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
        switch (requestCode) {
            case FIRST_GET_MSG:
                hideDialog();
                break;
            case REFRESH:
                swipeRefreshLayout.setRefreshing(false);
                break;
            case LOAD_MORE:
                canLoadMore = true;
                break;
        }

        // Unlike the home feed, the message appears for every request code, including a failed
        // first page.
        showFragmentMessage(getResources().getString(R.string.error_status_response, message, status));
    }

    @Override
    public void onExceptionResponse(String message, int requestCode) {
        switch (requestCode) {
            case FIRST_GET_MSG:
                hideDialog();
                break;
            case REFRESH:
                swipeRefreshLayout.setRefreshing(false);
                break;
            case LOAD_MORE:
                // This last case needs no break; the message below is shown for every code.
                canLoadMore = true;
        }
        showFragmentMessage(message);
    }

    @Override
    public void onDestroy() {
        // Cancels the shared request before the fragment is destroyed.
        if (request != null) {
            request.Cancel();
        }
        super.onDestroy();
    }
}
