/*
 * Shows a user's profile header above a paged list of that user's activities, and lets the viewer
 * follow, unfollow, top up or start a live stream from the header. onCreateView reads the user id
 * and profile info from the arguments, builds the header, then sends a first request for 12 items
 * at offset 0. That one GetRequest object is reused for pull-to-refresh and for paging at the
 * list's end, and onSuccessResponse tells the three uses apart by request code. Changed header
 * data (follow counts, refreshed home info) is handed to the host activity through
 * ProfileHeaderListener, while changeUserInfo redraws the header from whatever info it is given.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.LiveActivity;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.TopupActivity;
import com.pritatix.mediaplay.UserListActivity;
import com.pritatix.mediaplay.adapter.UserActivitiesAdapter;
import com.pritatix.mediaplay.impl.LikeEventListner;
import com.pritatix.mediaplay.mode.HomePageUserInfo;
import com.pritatix.mediaplay.mode.UserActivities;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.network.request.FollowRequest;
import com.pritatix.mediaplay.network.request.UnFollowRequest;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.widget.BezelImageView;
import com.pritatix.mediaplay.widget.FavorLayout;
import com.pritatix.mediaplay.widget.MySwipeRefreshLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the click, refresh, scroll, like and network listener, so every callback
 * below reads and writes the same fields.
 */
public class UserActivitiesFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, LikeEventListner,
        ResponseListener{

    /**
     * Request codes for the shared request; the success, fail and exception handlers switch on
     * these to decide which spinner to stop and how to merge the returned page.
     */
    private static final int FIRST_GET_MSG = 0;
    private static final int REFRESH = 1;
    private static final int LOAD_MORE = 2;
    private View fragmentView;

    private ListView listview;

    private View vFooter;
    /**
     * Backing list for the adapter; after each change it is passed again through
     * setUserActivitiesList before notifyDataSetChanged.
     */
    private List<UserActivities> userActivitiesList = new ArrayList<UserActivities>();
    private UserActivitiesAdapter adapter;
    /**
     * Set by onScroll when the last row is visible, and read by onScrollStateChanged to decide
     * whether to ask for the next page.
     */
    private boolean mGetMore = false;
    public static final String USER_INFO = "userInfo";
    private LinearLayout loadMoreLayout;
    /**
     * Gate that keeps at most one LOAD_MORE in flight, and stops paging after an empty page until
     * onRefresh.
     */
    private boolean canLoadMore = true;
    /**
     * Offset for the next page, equal to the number of items held; after a first page of 12 it is
     * 12, so the next LOAD_MORE asks for offset 12.
     */
    private int loadIndex = 0;
    private String userAvatar;
    private String userNickname;

    private HomePageUserInfo homePageUserInfo;
    /**
     * Built once in onCreateView; onRefresh and paging only swap its offset and request code
     * before enqueueing it again.
     */
    private GetRequest request;
    private String userId;

    private FavorLayout favorLayout;

    private TextView follower;
    private BezelImageView avatarView;
    private TextView following;
    private TextView likes;
    private TextView playLive;
    private MySwipeRefreshLayout swipeRefreshLayout;
    private ProfileHeaderListener listener;
    private TextView nickName;
    private TextView balance;

    /**
     * The host activity must implement this, because onCreateView casts getActivity() to it
     * without a check and a ClassCastException follows otherwise.
     */
    public interface ProfileHeaderListener{
        void ChangeHeaderInfo(HomePageUserInfo info);
        void ChangeTab(int position);
        void setAvatar();
        void startStream();
    }

    @Override
    public void favorClick() {
        favorLayout.addFavor();
    }

    /**
     * Arguments are the only way userId and homePageUserInfo get set; initView calls userId.equals
     * and homePageUserInfo getters with no null check, so this factory must be used.
     */
    public static Fragment newFragment(HomePageUserInfo homePageUserInfo, String user_id){
        Fragment fragment = new UserActivitiesFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(USER_INFO, homePageUserInfo);
        bundle.putString("user_id", user_id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getArguments() != null) {
            userId = getArguments().getString("user_id");
            homePageUserInfo = (HomePageUserInfo) getArguments().getSerializable(USER_INFO);
            if(homePageUserInfo != null){
                userAvatar = homePageUserInfo.getAvatar_url();
                userNickname = homePageUserInfo.getNickname();
            }
        }
        // Captured once; every header change, tab switch and stream start is forwarded through
        // this reference.
        listener = (ProfileHeaderListener)getActivity();
        fragmentView = inflater.inflate(R.layout.fragment_user_activity, container, false);
        initView(inflater);
        // The first load uses FIRST_GET_MSG, so its response hides the dialog shown just below
        // instead of touching the swipe spinner.
        request = new GetRequest("v1/user_activities", FIRST_GET_MSG, this);
        request.addParam("user_id", userId);
        request.addParam("limit", "12");
        request.addParam("offset", "0");
        showDialog();
        request.enqueue(getActivity());
        return fragmentView;
    }

    /**
     * The header layout depends on whether the shown user is the logged-in one: only that layout
     * has nickname, balance and top-up views, so nickName and balance stay null for other users
     * and are touched only when the ids match.
     */
    private void initView(LayoutInflater inflater){
        View headerView;
        if(userId.equals(ShareedPreferenceUtils.getUserId(getActivity()))){
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.profile_header, null);
            nickName = (TextView)headerView.findViewById(R.id.profile_nickname);
            balance = (TextView)headerView.findViewById(R.id.profile_remain_sum);
            headerView.findViewById(R.id.profile_topup_btn).setOnClickListener(this);
        }else {
            headerView = inflater.inflate(R.layout.profile_header_other, null);
        }
        avatarView = (BezelImageView) headerView.findViewById(R.id.profile_user_head_portrait);
        follower    = (TextView)headerView.findViewById(R.id.fans_counts);
        following   = (TextView)headerView.findViewById(R.id.following_counts);
        likes     = (TextView)headerView.findViewById(R.id.liked_counts);
        playLive  = (TextView)headerView.findViewById(R.id.begin_play_live);
        // button2 gets no click listener; it is only marked selected below, while button1 and
        // button3 switch the host to tabs 0 and 2.
        ImageButton button1 = (ImageButton)headerView.findViewById(R.id.profile_button1);
        ImageButton button2 = (ImageButton)headerView.findViewById(R.id.profile_button2);
        ImageButton button3 = (ImageButton)headerView.findViewById(R.id.profile_button3);
        headerView.findViewById(R.id.fans_container).setOnClickListener(this);
        headerView.findViewById(R.id.following_container).setOnClickListener(this);

        swipeRefreshLayout = (MySwipeRefreshLayout)fragmentView.findViewById(R.id.home_fragment_swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        listview = (ListView)fragmentView.findViewById(R.id.list);
        listview.setOnScrollListener(this);
        favorLayout = (FavorLayout)fragmentView.findViewById(R.id.favorLayout);

        // Avatar and counts come from the argument info; counts go through
        // MediaUtils.getTrueCounts before display.
        String photoUrl = homePageUserInfo.getAvatar_url();
        setImageShow(photoUrl);
        follower.setText(MediaUtils.getTrueCounts(getActivity(), homePageUserInfo.getFollowers(), true));
        following.setText(MediaUtils.getTrueCounts(getActivity(), homePageUserInfo.getFollowings(), true));
        likes.setText(MediaUtils.getTrueCounts(getActivity(), homePageUserInfo.getLikes(), true));
        button2.setSelected(true);
        if (userId.equals(ShareedPreferenceUtils.getUserId(getActivity()))){
            playLive.setText(getResources().getString(R.string.activity_text));
            nickName.setText(homePageUserInfo.getNickname());
            balance.setText(homePageUserInfo.getBalance());
        }
        else{
            // The follow state is a string compared with "true", so any other value, including
            // "false", shows the follow label.
            if (homePageUserInfo.getIs_following().equals("true"))
                playLive.setText(getResources().getString(R.string.unfollow_user_text));
            else
                playLive.setText(getResources().getString(R.string.follow_user_text));
        }
        // The header is added before setAdapter, which older ListView versions require; it also
        // becomes row 0 and is counted in getCount.
        listview.addHeaderView(headerView);

        adapter = new UserActivitiesAdapter(this.getActivity(), userAvatar, userNickname);
        adapter.setListener(this);
        listview.setAdapter(adapter);
        avatarView.setOnClickListener(this);
        playLive.setOnClickListener(this);
        button1.setOnClickListener(this);
        button3.setOnClickListener(this);
    }

    /**
     * Skips loading when the header was never built or the fragment has no activity, as Glide.with
     * and getResources need a live host.
     */
    public void setImageShow(String photoUrl){
        if ((avatarView != null)&&(getActivity() != null)){
            int size = (int)(getActivity().getResources().getDimension(R.dimen.profile_head_portrait_size));
            // A fixed suffix is appended to the URL and the image is sized to the header
            // dimension; the memory cache is skipped and the placeholder also stands in on error.
            Glide.with(this).load(photoUrl + "@!cover").override(size, size).skipMemoryCache(true)
                    .placeholder(R.mipmap.small_header_icon).error(R.mipmap.small_header_icon).dontAnimate().into(avatarView);
        }
    }

    public void refreshList(){
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches fresh profile data with its own request and listener; failures and exceptions are
     * ignored, and on success the field is replaced and handed to the host, without this method
     * redrawing the header itself.
     */
    private void getHomeInfoRequest(){
        GetRequest homeInfoRequest = new GetRequest("v1/user_home", 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
                String jsonString = response.getString("result");
                if(!TextUtils.isEmpty(jsonString)) {
                    JSONObject resultJson = new JSONObject(jsonString);
                    Gson gson = new Gson();
                    String infoString = resultJson.getString("user_info");
                    if(!TextUtils.isEmpty(infoString)){
                        homePageUserInfo = gson.fromJson(infoString, HomePageUserInfo.class);
                        // Only a non-empty user_info string reaches the host; an empty result or
                        // info leaves homePageUserInfo as it was.
                        listener.ChangeHeaderInfo(homePageUserInfo);
                    }
                }
            }

            @Override
            public void onFailResponse(String message, int status, int requestCode) {

            }

            @Override
            public void onExceptionResponse(String message, int requestCode) {

            }
        });
        homeInfoRequest.addParam("user_id", userId);
        homeInfoRequest.addParam("limit", "12");
        homeInfoRequest.addParam("offset", "0");
        homeInfoRequest.enqueue(getActivity());
    }

    /**
     * Paging is re-enabled and the shared request goes back to offset 0 with limit still 12, so
     * after 36 loaded items a refresh leaves 12 and loadIndex becomes 12.
     */
    @Override
    public void onRefresh() {
        canLoadMore = true;
        getHomeInfoRequest();
        request.replaceParam("offset", "0");
        request.setRequestCode(REFRESH);
        request.enqueue(getActivity());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Both conditions are needed: the list must have reached its end and scrolling must have
        // stopped.
        if (mGetMore && scrollState == SCROLL_STATE_IDLE) {
            int lastPos = view.getLastVisiblePosition();
            // Only fires when the last row, header included in getCount(), is on screen.
            // canLoadMore is cleared before sending so repeated idle events cannot queue the same
            // page twice; it is set back by a non-empty or failed LOAD_MORE or by onRefresh.
            if (lastPos == (view.getCount() - 1) && canLoadMore) {
                canLoadMore = false;
                request.replaceParam("offset", String.valueOf(loadIndex));
                request.setRequestCode(LOAD_MORE);
                request.enqueue(getActivity());
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last row is visible; with firstVisibleItem 3, visibleItemCount 5 and
        // totalItemCount 8 (header included) it is true.
        mGetMore = (firstVisibleItem + visibleItemCount) == totalItemCount;
    }

    /**
     * Removes the first activity with a matching id; the break right after remove ends the
     * for-each loop before its iterator would throw ConcurrentModificationException.
     */
    public void notificationDataChange(String activityId){
        for(UserActivities res: userActivitiesList){
            if(activityId.equals(res.getActivity_id())){
                userActivitiesList.remove(res);
                adapter.setUserActivitiesList(userActivitiesList);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Views without a case here, such as button2, do nothing.
        switch (v.getId()){
            case R.id.profile_user_head_portrait:
                listener.setAvatar();
                break;
            case R.id.profile_topup_btn:
                Intent topupIntent = new Intent(getActivity(), TopupActivity.class);
                startActivity(topupIntent);
                break;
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
            case R.id.begin_play_live:
                // On the own profile this view starts a stream: on API 23 and up the host's
                // startStream handles it, below that LiveActivity is opened directly.
                if (userId.equals(ShareedPreferenceUtils.getUserId(getActivity()))) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        listener.startStream();
                    }else{
                        Intent it = new Intent(getActivity(), LiveActivity.class);
                        startActivity(it);
                    }
                }
                else {
                    // For another user's profile the same view toggles following, based on the
                    // current is_following string.
                    if (homePageUserInfo.getIs_following().equals("true"))
                        sendUnFollowRequest();
                    else
                        sendFollowRequest();
                }
                break;
            case R.id.profile_button1:
                listener.ChangeTab(0);
                break;
            case R.id.profile_button3:
                listener.ChangeTab(2);
                break;
        }
    }

    /**
     * On success the follower count string is parsed, raised by one and stored, so "41" becomes
     * "42"; a non-numeric count makes Integer.valueOf throw NumberFormatException.
     */
    private void sendFollowRequest() {
        FollowRequest request = new FollowRequest(getActivity(), userId);
        request.enqueue(new FollowRequest.FollowListener() {
            @Override
            public void onFollowSuccess() {
                if (homePageUserInfo != null) {
                    String followers = homePageUserInfo.getFollowers();
                    int newFollowers = Integer.valueOf(followers);
                    newFollowers++;
                    homePageUserInfo.setFollowers(String.valueOf(newFollowers));
                    homePageUserInfo.setIs_following("true");
                    // The updated info goes to the host; this fragment's header labels change only
                    // when changeUserInfo is later called with it.
                    listener.ChangeHeaderInfo(homePageUserInfo);
                }
            }
        });
    }

    /**
     * Mirrors sendFollowRequest: on success "42" becomes "41" and is_following becomes "false".
     */
    private void sendUnFollowRequest() {
        UnFollowRequest request = new UnFollowRequest(getActivity(), userId);
        request.enqueue(new UnFollowRequest.UnFollowListener() {
            @Override
            public void onUnFollowSuccess() {
                if (homePageUserInfo != null) {
                    String followers = homePageUserInfo.getFollowers();
                    int newFollowers = Integer.valueOf(followers);
                    newFollowers--;
                    homePageUserInfo.setFollowers(String.valueOf(newFollowers));
                    homePageUserInfo.setIs_following("false");
                    listener.ChangeHeaderInfo(homePageUserInfo);
                }
            }
        });
    }

    /**
     * Needs initView to have run, because it writes the header views directly; for the own profile
     * it sets nickname and balance, otherwise only the follow label.
     */
    public void changeUserInfo(HomePageUserInfo res){
        homePageUserInfo = res;
        String photoUrl = res.getAvatar_url();
        setImageShow(photoUrl);
        follower.setText(MediaUtils.getTrueCounts(getActivity(), res.getFollowers(), true));
        following.setText(MediaUtils.getTrueCounts(getActivity(), res.getFollowings(), true));
        likes.setText(MediaUtils.getTrueCounts(getActivity(), res.getLikes(), true));
        if (!userId.equals(ShareedPreferenceUtils.getUserId(getActivity()))){
            if (homePageUserInfo.getIs_following().equals("true"))
                playLive.setText(getString(R.string.unfollow_user_text));
            else
                playLive.setText(getString(R.string.follow_user_text));
        }
        else {
            nickName.setText(homePageUserInfo.getNickname());
            balance.setText(homePageUserInfo.getBalance());
        }
    }

    /**
     * Attaches the existing adapter again without reloading data; does nothing before onCreateView
     * has built both.
     */
    public void reSetAdapter(){
        if((listview != null)&&(adapter != null)){
            listview.setAdapter(adapter);
        }
    }

    /**
     * Replaces the first activity with the same id at its own index, so list order and loadIndex
     * stay unchanged.
     */
    public void updatePhotoMsg(UserActivities photoMsg){
        String activityId = photoMsg.getActivity_id();
        for(int i = 0; i < userActivitiesList.size(); i++){
            UserActivities res = userActivitiesList.get(i);
            if(activityId.equals(res.getActivity_id())){
                userActivitiesList.remove(i);
                userActivitiesList.add(i, photoMsg);
                if(adapter != null) {
                    adapter.setUserActivitiesList(userActivitiesList);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        // The dialog or the spinner stops even when the result or its list is empty.
        if (requestCode == FIRST_GET_MSG)
            hideDialog();
        else if (requestCode == REFRESH)
            swipeRefreshLayout.setRefreshing(false);
        // An empty result or an empty list string skips every step below, so loadIndex and the
        // adapter stay unchanged.
        String jsonString = response.getString("result");
        if(!TextUtils.isEmpty(jsonString)) {
            JSONObject resultJson = new JSONObject(jsonString);
            String listString = resultJson.getString("list");
            if(!TextUtils.isEmpty(listString)) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<UserActivities>>(){}.getType();
                List<UserActivities> datas = gson.fromJson(listString, type);
                // A null parse result skips the merge but still resets loadIndex and rebinds the
                // adapter below.
                if(datas != null) {
                    switch (requestCode) {
                        case FIRST_GET_MSG:
                            // An empty first page keeps any earlier items instead of clearing the
                            // list.
                            if(datas.size() > 0){
                                if (!userActivitiesList.isEmpty())
                                    userActivitiesList.clear();
                                userActivitiesList.addAll(datas);
                            }
                            break;
                        case REFRESH:
                            // Like the first load, a refresh swaps the whole list for the new
                            // page, and an empty page leaves the old items in place.
                            if(datas.size() > 0){
                                if (!userActivitiesList.isEmpty())
                                    userActivitiesList.clear();
                                userActivitiesList.addAll(datas);
                            }
                            break;
                        case LOAD_MORE:
                            // An empty page shows a toast and leaves canLoadMore false, so paging
                            // stays off until onRefresh sets it again.
                            if(datas.size() == 0){
                                showFragmentMessage(getActivity().getResources().getString(R.string.no_more_data_toast));
                                break;
                            }
                            canLoadMore = true;
                            userActivitiesList.addAll(datas);
                            break;
                    }

                }
                // Recomputed after every merge: after 12 plus a 12-item LOAD_MORE it becomes 24,
                // the offset for the following page.
                loadIndex = userActivitiesList.size();
                if(adapter != null) {
                    adapter.setUserActivitiesList(userActivitiesList);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onFailResponse(String message, int status, int requestCode) {
        // LOAD_MORE has no spinner to stop; a failed page may be asked for again.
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
        // Every failure shows a formatted message with the server message and status, whatever the
        // request code.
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
                canLoadMore = true;
                break;
        }
        showFragmentMessage(message);
    }

    /**
     * Cancels the shared list request before the fragment is torn down.
     */
    public void onDestroy(){
        if (request != null)
            request.Cancel();
        super.onDestroy();
    }
}
