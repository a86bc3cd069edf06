/*
 * Shows a paged home feed in a list with a banner header, pull-to-refresh, category tabs and
 * loading more when scrolled to the end. onCreateView builds a single GetRequest and starts the
 * banner load, and the banner callback attaches the adapter and sends the first page. Refresh, tab
 * clicks and load-more all reuse that one request, changing only its offset, category and request
 * code. The response callbacks branch on that code: the first page, a refresh and a tab click
 * replace userActivitiesList, while load-more appends to it. loadIndex and isHasDatas carry the
 * paging state between the scroll callbacks and the responses.
 */
package com.pritatix.mediaplay.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.LoginActivity;
import com.pritatix.mediaplay.MediaPlayer;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.RecommendPeopleActivity;
import com.pritatix.mediaplay.adapter.HomeAdapter;
import com.pritatix.mediaplay.event.LogoutEvent;
import com.pritatix.mediaplay.impl.LikeEventListner;
import com.pritatix.mediaplay.mode.UserActivities;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.popupwindow.UploadPhotoWindow;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.widget.FavorLayout;
import com.pritatix.mediaplay.widget.HomeBannerView;
import com.pritatix.mediaplay.widget.HomeViewPagerIndicator;
import com.pritatix.mediaplay.widget.MySwipeRefreshLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, LikeEventListner, View.OnClickListener, ResponseListener {
    private MySwipeRefreshLayout swipeRefreshLayout;                       //更新数据layout
    private HomeAdapter adapter;                //homeItem的适配器
    private FavorLayout favorLayout;
    private ListView listview;                  //列表view
    private GetRequest request;                 //网络请求
    /**
     * Set by onScroll when the last adapter position is on screen, and read by
     * onScrollStateChanged once scrolling stops.
     */
    private boolean mGetMore = false;
    private LinearLayout noDataView;
    /**
     * Request codes are set on the shared request and passed back to the response callbacks, which
     * use them to choose between the dialog, the refresh spinner and load-more handling.
     */
    private static final int FIRST_GET_MSG = 1;
    private final static int REFRESH = 2;       //下拉刷新请求
    private final static int LOAD_MORE = 3;     //load更多
    private final static int TAB_CLICK = 4;     //Tab 被点击
    private List<UserActivities> userActivitiesList = new ArrayList<UserActivities>();
    private HomeBannerView homeBannerView;      //头部bannerview
    private HomeViewPagerIndicator titleBar;                 //头部bar
    /**
     * Guards load-more so only one runs per page. It is cleared when a load-more is sent and set
     * again by refresh, a tab click, a non-empty page or a failed load-more. After an empty page it
     * stays false until the next refresh or tab click.
     */
    private boolean isHasDatas = true;
    /**
     * Offset for the next load-more. Every non-null parsed page resets it to the list size, so a
     * first page of 12 rows gives 12 and a following page of 12 gives 24; the starting value of 12
     * only matches the limit of 12.
     */
    private int loadIndex = 12;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        homeBannerView = (HomeBannerView) inflater.inflate(R.layout.banner_view_layout, null);
        titleBar = (HomeViewPagerIndicator) view.findViewById(R.id.home_fragment_title);
        // Each tab click restarts from offset 0 and scrolls to the top. The category parameter
        // stays on the shared request, so later refreshes and load-mores keep the chosen filter.
        titleBar.setTabClickListener(new HomeViewPagerIndicator.TabClickListener() {
            @Override
            public void onTabClick(int position) {
                swipeRefreshLayout.setRefreshing(true);
                isHasDatas = true;
                listview.setSelection(0);
                // Tab 0 drops the category filter, and tabs 1 to 3 send category 2, 1 and 0. Any
                // other position leaves the previous category in place.
                switch (position) {
                    case 0:
                        request.removeParam("category");
                        break;
                    case 1:
                        request.replaceParam("category", "2");
                        break;
                    case 2:
                        request.replaceParam("category", "1");
                        break;
                    case 3:
                        request.replaceParam("category", "0");
                        break;
                    default:
                        break;

                }
                request.replaceParam("offset", "0");
                request.setRequestCode(TAB_CLICK);
                request.enqueue(getActivity());
            }
        });
        noDataView = (LinearLayout) view.findViewById(R.id.home_no_data);
        view.findViewById(R.id.home_post_button).setOnClickListener(this);
        swipeRefreshLayout = (MySwipeRefreshLayout) view.findViewById(R.id.home_fragment_swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        favorLayout = (FavorLayout) view.findViewById(R.id.favorLayout);
        listview = (ListView) view.findViewById(R.id.list);
        listview.setOnScrollListener(this);
        adapter = new HomeAdapter(getActivity());
        adapter.setListener(this);
        // The list gets its adapter only after the banner answers, so the banner can be added as a
        // header before the adapter is set. The first page is also sent from here, not from
        // onCreateView.
        homeBannerView.setListener(new HomeBannerView.HomeBannerListener() {
            @Override
            public void onInflateFinish(boolean isSuccess) {
                // A banner answered after the tab was left is dropped.
                if (!isAdded())
                    return;
                // When the banner fails, the list gets its adapter with no header.
                if (isSuccess)
                    listview.addHeaderView(homeBannerView);
                listview.setAdapter(adapter);
                request.enqueue(getActivity());
            }
        });
        // The request is created before getBannerData, so the banner callback always finds it. It
        // starts with FIRST_GET_MSG and asks for 12 rows from offset 0.
        request = new GetRequest("v1/my_home", FIRST_GET_MSG, this);
        request.addParam("limit", "12");
        request.addParam("offset", "0");
        // The dialog stays up through the banner load until the first page answers.
        showDialog();
        homeBannerView.getBannerData();
        return view;
    }

    @Override
    public void onRefresh() {
        // Refresh reopens load-more and restarts from offset 0, keeping whatever category the last
        // tab set.
        isHasDatas = true;
        request.replaceParam("offset", "0");
        request.setRequestCode(REFRESH);
        request.enqueue(getActivity());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Load-more fires only when the list settles with its last position visible. getCount
        // includes the banner header, so the position check counts it too.
        if (mGetMore && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            int lastPos = view.getLastVisiblePosition();
            if (lastPos == view.getCount() - 1 && isHasDatas) {
                // The flag is cleared before sending, so repeated idle events at the bottom do not
                // send the same offset twice.
                isHasDatas = false;
                request.replaceParam("offset", String.valueOf(loadIndex));
                request.setRequestCode(LOAD_MORE);
                request.enqueue(getActivity());
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With an empty list, 0 + 0 == 0 also makes this true.
        mGetMore = (firstVisibleItem + visibleItemCount == totalItemCount);
    }

    @Override
    public void favorClick() {
        favorLayout.addFavor();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_post_button: //推荐别人上传
                Intent it = new Intent(getActivity(), RecommendPeopleActivity.class);
                startActivity(it);
                break;
            default:
                break;
        }
    }

    /**
     * Swaps the entry that has the same activity id in place, so its position in the list is kept.
     * Only the first match is replaced, and nothing changes when no id matches.
     */
    public void updatePhotoMsg(UserActivities photoMsg) {
        String activityId = photoMsg.getActivity_id();
        for (int i = 0; i < userActivitiesList.size(); i++) {
            UserActivities res = userActivitiesList.get(i);
            if (activityId.equals(res.getActivity_id())) {
                userActivitiesList.remove(i);
                userActivitiesList.add(i, photoMsg);
                if (adapter != null) {
                    adapter.setUserActivitiesList(userActivitiesList);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Hides the root view together with the menu. Before the view exists, only the menu state
        // changes.
        if (this.getView() != null)
            this.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        // The dialog or the spinner stops even when the result or its list is empty.
        if (requestCode == FIRST_GET_MSG)
            hideDialog();
        else if (requestCode == REFRESH || requestCode == TAB_CLICK)
            swipeRefreshLayout.setRefreshing(false);
        // The payload is nested: result holds a JSON string whose list field Gson parses into
        // UserActivities. An empty result or list leaves the data and loadIndex unchanged.
        String jsonString = response.getString("result");
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject object = new JSONObject(jsonString);
            jsonString = object.getString("list");
            if (!TextUtils.isEmpty(jsonString)) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<UserActivities>>() {
                }.getType();
                List<UserActivities> datas = gson.fromJson(jsonString, type);
                if (datas != null) {
                    switch (requestCode) {
                        case FIRST_GET_MSG:
                            ClearList(datas);
                            break;
                        case REFRESH:
                        case TAB_CLICK:
                            ClearList(datas);
                            break;
                        case LOAD_MORE:
                            // An empty load-more page shows the toast and leaves isHasDatas false,
                            // so further scrolling sends nothing until a refresh or a tab click.
                            if (datas.size() == 0) {
                                showFragmentMessage(getActivity().getResources().getString(R.string.no_more_data_toast));
                            } else {
                                isHasDatas = true;
                                userActivitiesList.addAll(datas);
                            }
                            break;
                    }
                    loadIndex = userActivitiesList.size();
                    if (adapter != null) {
                        adapter.setUserActivitiesList(userActivitiesList);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Replaces the list contents with the new page and shows the no-data view only when that page
     * is empty. The visibility checks just skip setting a state that is already set.
     */
    private void ClearList(List<UserActivities> datas) {
        if (!userActivitiesList.isEmpty()) {
            userActivitiesList.clear();
        }
        if (datas.size() > 0) {
            userActivitiesList.addAll(datas);
            if (noDataView.getVisibility() == View.VISIBLE) {
                noDataView.setVisibility(View.GONE);
            }
        } else {
            if (noDataView.getVisibility() == View.GONE)
                noDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFailResponse(String message, int status, int requestCode) {
        switch (requestCode) {
            case FIRST_GET_MSG:
                hideDialog();
                // A 401 on the first page clears the stored login flag and cookie, opens
                // LoginActivity with CLEAR_TOP and SINGLE_TOP, and posts LogoutEvent on the app's
                // event bus. Other first-page failures only close the dialog and show no message.
                if (401 == status) {
                    ShareedPreferenceUtils.setLogin(getActivity(), false);
                    ShareedPreferenceUtils.setLocalCookie(getActivity(), "");
                    showFragmentMessage(getResources().getString(R.string.authentication_error));
                    Intent logoutIntent = new Intent(getActivity(), LoginActivity.class);
                    logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(logoutIntent);
                    MediaPlayer.getEventBus().post(new LogoutEvent());
                }
                break;
            case REFRESH:
            case TAB_CLICK:
                swipeRefreshLayout.setRefreshing(false);
                showFragmentMessage(getResources().getString(R.string.error_status_response, message, status));
                break;
            case LOAD_MORE:
                // Reopens load-more so the same offset is tried again on the next scroll to the
                // end.
                isHasDatas = true;
                showFragmentMessage(getResources().getString(R.string.error_status_response, message, status));
                break;
        }
    }

    @Override
    public void onExceptionResponse(String message, int requestCode) {
        switch (requestCode) {
            case FIRST_GET_MSG:
                hideDialog();
                showFragmentMessage(message);
                break;
            case REFRESH:
            case TAB_CLICK:
                swipeRefreshLayout.setRefreshing(false);
                showFragmentMessage(message);
                break;
            case LOAD_MORE:
                isHasDatas = true;
                showFragmentMessage(message);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the shared request and stops the banner's loop before the fragment is destroyed.
        if (request != null)
            request.Cancel();
        homeBannerView.cancelLoop();
        super.onDestroy();
    }

    /**
     * Removes the first entry whose id matches, using TextUtils.equals so null ids compare without
     * throwing. The break right after remove is needed, because continuing the for-each after a
     * removal can throw ConcurrentModificationException.
     */
    public void UpdateData(String activityId) {
        for (UserActivities res : userActivitiesList) {
            if (TextUtils.equals(res.getActivity_id(), activityId)) {
                userActivitiesList.remove(res);
                if (adapter != null) {
                    adapter.setUserActivitiesList(userActivitiesList);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Shows UploadPhotoWindow below the title bar; a null or empty URL shows nothing.
     */
    public void uploadPhoto(String postPhotoUrl, String postDescription) {
        if (!TextUtils.isEmpty(postPhotoUrl)) {
            UploadPhotoWindow uploadPhotoWindow = new UploadPhotoWindow(getActivity(), postPhotoUrl, postDescription);
            uploadPhotoWindow.showAsDropDown(titleBar);
        }
    }
}
