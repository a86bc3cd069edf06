/*
 * Shows a user's profile header above a paged list of that user's liked activities. onCreateView
 * reads the user id and HomePageUserInfo from the arguments, builds the header (the viewer's own
 * header or another user's), and sends the first page request. One GetRequest is reused for the
 * first load, pull-to-refresh and load-more by swapping its offset and request code, and
 * onSuccessResponse branches on that code. Follow, unfollow and header refresh update
 * homePageUserInfo and pass it to the host activity through ProfileHeaderListener, so the host
 * must implement that interface.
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
import com.pritatix.mediaplay.adapter.UserLikedActivitiesAdapter;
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
 * The fragment itself handles header clicks, list scrolling, pull-to-refresh, the adapter's like
 * events and every response to the shared list request.
 */
public class UserLikedActivitiesFragment extends BaseFragment implements View.OnClickListener,
		AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, LikeEventListner, ResponseListener {

	/**
	 * Request codes carried by the shared request; the three response callbacks decide which
	 * progress view to stop and how to merge the page by these values.
	 */
	private static final int LOAD_MORE = 2;
	private static final int REFRESH = 1;
	private static final int FIRST_GET_MSG = 0;
	public static final String USER_INFO = "userInfo";
	/**
	 * Stops overlapping load-more calls: it goes false when a page is requested and back to true
	 * on a non-empty page, a failure or a refresh.
	 */
	private boolean canLoadMore = true;
	private BezelImageView avatarView;
	private TextView nickName, balance, follower, following, likes, playLive;
	private View fragmentView, vFooter;
	private MySwipeRefreshLayout swipeRefreshLayout;
	/**
	 * True while the last row is on screen; set by onScroll and read when scrolling stops.
	 */
	private boolean mGetMore = false;
	private ListView listview;
	private LinearLayout loadMoreLayout;
	/**
	 * Offset for the next page, set to the list size after each parsed page; after a first page of
	 * 12 items it is 12, so the next request asks for offset 12.
	 */
	private int loadIndex = 0;
	private UserLikedActivitiesAdapter adapter;
	/**
	 * The fragment owns this list and hands the same reference to the adapter after each change.
	 */
	private List<UserActivities> userActivitiesList = new ArrayList<>();
	private String userId;
	private GetRequest request;
	private FavorLayout favorLayout;
	private HomePageUserInfo homePageUserInfo;
	private ProfileHeaderListener listener;

	/**
	 * The user id goes under the literal key "user_id", which onCreateView reads back; initView
	 * needs both values, so the fragment is expected to be built here.
	 */
	public static Fragment newFragment(HomePageUserInfo userInfo, String userId) {
		UserLikedActivitiesFragment fragment = new UserLikedActivitiesFragment();
		Bundle args = new Bundle();
		args.putSerializable(USER_INFO, userInfo);
		args.putString("user_id", userId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onClick(View v) {
		// Branches on the clicked view's id; listener is assigned in onCreateView, before any
		// header view gets this click handler.
		switch (v.getId()) {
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
			// The shown user is compared with the stored logged-in id: on the viewer's own profile
			// this button starts a live stream, and on other profiles it toggles follow.
			if (userId.equals(ShareedPreferenceUtils.getUserId(getActivity()))) {
				// On API 23 and higher the host activity starts the stream; on older versions
				// LiveActivity is launched directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					listener.startStream();
				} else {
					Intent it = new Intent(getActivity(), LiveActivity.class);
					startActivity(it);
				}
			} else {
				// Only the exact string "true" counts as following; the follow callbacks rewrite
				// this field, so the next tap sends the opposite request.
				if (homePageUserInfo.getIs_following().equals("true")) {
					sendUnFollowRequest();
				} else {
					sendFollowRequest();
				}
			}
			break;
		case R.id.profile_button1:
			// Tabs 0 and 1 are switched by the host; button3 is this fragment's own tab and is
			// only marked selected in initView.
			listener.ChangeTab(0);
			break;
		case R.id.profile_button2:
			listener.ChangeTab(1);
			break;
		}
	}

	@Override
	public void favorClick() {
		favorLayout.addFavor();
	}

	/**
	 * Android recreates fragments through this public no-argument constructor, so the state comes
	 * from the arguments bundle and not from constructor parameters.
	 */
	public UserLikedActivitiesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_user_like_activity, container, false);
		if (getArguments() != null) {
			userId = getArguments().getString("user_id");
			homePageUserInfo = (HomePageUserInfo) getArguments().getSerializable(USER_INFO);
		}
		// The host activity must implement ProfileHeaderListener, or this cast throws
		// ClassCastException.
		listener = (ProfileHeaderListener) getActivity();
		// The views and adapter are built before the request is queued, so a response always finds
		// swipeRefreshLayout and adapter set.
		initView(inflater);
		request = new GetRequest("v1/user_liked_activities", FIRST_GET_MSG, this);
		request.addParam("user_id", userId);
		// Page size 12; load-more and refresh replace only the offset, so every page uses this
		// limit.
		request.addParam("limit", String.valueOf(12));
		request.addParam("offset", String.valueOf(0));
		// Paired with hideDialog in the FIRST_GET_MSG branch of each response callback.
		showDialog();
		request.enqueue(getActivity());
		return fragmentView;
	}

	private void initView(LayoutInflater inflater) {
		View headerView;
		// The own-profile layout adds the nickname, balance and top-up views; both layouts must
		// hold the shared ids looked up below.
		if (userId.equals(ShareedPreferenceUtils.getUserId(getActivity()))) {
			headerView = LayoutInflater.from(getActivity()).inflate(R.layout.profile_header, null);
			nickName = (TextView) headerView.findViewById(R.id.profile_nickname);
			balance = (TextView) headerView.findViewById(R.id.profile_remain_sum);
			headerView.findViewById(R.id.profile_topup_btn).setOnClickListener(this);
		} else {
			headerView = inflater.inflate(R.layout.profile_header_other, null);
		}
		avatarView = (BezelImageView) headerView.findViewById(R.id.profile_user_head_portrait);
		follower = (TextView) headerView.findViewById(R.id.fans_counts);
		following = (TextView) headerView.findViewById(R.id.following_counts);
		likes = (TextView) headerView.findViewById(R.id.liked_counts);
		playLive = (TextView) headerView.findViewById(R.id.begin_play_live);
		ImageButton button1 = (ImageButton) headerView.findViewById(R.id.profile_button1);
		ImageButton button2 = (ImageButton) headerView.findViewById(R.id.profile_button2);
		ImageButton button3 = (ImageButton) headerView.findViewById(R.id.profile_button3);
		View fans = headerView.findViewById(R.id.fans_container);
		fans.setOnClickListener(this);
		View followings = headerView.findViewById(R.id.following_container);
		followings.setOnClickListener(this);

		swipeRefreshLayout = (MySwipeRefreshLayout) fragmentView.findViewById(R.id.home_fragment_swipe_container);
		swipeRefreshLayout.setOnRefreshListener(this);
		listview = (ListView) fragmentView.findViewById(R.id.list);
		listview.setOnScrollListener(this);
		favorLayout = (FavorLayout) fragmentView.findViewById(R.id.favorLayout);

		String photoUrl = homePageUserInfo.getAvatar_url();
		setImageShow(photoUrl);
		follower.setText(MediaUtils.getTrueCounts(getActivity(),homePageUserInfo.getFollowers(),true));
		following.setText(MediaUtils.getTrueCounts(getActivity(),homePageUserInfo.getFollowings(),true));
		likes.setText(MediaUtils.getTrueCounts(getActivity(),homePageUserInfo.getLikes(),true));
		button3.setSelected(true);
		if (userId.equals(ShareedPreferenceUtils.getUserId(getActivity()))) {
			playLive.setText(getResources().getString(R.string.activity_text));
			nickName.setText(homePageUserInfo.getNickname());
			balance.setText(homePageUserInfo.getBalance());
		} else if (homePageUserInfo.getIs_following().equals("true")) {
			playLive.setText(getString(R.string.unfollow_user_text));
		} else {
			playLive.setText(getString(R.string.follow_user_text));
		}
		// The header is added before setAdapter, since older ListView versions reject
		// addHeaderView after an adapter is set. It also counts as list position 0.
		listview.addHeaderView(headerView);
		adapter = new UserLikedActivitiesAdapter(getActivity());
		adapter.setListener(this);
		listview.setAdapter(adapter);
		avatarView.setOnClickListener(this);
		playLive.setOnClickListener(this);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
	}

	/**
	 * Returns early when the header isn't built or the fragment is detached. The URL gets the
	 * "@!cover" suffix, and the memory cache is skipped, so each call loads again instead of
	 * reusing a bitmap held in memory.
	 */
	public void setImageShow(String avatarUrl) {
		if (avatarView == null || getActivity() == null) {
			return;
		}
		int size = (int) (getActivity().getResources().getDimension(R.dimen.profile_head_portrait_size));

		Glide.with(this)
				.load(avatarUrl + "@!cover")
				.override(size, size)
				.skipMemoryCache(true)
				.placeholder(R.mipmap.small_header_icon)
				.error(R.mipmap.small_header_icon)
				.dontAnimate()
				.into(avatarView);
	}

	/**
	 * Only redraws the current rows; the adapter's list is not replaced.
	 */
	public void refreshList() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fetches fresh header data on pull-to-refresh and passes it to the host through
	 * ChangeHeaderInfo instead of writing the views here. It has its own listener, so its
	 * FIRST_GET_MSG code never reaches this fragment's callbacks, and failures are ignored.
	 */
	private void getHomeInfoRequest() {
		GetRequest homeInfoRequest = new GetRequest("v1/user_home", FIRST_GET_MSG, new ResponseListener() {

			@Override
			public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
				// The "result" field holds JSON as a string, so it is parsed a second time.
				String jsonString = response.getString("result");
				if (!TextUtils.isEmpty(jsonString)) {
					JSONObject resultJson = new JSONObject(jsonString);
					Gson gson = new Gson();
					String infoString = resultJson.getString("user_info");
					if (!TextUtils.isEmpty(infoString)) {
						homePageUserInfo = gson.fromJson(infoString, HomePageUserInfo.class);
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
		homeInfoRequest.addParam("limit", String.valueOf(12));
		homeInfoRequest.addParam("offset", String.valueOf(0));
		homeInfoRequest.enqueue(getActivity());
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Load-more starts only after scrolling has stopped with the list end in view.
		if (mGetMore && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			int lastPos = view.getLastVisiblePosition();
			// getCount includes the header row: with 12 items the count is 13 and the last
			// position is 12.
			if (lastPos == view.getCount() - 1 && canLoadMore) {
				canLoadMore = false;
				// The request keeps LOAD_MORE as its code until onRefresh sets REFRESH again.
				request.replaceParam("offset", String.valueOf(loadIndex));
				request.setRequestCode(LOAD_MORE);
				request.enqueue(getActivity());
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, first 8 plus 5 visible against a total of 13 means the end is showing.
		mGetMore = firstVisibleItem + visibleItemCount == totalItemCount;
	}

	@Override
	public void onRefresh() {
		canLoadMore = true;
		getHomeInfoRequest();
		request.replaceParam("offset", String.valueOf(0));
		request.setRequestCode(REFRESH);
		request.enqueue(getActivity());
	}

	/**
	 * Removes the first item with a matching id. The break right after the removal matters,
	 * because going on with the for-each loop after remove would throw
	 * ConcurrentModificationException.
	 */
	public void notificationDataChange(String activityId) {
		for (UserActivities res : userActivitiesList) {
			if (activityId.equals(res.getActivity_id())) {
				userActivitiesList.remove(res);
				adapter.setUserActivitiesList(userActivitiesList);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * The local request hides the field and is not cancelled in onDestroy. The header views are
	 * not touched here; the updated info goes to the host.
	 */
	private void sendFollowRequest() {
		FollowRequest request = new FollowRequest(getActivity(), userId);
		request.enqueue(new FollowRequest.FollowListener() {
			@Override
			public void onFollowSuccess() {
				if (homePageUserInfo != null) {
					String followers = homePageUserInfo.getFollowers();
					// The follower count is stored as text: "41" becomes "42". A non-numeric value
					// makes Integer.valueOf throw NumberFormatException.
					int newFollowers = Integer.valueOf(followers) + 1;
					homePageUserInfo.setFollowers(String.valueOf(newFollowers));
					homePageUserInfo.setIs_following("true");
					listener.ChangeHeaderInfo(homePageUserInfo);
				}
			}
		});
	}

	private void sendUnFollowRequest() {
		UnFollowRequest request = new UnFollowRequest(getActivity(), userId);
		request.enqueue(new UnFollowRequest.UnFollowListener() {
			@Override
			public void onUnFollowSuccess() {
				if (homePageUserInfo != null) {
					String followers = homePageUserInfo.getFollowers();
					// Same as the follow case in reverse: "42" becomes "41", and is_following
					// becomes "false".
					int newFollowers = Integer.valueOf(followers) - 1;
					homePageUserInfo.setFollowers(String.valueOf(newFollowers));
					homePageUserInfo.setIs_following("false");
					listener.ChangeHeaderInfo(homePageUserInfo);
				}
			}
		});
	}

	/**
	 * Replaces the stored info and rewrites the header. It needs initView to have run first, and
	 * it fills nickname and balance only on the own-profile layout, which is the only one that has
	 * them.
	 */
	public void changeUserInfo(HomePageUserInfo res) {
		homePageUserInfo = res;
		String photoUrl = res.getAvatar_url();
		setImageShow(photoUrl);
		follower.setText(MediaUtils.getTrueCounts(getActivity(),res.getFollowers(),true));
		following.setText(MediaUtils.getTrueCounts(getActivity(),res.getFollowings(),true));
		likes.setText(MediaUtils.getTrueCounts(getActivity(),res.getLikes(),true));
		if (!userId.equals(ShareedPreferenceUtils.getUserId(getActivity()))) {
			if (homePageUserInfo.getIs_following().equals("true")) {
				playLive.setText(getString(R.string.unfollow_user_text));
			} else {
				playLive.setText(getString(R.string.follow_user_text));
			}
		}else {
			nickName.setText(homePageUserInfo.getNickname());
			balance.setText(homePageUserInfo.getBalance());
		}

	}

	/**
	 * Attaches the same adapter and list again; nothing is reloaded.
	 */
	public void reSetAdapter() {
		if (listview != null && adapter != null) {
			listview.setAdapter(adapter);
		}
	}

	/**
	 * Swaps the matching item at the same index, so the list order and loadIndex stay the same.
	 */
	public void updatePhotoMsg(UserActivities photoMsg) {
		String activityId = photoMsg.getActivity_id();
		for (int position = 0; position < userActivitiesList.size(); position++) {
			UserActivities res = userActivitiesList.get(position);
			if (activityId.equals(res.getActivity_id())) {
				userActivitiesList.remove(position);
				userActivitiesList.add(position, photoMsg);
				if (adapter != null) {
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
		// "result" and "list" are both JSON strings; an empty one skips the merge, the adapter
		// update and the loadIndex update.
		String jsonString = response.getString("result");
		if (!TextUtils.isEmpty(jsonString)) {
			JSONObject resultJson = new JSONObject(jsonString);
			String listString = resultJson.getString("list");
			if (!TextUtils.isEmpty(listString)) {
				Gson gson = new Gson();
				// The anonymous TypeToken subclass keeps the generic List<UserActivities> type for
				// Gson.
				Type type = new TypeToken<List<UserActivities>>() {
				}.getType();
				List<UserActivities> datas = gson.fromJson(listString, type);
				if (datas != null) {
					switch (requestCode) {
					case FIRST_GET_MSG:
						// An empty first page leaves the list unchanged instead of clearing it.
						if (datas.size() > 0) {
							if (!userActivitiesList.isEmpty()) {
								userActivitiesList.clear();
							}
							userActivitiesList.addAll(datas);
						}
						break;
					case REFRESH:
						// As with the first load, an empty refresh keeps the old items on screen.
						if (datas.size() > 0) {
							if (!userActivitiesList.isEmpty()) {
								userActivitiesList.clear();
							}
							userActivitiesList.addAll(datas);
						}
						break;
					// canLoadMore is set back to true when a page comes back with items (or fails).
					// An empty page leaves it false, so scrolling stops asking for more until
					// onRefresh resets it.
					case LOAD_MORE:
						if (datas.size() > 0) {
							userActivitiesList.addAll(datas);
							canLoadMore = true;
						} else {
							// getActivity() is assumed to be attached here to read the string
							// resource.
							showFragmentMessage(getActivity().getResources().getString(R.string.no_more_data_toast));
						}
						break;
					}

				}
				// The adapter gets the same list reference each time, so later edits to
				// userActivitiesList are visible after notifyDataSetChanged.
				if (adapter != null) {
					adapter.setUserActivitiesList(userActivitiesList);
					adapter.notifyDataSetChanged();
				}
				// Taken after the merge, so a refresh returning 12 items resets the next offset to
				// 12 whatever was loaded before.
				loadIndex = userActivitiesList.size();
			}
		}
	}

	@Override
	public void onFailResponse(String message, int status, int requestCode) {
		// Only the first-load dialog and the refresh spinner are dismissed here; LOAD_MORE has no
		// progress view to hide, and its page may be asked for again.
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
		// The error text is formatted from the server message and the status code.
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
		// The exception text is shown as given.
		showFragmentMessage(message);
	}

	@Override
	public void onDestroy() {
		// Only the shared list request is cancelled before the fragment goes away.
		if (request != null) {
			request.Cancel();
		}
		super.onDestroy();
	}

	/**
	 * The contract the host activity fulfils: it shows header info, picks the avatar, starts
	 * streaming and switches tabs.
	 */
	public interface ProfileHeaderListener {
		void ChangeHeaderInfo(HomePageUserInfo homePageUserInfo);

		void setAvatar();

		void startStream();

		void ChangeTab(int page);
	}
}
