/*
 * Lists recommended users to follow, loaded in pages of up to 30 with an offset equal to the
 * number already loaded. The first page arrives in onSuccessResponse, builds the adapter and
 * checks "follow all" so the list starts selected; scrolling to the end reuses the same GetRequest
 * with a new offset and the LOAD_MORE code. Done follows the selected users through FollowRequest
 * and then posts FinishActivityEvent, opens GroupActivity and finishes; with nothing selected it
 * does the same steps without a request. The adapter reports selection changes through MyHandler,
 * which changes only how the follow-all box looks.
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
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.adapter.RecommendFollowAdapter;
import com.pritatix.mediaplay.event.FinishActivityEvent;
import com.pritatix.mediaplay.mode.MyRecommendationMode;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.network.request.FollowRequest;
import com.pritatix.mediaplay.utils.UFTrack;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFollowActivity extends BasicActivity implements View.OnClickListener, AbsListView.OnScrollListener, ResponseListener{
    /**
     * Hidden until the first page arrives; changing its checked state selects or clears every
     * loaded user through the listener in initView.
     */
    private CheckBox followAll;
    private ListView followList;
    /**
     * Cleared while a page request is out and after an empty page, and set again when any other
     * answer arrives. This stops repeated requests while the list sits at its end.
     */
    private boolean isHasDatas = true;
    /**
     * Offset for the next page, reset to the loaded count after each parsed list: after a first
     * page of 30 it is 30, so the next request asks for offset 30.
     */
    private int index = 0;
    private RecommendFollowAdapter recommendFollowAdapter;
    /**
     * Every loaded user in order; the adapter is built on this same list and gets it again after
     * each later page.
     */
    private final List<MyRecommendationMode> masterDatas = new ArrayList<>();
    /**
     * Set by onScroll when the last item is on screen; read by onScrollStateChanged.
     */
    private boolean mGetMore = false;
    private static final int FIRST_GET_MSG=1;
    /**
     * One request object serves every page: limit stays 30, and only offset and the request code
     * change.
     */
    private GetRequest request;
    /**
     * Request code of every page after the first; the callbacks use it to keep the progress dialog
     * and the first-page setup for FIRST_GET_MSG only.
     */
    private static final int LOAD_MORE=2;
    private final MyHandler mHandler = new MyHandler(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_follow);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }
        initView();
        // First page: offset 0 with progress shown, which only the FIRST_GET_MSG callbacks hide.
        request=new GetRequest("v1/my_recommendation",FIRST_GET_MSG,this);
        request.addParam("limit","30");
        request.addParam("offset","0");
        showProgress();
        request.enqueue(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued adapter messages so none reach the checkbox after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
    }
    private void initView() {
        findViewById(R.id.done).setVisibility(View.VISIBLE);
        findViewById(R.id.done).setOnClickListener(this);
        followAll = (CheckBox) findViewById(R.id.follow_all_box);
        followAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking marks every loaded user selected and sets the count to the loaded size,
                // so with 30 loaded the count is 30.
                if (isChecked) {
                    followAll.setText(R.string.followed_all);
                    followAll.setTextColor(ContextCompat.getColor(RecommendFollowActivity.this,R.color.dark_gray));
                    followAll.setBackgroundResource(R.drawable.media_btn_background_press);
                    if (recommendFollowAdapter != null) {
                        int size=masterDatas.size();
                        recommendFollowAdapter.setCheckNumber(size);
                        recommendFollowAdapter.setSelectedIdAll();
                        recommendFollowAdapter.setSelectMapAll();
                    }
                } else {
                    // Unchecking sets the count to 0 and clears every selection.
                    followAll.setText(R.string.follow_all);
                    followAll.setTextColor(ContextCompat.getColor(RecommendFollowActivity.this,R.color.theme_color));
                    followAll.setBackgroundResource(R.drawable.media_btn_background);
                    if (recommendFollowAdapter != null) {
                        recommendFollowAdapter.setCheckNumber(0);
                        recommendFollowAdapter.setSelectedIdUnCheck();
                        recommendFollowAdapter.setSelectMapUnCheck();
                    }
                }
                if (recommendFollowAdapter != null) {
                    recommendFollowAdapter.notifyDataSetChanged();
                }
            }
        });
        followList = (ListView) findViewById(R.id.recommend_follow_list);
        followList.setOnScrollListener(this);
    }
    /**
     * Only the success callback is handled here; it runs the same exit steps as Done with nothing
     * selected.
     */
    private void sendAPIRequest(List<String> listUserId) {//发送请求关注用户
        FollowRequest request = new FollowRequest(this, listUserId);
        request.enqueue(new FollowRequest.FollowListener() {
            @Override
            public void onFollowSuccess() {
                UFTrack.SignUpFollow(RecommendFollowActivity.this);
                MediaPlayer.getEventBus().post(new FinishActivityEvent());
                Intent intent = new Intent(RecommendFollowActivity.this, GroupActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.feed_back:
                finish();
                break;
             case R.id.done:
                // With no adapter yet, because the first page hasn't arrived, the selection stays
                // empty and Done goes straight on.
                List<String> selectId=new ArrayList<>();
                 if (recommendFollowAdapter != null) {
                     selectId.clear();
                     selectId.addAll(recommendFollowAdapter.getSelectedId());
                 }
                 if (selectId.size() > 0) {//选中了一些用户，去注册事件，然后结束本页面。
                     sendAPIRequest(selectId);
                 } else {
                     UFTrack.SignUpFollow(this);
                     MediaPlayer.getEventBus().post(new FinishActivityEvent());
                     Intent intent = new Intent(RecommendFollowActivity.this, GroupActivity.class);
                     startActivity(intent);
                     finish();
                 }
            break;
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A page is asked for only when the list has stopped at its end, its last visible position
        // is the last item and no page request is out; with 30 items, lastPosition 29 equals count
        // - 1.
        if (mGetMore && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            int lastPosition = view.getLastVisiblePosition();
            if ((lastPosition == view.getCount() - 1)&&isHasDatas) {
                isHasDatas = false;
                // The offset is the number loaded so far, so pages follow each other without gaps
                // or overlap.
                request.replaceParam("offset",String.valueOf(index));
                request.setRequestCode(LOAD_MORE);
                request.enqueue(this);
            }
        }
    }
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last item is on screen: first 22 plus 8 visible equals a total of 30.
        mGetMore = firstVisibleItem + visibleItemCount == totalItemCount;
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
            // Done before parsing, so an answer without a usable list leaves neither the progress
            // dialog shown nor paging stopped.
            if (FIRST_GET_MSG == requestCode) {
                hideProgress();
            } else {
                isHasDatas = true;
            }
            // "result" holds a JSON string whose "list" field holds the users; a missing key
            // throws JSONException out of this method.
            String dataString=response.getString("result");
            JSONObject object=new JSONObject(dataString);
            String listString=object.getString("list");
            // An empty list string changes nothing: no adapter is built, and index and the data
            // stay as they were.
            if(!TextUtils.isEmpty(listString)){
                Gson gson=new Gson();
                Type listType=new TypeToken<List<MyRecommendationMode>>(){}.getType();
                List<MyRecommendationMode> modes= gson.fromJson(listString, listType);
                if(modes!=null){
                    if (FIRST_GET_MSG == requestCode) {
                        masterDatas.addAll(modes);
                        // The adapter is built only from the first page; later pages extend
                        // masterDatas and refresh this same adapter.
                        recommendFollowAdapter=new RecommendFollowAdapter(this,masterDatas);
                        recommendFollowAdapter.setHandler(mHandler);
                        followList.setAdapter(recommendFollowAdapter);
                        followAll.setVisibility(View.VISIBLE);
                        // When the box goes from unchecked to checked, the listener selects every
                        // user just loaded, so the first page starts fully selected.
                        followAll.setChecked(true);
                    } else {
                        // An empty page shows a toast and sets isHasDatas false, so no further
                        // pages are requested.
                        if(modes.size()==0){
                            isHasDatas = false;
                            showMsg(getResources().getString(R.string.no_more_recommend_toast));
                        }else {
                            masterDatas.addAll(modes);
                            if(recommendFollowAdapter!=null){
                                recommendFollowAdapter.setRecommendData(masterDatas);
                                recommendFollowAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    // Updated after every parsed list, including an empty one.
                    index = masterDatas.size();
                }
            }
    }

    @Override
    public void onFailResponse(String tag, int result, int requestCode) {
        // Progress is shown only for the first load, so only that one hides it. A failed later
        // page leaves paging open, so the next scroll to the end asks again.
        if(FIRST_GET_MSG==requestCode){
            hideProgress();
        }else {
            isHasDatas = true;
        }
        // A failed page shows its tag and result code; the list keeps what is already loaded.
        showMsg(getResources().getString(R.string.error_status_response,tag,result));
    }

    @Override
    public void onExceptionResponse(String tag, int requestCode) {
        if(FIRST_GET_MSG==requestCode){
            hideProgress();
        }else {
            isHasDatas = true;
        }
        // The exception's tag is shown directly as the message.
        showMsg(tag);
    }

    /**
     * Holds the activity weakly; a message that arrives after the activity is gone is ignored.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<RecommendFollowActivity> mActivity;
        public MyHandler(RecommendFollowActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            RecommendFollowActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    // Codes 110 and 119 change only the text, color and background; setText and
                    // the other calls leave the checked state alone, so the listener in initView
                    // doesn't run and the adapter's selection is kept.
                    case 110://全选
                         activity.followAll.setText(R.string.followed_all);
                         activity.followAll.setTextColor(ContextCompat.getColor(activity,R.color.dark_gray));
                         activity.followAll.setBackgroundResource(R.drawable.media_btn_background_press);
                        break;
                    case 119:
                        //取消全选
                        activity.followAll.setText(R.string.follow_all);
                        activity.followAll.setTextColor(ContextCompat.getColor(activity,R.color.theme_color));
                        activity.followAll.setBackgroundResource(R.drawable.media_btn_background);
                        break;
                }
            }
        }
    }
}
