/*
 * Shows a user's profile as a header above a grid of that user's activities, loaded 12 at a time
 * from the "v1/user_home" endpoint. onCreateView builds the views and sends the first request, and
 * onSuccessResponse parses the "result" JSON, stores the user info and fills userActivitiesList.
 * showInfo then attaches the header and adapter. One GetRequest is reused for refresh (offset 0)
 * and load-more (offset loadIndex), told apart by request code, while canLoadMore and mGetMore
 * gate paging from the scroll callbacks. The host activity must implement ProfileHeaderListener;
 * header taps and follow changes are passed to it.
 */
package com.pritatix.mediaplay.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.CreateProfileActivity;
import com.pritatix.mediaplay.LiveActivity;
import com.pritatix.mediaplay.PhotoActivity;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.TopupActivity;
import com.pritatix.mediaplay.UserListActivity;
import com.pritatix.mediaplay.adapter.GridPhotoAdapter;
import com.pritatix.mediaplay.mode.HomePageUserInfo;
import com.pritatix.mediaplay.mode.UserActivities;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.network.request.FollowRequest;
import com.pritatix.mediaplay.network.request.UnFollowRequest;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.widget.BezelImageView;
import com.pritatix.mediaplay.widget.HeaderFooterGridView;
import com.pritatix.mediaplay.widget.MySwipeRefreshLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as click, swipe-refresh, scroll, grid-item and network listener, so every
 * callback lands on this instance and is told apart by view id or request code.
 */
public class GridActivitiesFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout
        .OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ResponseListener {

    /**
     * Request codes set on the shared GetRequest; the response callbacks branch on them to pick
     * which progress indicator to stop and whether to replace or append to the list.
     */
    private static final int FIRST_GET_MSG = 0;
    private static final int REFRESH = 1;
    private static final int LOAD_MORE = 2;
    private View fragmentView;
    private HeaderFooterGridView gridView;
    private View headerView;
    /**
     * Backing list of every loaded activity; the adapter is handed this same list after each
     * change, and its size becomes the next paging offset.
     */
    private List<UserActivities> userActivitiesList = new ArrayList<>();
    /**
     * Guards paging: cleared when a next-page request is sent, and set back to true by a non-empty
     * or failed next page or by onRefresh.
     */
    private boolean canLoadMore = true;
    /**
     * Offset for the next load-more page, set to userActivitiesList.size() after each successful
     * response, e.g. 12 after a full first page and 24 after a full second one.
     */
    private int loadIndex = 0;
    private GridPhotoAdapter gridViewAdapter;
    /**
     * Set by onScroll when the visible range reaches the last item; onScrollStateChanged requires
     * it before asking for another page.
     */
    private boolean mGetMore = false;
    private BezelImageView avatarView;
    private TextView follower, following, likes, balance, playLive, nickName;
    /**
     * Host activity, cast in onCreateView; every header action that needs the activity goes
     * through it.
     */
    private ProfileHeaderListener listener;
    /**
     * Profile owner id from the arguments, compared with the signed-in user's stored id to choose
     * own-profile or other-user behaviour.
     */
    private String userId;
    private MySwipeRefreshLayout swipeRefreshLayout;
    /**
     * User info parsed from the last first-load or refresh answer; null until one arrives, and
     * changed in place by follow and unfollow.
     */
    private HomePageUserInfo homePageUserInfo;
    private GetRequest request;
    private static final String ACTIVITY_TYPE_PHOTO = "photo";

    /**
     * Stores the owner id under "user_id", the key onCreateView reads back.
     */
    public static Fragment newFragment(String userId) {
        GridActivitiesFragment fragment = new GridActivitiesFragment();
        Bundle args = new Bundle();
        args.putString("user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            userId = getArguments().getString("user_id");
        }
        // Throws ClassCastException if the host activity does not implement ProfileHeaderListener.
        listener = ((ProfileHeaderListener) getActivity());
        fragmentView = inflater.inflate(R.layout.fragment_gridview, container, false);
        // fragmentView must be inflated first, because initView looks up the swipe layout and grid
        // inside it.
        initView(inflater, container);

        // This one request object is reused for the first load, refresh and load-more; only its
        // offset and request code are changed before each enqueue. When the view is made again
        // (back to this tab), a load still running for the old view is dropped, as its answer
        // would add the same header a second time.
        if (request != null) {
            request.Cancel();
        }
        // First page: offset 0 and limit 12, tagged FIRST_GET_MSG so its answer builds the header.
        request = new GetRequest("v1/user_home", FIRST_GET_MSG, this);
        request.addParam("user_id", userId);
        request.addParam("limit", "12");
        request.addParam("offset", "0");
        // The dialog is hidden by whichever of the three callbacks answers the FIRST_GET_MSG
        // request.
        showDialog();
        request.enqueue(getActivity());
        return fragmentView;
    }

    /**
     * Picks the header layout by owner: the own-profile layout also has nickname, balance and a
     * top-up button, so nickName and balance stay null for other users and are only touched behind
     * the same id check.
     */
    private void initView(LayoutInflater inflater, ViewGroup container) {

        if (userId.equals(ShareedPreferenceUtils.getUserId(getActivity()))) {
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.profile_header, container, false);
            nickName = (TextView) headerView.findViewById(R.id.profile_nickname);
            balance = (TextView) headerView.findViewById(R.id.profile_remain_sum);
            (headerView.findViewById(R.id.profile_topup_btn)).setOnClickListener(this);

        } else {
            headerView = inflater.inflate(R.layout.profile_header_other, container, false);
        }

        avatarView = (BezelImageView) headerView.findViewById(R.id.profile_user_head_portrait);
        follower = (TextView) headerView.findViewById(R.id.fans_counts);
        following = (TextView) headerView.findViewById(R.id.following_counts);
        likes = (TextView) headerView.findViewById(R.id.liked_counts);
        playLive = (TextView) headerView.findViewById(R.id.begin_play_live);
        ImageButton imageButton1 = (ImageButton) headerView.findViewById(R.id.profile_button1);
        ImageButton imageButton2 = (ImageButton) headerView.findViewById(R.id.profile_button2);
        ImageButton imageButton3 = (ImageButton) headerView.findViewById(R.id.profile_button3);
        headerView.findViewById(R.id.fans_container).setOnClickListener(this);
        headerView.findViewById(R.id.following_container).setOnClickListener(this);
        // The swipe layout and grid are looked up in fragmentView, not in the header.
        swipeRefreshLayout = (MySwipeRefreshLayout) fragmentView.findViewById(R.id.profile_fragment_swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        gridView = (HeaderFooterGridView) fragmentView.findViewById(R.id.profile_grid_view);
        gridView.setOnScrollListener(this);

        // The first tab button is only marked selected; buttons 2 and 3 get handlers that forward
        // tab indices 1 and 2 to the host.
        imageButton1.setSelected(true);
        avatarView.setOnClickListener(this);
        playLive.setOnClickListener(this);
        imageButton2.setOnClickListener(this);
        imageButton3.setOnClickListener(this);
        gridView.setOnItemClickListener(this);
    }

    /**
     * Needs homePageUserInfo set. Fills the header with counts formatted by
     * MediaUtils.getTrueCounts, then shows either nickname and balance (own profile) or a follow
     * or unfollow label chosen by the string "true" in is_following.
     */
    private void showInfo() {

        String photoUrl = homePageUserInfo.getAvatar_url();
        setImageShow(photoUrl);
        follower.setText(MediaUtils.getTrueCounts(getActivity(), homePageUserInfo.getFollowers(), true));
        following.setText(MediaUtils.getTrueCounts(getActivity(), homePageUserInfo.getFollowings(), true));
        likes.setText(MediaUtils.getTrueCounts(getActivity(), homePageUserInfo.getLikes(), true));

        if (userId.equals(ShareedPreferenceUtils.getUserId(getActivity()))) {
            playLive.setText(getResources().getString(R.string.activity_text));
            nickName.setText(homePageUserInfo.getNickname());
            balance.setText(homePageUserInfo.getBalance());
        } else {
            if (homePageUserInfo.getIs_following().equals("true")) {
                playLive.setText(getResources().getString(R.string.unfollow_user_text));
            } else {
                playLive.setText(getResources().getString(R.string.follow_user_text));
            }
        }

        // Runs after the first load, or after the first refresh when that load failed, so the
        // header and adapter are attached once; gridViewAdapter is null until then.
        gridView.addHeaderView(headerView);
        gridViewAdapter = new GridPhotoAdapter(getActivity());
        gridView.setAdapter(gridViewAdapter);
        gridViewAdapter.setUserActivitiesList(userActivitiesList);
        gridViewAdapter.notifyDataSetChanged();
    }

    public void setImageShow(String avatarUrl) {
        // Skips the load once the view or the activity is gone, since both the target view and the
        // dimension need them.
        if (avatarView != null && getActivity() != null) {
            int size = (int) getActivity().getResources().getDimension(R.dimen.profile_head_portrait_size);
            // The URL gets "@!cover" appended and is sized to the portrait dimension; the image is
            // not taken from Glide's memory cache, and the default header icon is used while
            // loading and on error.
            Glide.with(this).load(avatarUrl + "@!cover")
                    .override(size, size)
                    .skipMemoryCache(true)
                    .placeholder(R.mipmap.small_header_icon)
                    .error(R.mipmap.small_header_icon)
                    .dontAnimate()
                    .into(avatarView);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profile_user_head_portrait:
                listener.setAvatar();
                break;

            case R.id.profile_topup_btn:
                Intent topupIntent = new Intent(getActivity(), TopupActivity.class);
                startActivity(topupIntent);
                break;

            // post_type 1 and 2 open UserListActivity for this user's followers and followings
            // respectively.
            case R.id.fans_container:
                Intent fansIntent = new Intent(getActivity(), UserListActivity.class);
                fansIntent.putExtra("post_type", 1);
                fansIntent.putExtra("user_id", userId);
                startActivity(fansIntent);
                break;

            case R.id.following_container:
                Intent followIntent = new Intent(getActivity(), UserListActivity.class);
                followIntent.putExtra("post_type", 2);
                followIntent.putExtra("user_id", userId);
                startActivity(followIntent);
                break;

            // On the own profile this starts live streaming, through the host on API 23 and above
            // and by opening LiveActivity directly below that; on another profile it toggles
            // following by the current is_following value.
            case R.id.begin_play_live:
                if (userId.equals(ShareedPreferenceUtils.getUserId(getActivity()))) {
                    if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
                        listener.startStream();
                    } else {
                        Intent it = new Intent(getActivity(), LiveActivity.class);
                        startActivity(it);
                    }
                } else {
                    if (homePageUserInfo.getIs_following().equals("true")) {
                        sendUnFollowRequest();
                    } else {
                        sendFollowRequest();
                    }
                }
                break;
            case R.id.profile_button2:
                listener.ChangeTab(1);

                break;
            case R.id.profile_button3:
                listener.ChangeTab(2);
                break;
            default:
                break;
        }
    }

    /**
     * Uses its own request object. On success it adds one to the follower count, e.g. "41" becomes
     * "42", sets is_following to "true" and passes the info to the host; the header views are not
     * updated here.
     */
    private void sendFollowRequest() {
        FollowRequest request = new FollowRequest(getActivity(), userId);
        request.enqueue(new FollowRequest.FollowListener() {
            @Override
            public void onFollowSuccess() {
                if (homePageUserInfo != null) {
                    String followers = homePageUserInfo.getFollowers();
                    int newFollowers = Integer.valueOf(followers).intValue() + 1;
                    homePageUserInfo.setFollowers(String.valueOf(newFollowers));
                    homePageUserInfo.setIs_following("true");
                    listener.ChangeHeaderInfo(homePageUserInfo);
                }
            }
        });
    }

    /**
     * Mirror of sendFollowRequest: subtracts one from the follower count, sets is_following to
     * "false" and passes the info to the host.
     */
    private void sendUnFollowRequest() {
        UnFollowRequest request = new UnFollowRequest(getActivity(), userId);
        request.enqueue(new UnFollowRequest.UnFollowListener() {
            @Override
            public void onUnFollowSuccess() {
                if (homePageUserInfo != null) {
                    String followers = homePageUserInfo.getFollowers();
                    int newFollowers = Integer.valueOf(followers).intValue() - 1;
                    homePageUserInfo.setFollowers(String.valueOf(newFollowers));
                    homePageUserInfo.setIs_following("false");
                    listener.ChangeHeaderInfo(homePageUserInfo);
                }
            }
        });
    }

    /**
     * Lets the host push new info: replaces homePageUserInfo and redraws the header fields as
     * showInfo does, but without attaching the header or adapter, so initView must already have
     * run. TextUtils.equals tolerates null ids.
     */
    public void changeUserInfo(HomePageUserInfo res){
        homePageUserInfo = res;
        String photoUrl = res.getAvatar_url();
        setImageShow(photoUrl);
        follower.setText(MediaUtils.getTrueCounts(getActivity(), res.getFollowers(), true));
        following.setText(MediaUtils.getTrueCounts(getActivity(), res.getFollowings(), true));
        likes.setText(MediaUtils.getTrueCounts(getActivity(), res.getLikes(), true));

        if (!TextUtils.equals(userId, ShareedPreferenceUtils.getUserId(getActivity()))) {
            if (TextUtils.equals(homePageUserInfo.getIs_following(), "true")) {
                playLive.setText(getString(R.string.unfollow_user_text));
            } else {
                playLive.setText(getString(R.string.follow_user_text));
            }
        } else {
            nickName.setText(homePageUserInfo.getNickname());
            balance.setText(homePageUserInfo.getBalance());
        }
    }

    /**
     * Re-arms paging and sends the shared request again from offset 0 under REFRESH; a non-empty
     * answer replaces the list rather than appending to it.
     */
    @Override
    public void onRefresh() {
        canLoadMore = true;
        request.replaceParam("offset", "0");
        request.setRequestCode(REFRESH);
        request.enqueue(getActivity());
    }

    /**
     * Asks for the next page only when scrolling stops with the last item visible. canLoadMore is
     * cleared before sending so repeated idle events send nothing more until the answer or a
     * failure sets it again; e.g. with 24 items loaded, offset 24 is requested.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int newState) {
        if (mGetMore && newState == SCROLL_STATE_IDLE) {
            int lastPos = absListView.getLastVisiblePosition();
            if (lastPos == absListView.getCount() - 1 && canLoadMore) {
                canLoadMore = false;
                request.replaceParam("offset", String.valueOf(loadIndex));
                request.setRequestCode(LOAD_MORE);
                request.enqueue(getActivity());
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int
            totalItemCount) {
        // True when the visible range ends at the last item, e.g. first 6 plus 8 visible equals a
        // total of 14.
        mGetMore = (firstVisibleItem + visibleItemCount) == totalItemCount;
    }

    /**
     * Only items of type "photo" open PhotoActivity; the profile's id, avatar and nickname are
     * copied into the item before it is passed as the "photo" extra.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        UserActivities photoMsg = userActivitiesList.get(i);
        if (photoMsg.getActivity_type().equals(ACTIVITY_TYPE_PHOTO)) {
            photoMsg.setUser_id(userId);
            photoMsg.setAvatar_url(homePageUserInfo.getAvatar_url());
            photoMsg.setNickname(homePageUserInfo.getNickname());
            Intent photoIntent = new Intent(getActivity(), PhotoActivity.class);
            photoIntent.putExtra("photo", photoMsg);
            getActivity().startActivity(photoIntent);

        }
    }

    /**
     * Removes the first activity whose id matches and refreshes the adapter; the break right after
     * remove stops the for-each before it reads the changed list, which would otherwise throw
     * ConcurrentModificationException. With no match nothing changes.
     */
    public void notificationDataChange(String activityId) {
        for (UserActivities res : userActivitiesList) {
            if (activityId.equals(res.getActivity_id())) {
                userActivitiesList.remove(res);
                gridViewAdapter.setUserActivitiesList(userActivitiesList);
                gridViewAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Attaches the existing adapter to the grid again; does nothing before showInfo has created
     * the adapter.
     */
    public void reSetAdapter() {
        if (gridView != null && gridViewAdapter != null) {
            gridView.setAdapter(gridViewAdapter);
        }
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        // The dialog or the spinner stops; beyond that an empty result is ignored.
        if (requestCode == FIRST_GET_MSG) {
            hideDialog();
        } else if (requestCode == REFRESH) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // "result" holds a JSON string that is parsed again; it carries "list" with the activities
        // and "user_info". A missing key throws JSONException out of this method.
        String jsonString = (response.getString("result"));
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject resultJson = new JSONObject(jsonString);
            String listString = resultJson.getString("list");
            final Gson gson = new Gson();
            List<UserActivities> datas = new ArrayList<>();

            // An empty list string leaves datas as an empty list; Gson returns null for a JSON
            // null, which the next check skips.
            if (!TextUtils.isEmpty(listString)) {
                Type type = new TypeToken<List<UserActivities>>() {
                }.getType();
                datas = gson.fromJson(listString, type);
            }
            if (datas != null) {
                switch (requestCode) {
                    case FIRST_GET_MSG:
                        String infoString = resultJson.getString("user_info");
                        if (!TextUtils.isEmpty(infoString)) {

                            homePageUserInfo = gson.fromJson(infoString, HomePageUserInfo.class);
                            // On the own profile with no avatar set, CreateProfileActivity opens
                            // with the current nickname before the info is handed to the host.
                            if (!homePageUserInfo.hasAvatar() && ShareedPreferenceUtils.getUserId(getActivity
                                    ()).equals(userId)) {
                                startActivity(CreateProfileActivity.newIntent(getActivity(), null, null,
                                        homePageUserInfo.getNickname()));
                            }
                            listener.setUserHomeInfo(homePageUserInfo);
                        }


                        // An empty first page leaves the list as it was, but the header is still
                        // attached by showInfo.
                        if (datas.size() > 0) {
                            if (!userActivitiesList.isEmpty()) {
                                userActivitiesList.clear();
                            }
                            userActivitiesList.addAll(datas);
                        }
                        showInfo();//显示个人头像和信息
                        break;
                    case REFRESH:
                        String infoString1 = resultJson.getString("user_info");
                        if (!TextUtils.isEmpty(infoString1)) {

                            homePageUserInfo = gson.fromJson(infoString1, HomePageUserInfo.class);
                            // A refresh sends the info to the host through ChangeHeaderInfo
                            // instead of setUserHomeInfo.
                            listener.ChangeHeaderInfo(homePageUserInfo);
                        }

                        // An empty refreshed page keeps the old items instead of clearing them.
                        if (datas.size() > 0) {
                            if (!userActivitiesList.isEmpty()) {
                                userActivitiesList.clear();
                            }
                            userActivitiesList.addAll(datas);
                        }
                        // After a failed first load the host gets the info and the header shows
                        // only now.
                        if (gridViewAdapter == null) {
                            listener.setUserHomeInfo(homePageUserInfo);
                            showInfo();
                        }
                        break;
                    case LOAD_MORE:
                        // An empty page leaves canLoadMore false, so no more pages are requested
                        // until a refresh sets it again.
                        if (datas.size() == 0) {
                            showFragmentMessage(getActivity().getResources().getString(R.string.no_more_data_toast));
                        } else {
                            canLoadMore = true;
                            userActivitiesList.addAll(datas);
                        }
                        break;

                }
            }
            // The next offset is the list length: a first page of 12 followed by a load-more of 5
            // gives 17.
            loadIndex = userActivitiesList.size();
            // The adapter stays null until showInfo has run, so earlier answers only update the
            // list.
            if (gridViewAdapter != null) {
                gridViewAdapter.setUserActivitiesList(userActivitiesList);
                gridViewAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onFailResponse(String message, int status, int requestCode) {
        // Each failure clears the progress indicator of its own request type; load-more shows
        // none, and its page may be asked for again.
        if (requestCode == FIRST_GET_MSG) {
            hideDialog();
        } else if (requestCode == REFRESH) {
            swipeRefreshLayout.setRefreshing(false);
        } else if (requestCode == LOAD_MORE) {
            canLoadMore = true;
        }
        showFragmentMessage(getResources().getString(R.string.error_status_response, message, status));
    }

    /**
     * Same handling as onFailResponse, but the exception message is shown as it is.
     */
    @Override
    public void onExceptionResponse(String message, int requestCode) {
        if (requestCode == FIRST_GET_MSG) {
            hideDialog();
        } else if (requestCode == REFRESH) {
            swipeRefreshLayout.setRefreshing(false);
        } else if (requestCode == LOAD_MORE) {
            canLoadMore = true;
        }
        showFragmentMessage(message);
    }

    @Override
    public void onDestroy() {
        // Only the shared paging request is cancelled; follow and unfollow requests are separate
        // objects and are not.
        if (request != null) {
            request.Cancel();
        }
        super.onDestroy();
    }

    /**
     * Callbacks the host activity provides: header info update and initial set, tab switching by
     * index (1 and 2 are used here), avatar tap, and stream start on API 23 and above.
     */
    public interface ProfileHeaderListener {
        void ChangeHeaderInfo(HomePageUserInfo res);

        void setUserHomeInfo(HomePageUserInfo res);

        void ChangeTab(int TabIndex);

        void setAvatar();

        void startStream();
    }

}
