/*
 * Hosts the app's four tabs (home, discovery, notifications, profile) and a centre camera button
 * whose popup leads to taking a photo, picking a JPEG or starting a live stream. Tab clicks go
 * through setSelectedFragment, which builds a fresh fragment each time and keeps the newest
 * instance of each tab in a field. Events from the bus and callbacks from the adapters and
 * profile-header fragments are forwarded to whichever of those fields is non-null. Taking or
 * picking a photo first checks runtime permissions on Android M and later, then starts an activity
 * for result, and ends by handing a file path to UpLoadPhotoActivity. Avatar uploads report back
 * through a weakly held handler that updates preferences and the profile fragment.
 */
package com.pritatix.mediaplay;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.pritatix.mediaplay.adapter.HomeAdapter;
import com.pritatix.mediaplay.adapter.UserActivitiesAdapter;
import com.pritatix.mediaplay.adapter.UserLikedActivitiesAdapter;
import com.pritatix.mediaplay.event.DeleteActivityEvent;
import com.pritatix.mediaplay.event.GroupEvent;
import com.pritatix.mediaplay.event.LogoutEvent;
import com.pritatix.mediaplay.event.StreamFinishedEvent;
import com.pritatix.mediaplay.event.UpdatePhotoEvent;
import com.pritatix.mediaplay.fragment.DiscoveryFragment;
import com.pritatix.mediaplay.fragment.GridActivitiesFragment;
import com.pritatix.mediaplay.fragment.HomeFragment;
import com.pritatix.mediaplay.fragment.NotificationFragment;
import com.pritatix.mediaplay.fragment.ProfileFragment;
import com.pritatix.mediaplay.fragment.UserActivitiesFragment;
import com.pritatix.mediaplay.fragment.UserLikedActivitiesFragment;
import com.pritatix.mediaplay.mode.HomePageUserInfo;
import com.pritatix.mediaplay.mode.UserProfile;
import com.pritatix.mediaplay.network.request.UploadPhotoRequest;
import com.pritatix.mediaplay.popupwindow.ButtonsPopupWindow;
import com.pritatix.mediaplay.service.LoadGiftService;
import com.pritatix.mediaplay.utils.ImageTools;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.utils.WeiBoUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupActivity extends BasicActivity implements View.OnClickListener,
        UserActivitiesAdapter.UserActivitiesListener, UserLikedActivitiesAdapter.UserLikedActivitiesListener,
        HomeAdapter.HomeListener, GridActivitiesFragment.ProfileHeaderListener, UserActivitiesFragment.ProfileHeaderListener,
        UserLikedActivitiesFragment.ProfileHeaderListener {

    /**
     * Tab views found in initView; each holds an ImageView whose icon resetImage and
     * setSelectedFragment swap between an "a" and a "b" drawable to mark the selected tab.
     */
    private LinearLayout homeTab;
    private LinearLayout discoveryTab;
    private LinearLayout chatTab;
    private LinearLayout profileTab;

    /**
     * Popup for the camera button; showMainWindow creates it on first use and reuses it
     * afterwards, and onKeyDown checks it so back can close it.
     */
    private ButtonsPopupWindow mainWindow;

    /**
     * Newest instance created for each tab. A field keeps pointing at its fragment after another
     * tab has replaced it, so callers that need to know whether it is on screen test isVisible, as
     * onNewIntent does; profileFragment is also set to null by a GroupEvent.
     */
    private ProfileFragment profileFragment;
    private HomeFragment homeFragment;
    private DiscoveryFragment discoveryFragment;
    private NotificationFragment notificationFragment;

    /**
     * Request codes for startActivityForResult; they must stay distinct from each other and from
     * WEIBO_CALLBACK, since onActivityResult routes on the code alone.
     */
    private static final int TAKE_PICTURE = 0;
    private static final int SELECT_PIC_KITKAT = 1246;
    private static final int SELECT_PIC = 1247;

    /**
     * Request code under which the Weibo authorisation result arrives; onActivityResult passes it
     * on only when the result is OK.
     */
    private static final int WEIBO_CALLBACK = 32973;
    /**
     * Path the camera app is told to write to. It is set just before the capture starts and
     * cleared once the result arrives, whether the result is OK or cancelled. It is kept in the
     * saved state, so a recreation while the camera app is in front does not lose it.
     */
    private String postPhotoUrl;

    /**
     * Permission request codes, distinct so that onRequestPermissionsResult knows which action to
     * resume once everything asked for is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_START_STREAM = 118;

    private static final int MY_PERMISSIONS_REQUEST_TAKE_CAMERA = 119;

    private static final int MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE = 120;

    /**
     * Fragment tags, also used as the names of the back-stack entries.
     */
    private static final String HOME_TAG = "home_tag";

    private static final String DISCOVERY_TAG = "discovery_tag";

    private static final String NOTIFICATION_TAG = "notification_tag";

    private static final String PROFILE_TAG = "profile_tag";

    /**
     * Set by a GroupEvent; onResume clears it and rebuilds the profile tab, so the rebuild waits
     * until the activity is back in front.
     */
    private boolean needRefreshProfile = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The gift-loading service is started before super.onCreate, on every creation including a
        // recreation.
        startService(new Intent(this, LoadGiftService.class));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        // Restores the camera output path written in onSaveInstanceState, so a capture that
        // finishes after a recreation can still be found.
        if (savedInstanceState != null) {
            postPhotoUrl = savedInstanceState.getString("post_photo_url");
        }

        // From KitKat on, the status bar is made translucent and tinted with the theme colour
        // through the tint library.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager mTintManager = new SystemBarTintManager(this);
            mTintManager.setStatusBarTintEnabled(true);
            mTintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }

        // initView must run first: setSelectedFragment and resetImage look up icons inside the tab
        // views it assigns, which are still null before it runs.
        initView();

        setSelectedFragment(0);

        // Registered after the views and the first fragment exist, so event handlers find them;
        // unregistered in onDestroy.
        MediaPlayer.getEventBus().register(this);
    }

    /**
     * Hides whichever tab fragments have been created; null fields are skipped, so this works
     * before every tab has been visited.
     */
    private void hideFragment(FragmentTransaction transaction){
        if (homeFragment != null){
            transaction.hide(homeFragment);
        }

        if (profileFragment != null){
            transaction.hide(profileFragment);
        }

        if (discoveryFragment != null){
            transaction.hide(discoveryFragment);
        }

        if (notificationFragment != null){
            transaction.hide(notificationFragment);
        }
    }

    /**
     * Switches to tab 0 home, 1 discovery, 2 notifications or 3 profile; any other value only
     * resets the icons and commits a transaction that hides the existing fragments. Every call
     * builds a new fragment, even for the tab already shown, and replace puts it into tabContent
     * in place of whatever was there. commitAllowingStateLoss lets the commit go through even
     * after the activity's state has been saved, at the cost that this switch may not be restored.
     */
    private void setSelectedFragment(int selection){
        // All four icons return to their unselected drawable before the chosen one is highlighted
        // below.
        resetImage();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        hideFragment(transaction);

        switch (selection){
            case 0:
                ((ImageView)homeTab.findViewById(R.id.home_image)).setImageResource(R.mipmap.home_icon_b);
                homeFragment = new HomeFragment();
                transaction.replace(R.id.tabContent, homeFragment, HOME_TAG);
                transaction.addToBackStack(HOME_TAG);
                break;
            case 1:
                ((ImageView)discoveryTab.findViewById(R.id.discovery_image)).setImageResource(R.mipmap.discovery_tab_icon_b);
                discoveryFragment = new DiscoveryFragment();
                transaction.replace(R.id.tabContent, discoveryFragment, DISCOVERY_TAG);
                transaction.addToBackStack(DISCOVERY_TAG);
                break;
            case 2:
                ((ImageView)chatTab.findViewById(R.id.chat_image)).setImageResource(R.mipmap.chat_b);
                // Opening the notifications tab also clears every notification posted by the push
                // library.
                JPushInterface.clearAllNotifications(getApplicationContext());
                notificationFragment = new NotificationFragment();
                transaction.replace(R.id.tabContent, notificationFragment, NOTIFICATION_TAG);
                transaction.addToBackStack(NOTIFICATION_TAG);
                break;
            case 3:
                ((ImageView)profileTab.findViewById(R.id.profile_image)).setImageResource(R.mipmap.profile_b);
                profileFragment = new ProfileFragment();
                transaction.replace(R.id.tabContent, profileFragment, PROFILE_TAG);
                transaction.addToBackStack(PROFILE_TAG);
                break;
        }

        transaction.commitAllowingStateLoss();
    }

    private void resetImage(){
        ((ImageView)homeTab.findViewById(R.id.home_image)).setImageResource(R.mipmap.home_icon_a);
        ((ImageView)discoveryTab.findViewById(R.id.discovery_image)).setImageResource(R.mipmap.discovery_tab_icon_a);
        ((ImageView)chatTab.findViewById(R.id.chat_image)).setImageResource(R.mipmap.chat_a);
        ((ImageView)profileTab.findViewById(R.id.profile_image)).setImageResource(R.mipmap.profile_a);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("post_photo_url", postPhotoUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering and dropping queued handler messages stop bus events and late upload
        // results from being handled after destruction.
        MediaPlayer.getEventBus().unregister(this);
        uploadAvatarHandler.removeCallbacksAndMessages(null);
    }

    private void initView(){
        homeTab = (LinearLayout)findViewById(R.id.home);
        discoveryTab = (LinearLayout)findViewById(R.id.discovery);
        chatTab = (LinearLayout)findViewById(R.id.chat);
        profileTab = (LinearLayout)findViewById(R.id.profile);
        homeTab.setOnClickListener(this);
        discoveryTab.setOnClickListener(this);
        // The camera button has no field; onClick reaches it through its id.
        findViewById(R.id.camera).setOnClickListener(this);
        chatTab.setOnClickListener(this);
        profileTab.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(mainWindow != null && mainWindow.isShowing()){
                        mainWindow.startExistAnim();
                        handled = true;
                }
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    public void onEventMainThread(LogoutEvent event){
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.home:
                setSelectedFragment(0);
                break;
            case R.id.discovery:
                setSelectedFragment(1);
                break;
            case R.id.camera:
                showMainWindow();
                break;
            case R.id.chat:
                setSelectedFragment(2);
                break;
            case R.id.profile:
                setSelectedFragment(3);
                break;
        }
    }

    /**
     * The button listener is bound only when the popup is first built; the popup is shown centred,
     * with homeTab serving as the view that supplies its window.
     */
    private void showMainWindow(){
        if (mainWindow == null){
            mainWindow = new ButtonsPopupWindow(this, new ButtonsPopupWindow.ThreeButtonsListener() {
                @Override
                public void onButtonClick(int buttonId) {
                    switch (buttonId){
                        case R.id.btn_goto_camera:
                            // Runtime permissions exist only from Android M, so older versions run
                            // the action directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                checkCameraPermission();
                            }
                            else{
                                takePicture();
                            }

                            break;
                        case R.id.btn_camera_gif:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                checkReadPermission();
                            }
                            else{
                                choosePicture();
                            }

                            break;
                        case R.id.btn_camera_live:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                checkAudioPermission();
                            }
                            else{
                                streamAction();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        mainWindow.showAtLocation(homeTab, Gravity.CENTER, 0, 0);
    }

    /**
     * Requests only the permissions still denied. For example, with CAMERA granted and
     * RECORD_AUDIO denied, only RECORD_AUDIO is requested; with both held, the stream starts at
     * once and the result callback is never involved.
     */
    private void checkAudioPermission(){
        String[] ps = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        List<String> permissions = new ArrayList<String>();
        for (String p : ps) {
            if (ContextCompat.checkSelfPermission(GroupActivity.this, p) == PackageManager.PERMISSION_DENIED) {
                permissions.add(p);
            }
        }
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(GroupActivity.this,
                    permissions.toArray(new String[permissions.size()]),
                    MY_PERMISSIONS_REQUEST_START_STREAM);
        }
        else {
            streamAction();
        }
    }

    /**
     * Opens the live-stream screen, reached only once its permissions are held or on versions
     * before M.
     */
    private void streamAction(){
        Intent it = new Intent(GroupActivity.this, LiveActivity.class);
        startActivity(it);
    }

    /**
     * Same pattern as checkAudioPermission, for CAMERA and external-storage write access, ending
     * in takePicture.
     */
    private void checkCameraPermission(){
        String[] ps;

        ps = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        List<String> permissions = new ArrayList<>();
        for (String p:ps){
            if (ContextCompat.checkSelfPermission(GroupActivity.this, p) == PackageManager.PERMISSION_DENIED){
                permissions.add(p);
            }
        }
        if (permissions.size() > 0){
            ActivityCompat.requestPermissions(GroupActivity.this,
                    permissions.toArray(new String[permissions.size()]),
                    MY_PERMISSIONS_REQUEST_TAKE_CAMERA);
        }
        else{
            takePicture();
        }
    }

    /**
     * Without a camera feature only a message is shown, and postPhotoUrl keeps its previous value.
     */
    private void takePicture(){
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            Intent it;

            // The current millisecond count gives each capture its own file name, followed by
            // .jpg.
            long ts = java.lang.System.currentTimeMillis();

            // Stored before the camera starts because onActivityResult takes the file location
            // from this field, not from the returned intent.
            postPhotoUrl = MediaUtils.getCameraPath(GroupActivity.this) + ts + ".jpg";

            File out = new File(postPhotoUrl);
            it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // EXTRA_OUTPUT makes the camera app save the full-size image to this file.
            it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
            startActivityForResult(it, TAKE_PICTURE);
        } else {
            showMsg(getResources().getString(R.string.no_feature_camera));
        }
    }

    /**
     * Picking needs only read access; if it is already held, choosePicture runs directly.
     */
    private void checkReadPermission(){
        if (ContextCompat.checkSelfPermission(GroupActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(GroupActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE);
        }
        else {
            choosePicture();
        }
    }

    /**
     * Asks any app that offers openable content for a JPEG. The request code differs by version
     * because onActivityResult turns the result into a path differently: from KitKat on through
     * the returned Uri, before that through the whole intent.
     */
    private void choosePicture(){
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            startActivityForResult(i, SELECT_PIC_KITKAT);
        } else {
            startActivityForResult(i, SELECT_PIC);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults){
        // Every requested permission must be granted. For example, if CAMERA is granted and
        // RECORD_AUDIO is denied, results is 1 against a length of 2, so only the denial message
        // is shown. An interrupted request delivers no results at all, which grants nothing.
        int results = 0;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                results++;
            }
        }

        if (results < grantResults.length || grantResults.length == 0) {
            showMsg(getResources().getString(R.string.permission_denied));
        } else {
            // The request code picks which deferred action to resume.
            if (requestCode == MY_PERMISSIONS_REQUEST_START_STREAM){
                streamAction();
            }

            if (requestCode == MY_PERMISSIONS_REQUEST_TAKE_CAMERA){
                takePicture();
            }

            if (requestCode == MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE){
                choosePicture();
            }

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every branch below needs RESULT_OK; apart from a cancelled capture, handled afterwards,
        // any other result code changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PICTURE:
                    // The path is copied and the field cleared before the upload screen starts, so
                    // a later result cannot reuse an old path.
                    String photoUrl = postPhotoUrl;
                    postPhotoUrl = null;
                    Intent it = new Intent(GroupActivity.this, UpLoadPhotoActivity.class);
                    it.putExtra("photo_url", photoUrl);
                    startActivity(it);
                    break;
                case SELECT_PIC_KITKAT:
                    // The picked Uri is resolved to a file path by ImageTools.getPath before it is
                    // handed to the upload screen.
                    Uri uri = data.getData();
                    String photoUrl2 = ImageTools.getPath(this, uri);
                    Intent it2 = new Intent(GroupActivity.this, UpLoadPhotoActivity.class);
                    it2.putExtra("photo_url", photoUrl2);
                    startActivity(it2);
                    break;
                case SELECT_PIC:
                    Intent it3 = new Intent(GroupActivity.this, UpLoadPhotoActivity.class);
                    it3.putExtra("photo_url", ImageTools.selectImage(this, data));
                    startActivity(it3);
                    break;
                case WEIBO_CALLBACK:
                    WeiBoUtil.getInstance(GroupActivity.this).authorizeCallBack(requestCode, resultCode, data);
                    break;
            }
        }

        // A cancelled capture leaves no file to upload, so the stored path is dropped as well.
        if (resultCode == RESULT_CANCELED && requestCode == TAKE_PICTURE){
            postPhotoUrl = null;
        }
    }

    /**
     * A UserProfile posted on the bus carries a new avatar URL to the profile fragment, if one
     * exists.
     */
    public void onEventMainThread(UserProfile msg){
        if (profileFragment != null){
            profileFragment.setNewAvatar(msg.getAvatar_url());
        }
    }

    /**
     * Handled the same way as the adapter callback, so both paths refresh the home and profile
     * data.
     */
    public void onEventMainThread(DeleteActivityEvent event){
        notificationDeleted(event.getActivityId());
    }

    /**
     * An updated photo message is pushed into both the home and profile fragments, whichever
     * exist.
     */
    public void onEventMainThread(UpdatePhotoEvent event){
        if (homeFragment != null){
            homeFragment.updatePhotoMsg(event.getPhotoMsg());
        }

        if (profileFragment != null){
            profileFragment.updatePhotoMsg(event.getPhotoMsg());
        }
    }

    /**
     * Dropping the reference makes profile callbacks do nothing until onResume rebuilds the tab.
     */
    public void onEventMainThread(GroupEvent event){
        needRefreshProfile = true;
        profileFragment = null;
    }

    /**
     * A finished stream refreshes the home fragment for that activity id.
     */
    public void onEventMainThread(StreamFinishedEvent event){
        if (homeFragment != null){
            homeFragment.UpdateData(event.getActivityId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before switching, so each GroupEvent causes one rebuild however many
        // times onResume runs.
        if (needRefreshProfile){
            needRefreshProfile = false;
            setSelectedFragment(3);
        }
    }

    /**
     * Receives avatar upload results from UploadPhotoRequest. It holds the activity weakly, so a
     * queued message does not keep a finished activity alive, and messages that arrive after the
     * activity is collected are ignored.
     */
    private static class UploadAvatarHandler extends Handler {
        private final WeakReference<GroupActivity> mActivity;

        public UploadAvatarHandler(GroupActivity activity){
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupActivity activity = mActivity.get();
            if (activity != null){
                switch (msg.what) {
                    // upload failed
                    case UploadPhotoRequest.UPLOAD_FAIL:
                        activity.hideProgress();
                        // An arg1 of 0 means the text to show travels in obj; any other arg1 is
                        // formatted into the use_as_avatar_fail string, so 500 would appear in
                        // that message as 500.
                        if (msg.arg1 == 0) {
                            activity.showMsg(msg.obj.toString());
                        } else {
                            activity.showMsg(activity.getResources().getString(R.string.use_as_avatar_fail, msg.arg1));
                        }
                        break;
                    // upload succeeded
                    case UploadPhotoRequest.UPLOAD_SUCCESS:
                        activity.hideProgress();
                        activity.showMsg(activity.getResources().getString(R.string.use_as_avatar_success));
                        UFTrack.AlterAvatar(activity);
                        ImageTools.ClearCache(activity);
                        // On success obj is a JSONObject whose "result" field holds the profile
                        // JSON, which Gson maps to UserProfile.
                        JSONObject obj = (JSONObject) msg.obj;
                        String jsonString;
                        try {
                            jsonString = obj.getString("result");

                            Gson gson = new Gson();
                            UserProfile profile = gson.fromJson(jsonString, UserProfile.class);

                            String avatar_url = profile.getAvatar_url();

                            // The new avatar URL is saved to preferences before the profile
                            // fragment is told; a missing "result" field is only logged and leaves
                            // both unchanged.
                            ShareedPreferenceUtils.setUserAvatar(activity, avatar_url);

                            if (activity.profileFragment != null){
                                activity.profileFragment.setNewAvatar(avatar_url);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);

        if (getIntent() != null){
            Bundle bundle = getIntent().getExtras();
            if (bundle != null){
                int type = bundle.getInt("type", 0);
                switch (type){
                    case 1:
                        String url = bundle.getString("photo_url");
                        String des = bundle.getString("description");
                        if (homeFragment != null && homeFragment.isVisible()){
                            homeFragment.uploadPhoto(url, des);
                        }
                        else if (discoveryFragment != null && discoveryFragment.isVisible()){
                            discoveryFragment.uploadPhoto(url, des);
                        }
                        else if (notificationFragment != null && notificationFragment.isVisible()){
                            notificationFragment.uploadPhoto(url, des);
                        }
                        else if (profileFragment != null && profileFragment.isVisible()){
                            profileFragment.uploadPhoto(url, des);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Built as the activity object is constructed on the main thread, so its messages are handled
     * there.
     */
    private UploadAvatarHandler uploadAvatarHandler = new UploadAvatarHandler(this);

    @Override
    public void sendSetAvatarRequest(String avatar_path) {
        showProgress();
        UploadPhotoRequest request = new UploadPhotoRequest(GroupActivity.this,
                "v1/my_profile", uploadAvatarHandler);
        request.addFile("profile_photo", avatar_path);
        request.enqueue();
    }

    @Override
    public void notificationDeleted(String photo_id) {
        if (homeFragment != null){
            homeFragment.UpdateData(photo_id);
        }
        if (profileFragment != null){
            profileFragment.notificationDataChange(photo_id);
        }
    }

    @Override
    public void ChangeTab(int index) {
        if (profileFragment != null){
            profileFragment.setTabSelection(index);
        }
    }

    @Override
    public void setAvatar() {
        if (profileFragment != null){
            profileFragment.showPicturePicker();
        }
    }

    @Override
    public void startStream() {
        if (profileFragment != null){
            profileFragment.checkAudioPermission();
        }
    }

    @Override
    public void setUserHomeInfo(HomePageUserInfo userInfo) {
        if (profileFragment != null){
            profileFragment.setUserHomeInfo(userInfo);
        }
    }

    @Override
    public void ChangeHeaderInfo(HomePageUserInfo userInfo) {
        if (profileFragment != null){
            profileFragment.ChangeHeaderInfo(userInfo);
        }
    }
}
