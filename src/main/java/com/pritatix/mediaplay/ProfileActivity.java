/*
 * Shows a user's profile as three switchable fragments (a grid, a list and a liked list) that
 * share one container and are switched by hiding and showing them. onCreate reads "user_id" from
 * the extras and opens the grid when it is non-empty; after recreation it first takes back the
 * fragments the FragmentManager restored, found by their tags. The fragments call back through
 * listener methods: setUserHomeInfo and ChangeHeaderInfo store the header info that the list and
 * liked tabs need before they can be built, ChangeTab switches tabs, and notificationDeleted
 * passes a deletion to every fragment. An avatar upload goes out through UploadPhotoRequest, and
 * its answer comes back on a static handler.
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pritatix.mediaplay.adapter.UserActivitiesAdapter;
import com.pritatix.mediaplay.adapter.UserLikedActivitiesAdapter;
import com.pritatix.mediaplay.event.DeleteActivityEvent;
import com.pritatix.mediaplay.fragment.GridActivitiesFragment;
import com.pritatix.mediaplay.fragment.UserActivitiesFragment;
import com.pritatix.mediaplay.fragment.UserLikedActivitiesFragment;
import com.pritatix.mediaplay.mode.HomePageUserInfo;
import com.pritatix.mediaplay.mode.UserProfile;
import com.pritatix.mediaplay.network.request.UploadPhotoRequest;
import com.pritatix.mediaplay.utils.ImageTools;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BasicActivity
        implements GridActivitiesFragment.ProfileHeaderListener, UserActivitiesFragment.ProfileHeaderListener,UserLikedActivitiesFragment.ProfileHeaderListener,
        UserActivitiesAdapter.UserActivitiesListener, UserLikedActivitiesAdapter.UserLikedActivitiesListener{
   /**
    * Fragment tags, one per tab; onCreate looks fragments up by them after a restart, so
    * setTabSelection reuses the restored copy instead of adding a second one.
    */
   private static final String GRID_TAG="ac_grid_tag";
    private static final String LIST_TAG="ac_list_tag";
    private static final String LIKE_TAG="ac_like_tag";
    /**
     * Read from the "user_id" extra, and "" when that key is missing; every fragment and
     * DisplayPhotoActivity get this same id.
     */
    private String userId;
    private GridActivitiesFragment gridActivitiesFragment;
    private UserActivitiesFragment userActivitiesFragment;
    private UserLikedActivitiesFragment userLikedActivitiesFragment;
    /**
     * Null until a fragment reports the header info; setTabSelection reads it to build tabs 1 and
     * 2.
     */
    private HomePageUserInfo homePageUserInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The FragmentManager restores added fragments by itself, so the fields are reassigned
        // from the tags; without this, the null checks in setTabSelection would add a duplicate
        // over the restored one.
        if(savedInstanceState!=null){
            gridActivitiesFragment= (GridActivitiesFragment) getSupportFragmentManager().findFragmentByTag(GRID_TAG);
            userActivitiesFragment= (UserActivitiesFragment) getSupportFragmentManager().findFragmentByTag(LIST_TAG);
            userLikedActivitiesFragment= (UserLikedActivitiesFragment) getSupportFragmentManager().findFragmentByTag(LIKE_TAG);
        }
        setContentView(R.layout.activity_profile);
        ImageTools.ClearCache(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }
        ImageView feedBackView = (ImageView) findViewById(R.id.feed_back);
        feedBackView.setVisibility(View.VISIBLE);
        feedBackView.setOnClickListener(this);
        // With no extras or an empty user_id no tab is selected, so the container stays empty.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            userId = args.getString("user_id", "");
            if(!TextUtils.isEmpty(userId)){
                setTabSelection(0);
            }
        }
    }
    /**
     * One transaction hides every existing fragment and then adds the chosen one on first use, or
     * resets its adapter and shows it. For example, choosing 1 after 0 hides the grid and adds a
     * list fragment under LIST_TAG; choosing 0 again hides the list and shows the same grid. An
     * index other than 0, 1 or 2 only hides.
     */
    private void setTabSelection(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        hideFragments(transaction);
        switch (index) {
            case 0:
                if (gridActivitiesFragment == null) {
                    gridActivitiesFragment = (GridActivitiesFragment) GridActivitiesFragment.newFragment(userId);
                    transaction.add(R.id.user_profile_contain, gridActivitiesFragment,GRID_TAG);
                } else {
                    gridActivitiesFragment.reSetAdapter();
                    transaction.show(gridActivitiesFragment);
                }
                break;
            case 1:
                if (userActivitiesFragment == null) {
                    // Tabs 1 and 2 are built from the header info. Until setUserHomeInfo or
                    // ChangeHeaderInfo has stored it, selecting them adds nothing and leaves all
                    // fragments hidden.
                    if (homePageUserInfo != null) {
                        userActivitiesFragment = (UserActivitiesFragment) UserActivitiesFragment.newFragment(homePageUserInfo,userId);
                        transaction.add(R.id.user_profile_contain, userActivitiesFragment,LIST_TAG);
                    }
                } else {
                    userActivitiesFragment.reSetAdapter();
                    transaction.show(userActivitiesFragment);
                }
                break;
            case 2:
                if(userLikedActivitiesFragment==null){
                    if(homePageUserInfo!=null){
                        userLikedActivitiesFragment=(UserLikedActivitiesFragment) UserLikedActivitiesFragment.newFragment(homePageUserInfo,userId);
                        transaction.add(R.id.user_profile_contain,userLikedActivitiesFragment,LIKE_TAG);
                    }
                }else {
                    userLikedActivitiesFragment.reSetAdapter();
                    transaction.show(userLikedActivitiesFragment);
                }
                break;
        }
            // commitAllowingStateLoss still commits when a callback arrives after the state has
            // been saved; the switch may then be lost when the state is restored.
            transaction.commitAllowingStateLoss();
    }

    /**
     * Each fragment is created only when its tab is first chosen, so each one is checked for null.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (gridActivitiesFragment != null) {
            transaction.hide(gridActivitiesFragment);
        }
        if (userActivitiesFragment != null) {
            transaction.hide(userActivitiesFragment);
        }
        if(userLikedActivitiesFragment!=null){
            transaction.hide(userLikedActivitiesFragment);
        }
    }
    @Override
    public void ChangeTab(int index) {
        setTabSelection(index);
    }

    @Override
    public void startStream() {

    }

    @Override
    public void setAvatar() {
        Intent intent=new Intent(this,DisplayPhotoActivity.class);
        intent.putExtra("user_id",userId);
        startActivity(intent);
    }

    @Override
    public void setUserHomeInfo(HomePageUserInfo homePageUserInfo) {
        this.homePageUserInfo =homePageUserInfo;
        TextView barTitle= (TextView) findViewById(R.id.bar_title);
        barTitle.setText(this.homePageUserInfo.getNickname());
    }

    @Override
    public void ChangeHeaderInfo(HomePageUserInfo homePageUserInfo) {
        this.homePageUserInfo =homePageUserInfo;
        if(gridActivitiesFragment!=null){
            gridActivitiesFragment.changeUserInfo(this.homePageUserInfo);
        }
        if(userActivitiesFragment!=null){
            userActivitiesFragment.changeUserInfo(this.homePageUserInfo);
        }
        if(userLikedActivitiesFragment!=null){
            userLikedActivitiesFragment.changeUserInfo(this.homePageUserInfo);
        }
    }

    /**
     * An own photo deleted from a row here: every tab drops it, and GroupActivity's home feed and
     * own profile hear of it through DeleteActivityEvent, as after PhotoActivity's delete.
     */
    @Override
    public void notificationDeleted(String activityId) {
        if(gridActivitiesFragment!=null){
            gridActivitiesFragment.notificationDataChange(activityId);
        }
        if(userActivitiesFragment!=null){
            userActivitiesFragment.notificationDataChange(activityId);
        }
        if(userLikedActivitiesFragment!=null){
            userLikedActivitiesFragment.notificationDataChange(activityId);
        }
        // Posted after the local tabs are updated, so listeners elsewhere hear of the deletion
        // too.
        MediaPlayer.getEventBus().post(new DeleteActivityEvent(activityId));
    }

    /** The same avatar upload as GroupActivity's; the progress is hidden by the handler. */
    @Override
    public void sendSetAvatarRequest(String avatarPath) {
        showProgress();
        // Posts the file under "profile_photo" to v1/my_profile; the answer arrives as a Message
        // on uploadAvatarHandler.
        UploadPhotoRequest request = new UploadPhotoRequest(this, "v1/my_profile", uploadAvatarHandler);
        request.addFile("profile_photo", avatarPath);
        request.enqueue();
    }

    /**
     * Built with this activity, so each profile screen has its own handler.
     */
    private final UploadAvatarHandler uploadAvatarHandler = new UploadAvatarHandler(this);

    /**
     * Holds the activity weakly, so a queued upload answer doesn't keep a closed profile alive. On
     * success the stored avatar is updated and GroupActivity's profile tab hears of it through the
     * UserProfile event, as after PhotoActivity's "use as avatar".
     */
    private static class UploadAvatarHandler extends Handler {
        private final WeakReference<ProfileActivity> mActivity;

        UploadAvatarHandler(ProfileActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ProfileActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // On failure, arg1 of 0 shows the text of msg.obj; any other arg1 is put into the
            // use_as_avatar_fail string, so a code of 500 appears in that message.
            if (msg.what == UploadPhotoRequest.UPLOAD_FAIL) {
                activity.hideProgress();
                activity.showMsg(msg.arg1 == 0 ? msg.obj.toString()
                        : activity.getResources().getString(R.string.use_as_avatar_fail, msg.arg1));
            } else if (msg.what == UploadPhotoRequest.UPLOAD_SUCCESS) {
                activity.hideProgress();
                activity.showMsg(activity.getResources().getString(R.string.use_as_avatar_success));
                UFTrack.AlterAvatar(activity);
                // The image cache is cleared once the new avatar is stored on the server.
                ImageTools.ClearCache(activity);
                try {
                    // The "result" field holds a JSON string that Gson turns into a UserProfile.
                    // If it is missing, the stack trace is printed and the stored avatar and the
                    // event are skipped, although the success message was already shown.
                    String jsonString = ((JSONObject) msg.obj).getString("result");
                    UserProfile profile = new Gson().fromJson(jsonString, UserProfile.class);
                    ShareedPreferenceUtils.setUserAvatar(activity, profile.getAvatar_url());
                    MediaPlayer.getEventBus().post(profile);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.feed_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        gridActivitiesFragment=null;
        userActivitiesFragment=null;
        userLikedActivitiesFragment=null;
    }
}
