/*
 * Shows a paged list of recommended users that the user can select and follow as a group. onCreate
 * sends the first request for 30 entries at offset 0 while a progress dialog shows.
 * onSuccessResponse fills recommendData, builds the adapter from the first page and sets
 * requestOffset to the list size. Scrolling to the bottom and coming to rest reuses the same
 * GetRequest with a new offset and the LOAD_MORE code. The follow-all checkbox marks or clears
 * every row in the adapter, and the done button follows the selected ids and closes the screen
 * once that succeeds.
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.adapter.RecommendFollowAdapter;
import com.pritatix.mediaplay.mode.MyRecommendationMode;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.network.request.FollowRequest;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendPeopleActivity extends BasicActivity implements View.OnClickListener, AbsListView.OnScrollListener, ResponseListener {
    /**
     * Request codes passed back to the response methods to tell the first page from later pages;
     * any code other than FIRST_GET_MSG is treated as a later page.
     */
    private final static int FIRST_GET_MSG = 0x01;
    private final static int LOAD_MORE = 0x02;

    /**
     * One request object serves every page: before each load-more its offset param and request
     * code are replaced, and the limit of 30 stays as set in onCreate.
     */
    private GetRequest request;
    private LinearLayout noDataView;
    private RecommendFollowAdapter adapter;
    /**
     * Owned by this activity and handed to the adapter again after every page; it grows by whole
     * pages, and its size becomes the next offset.
     */
    private final List<MyRecommendationMode> recommendData = new ArrayList<>();
    private ListView list;
    private CheckBox followAll;

    /**
     * Cleared while a page is loading and set again when its answer arrives, unless it is an empty
     * page. So only one load-more runs at a time, and an empty page ends paging.
     */
    private boolean canLoadMore = true;
    // 标记是否可以加载更多数据
    private boolean mGetMore = false;
    /**
     * Offset for the next page, reset to recommendData.size() after each parsed answer; for
     * example, after a first page of 30 and a second of 12 it is 42.
     */
    private int requestOffset = 0;

	private final MyHandler mHandler = new MyHandler(this);
	/**
	 * Holds the activity only through a WeakReference, so queued messages don't keep a finished
	 * activity alive; a message that arrives after the activity is collected is dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<RecommendPeopleActivity> mActivity;
		public MyHandler(RecommendPeopleActivity activity) {
			mActivity = new WeakReference<RecommendPeopleActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			RecommendPeopleActivity activity = mActivity.get();
			if (activity != null) {
				// Restyles the follow-all checkbox without touching its checked state: 110 gives
				// the followed-all look and 119 the follow-all look. The adapter receives this
				// handler in onSuccessResponse.
				switch (msg.what) {
				case 110:
					activity.followAll.setText(R.string.followed_all);
					activity.followAll.setTextColor(ContextCompat.getColor(activity, R.color.dark_gray));
					activity.followAll.setBackgroundResource(R.drawable.media_btn_background_press);
					break;

				case 119:
					activity.followAll.setText(R.string.follow_all);
					activity.followAll.setTextColor(ContextCompat.getColor(activity, R.color.theme_color));
					activity.followAll.setBackgroundResource(R.drawable.media_btn_background);
					break;
				}
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recommendpeople);
        // The translucent status bar with a theme tint is applied only from KitKat on, where the
        // flag exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }
        initView();
        // This is the only request made with FIRST_GET_MSG, so it is the only one that shows the
        // progress dialog, which the response methods then hide.
        request = new GetRequest("v1/my_recommendation", FIRST_GET_MSG, this);
        request.addParam("limit", "30");
        request.addParam("offset", "0");

        showProgress();
        request.enqueue(this);
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.bar_title);
        title.setText(R.string.discovery_recommendpepople);

        ImageView backButton = (ImageView) findViewById(R.id.feed_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        TextView doneButton = (TextView) findViewById(R.id.done);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);

        noDataView = (LinearLayout) findViewById(R.id.follow_no_data);
        findViewById(R.id.follow_post_button).setOnClickListener(this);

        list = (ListView) findViewById(R.id.recommend_list);
        list.setOnScrollListener(this);
        followAll = (CheckBox) findViewById(R.id.follow_all);
        // Checking marks every loaded row: the adapter gets the size of recommendData as its count
        // and all ids are selected. Unchecking sets the count to 0 and clears the marks. Before
        // the first page arrives adapter is null, so only the button's look changes.
        followAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    followAll.setText(R.string.followed_all);
                    followAll.setTextColor(ContextCompat.getColor(RecommendPeopleActivity.this, R.color.dark_gray));
                    followAll.setBackgroundResource(R.drawable.media_btn_background_press);
                    if (null != adapter) {
                        int size = recommendData.size();

                        adapter.setCheckNumber(size);
                        adapter.setSelectedIdAll();
                        adapter.setSelectMapAll();
                    }
                } else {
                    followAll.setText(R.string.follow_all);
                    followAll.setTextColor(ContextCompat.getColor(RecommendPeopleActivity.this, R.color.theme_color));
                    followAll.setBackgroundResource(R.drawable.media_btn_background);
                    if (null != adapter) {
                        adapter.setCheckNumber(0);
                        adapter.setSelectedIdUnCheck();
                        adapter.setSelectMapUnCheck();
                    }
                }

                // One redraw serves both branches so the rows show the new selection.
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        });
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending restyle messages so none of them touch this activity's views after it is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
    
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Opens UserListActivity for the current user, with post_type 2.
            case R.id.follow_post_button:
                intent = new Intent(this, UserListActivity.class);
                intent.putExtra("post_type", 2);
                intent.putExtra("user_id", ShareedPreferenceUtils.getUserId(this));
                startActivity(intent);
                break;
            case R.id.feed_back:
                finish();
                break;
            case R.id.done:
                // Collects the ids selected in the adapter; with no adapter or no selection,
                // nothing is sent and the screen stays open.
                List<String> idDatas = new ArrayList<String>();
                if (null != adapter) {
                    idDatas.clear();
                    idDatas.addAll(adapter.getSelectedId());
                }
                if (idDatas.size() > 0) {
                    // The screen closes only from onFollowSuccess.
                    final FollowRequest followRequest = new FollowRequest(this, idDatas);
                    followRequest.enqueue(new FollowRequest.FollowListener() {

                        @Override
                        public void onFollowSuccess() {
                            RecommendPeopleActivity.this.finish();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A page is loaded only when the last scroll left the end of the list on screen, the list
        // has come to rest, its last row is visible and no page is in flight.
        if (mGetMore && scrollState == SCROLL_STATE_IDLE) {
            int lastPos = view.getLastVisiblePosition();
            if (lastPos == view.getCount() - 1) {
                if (canLoadMore) {
                    // Cleared before enqueue so a second idle event can't start a duplicate
                    // request; the response callbacks set it again.
                    canLoadMore = false;
                    // For example, after a first page of 30 the offset sent is 30.
                    request.replaceParam("offset", String.valueOf(requestOffset));
                    request.setRequestCode(LOAD_MORE);
                    request.enqueue(this);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last visible row is the last item; for example, first 20 plus 10 visible
        // equals a total of 30.
        mGetMore = (firstVisibleItem + visibleItemCount) == totalItemCount;
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        // Done before parsing, so an answer without a usable list leaves neither the progress
        // dialog shown nor paging stopped.
        if (FIRST_GET_MSG == requestCode) {
            hideProgress();
        } else {
            canLoadMore = true;
        }
        // Expects result to hold a JSON string of an object with a list string; a missing key
        // throws JSONException out to the caller.
        String result = response.getString("result");
        String listString = new JSONObject(result).getString("list");
        if (!TextUtils.isEmpty(listString)) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<MyRecommendationMode>>(){}.getType();
            List<MyRecommendationMode> datas = gson.fromJson(listString, type);
            if(datas != null) {
                if (FIRST_GET_MSG == requestCode) {
                    if(datas.size() > 0) {
                        // A first page whose first entry carries the current user's own id is
                        // shown as the no-data view instead of a list.
                        if(!datas.get(0).getUser_id().equals(ShareedPreferenceUtils.getUserId(this))) {
                            recommendData.addAll(datas);
                            followAll.setVisibility(View.VISIBLE);
                            // The adapter is created only here, from a first page that is shown.
                            // If the first page shows no data, adapter stays null and later pages
                            // only fill recommendData.
                            adapter = new RecommendFollowAdapter(RecommendPeopleActivity.this, recommendData);
                            adapter.setHandler(mHandler);
                            list.setAdapter(adapter);
                        }else if(noDataView.getVisibility() == View.GONE) {
                            noDataView.setVisibility(View.VISIBLE);
                        }
                    }else if(noDataView.getVisibility() == View.GONE) {
                        noDataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    int size = datas.size();
                    // An empty page shows a toast and sets canLoadMore false, so no further page
                    // is requested.
                    if(size == 0) {
                        canLoadMore = false;
                        showMsg(getResources().getString(R.string.no_more_recommend_toast));
                    }else {
                        recommendData.addAll(datas);
                    }
                }

                // Hands the grown list to the adapter and redraws; this is skipped while no
                // adapter exists.
                if (adapter != null) {
                    adapter.setRecommendData(recommendData);
                    adapter.notifyDataSetChanged();
                }

                // Recomputed from the list size, so an empty page leaves the offset unchanged.
                requestOffset = recommendData.size();
            }
        }
    }

    @Override
    public void onFailResponse(String responseBody, int statusCode, int requestCode) {
        // Only the first page shows the progress dialog, so only it hides one. A failed later page
        // leaves paging open, so the next scroll to the end asks again.
        if (FIRST_GET_MSG == requestCode) {
            hideProgress();
        } else {
            canLoadMore = true;
        }

        showMsg(getResources().getString(R.string.error_status_response, responseBody, statusCode));
    }

    @Override
    public void onExceptionResponse(String errMessage, int requestCode) {
        // Uses the same reset as onFailResponse, then shows the error text as given.
        if (FIRST_GET_MSG == requestCode) {
            hideProgress();
        } else {
            canLoadMore = true;
        }
        showMsg(errMessage);
    }
}
