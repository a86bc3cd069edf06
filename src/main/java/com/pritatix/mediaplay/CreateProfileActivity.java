/*
 * Lets the user set a nickname and an avatar, uploads both, then either closes (no user id given)
 * or registers the push device token and opens RecommendFollowActivity. The avatar starts as the
 * passed-in URL loaded by Glide, and the user can replace it with a camera shot or a gallery pick.
 * On API 23 and later, runtime permission checks return through onRequestPermissionsResult to the
 * same capture actions. The fields isRightSize and selectedUrl record whether a usable image
 * exists and which file holds it, and nextStep reads them to choose between uploading that file
 * and first saving the remote avatar to disk. Upload results come back on MyHandler.
 */
package com.pritatix.mediaplay;

import android.Manifest;
import android.content.Context;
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
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.pritatix.mediaplay.event.FinishActivityEvent;
import com.pritatix.mediaplay.event.GroupEvent;
import com.pritatix.mediaplay.mode.UserProfile;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.network.request.UploadPhotoRequest;
import com.pritatix.mediaplay.utils.ImageTools;
import com.pritatix.mediaplay.utils.LengthFilter;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.widget.BezelImageView;
import com.pritatix.mediaplay.widget.ListDialog;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.okhttp.FormEncodingBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateProfileActivity extends BasicActivity {

    /**
     * Extra keys written by newIntent and read back in onCreate.
     */
    private static final String USER_ID = "user_id";
    private static final String AVATAR_URL = "avatar_url";
    private static final String NICK_NAME = "nick_name";
    /**
     * TAKE_PICTURE and CHOOSE_PICTURE match the picker dialog's item positions; TAKE_PICTURE is
     * also the camera request code, while gallery results use SELECT_PIC_KITKAT or SELECT_PIC.
     */
    private static final int TAKE_PICTURE = 0;
    private static final int CHOOSE_PICTURE = 1;
    private static final int SELECT_PIC_KITKAT = 1246;
    private static final int SELECT_PIC = 1247;

    /**
     * Minimum height and width in pixels, enforced in onActivityResult only when userId is empty.
     */
    private static final int MIN_PHOTO_SIZE = 512;
    /**
     * Limit given to the LengthFilter on the nickname field; a preset nickname that trips it is
     * cleared in onCreate.
     */
    private static final int TEXT_MAX_LENGTH = 32;

    /**
     * Passed to UploadPhotoRequest so upload results arrive on the main thread; its queued
     * messages are dropped in onDestroy.
     */
    private final MyHandler handler = new MyHandler(CreateProfileActivity.this);
    /**
     * Request codes told apart in onRequestPermissionsResult to rerun the action that asked for
     * permission.
     */
    private static final int MY_PERMISSIONS_REQUEST_TAKE_CAMERA = 119;
    private static final int MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE = 120;

    private EditText profile_name;
    private String nickName;
    /**
     * Either the file the camera is told to write to or the resolved path of a gallery pick; saved
     * in onSaveInstanceState.
     */
    private String mImageFilePath;
    /**
     * Path of the file UploadAvatar sends; set once a picked image is accepted, or by
     * saveAndUpload for the remote avatar.
     */
    private String selectedUrl;
    private BezelImageView profile_pic;
    private String avatarUrl;
    private String userId;
    private String platform;

    /**
     * True once an avatar is usable: the remote image loaded, or a picked image passed the size
     * rule. nextStep refuses to continue when this is false and no file was picked.
     */
    private boolean isRightSize;

    /**
     * Any argument may be null. An empty userId makes the button read "finish" and makes a
     * successful upload close the screen instead of going on to the device-token step.
     */
    public static Intent newIntent(Context context, String userId, String avatarUrl, String nickName) {
        Intent intent = new Intent(context, CreateProfileActivity.class);
        intent.putExtra(USER_ID, userId);
        intent.putExtra(AVATAR_URL, avatarUrl);
        intent.putExtra(NICK_NAME, nickName);
        return intent;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreation while the camera app is in front keeps the path it writes to.
        if (savedInstanceState != null) {
            mImageFilePath = savedInstanceState.getString("image_file_path");
        }
        MediaPlayer.getEventBus().register(this);
        setContentView(R.layout.activity_create_profile);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            SystemBarTintManager systemBarTintManager = new SystemBarTintManager(this);
            systemBarTintManager.setStatusBarTintEnabled(true);
            systemBarTintManager.setStatusBarTintColor(ContextCompat.getColor(CreateProfileActivity.this, R.color.theme_dim));

        }


        // Kept for UFTrack.Login after the device token has been accepted.
        platform = ShareedPreferenceUtils.getPlatform(CreateProfileActivity.this);


        Intent intent = getIntent();
        if (intent != null) {
            userId = intent.getStringExtra(USER_ID);
            avatarUrl = intent.getStringExtra(AVATAR_URL);
            nickName = intent.getStringExtra(NICK_NAME);


        }

        // Tapping the background only hides the keyboard.
        findViewById(R.id.master).setOnClickListener(this);

        profile_pic = (BezelImageView) findViewById(R.id.profile_pic);
        profile_pic.setOnClickListener(this);

        // Sets isRightSize asynchronously; with an empty avatarUrl it stays false, so the user
        // must pick a picture.
        loadImage(avatarUrl);

        profile_name = (EditText) findViewById(R.id.profile_name);

        LengthFilter lengthFilter = new LengthFilter(TEXT_MAX_LENGTH);
        InputFilter[] filters = new InputFilter[]{lengthFilter};
        profile_name.setFilters(filters);
        // The filter is installed before setText, so a preset nickname longer than TEXT_MAX_LENGTH
        // trips isOutOfBound. Clearing nickName does not clear the field, because nextStep reads
        // the field again.
        if (!TextUtils.isEmpty(nickName)) {
            profile_name.setText(nickName);
            profile_name.setSelection(profile_name.length());
            if (lengthFilter.isOutOfBound()) {
                nickName = "";
                showMsg(getResources().getString(R.string.user_name_too_long));
            }
        }

        TextView nextStep = (TextView) findViewById(R.id.done);
        nextStep.setVisibility(View.VISIBLE);
        nextStep.setOnClickListener(this);
        // The two labels match the two success branches in MyHandler: finish for an empty userId,
        // next step otherwise.
        if (TextUtils.isEmpty(userId)) {
            nextStep.setText(getResources().getString(R.string.finish));
        } else {
            nextStep.setText(getResources().getString(R.string.next_step));
        }


        hideFuckSoftInput();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("image_file_path", mImageFilePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaPlayer.getEventBus().unregister(this);

        // Drops upload results still queued, so handleMessage does not run for a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * Registered with the event bus in onCreate and unregistered in onDestroy. This is how the
     * screen closes after updateDeviceToken has started RecommendFollowActivity.
     */
    public void onEventMainThread(FinishActivityEvent event) {
        finish();
    }
    /**
     * isRightSize follows Glide's listener: false for an empty URL or a failed load, true when the
     * image is ready. Both callbacks return false, so Glide still shows the error icon or sets the
     * image itself. override decodes at the square size of the dimension resource.
     */
    private void loadImage(String url) {

        if (TextUtils.isEmpty(url)) {
            isRightSize = false;
        } else {
            int size = (int) getResources().getDimension(R.dimen.galley_154dp);
            Glide.with(CreateProfileActivity.this)
                    .load(url).dontAnimate()
                    .override(size, size)
                    .error(R.mipmap.small_header_icon)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            isRightSize = false;
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            isRightSize = true;
                            return false;
                        }
                    })
                    .into(profile_pic);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.master:
                hideFuckSoftInput();
                break;
            case R.id.profile_pic:
                hideFuckSoftInput();
                showPicturePicker();
                break;
            case R.id.done:
                hideFuckSoftInput();
                nextStep();
                break;
        }
    }

    /**
     * Checks run in order: network, then a non-empty nickname, then an image. A picked file is
     * uploaded directly. Otherwise the loaded remote avatar is fetched again as a Bitmap and
     * written to a local file first, because the upload needs a file path.
     */
    private void nextStep() {
        if (!MediaUtils.checkNetwork(CreateProfileActivity.this)) {
            showMsg(getResources().getString(R.string.offline_no_login_notify_prompt));
        } else {
            // Trimmed, so a name of only spaces is rejected as empty.
            nickName = profile_name.getText().toString().trim();
            if (TextUtils.isEmpty(nickName)) {
                showMsg(getResources().getString(R.string.profile_error));
            } else {
                if (TextUtils.isEmpty(selectedUrl)) {
                    if (!isRightSize) {
                        showMsg(getResources().getString(R.string.profile_error));
                    } else {
                        Glide.with(CreateProfileActivity.this)
                                .load(avatarUrl)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                        saveAndUpload(bitmap);
                                    }
                                });
                    }
                } else {
                    UploadAvatar();
                }

            }
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to a file named with the current milliseconds, for
     * example 1700000000000.jpg under the camera path. selectedUrl is set before writing, so
     * UploadAvatar sends this file. On an IOException only the stack trace is printed and no
     * upload starts.
     */
    private void saveAndUpload(Bitmap bitmap) {
        long ts = System.currentTimeMillis();
        selectedUrl = MediaUtils.getCameraPath(CreateProfileActivity.this) + ts + ".jpg";
        File file = new File(selectedUrl);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            UploadAvatar();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Skipped while profile_name is still null; onCreate calls this after the field is found.
     */
    private void hideFuckSoftInput() {
        if (profile_name!=null) {
            MediaUtils.hideSoftInput(CreateProfileActivity.this, profile_name);
        }
    }

    /**
     * Positions from the dialog map onto TAKE_PICTURE and CHOOSE_PICTURE. On API 23 and later,
     * permissions are checked first; below that, the action starts immediately.
     */
    private void showPicturePicker() {

        String label = getString(R.string.photo_source);
        String[] actions = getResources().getStringArray(R.array.choose_photo_array);
        ListDialog dialog = new ListDialog(this, label, actions, new ListDialog.ListDialogListener() {
            @Override
            public void ListItemClick(int position) {
                switch (position) {
                    case TAKE_PICTURE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkCameraPermission();
                        } else {
                            takePictureAction();
                        }
                        break;
                    case CHOOSE_PICTURE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkReadPermission();
                        } else {
                            choosePictureAction();
                        }

                        break;
                }
            }

        });
        dialog.show();



    }
    /**
     * Requests only the permissions currently denied. For example, if CAMERA is granted but
     * storage is not, a one-element array is requested. With nothing denied, the camera starts at
     * once.
     */
    private void checkCameraPermission() {
        String[] permissions =new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> permissionList=new ArrayList<>();
        for(int i=0;i<permissions.length;i++){
            String permission=permissions[i];
            if (ContextCompat.checkSelfPermission(CreateProfileActivity.this, permission) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(permission);
            }
        }
        if(permissionList.size()>0) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]),MY_PERMISSIONS_REQUEST_TAKE_CAMERA );
        }else{
            takePictureAction();
        }
    }
    /**
     * The output path is chosen and stored before launch, because the camera writes the photo to
     * EXTRA_OUTPUT and onActivityResult reads it back from mImageFilePath, not from the result
     * intent. Each shot gets a new millisecond-stamped name.
     */
    private void takePictureAction() {
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            long ts = System.currentTimeMillis();
            mImageFilePath = MediaUtils.getCameraPath(CreateProfileActivity.this) + ts + ".jpg";
            File image = new File(mImageFilePath);
            Uri uri = Uri.fromFile(image);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            startActivityForResult(intent, TAKE_PICTURE);
        } else {
            showMsg(getResources().getString(R.string.no_feature_camera));
        }
    }

    /**
     * On grant, onRequestPermissionsResult calls choosePictureAction with the
     * MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE code.
     */
    private void checkReadPermission() {
        if (ContextCompat.checkSelfPermission(CreateProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(CreateProfileActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE);
        }else{
            choosePictureAction();
        }

    }
    /**
     * Only image/jpeg is offered. The request code depends on the API level because the result is
     * resolved differently: ImageTools.getPath on the returned Uri from KitKat on,
     * ImageTools.selectImage on the whole intent before that.
     */
    private void choosePictureAction() {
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
        // Any denied permission aborts with a message, and so does an interrupted request, whose
        // grantResults is empty.
        int grantCount=0;
        for(int result:grantResults){
            if(result==PackageManager.PERMISSION_GRANTED){
                grantCount++;
            }
        }
        // For example, two permissions requested with one granted gives grantCount 1, which is
        // below 2, so nothing is launched.
        if(grantCount<grantResults.length||grantResults.length==0){
            showMsg(getResources().getString(R.string.permission_denied));
            return;
        }
        if(requestCode==MY_PERMISSIONS_REQUEST_TAKE_CAMERA){
            takePictureAction();
        }
        if(requestCode==MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE){
            choosePictureAction();
        }
        // Reached only when every requested permission was granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only RESULT_OK is handled, so a cancel keeps the previous selection. Each branch resolves a
     * path into mImageFilePath and decodes it with ImageTools.getBitmap. A null bitmap leaves
     * selectedUrl and isRightSize unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            switch (requestCode) {
                case TAKE_PICTURE:
                    if (!TextUtils.isEmpty(mImageFilePath)) {
                        bitmap = ImageTools.getBitmap(mImageFilePath, CreateProfileActivity.this);
                    }

                    break;
                case SELECT_PIC_KITKAT:
                    // Gallery results are read through the returned intent, so this branch expects
                    // data to be non-null.
                    Uri uri = data.getData();
                    mImageFilePath = ImageTools.getPath(CreateProfileActivity.this, uri);
                    if (!TextUtils.isEmpty(mImageFilePath)) {
                        bitmap = ImageTools.getBitmap(mImageFilePath, CreateProfileActivity.this);
                    }
                    break;

                case SELECT_PIC:
                    mImageFilePath = ImageTools.selectImage(CreateProfileActivity.this, data);
                    if (!TextUtils.isEmpty(mImageFilePath)) {
                        bitmap = ImageTools.getBitmap(mImageFilePath, CreateProfileActivity.this);
                    }
                    break;

            }
            if (bitmap != null) {
                // New accounts need an avatar of at least MIN_PHOTO_SIZE on both sides
                if (TextUtils.isEmpty(userId)) {
                    // A 600×480 image fails because its height 480 is below 512; a 512×512 image
                    // passes.
                    if (MIN_PHOTO_SIZE <= bitmap.getHeight() && MIN_PHOTO_SIZE <= bitmap.getWidth()) {
                        profile_pic.setImageBitmap(bitmap);
                        selectedUrl = mImageFilePath;
                        isRightSize = true;
                    } else {
                        // A rejected image also makes a previously loaded remote avatar count as
                        // unusable, because isRightSize is reset.
                        showMsg(getResources().getString(R.string.photo_size_error));
                        isRightSize = false;

                    }
                } else {
                    profile_pic.setImageBitmap(bitmap);
                    selectedUrl = mImageFilePath;
                    isRightSize = true;
                }

            }
        }
    }

    /**
     * Sends a request to v1/my_profile with the file under "profile_photo" and the trimmed
     * nickname. The outcome is posted to handler as UPLOAD_FAIL or UPLOAD_SUCCESS. The progress
     * shown here is hidden by MyHandler or by updateDeviceToken's callbacks.
     */
    private void UploadAvatar() {
        showProgress();
        UploadPhotoRequest uploadPhotoRequest = new UploadPhotoRequest(CreateProfileActivity.this, "v1/my_profile", handler);
        uploadPhotoRequest.addFile("profile_photo", selectedUrl);
        uploadPhotoRequest.addParam("nickname", profile_name.getText().toString().trim());
        uploadPhotoRequest.enqueue();
    }


    /**
     * Static and holding the activity through a WeakReference, so queued messages do not keep a
     * closed activity alive. Messages that arrive after it is collected are ignored.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<CreateProfileActivity> mActivity;


        public MyHandler(CreateProfileActivity activity) {
            mActivity = new WeakReference<CreateProfileActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CreateProfileActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case UploadPhotoRequest.UPLOAD_FAIL:
                        activity.hideProgress();
                        // arg1 selects the message: 0 shows obj's text as is, 6002 means the
                        // nickname is taken, and any other code is formatted into post_photo_fail.
                        if (msg.arg1 == 0) {
                            activity.showMsg(msg.obj.toString());
                        } else if (msg.arg1 == 6002) {
                            activity.showMsg(activity.getResources().getString(R.string.settings_nickname_exist));
                        } else {
                            activity.showMsg(activity.getResources().getString(R.string.post_photo_fail, msg.arg1));
                        }
                        break;
                    // obj is a JSONObject whose "result" string Gson parses into a UserProfile.
                    // The server's avatar URL replaces avatarUrl, so the stored avatar is the
                    // uploaded one.
                    case UploadPhotoRequest.UPLOAD_SUCCESS:
                        activity.showMsg(activity.getResources().getString(R.string.set_profile_success));
                        UFTrack.AlterAvatar(activity);
                        ImageTools.ClearCache(activity);
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        try {
                            String jsonData = jsonObject.getString("result");
                            Gson gson = new Gson();
                            UserProfile userProfile = gson.fromJson(jsonData, UserProfile.class);
                            activity.avatarUrl = userProfile.getAvatar_url();
                            activity.nickName = activity.profile_name.getText().toString().trim();
                            // With no userId, the avatar and nickname are saved locally, the
                            // screen finishes and a GroupEvent is posted. Otherwise progress stays
                            // visible while the device token is sent.
                            if (TextUtils.isEmpty(activity.userId)) {
                                activity.hideProgress();
                                ShareedPreferenceUtils.setUserAvatar(activity, activity.avatarUrl);
                                ShareedPreferenceUtils.setUserNickname(activity, activity.nickName);
                                activity.finish();
                                MediaPlayer.getEventBus().post(new GroupEvent());
                            } else {
                                activity.updateDeviceToken();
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

    /**
     * Sends the JPush registration id for this device. Only when the server accepts it are the
     * user id, avatar, nickname and login flag stored and RecommendFollowActivity started, so the
     * login state is never set before the token is registered. Failure or exception just hides
     * progress and shows the message.
     */
    private void updateDeviceToken() {
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("device_type", "android").add("platform", "jpush").add("device_token", JPushInterface.getRegistrationID(getApplicationContext()));
        PostRequest mRequest = new PostRequest("v1/update_device_token", formEncodingBuilder, 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
                hideProgress();
                UFTrack.Login(CreateProfileActivity.this, userId, platform);
                ShareedPreferenceUtils.setUserId(CreateProfileActivity.this, userId);
                ShareedPreferenceUtils.setUserAvatar(CreateProfileActivity.this, avatarUrl);
                ShareedPreferenceUtils.setUserNickname(CreateProfileActivity.this, nickName);
                ShareedPreferenceUtils.setLogin(CreateProfileActivity.this, true);
                UFTrack.SignUpProfile(CreateProfileActivity.this);
                Intent intent = new Intent(CreateProfileActivity.this,RecommendFollowActivity.class);
                startActivity(intent);
            }

            @Override
            public void onFailResponse(String errorMessage, int status, int requestCode) {
                hideProgress();
                showMsg(getResources().getString(R.string.error_status_response, errorMessage, status));

            }

            @Override
            public void onExceptionResponse(String ex, int requestCode) {
                hideProgress();
                showMsg(ex);

            }
        });
        mRequest.enqueue(this);

    }

}
