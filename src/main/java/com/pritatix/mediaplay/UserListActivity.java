/*
 * Shows a paged list of users in one of three modes picked by the post_type extra: a user's
 * followers, whom a user follows, or a word search. A single GetRequest is built in onCreate and
 * reused. Before each enqueue its offset and request code are changed, and the callbacks branch on
 * that code to either replace the list (first load, pull-to-refresh, new search) or append a page
 * (scroll to bottom). Answers are kept in userList and handed to the adapter, and loadIndex, the
 * list's size, becomes the offset of the next page. canLoadMore is cleared while a page request is
 * pending and stays cleared after an empty page.
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.adapter.UserListAdapter;
import com.pritatix.mediaplay.mode.UserListMode;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.widget.MySwipeRefreshLayout;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListActivity extends BasicActivity implements AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, ResponseListener, TextView.OnEditorActionListener {
    /**
     * Values of the post_type extra. Any other value, including the default 0, builds no request,
     * so the screen stays empty and refresh is disabled.
     */
    private static final int FANS = 1;
    private static final int FOLLOWING = 2;
    private static final int SEARCH = 3;
    /**
     * Request codes set on the shared request before each enqueue and read back in the response
     * callbacks, which use them to pick the indicator to clear and whether to replace or append.
     */
    private static final int FIRST_GET_MSG = 4;
    private static final int REFRESH = 5;
    private static final int LOAD_MORE = 6;

    private MySwipeRefreshLayout swipeRefreshLayout;
    private GetRequest request;
    private UserListAdapter adapter;

    private static final String POST_TYPE = "post_type";
    /**
     * Mode read once from the intent in onCreate and also passed to the adapter.
     */
    private int postType = 0;
    //上拉刷新锁
    private boolean mGetMore = false;
    //加载更多锁
    private boolean canLoadMore = true;
    /**
     * Offset for the next LOAD_MORE, set to userList.size() after each parsed answer: after a
     * first page of 12 it is 12, and after one more full page it is 24.
     */
    private int loadIndex = 0;

    /**
     * The adapter is given this list on every update, and onItemClick indexes it by the clicked
     * position, so it must match what the adapter shows.
     */
    private List<UserListMode> userList = new ArrayList<>();
    private static final String SEARCH_CONTENT = "search_content";
    /**
     * searchContent and noDataView are looked up only in SEARCH mode and stay null otherwise,
     * which is why ClearList checks noDataView for null.
     */
    private EditText searchContent;
    private TextView noDataView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        //沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }
        if (getIntent() != null) {
            postType = getIntent().getIntExtra(POST_TYPE, 0);
        }
        TextView title = (TextView) findViewById(R.id.bar_title);
        // The back control is shown here and routed to onClick, which finishes the activity.
        findViewById(R.id.feed_back).setVisibility(View.VISIBLE);
        findViewById(R.id.feed_back).setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.user_list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.user_list_swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        //创建适配器
        adapter = new UserListAdapter(this, postType);
        listView.setAdapter(adapter);

        // Each mode picks its endpoint and title. Followers and followings are filtered by the
        // user_id extra, and search takes its first word from the search_content extra.
        switch (postType) {
            case FANS:
                title.setText(getResources().getString(R.string.user_list_title_fans));
                request = new GetRequest("v1/followers", FIRST_GET_MSG, this);
                if (getIntent() != null) {
                    String userId = getIntent().getStringExtra("user_id");
                    request.addParam("user_id", userId);
                }
                break;
            case FOLLOWING:
                title.setText(getResources().getString(R.string.user_list_title_following));
                request = new GetRequest("v1/followings", FIRST_GET_MSG, this);
                if (getIntent() != null) {
                    String userId = getIntent().getStringExtra("user_id");
                    request.addParam("user_id", userId);
                }
                break;
            case SEARCH:
                title.setText(getResources().getString(R.string.user_list_title_search));
                request = new GetRequest("v1/search/user", FIRST_GET_MSG, this);
                // Only this mode shows the search bar and wires both its keyboard action and its
                // button to GoToSearch.
                findViewById(R.id.search_container).setVisibility(View.VISIBLE);
                searchContent = (EditText) findViewById(R.id.search_word);
                searchContent.setOnEditorActionListener(this);
                findViewById(R.id.search_btn).setOnClickListener(this);
                noDataView = (TextView) findViewById(R.id.search_no_data);
                if (getIntent() != null) {
                    String content = getIntent().getStringExtra(SEARCH_CONTENT);
                    searchContent.setText(content);
                    // Puts the cursor after the prefilled word.
                    searchContent.setSelection(searchContent.length());
                    request.addParam("word", content);
                }
                UFTrack.Search(this);
                break;
        }
        // Every first load asks for 12 users from offset 0 behind a progress dialog. Without a
        // request the swipe gesture is disabled, so onRefresh is never reached with a null
        // request.
        if (request != null) {
            request.addParam("limit", "12");
            request.addParam("offset", "0");
            showProgress();
            request.enqueue(this);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the search button and back control registered in onCreate; other ids are
        // ignored.
        switch (v.getId()) {
            case R.id.search_btn:
                GoToSearch();
                break;
            case R.id.feed_back:
                finish();
                break;
            default:
                //do nothing;
                break;
        }
    }

    /**
     * Only reachable in SEARCH mode, where the button and editor listeners are set. Empty input is
     * ignored. A new word restarts at offset 0 under FIRST_GET_MSG and re-enables paging, so the
     * result replaces the list, clears the progress dialog and pages on.
     */
    private void GoToSearch() {
        String content = searchContent.getText().toString();
        if (!TextUtils.isEmpty(content)) {
            canLoadMore = true;
            request.replaceParam("offset", "0");
            request.replaceParam("word", content);
            request.setRequestCode(FIRST_GET_MSG);
            showProgress();
            request.enqueue(this);
            UFTrack.Search(this);
        }
    }

    /**
     * Only the keyboard's search action is consumed with true; other editor actions return false
     * so default handling goes on.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (EditorInfo.IME_ACTION_SEARCH == actionId) {
            GoToSearch();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A page is requested only when three things hold together: the last row was visible on
        // the latest scroll callback, scrolling has stopped, and the last visible position is the
        // list's final index.
        if (mGetMore) {
            if (scrollState == SCROLL_STATE_IDLE) {
                int lastPos = view.getLastVisiblePosition();
                int totalPos = view.getCount() - 1;
                if (lastPos == totalPos) {
                    //在判断是否还有更多的时候，如果有网络请求没有获取到结果就不要进行判断了
                    if (canLoadMore) {
                        // Set to true again by a non-empty or failed LOAD_MORE, by onRefresh or by
                        // a new search. An empty page therefore stops paging until one of those.
                        canLoadMore = false;
                        //设置新的 offset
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
        // True when the visible window reaches the end, e.g. first item 5 with 7 visible and 12 in
        // total. With an empty list, 0 + 0 == 0 also counts.
        mGetMore = (firstVisibleItem + visibleItemCount == totalItemCount);
    }

    /**
     * Pull-to-refresh reloads from offset 0 under REFRESH, so the answer replaces the list and the
     * callbacks stop the spinner. Paging is re-enabled because the list starts over.
     */
    @Override
    public void onRefresh() {
        canLoadMore = true;
        request.replaceParam("offset", "0");
        request.setRequestCode(REFRESH);
        request.enqueue(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into userList, so the adapter must show rows in the same
        // order. The profile screen opens only for users other than the one stored as the current
        // user.
        String userId = userList.get(position).getUser_id();
        if (!userId.equals(ShareedPreferenceUtils.getUserId(this))) {
            Intent intent = new Intent(UserListActivity.this, ProfileActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("user_id", userId);
            intent.putExtras(mBundle);
            startActivity(intent);
        }
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        // Expects {"result": "{\"list\": [...]}"}, with "result" holding a JSON string. An empty
        // "result" or "list", or a null parse from Gson, leaves the list and adapter unchanged.
        // The answering request's indicator is cleared first, so such an answer leaves none shown.
        if (FIRST_GET_MSG == requestCode) {
            hideProgress();
        } else if (REFRESH == requestCode) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // getString throws JSONException when the key is missing, and that exception leaves this
        // method through its throws clause.
        String jsonString = response.getString("result");
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject results = new JSONObject(jsonString);
            String stringList = results.getString("list");
            if (!TextUtils.isEmpty(stringList)) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic List<UserListMode> type for
                // Gson.
                Type userListType = new TypeToken<List<UserListMode>>() {
                }.getType();
                List<UserListMode> datas = gson.fromJson(stringList, userListType);
                if (datas != null) {
                    switch (requestCode) {
                        // First load and refresh both replace the list, even with an empty page,
                        // which empties it and in search mode shows the no-data text.
                        case FIRST_GET_MSG:
                            ClearList(datas);
                            break;
                        case REFRESH:
                            ClearList(datas);
                            break;
                        case LOAD_MORE:
                            if (datas.size() > 0) {
                                userList.addAll(datas);
                                canLoadMore = true;
                            }
                            break;
                        default:
                            break;
                    }
                    // Set after every mode, so a refresh that returns 5 users makes the next page
                    // start at offset 5.
                    loadIndex = userList.size();
                    // The same userList reference is passed each time before the list is asked to
                    // redraw.
                    if (adapter != null) {
                        adapter.setUserList(userList);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Replaces userList with datas. In search mode only, it also toggles the no-data text: hidden
     * when datas has rows, shown when datas is empty. The followers and followings lists show
     * nothing extra when empty.
     */
    private void ClearList(List<UserListMode> datas) {
        if (!userList.isEmpty()) {
            userList.clear();
        }
        if (datas.size() > 0) {
            userList.addAll(datas);
            //如果已经加载了数据，就掐断无数据显示（处理搜索的情况）
            if (noDataView != null && noDataView.getVisibility() == View.VISIBLE) {
                noDataView.setVisibility(View.GONE);
            }
        } else {
            //如果没有数据就显示无数据
            if (noDataView != null && noDataView.getVisibility() == View.GONE) {
                noDataView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onFailResponse(String errorMsg, int code, int requestCode) {
        // Only the indicator belonging to the failed request is cleared. A failed LOAD_MORE
        // re-enables paging, so the next scroll to the bottom asks again.
        switch (requestCode) {
            case FIRST_GET_MSG:
                hideProgress();
                break;
            case REFRESH:
                swipeRefreshLayout.setRefreshing(false);
                break;
            case LOAD_MORE:
                canLoadMore = true;
                break;
        }
        // The text is formatted from a resource with errorMsg and the status code, and is shown
        // for every failed request, including background page loads.
        showMsg(getResources().getString(R.string.error_status_response, errorMsg, code));
    }

    /**
     * Exceptions clear the same indicator or re-enable paging as failures do, but show errorMsg
     * unchanged.
     */
    @Override
    public void onExceptionResponse(String errorMsg, int requestCode) {
        switch (requestCode) {
            case FIRST_GET_MSG:
                hideProgress();
                break;
            case REFRESH:
                swipeRefreshLayout.setRefreshing(false);
                break;
            case LOAD_MORE:
                canLoadMore = true;
                break;
        }
        showMsg(errorMsg);
    }
}
