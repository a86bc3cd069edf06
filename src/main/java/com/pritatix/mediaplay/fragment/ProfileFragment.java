/*
 * Shows the profile of the user whose id and nickname are stored in shared preferences, with
 * buttons to the income and settings screens and up to three child tabs (grid, list, liked) kept
 * in one container and switched by hiding and showing them. A new avatar moves from the picker
 * dialog through runtime permission checks, a camera or gallery intent and a size check in
 * onActivityResult, then to an upload request whose result comes back on a static handler. That
 * handler stores the returned avatar URL and pushes it into every existing tab. The avatarUrl
 * field carries the chosen file path across these steps. homePageUserInfo must be set through
 * setUserHomeInfo or ChangeHeaderInfo before tabs 1 and 2 can be created.
 */
package com.pritatix.mediaplay.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pritatix.mediaplay.IncomeActivity;
import com.pritatix.mediaplay.LiveActivity;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.SettingsActivity;
import com.pritatix.mediaplay.mode.HomePageUserInfo;
import com.pritatix.mediaplay.mode.UserActivities;
import com.pritatix.mediaplay.mode.UserProfile;
import com.pritatix.mediaplay.network.request.UploadPhotoRequest;
import com.pritatix.mediaplay.popupwindow.UploadPhotoWindow;
import com.pritatix.mediaplay.utils.ImageTools;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.widget.ListDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {

    private GridActivitiesFragment gridActivitiesFragment;
    private UserActivitiesFragment userActivitiesFragment;
    private UserLikedActivitiesFragment userLikedActivitiesFragment;

    /**
     * Tags under which the child fragments are added, so onCreateView can find them again after a
     * restore.
     */
    private static final String LIST_TAG = "list_tag";
    private static final String LIKE_TAG = "like_tag";
    private static final String GRID_TAG = "grid_tag";

    /**
     * Request codes for the gallery intent, chosen by SDK level so onActivityResult can resolve
     * the returned image in the matching way.
     */
    private static final int SELECT_PIC_KITKAT = 1246;
    private static final int SELECT_PIC = 1247;
    private static final int TAKE_PICTURE = 0;  // request code for capture photo
    private static final int CHOOSE_PICTURE = 1;// request code for choose photo

    private static final int MIN_PHOTO_SIZE = 512;
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult uses them to pick the
     * action to resume once everything is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_START_STREAM = 118;
    private static final int MY_PERMISSIONS_REQUEST_TAKE_CAMERA = 119;
    private static final int MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE = 120;

    private HomePageUserInfo homePageUserInfo;
    private String userId;
    private LinearLayout titleBar;
    private String avatarUrl;
    /**
     * Receives upload results; it is created with the fragment and emptied in onDestroy.
     */
    private final MyHandler handler = new MyHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(savedInstanceState!=null){
            // On restore the child fragments already exist under their tags (restored after
            // onCreate returns); re-binding the fields keeps setTabSelection from adding a second
            // copy of each tab.
            gridActivitiesFragment = (GridActivitiesFragment)getChildFragmentManager().findFragmentByTag(GRID_TAG);
            userActivitiesFragment = (UserActivitiesFragment)getChildFragmentManager().findFragmentByTag(LIST_TAG);
            userLikedActivitiesFragment = (UserLikedActivitiesFragment)getChildFragmentManager().findFragmentByTag(LIKE_TAG);
        }
        View fragmentView = inflater.inflate(R.layout.fragment_profile, container, false);
        // userId must be read before setTabSelection, because each tab fragment is built with it.
        userId = ShareedPreferenceUtils.getUserId(getActivity());
        titleBar = (LinearLayout)fragmentView.findViewById(R.id.profile_fragment_title);
        TextView nickName = (TextView)fragmentView.findViewById(R.id.my_profile_name);
        nickName.setText(ShareedPreferenceUtils.getUserNickname(getActivity()));
        fragmentView.findViewById(R.id.income_icon).setOnClickListener(this);
        fragmentView.findViewById(R.id.settings).setOnClickListener(this);
        // Tab 0 needs no homePageUserInfo, so it is the only tab that can be shown at creation
        // time.
        setTabSelection(0);
        return fragmentView;
    }

    @Override
    public void onClick(View v)  {
        switch (v.getId()){
            case R.id.income_icon:
                Intent incomeIntent = new Intent(getActivity(),IncomeActivity.class);
                startActivity(incomeIntent);
                break;
            case R.id.settings:
                Intent intent =new Intent(getActivity(),SettingsActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops any queued upload result, so none is handled after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Each call hides every existing tab and then either creates the requested one or resets its
     * adapter and shows it. An index other than 0, 1 or 2 only hides the tabs.
     */
    public void setTabSelection(int index) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        hideFragments(transaction);
        switch (index) {
            case 0:
                if(gridActivitiesFragment == null){
                    gridActivitiesFragment = (GridActivitiesFragment)GridActivitiesFragment.newFragment(userId);
                    transaction.add(R.id.user_fragment_contain, gridActivitiesFragment,GRID_TAG);
                }else{
                    gridActivitiesFragment.reSetAdapter();
                    transaction.show(gridActivitiesFragment);
                }
                break;
            case 1:
                if(userActivitiesFragment == null){
                    // Tabs 1 and 2 can only be created once setUserHomeInfo or ChangeHeaderInfo has
                    // supplied homePageUserInfo; until then this branch adds nothing and the
                    // transaction only hides the other tabs, leaving the container empty.
                    if(homePageUserInfo!=null){
                        userActivitiesFragment = (UserActivitiesFragment)UserActivitiesFragment.newFragment(homePageUserInfo, userId);
                        transaction.add(R.id.user_fragment_contain, userActivitiesFragment,LIST_TAG);
                    }
                }else{
                    userActivitiesFragment.reSetAdapter();
                    transaction.show(userActivitiesFragment);
                }
                break;
            case 2:
                if(userLikedActivitiesFragment == null){
                    if(homePageUserInfo!=null){
                        userLikedActivitiesFragment = (UserLikedActivitiesFragment)UserLikedActivitiesFragment.newFragment(homePageUserInfo, userId);
                        transaction.add(R.id.user_fragment_contain, userLikedActivitiesFragment,LIKE_TAG);
                    }
                }else{
                    userLikedActivitiesFragment.reSetAdapter();
                    transaction.show(userLikedActivitiesFragment);
                }
                break;
        }
        // Every switch is put on the back stack. commitAllowingStateLoss lets the switch run even
        // after the host has saved its state, at the cost of that change not being saved.
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Tabs that were never created are skipped, so this works whatever subset exists.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (gridActivitiesFragment != null) {
            transaction.hide(gridActivitiesFragment);
        }
        if (userActivitiesFragment != null) {
            transaction.hide(userActivitiesFragment);
        }
        if(userLikedActivitiesFragment != null){
            transaction.hide(userLikedActivitiesFragment);
        }

    }
    /**
     * Lets the user choose between taking a photo and picking one. On Android M and later the
     * choice goes through a runtime permission check first; below M it starts the action directly.
     */
    public void showPicturePicker()  {
        String title = getString(R.string.photo_source);
        String[] values  = getResources().getStringArray(R.array.choose_photo_array);
        ListDialog listDialog = new ListDialog(getActivity(), title, values, new ListDialog.ListDialogListener() {
            @Override
            public void ListItemClick(int which) { // 0:take photo  1:pick up photo
                // Clears the image cache before either path so a stale bitmap is not reused for
                // the new avatar.
                ImageTools.ClearCache(getActivity());
                switch (which) {
                    case 0:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkCameraPermission();
                        } else {
                            takePictureAction();
                        }
                        break;
                    case 1:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkReadPermission();
                        } else {
                            choosePictureAction();
                        }
                        break;
                }
            }
        });
        listDialog.show();
    }

    /**
     * Requests only the permissions still denied. For example, if CAMERA is granted but
     * RECORD_AUDIO is not, only RECORD_AUDIO is requested, and streaming resumes from
     * onRequestPermissionsResult. If nothing is missing, the live screen opens at once.
     */
    public void checkAudioPermission()  {
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(permission);
            }
        }
        if (permissionList.size() > 0) {
            ActivityCompat.requestPermissions(getActivity(), permissionList.toArray(new String[permissionList.size()]), MY_PERMISSIONS_REQUEST_START_STREAM);
        } else {
            streamAction();
        }
    }

    private void streamAction()  {
        Intent it  = new Intent(getActivity(), LiveActivity.class);
        startActivity(it);
    }

    /**
     * Same pattern as checkAudioPermission, but for camera plus storage write, which is needed
     * because the camera app writes the photo to a file path.
     */
    private void checkCameraPermission()  {
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(permission);
            }
        }
        if (permissionList.size() > 0) {
            ActivityCompat.requestPermissions(getActivity(), permissionList.toArray(new String[permissionList.size()]), MY_PERMISSIONS_REQUEST_TAKE_CAMERA);
        } else {
            takePictureAction();
        }
    }
    /**
     * Names the output file from the camera directory plus the current millisecond count and
     * ".jpg", and keeps the path in avatarUrl. The camera app writes the full image there, and
     * onActivityResult reads it back from that field rather than from the returned intent.
     */
    private void takePictureAction()  {
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            long ts = System.currentTimeMillis();
            avatarUrl = MediaUtils.getCameraPath(getActivity()) + ts + ".jpg";
            File out = new File(avatarUrl);
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
            startActivityForResult(takePicture, TAKE_PICTURE);
        } else {
            // Devices without a camera get a message instead of an intent.
            showFragmentMessage(getResources().getString(R.string.no_feature_camera));
        }
    }

    private void checkReadPermission()  {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE);
        }else{
            choosePictureAction();
        }
    }

    /**
     * Asks any content provider for an openable JPEG. The request code tells onActivityResult
     * which of the two ImageTools resolvers to use on the result.
     */
    private void choosePictureAction()  {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            startActivityForResult(intent, SELECT_PIC_KITKAT);
        } else {
            startActivityForResult(intent, SELECT_PIC);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Counts granted entries; any denial shows a message and resumes nothing. An empty
        // grantResults array passes, because 0 is not less than 0.
        int results = 0;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                results++;
            }
        }
        if (results < grantResults.length) {
            showFragmentMessage(getResources().getString(R.string.permission_denied));
        } else {
            // The request code decides which one of the three deferred actions resumes.
            if (requestCode == MY_PERMISSIONS_REQUEST_START_STREAM) {
                streamAction();
            }
            if (requestCode == MY_PERMISSIONS_REQUEST_TAKE_CAMERA) {
                takePictureAction();
            }
            if (requestCode == MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE) {
                choosePictureAction();
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and avatarUrl keeps whatever value it already
        // had.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            switch (requestCode) {
                // The camera result reuses the path set in takePictureAction, because the photo
                // was written to that file.
                case TAKE_PICTURE:
                    if (!TextUtils.isEmpty(avatarUrl)) {
                        bitmap = ImageTools.getBitmap(avatarUrl, getActivity());
                    }
                    break;
                case SELECT_PIC_KITKAT:
                    // On KitKat and later the returned content Uri is turned into a file path
                    // through ImageTools.getPath; older versions resolve it with selectImage.
                    // Either way the path replaces avatarUrl before decoding.
                    Uri kitUri = data.getData();
                    avatarUrl = ImageTools.getPath(getActivity(), kitUri);
                    if (!TextUtils.isEmpty(avatarUrl)) {
                        bitmap = ImageTools.getBitmap(avatarUrl, getActivity());
                    }
                    break;
                case SELECT_PIC:
                    avatarUrl = ImageTools.selectImage(getActivity(), data);
                    if (!TextUtils.isEmpty(avatarUrl)) {
                        bitmap = ImageTools.getBitmap(avatarUrl, getActivity());
                    }
                    break;
            }
            // A null bitmap (no path or decode failure) ends silently. Both sides must be at least
            // MIN_PHOTO_SIZE: 600x600 uploads, but 600x400 shows the size error.
            if (bitmap != null) {
                if (MIN_PHOTO_SIZE <= bitmap.getHeight() && MIN_PHOTO_SIZE <= bitmap.getWidth()) {
                    UploadAvatar();
                } else {
                    showFragmentMessage(getResources().getString(R.string.photo_size_error));
                }
            }
        }
    }
    // change  xxxx.JPEG etc unknow extension to  xxxx.jpg
    private String normalizingExtension(String url) {
        // Rebuilds the name from every dot-separated piece except the last, then appends ".jpg".
        // For example, "a.b.JPEG" splits into three pieces and becomes "a.b.jpg", and "photo.JPG"
        // becomes "photo.jpg". Other extensions, including mixed case such as "Jpeg", are returned
        // unchanged.
        String[] urlBreak = url.split("\\.");
        String urlExtension = urlBreak[urlBreak.length - 1];
        if (urlExtension.equals("JPEG") || urlExtension.equals("JPG") || urlExtension.equals("jpeg")) {
            if (urlBreak.length >= 3) {
                url = urlBreak[0];
                for (int i = 1; i < urlBreak.length - 1; i++) {
                    url += ("." + urlBreak[i]);
                }
                url += ".jpg";
            } else {
                url = urlBreak[0] + ".jpg";
            }
        }
        return url;
    }

    /**
     * Shows the progress dialog, then sends the file at avatarUrl as the "profile_photo" field to
     * the profile endpoint. Success or failure arrives on MyHandler, which hides the dialog.
     */
    private void UploadAvatar()  {
        showDialog();
        UploadPhotoRequest request = new UploadPhotoRequest(getActivity(), "v1/my_profile", handler);
        request.addFile("profile_photo", avatarUrl);
        request.enqueue();
    }

    /**
     * Forwards a change for one photo id to each tab that exists. Tabs not yet created will load
     * fresh data when they are first added.
     */
    public void notificationDataChange(String photoId) {
        if(gridActivitiesFragment!=null){
            gridActivitiesFragment.notificationDataChange(photoId);
        }
        if (userActivitiesFragment != null) {
            userActivitiesFragment.notificationDataChange(photoId);
        }
        if (userLikedActivitiesFragment !=null){
            userLikedActivitiesFragment.notificationDataChange(photoId);
        }
    }

    /**
     * The grid tab only swaps the displayed avatar, while the list and liked tabs also refresh,
     * presumably because their rows show the avatar.
     */
    public void setNewAvatar(String avatarUrl) {
        if(gridActivitiesFragment !=null){
            gridActivitiesFragment.setImageShow(avatarUrl);
        }
        if (userActivitiesFragment != null) {
            userActivitiesFragment.setImageShow(avatarUrl);
            userActivitiesFragment.refreshList();
        }
        if (userLikedActivitiesFragment!=null){
            userLikedActivitiesFragment.setImageShow(avatarUrl);
            userLikedActivitiesFragment.refreshList();
        }
    }
    /**
     * Only stores the info. Existing tabs are not updated, unlike ChangeHeaderInfo, but tabs 1 and
     * 2 can now be created.
     */
    public void setUserHomeInfo(HomePageUserInfo info) {
        homePageUserInfo = info;
    }

    public void ChangeHeaderInfo(HomePageUserInfo info) {
        homePageUserInfo = info;
        if (gridActivitiesFragment != null) {
            gridActivitiesFragment.changeUserInfo(info);
        }
        if (userActivitiesFragment != null) {
            userActivitiesFragment.changeUserInfo(info);
        }
        if (userLikedActivitiesFragment !=null){
            userLikedActivitiesFragment.changeUserInfo(info);
        }
    }

    /**
     * The grid tab is left out; only the list and liked tabs receive the updated activity.
     */
    public void updatePhotoMsg(UserActivities photoMsg) {
        if (userActivitiesFragment != null) {
            userActivitiesFragment.updatePhotoMsg(photoMsg);
        }
        if (userLikedActivitiesFragment !=null){
            userLikedActivitiesFragment.updatePhotoMsg(photoMsg);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (this.getView() != null)
            this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * A null or empty photo URL does nothing. The popup is anchored under titleBar, which exists
     * only after onCreateView, so this must be called after the view is created.
     */
    public void uploadPhoto(String postPhotoUrl,String postDescription) {
        if(!TextUtils.isEmpty(postPhotoUrl)){
            UploadPhotoWindow uploadPhotoWindow  = new UploadPhotoWindow(getActivity(),postPhotoUrl,postDescription);
            uploadPhotoWindow.showAsDropDown(titleBar);
        }
    }

    /**
     * Static so it holds no implicit reference to the fragment; the weak reference below is its
     * only link back.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<ProfileFragment> mFragment;

        public MyHandler(ProfileFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ProfileFragment fragment = mFragment.get();
            // The handler is static and holds the fragment weakly so queued upload results don't
            // keep it alive; a collected or no longer added fragment drops the message.
            if(fragment == null || !fragment.isAdded()){
                return;
            }
            switch (msg.what) {
                // On success msg.obj is a JSONObject whose "result" string holds a UserProfile.
                // Its avatar URL is saved to preferences first and then pushed into the tabs. A
                // JSONException skips both steps, after the dialog is hidden and the success
                // message is shown.
                case UploadPhotoRequest.UPLOAD_SUCCESS:
                    fragment.hideDialog();
                    fragment.showFragmentMessage(fragment.getResources().getString(R.string.use_as_avatar_success));
                    UFTrack.AlterAvatar(fragment.getActivity());
                    ImageTools.ClearCache(fragment.getActivity());
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        String jsonString = obj.getString("result");
                        Gson gson = new Gson();
                        UserProfile profile = gson.fromJson(jsonString, UserProfile.class);
                        String avatarUrl = profile.getAvatar_url();
                        ShareedPreferenceUtils.setUserAvatar(fragment.getActivity(), avatarUrl);
                        fragment.setNewAvatar(avatarUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case UploadPhotoRequest.UPLOAD_FAIL:
                    fragment.hideDialog();
                    // An arg1 of 0 means msg.obj carries a text to show as it is. Any other arg1
                    // is formatted into the generic failure string, for example a status code of
                    // 500.
                    if (msg.arg1 == 0) {
                        fragment.showFragmentMessage(msg.obj.toString());
                    } else {
                        fragment.showFragmentMessage(fragment.getResources().getString(R.string.use_as_avatar_fail, msg.arg1));
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

}
