/*
 * Builds a discovery screen: a photo grid whose header holds a search box, two entry buttons and
 * two rows of three avatars. onCreateView creates the lists and views, then sends three GET
 * requests for latest streamers, hot streamers and a paged activity list. The first two each fill
 * one avatar row; the third fills userActivitiesList, which the grid adapter shows. The three
 * GetRequest objects are kept and sent again on pull-to-refresh, and the grid request is sent
 * again when scrolling stops at the end. Before those sends its offset and request code are
 * changed, so one listener can tell first load, refresh and load-more apart. onDestroy cancels all
 * three.
 */
package com.pritatix.mediaplay.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.LivingActivity;
import com.pritatix.mediaplay.PhotoActivity;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.RecommendPeopleActivity;
import com.pritatix.mediaplay.UserListActivity;
import com.pritatix.mediaplay.adapter.GridPhotoAdapter;
import com.pritatix.mediaplay.mode.LatestStreamMode;
import com.pritatix.mediaplay.mode.SearcHotStreamerMode;
import com.pritatix.mediaplay.mode.UserActivities;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.popupwindow.UploadPhotoWindow;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.widget.BezelImageView;
import com.pritatix.mediaplay.widget.HeaderFooterGridView;
import com.pritatix.mediaplay.widget.MySwipeRefreshLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**************
 * 发现页面
 */
public class DiscoveryFragment extends BaseFragment
        implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, TextView.OnEditorActionListener {

    /**
     * Used only as the anchor that the upload popup drops below.
     */
    private TextView titleBar;
    /**
     * one, two and three are filled from latestPhotoDatas by show(); subOne, subTwo and subThree
     * are filled from hostPhotoDatas by showSub().
     */
    private BezelImageView one, two, three, subThree, subTwo, subOne;
    private MySwipeRefreshLayout swipeRefreshLayout;
    /**
     * The same list object is handed to the adapter after every page. First load and refresh clear
     * and refill it; load-more appends to it.
     */
    private final List<UserActivities> userActivitiesList = new ArrayList<UserActivities>();// 照片流数据
    private GridPhotoAdapter adapter;
    private EditText searchContent;

    /**
     * Both lists are created in onCreateView, so the request callbacks, show() and showSub() rely
     * on that having run first.
     */
    private List<LatestStreamMode> latestPhotoDatas;
    private List<SearcHotStreamerMode> hostPhotoDatas;
    /**
     * The pixel size read from a dimension resource in onCreateView, with any fraction dropped by
     * the int cast. Glide decodes each avatar as a square of this size.
     */
    private int avatarSize;//头像大小
    /**
     * Request codes for the grid request; the grid listener gets back the code of the last send
     * and switches on it.
     */
    private static final int REFRESH = 2;
    private static final int LOAD_MORE = 3;
    private static final int FIRST_GET_MSG = 1;

    private static final String ACTIVITY_TYPE_PHOTO = "photo";
    /**
     * Offset for the next page. It starts at 12 to match the page limit, and every parsed grid
     * page resets it to the list size: after pages of 12 and 7 it is 19.
     */
    private int loadIndex = 12;
    /**
     * Set by onScroll when the last item is on screen, and read by onScrollStateChanged.
     */
    private boolean mGetMore = false;
    /**
     * Gates load-more so only one page request is in flight. It is cleared when a page is
     * requested and set again by a non-empty page, a failed page or a refresh. An empty page
     * leaves it false until the next refresh.
     */
    private boolean isHasDatas = true;

    /**
     * Kept so that refresh and load-more can send the same objects again, with their listeners and
     * parameters, and so that onDestroy can cancel them.
     */
    private GetRequest latestRequest, hotRequest, gridRequest;

    private void setBezelImageShow(BezelImageView bezelImageView, String imageUrl) {
        // Glide.with(this) ties the load to the fragment's lifecycle. The same icon is shown while
        // loading and on error, and dontAnimate turns off the load transition.
        Glide.with(this)
                .load(imageUrl).override(avatarSize, avatarSize)
                .placeholder(R.mipmap.small_header_icon)
                .error(R.mipmap.small_header_icon)
                .dontAnimate()
                .into(bezelImageView);
    }

    /**
     * 显示3个subscription
     */
    public void showSub() {
        // All three slots are hidden first, so a list shorter than the previous one leaves no
        // stale slot showing. Each slot then shows only if the list has an item at its index: with
        // two items, subOne and subTwo show and subThree stays hidden.
        subOne.setVisibility(View.INVISIBLE);
        subTwo.setVisibility(View.INVISIBLE);
        subThree.setVisibility(View.INVISIBLE);
        if (hostPhotoDatas.size() > 0) {
            subOne.setVisibility(View.VISIBLE);
            String url = hostPhotoDatas.get(0).getAvatar_url();
            // With an empty URL the slot is made visible but keeps whatever image it already had.
            if (!TextUtils.isEmpty(url)) {
                setBezelImageShow(subOne, url);
            }
        }
        if (hostPhotoDatas.size() > 1) {
            subTwo.setVisibility(View.VISIBLE);
            String url = hostPhotoDatas.get(1).getAvatar_url();
            if (!TextUtils.isEmpty(url)) {
                setBezelImageShow(subTwo, url);
            }
        }
        if (hostPhotoDatas.size() > 2) {
            subThree.setVisibility(View.VISIBLE);
            String url = hostPhotoDatas.get(2).getAvatar_url();
            if (!TextUtils.isEmpty(url)) {
                setBezelImageShow(subThree, url);
            }
        }
    }

    /**
     * top讯号
     */
    public void show() {
        // Same steps as showSub(), for the top row from latestPhotoDatas.
        one.setVisibility(View.INVISIBLE);
        two.setVisibility(View.INVISIBLE);
        three.setVisibility(View.INVISIBLE);
        if (latestPhotoDatas.size() > 0) {
            one.setVisibility(View.VISIBLE);
            String avatar = latestPhotoDatas.get(0).getAvatar_url();
            if (!TextUtils.isEmpty(avatar)) {
                setBezelImageShow(one, avatar);
            }
        }
        if (latestPhotoDatas.size() > 1) {
            two.setVisibility(View.VISIBLE);
            String avatar = latestPhotoDatas.get(1).getAvatar_url();
            if (!TextUtils.isEmpty(avatar)) {
                setBezelImageShow(two, avatar);
            }
        }
        if (latestPhotoDatas.size() > 2) {
            three.setVisibility(View.VISIBLE);
            String avatar = latestPhotoDatas.get(2).getAvatar_url();
            if (!TextUtils.isEmpty(avatar)) {
                setBezelImageShow(three, avatar);
            }
        }
    }

    /**
     * 获得最新主播list
     */
    private void sendRequest() {
        // Code 0 is not one of the grid codes; this listener never reads the code.
        latestRequest = new GetRequest("v1/search/latest_streamer", 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
                // The "result" value is itself a JSON string and is parsed again. A missing key
                // makes org.json throw JSONException out of this callback.
                String result = response.getString("result");
                JSONObject jsonObject = new JSONObject(result);
                String data = jsonObject.getString("list");
                // An empty list string returns before clearing, so the row keeps its old avatars.
                if (TextUtils.isEmpty(data))
                    return;
                // The list is replaced, not appended to, so repeated refreshes do not pile up. If
                // Gson returns null, the list stays empty but show() is not called, so the row
                // keeps what it showed.
                if (!latestPhotoDatas.isEmpty()) {
                    latestPhotoDatas.clear();
                }
                Gson gson = new Gson();
                // The anonymous TypeToken subclass carries the generic List type that Gson needs.
                Type type = new TypeToken<List<LatestStreamMode>>() {
                }.getType();
                List<LatestStreamMode> datas = gson.fromJson(data, type);
                if (datas != null) {
                    latestPhotoDatas.addAll(datas);
                    show();
                }
            }

            // Failures are ignored, and the row keeps its previous avatars.
            @Override
            public void onFailResponse(String failMessage, int httpStatusCode, int requestCode) {

            }

            @Override
            public void onExceptionResponse(String exceptionMessage, int requestCode) {
            }
        });
        latestRequest.enqueue(getActivity());
    }

    /**
     * 获得热门list
     */
    private void sendSubRequest() {
        // Same steps as sendRequest(), but it fills hostPhotoDatas and the lower row through
        // showSub().
        hotRequest = new GetRequest("v1/search/hot_streamer", 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
                String result = response.getString("result");
                JSONObject jsonObject = new JSONObject(result);
                String data = jsonObject.getString("list");
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                if (!hostPhotoDatas.isEmpty()) {
                    hostPhotoDatas.clear();
                }
                Gson gson = new Gson();
                Type type = new TypeToken<List<SearcHotStreamerMode>>() {
                }.getType();
                List<SearcHotStreamerMode> datas = gson.fromJson(data, type);
                if (datas != null) {
                    hostPhotoDatas.addAll(datas);
                    showSub();
                }
            }

            @Override
            public void onFailResponse(String failMessage, int httpStatusCode, int requestCode) {

            }

            @Override
            public void onExceptionResponse(String exceptionMessage, int requestCode) {
            }
        });
        hotRequest.enqueue(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The avatar lists are created before any request is sent, because the callbacks write
        // into them.
        latestPhotoDatas = new ArrayList<>();
        hostPhotoDatas = new ArrayList<>();
        avatarSize = (int) getActivity().getResources().getDimension(R.dimen.user_head_portrait_size);
        View v = inflater.inflate(R.layout.fragment_discovery, container, false);
        titleBar = (TextView) v.findViewById(R.id.discovery_fragment_title);

        // The header is inflated without being attached to the container, and is then added to the
        // grid as its header view.
        View header = inflater.inflate(R.layout.fragment_discovery_header, container, false);
        searchContent = (EditText) header.findViewById(R.id.search_content);
        searchContent.setOnEditorActionListener(this);
        header.findViewById(R.id.search_bt).setOnClickListener(this);
        header.findViewById(R.id.isliving).setOnClickListener(this);
        header.findViewById(R.id.recommendpeople).setOnClickListener(this);

        one = (BezelImageView) header.findViewById(R.id.one);
        two = (BezelImageView) header.findViewById(R.id.two);
        three = (BezelImageView) header.findViewById(R.id.three);

        subThree = (BezelImageView) header.findViewById(R.id.subThree);
        subTwo = (BezelImageView) header.findViewById(R.id.subTwo);
        subOne = (BezelImageView) header.findViewById(R.id.subOne);

        swipeRefreshLayout = (MySwipeRefreshLayout) v.findViewById(R.id.main_refresh_view);
        swipeRefreshLayout.setOnRefreshListener(this);
        HeaderFooterGridView gridPhoto = (HeaderFooterGridView) v.findViewById(R.id.gridPhoto);
        gridPhoto.setOnScrollListener(this);
        gridPhoto.setOnItemClickListener(this);
        gridPhoto.addHeaderView(header);

        adapter = new GridPhotoAdapter(getActivity());

        gridPhoto.setAdapter(adapter);
        // The three requests are independent, and their replies may arrive in any order. Each one
        // fills only its own list and views.
        sendRequestBoss();

        UFTrack.Discovery(getActivity());

        return v;
    }

    private void sendRequestBoss() {
        sendRequest();
        sendSubRequest();
        sendGridRequest();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only these three ids are registered with this listener, in onCreateView.
            case R.id.search_bt:
                GoToSearch();
                break;
            case R.id.isliving:
                Intent intent = new Intent(getActivity(), LivingActivity.class);
                startActivity(intent);
                break;
            case R.id.recommendpeople:
                Intent it = new Intent(getActivity(), RecommendPeopleActivity.class);
                startActivity(it);
                break;
            default:
                break;
        }
    }

    private void GoToSearch() {
        // The box is read and then cleared before the empty check, so an empty search also clears
        // it.
        String content = searchContent.getText().toString();
        searchContent.setText("");
        //搜索框是否有数据
        if (TextUtils.isEmpty(content)) {
            return;
        }
        Intent search = new Intent(getActivity(), UserListActivity.class);
        // post_type 3 and the typed text are the extras this search screen is given.
        search.putExtra("post_type", 3);
        search.putExtra("search_content", content);
        startActivity(search);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the IME search action is consumed. Returning false for other actions leaves them to
        // default handling.
        if (EditorInfo.IME_ACTION_SEARCH == actionId) {
            GoToSearch();
            handled = true;
        }
        return handled;
    }

    private void sendGridRequest() {
        // FIRST_GET_MSG is only the first code. onRefresh and load-more call setRequestCode before
        // sending again, and the listener sees the code of the last send.
        gridRequest = new GetRequest("v1/search/latest_activity", FIRST_GET_MSG, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
                // The refresh spinner stops even when the result or its list is empty.
                if (REFRESH == requestCode)
                    swipeRefreshLayout.setRefreshing(false);
                // An empty result changes nothing. On load-more, isHasDatas then stays false, as
                // it does for an empty page.
                String jsonString = response.getString("result");
                if (TextUtils.isEmpty(jsonString)) {// 解析数据
                    return;
                }
                JSONObject resultObject = new JSONObject(jsonString);
                String listString = resultObject.getString("list");// 解析list
                if (TextUtils.isEmpty(listString)) {
                    return;
                }
                Gson gson = new Gson();
                Type type = new TypeToken<List<UserActivities>>() {
                }.getType();
                List<UserActivities> datas = gson.fromJson(listString, type);
                if (datas != null) {
                    switch (requestCode) {
                        // First load and refresh both replace the grid contents with the new page.
                        case FIRST_GET_MSG:
                            if (!userActivitiesList.isEmpty())
                                userActivitiesList.clear();
                            userActivitiesList.addAll(datas);
                            break;
                        case REFRESH:
                            // 刷新界面
                            if (!userActivitiesList.isEmpty())
                                userActivitiesList.clear();
                            userActivitiesList.addAll(datas);
                            break;

                        case LOAD_MORE:

                            // 加载消息... 若无新消息做出相应的提示
                            if (datas.size() == 0) {
                                showFragmentMessage(getActivity().getResources().getString(R.string.no_more_data_toast));
                            } else {
                                isHasDatas = true;
                                userActivitiesList.addAll(datas);
                            }
                            break;

                        default:
                            break;
                    }
                    // Runs only for a parsed non-null list. A refresh brings the offset back to
                    // one page, for example 12.
                    loadIndex = userActivitiesList.size();
                    // The adapter gets the same list object and is told to redraw.
                    if (adapter != null) {
                        adapter.setUserActivitiesList(userActivitiesList);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailResponse(String failMessage, int httpStatusCode, int requestCode) {
                // Only a refresh started the spinner, so only a refresh needs to stop it; a failed
                // page may be asked for again.
                if (REFRESH == requestCode) {
                    swipeRefreshLayout.setRefreshing(false);
                } else if (LOAD_MORE == requestCode) {
                    isHasDatas = true;
                }
                // getResources needs the fragment to be attached.
                showFragmentMessage(getResources().getString(R.string.error_status_response, failMessage, httpStatusCode));
            }

            @Override
            public void onExceptionResponse(String exceptionMessage, int requestCode) {
                if (REFRESH == requestCode)
                    swipeRefreshLayout.setRefreshing(false);
                else if (LOAD_MORE == requestCode)
                    isHasDatas = true;
                showFragmentMessage(exceptionMessage);
            }
        });
        // The page size of 12 matches the starting loadIndex.
        gridRequest.addParam("limit", "12");
        gridRequest.addParam("offset", "0");
        gridRequest.enqueue(getActivity());
    }

    @Override
    public void onRefresh() {
        // Refresh turns load-more back on and sends all three requests again. The grid offset goes
        // back to 0 and its code becomes REFRESH, so the reply replaces the list.
        isHasDatas = true;
        latestRequest.enqueue(getActivity());
        hotRequest.enqueue(getActivity());
        gridRequest.replaceParam("offset", "0");
        gridRequest.setRequestCode(REFRESH);
        gridRequest.enqueue(getActivity());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A page is asked for only when scrolling comes to rest with the end in view. Both the
        // onScroll flag and the idle state are needed.
        if (mGetMore && scrollState == SCROLL_STATE_IDLE) {
            int lastPosition = view.getLastVisiblePosition();
            if (lastPosition == view.getCount() - 1 && isHasDatas) {
                // Cleared before sending, so later idle events at the bottom do not send again
                // until a reply sets it back.
                isHasDatas = false;
                // replaceParam overwrites the offset set at creation; the limit stays 12.
                gridRequest.replaceParam("offset", String.valueOf(loadIndex));
                gridRequest.setRequestCode(LOAD_MORE);
                gridRequest.enqueue(getActivity());
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // True when the last item is on screen: 6 + 9 = 15 of 15 items gives true. It is also true
        // when every item fits on screen.
        mGetMore = (firstVisibleItem + visibleItemCount == totalItemCount);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position is used directly as the index into userActivitiesList.
        UserActivities photoMsg = userActivitiesList.get(position);
        // Only items whose type equals "photo" open the photo screen; other items do nothing.
        if (photoMsg.getActivity_type().equals(ACTIVITY_TYPE_PHOTO)) {
            Intent photoIntent = new Intent(getActivity(),
                    PhotoActivity.class);
            // The whole item is passed as an extra, so UserActivities must satisfy one of
            // Intent.putExtra's Serializable or Parcelable overloads.
            photoIntent.putExtra("photo", photoMsg);
            getActivity().startActivity(photoIntent);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // getView() is null before onCreateView. After that, the root view is GONE whenever the
        // menu is hidden.
        if (getView() != null) {
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Each request is null until onCreateView has built it, hence the checks.
        if (latestRequest != null)
            latestRequest.Cancel();
        if (hotRequest != null)
            hotRequest.Cancel();
        if (gridRequest != null)
            gridRequest.Cancel();
        super.onDestroy();
    }

    public void uploadPhoto(String photoUrl, String description) {
        // An empty photo URL returns without showing the popup.
        if (TextUtils.isEmpty(photoUrl))
            return;

        UploadPhotoWindow uploadPhotoWindow = new UploadPhotoWindow(getActivity(), photoUrl, description);
        uploadPhotoWindow.showAsDropDown(titleBar);
    }


}
