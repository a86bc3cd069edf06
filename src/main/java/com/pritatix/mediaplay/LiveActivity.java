/*
 * Lets the user start a live broadcast. A front-camera preview runs through CameraStreamingManager
 * while the user enters a title and picks share targets. The record button asks the server to
 * create a stream. Its response opens the player screen either at once or after a WeChatUtil share
 * finishes. A rejected avatar starts a picker that goes through permission checks, the camera or
 * gallery, a size check and an upload whose outcome comes back through MyHandler. MyHandler also
 * runs two delayed steps posted in onPostCreate: it opens the keyboard on the title and pre-checks
 * a share box that matches the stored login platform.
 */
package com.pritatix.mediaplay;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.pritatix.mediaplay.mode.UserProfile;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.network.request.ShortCodeRequest;
import com.pritatix.mediaplay.network.request.UploadPhotoRequest;
import com.pritatix.mediaplay.ui.utils.UISkipUtils;
import com.pritatix.mediaplay.utils.ImageTools;
import com.pritatix.mediaplay.utils.LengthFilter;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.utils.WeChatUtil;
import com.pritatix.mediaplay.utils.WeiBoUtil;
import com.pritatix.mediaplay.widget.CameraPreviewFrameView;
import com.pritatix.mediaplay.widget.ListDialog;
import com.pili.pldroid.streaming.CameraStreamingManager;
import com.pili.pldroid.streaming.CameraStreamingSetting;
import com.pili.pldroid.streaming.MicrophoneStreamingSetting;
import com.pili.pldroid.streaming.StreamingProfile;
import com.pili.pldroid.streaming.widget.AspectFrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveActivity extends BasicActivity implements View.OnLayoutChangeListener, CompoundButton.OnCheckedChangeListener, ResponseListener {
    /**
     * Request codes for startActivityForResult. onActivityResult handles TAKE_PICTURE, SELECT_PIC
     * and SELECT_PIC_KITKAT, and passes any other successful result to WeiBoUtil's authorize
     * callback.
     */
    private static final int TAKE_PICTURE = 0;
    private static final int CHOOSE_PICTURE = 1;
    private static final int SELECT_PIC = 1247;
    private static final int SELECT_PIC_KITKAT = 1246;
    /**
     * check whether the user has permission for "CAMERA","WRITE_EXTERNAL_STORAGE"
     */
    private static final int MY_PERMISSIONS_REQUEST_TAKE_CAMERA = 0x77;
    /**
     * check whether the user has permission for "READ_EXTERNAL_STORAGE"
     */
    private static final int MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE = 0x78;
    /**
     * 字符超过36字不让写
     */
    private static final int TEXT_MAX_LENGTH = 36;
    /**
     * Both sides of a new avatar must be at least this many pixels. A 512x400 photo fails the
     * check in onActivityResult, and the picker opens again.
     */
    private static final int MIN_PHOTO_SIZE = 512;

    private CameraStreamingManager mCameraStreamingManager;

    /**
     * Parsed in initStreamManager from the fixed stream JSON. It stays null if parsing throws, and
     * it is handed to StreamingProfile.Stream either way.
     */
    private JSONObject mJSONObject;

    private CheckBox weiboShare, wechatShare, momentShare;
    /**
     * 分享开关：0 微博，1 微信，2 朋友圈
     */
    private final Map<Integer, Boolean> shareMap = new HashMap<>();
    /**
     * 未填写标题时随机选用的描述
     */
    private String[] datas;
    /**
     * Title sent to create_stream. After a successful response it is overwritten with the server's
     * description, which is then used for sharing and passed to the player screen.
     */
    private String description;
    /**
     * Fades from fully opaque to transparent over 3000 ms and keeps its end state. One instance is
     * shared by every share tip popup.
     */
    private AlphaAnimation animation;
    /**
     * 标题
     */
    private EditText input_title;
    private PopupWindow popupWindow;

    /**
     * Local path of the captured or chosen avatar photo. It is saved under selected_url so a
     * recreated activity can still read the camera's output file.
     */
    private String selectedUrl;
    /**
     * Image handed to the share utilities. It starts as the user's avatar once Glide finishes
     * loading and is null until then. An accepted new avatar photo replaces it.
     */
    private Bitmap shareBitmap;
    /**
     * Progress dialog with an animated image, shown while the create_stream request is pending.
     */
    private Dialog dialog;
    /**
     * 存储当前请求直播信息的id，供分享使用
     */
    private String activityId;
    private CameraPreviewFrameView glSurfaceView;
    /**
     * Returns true, marking the action handled, only for a key event carrying the Enter key code.
     * A null event returns false.
     */
    private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        }
    };
    /**
     * Holds the activity only weakly, so delayed messages and upload callbacks do not keep a
     * finished activity reachable. onDestroy also removes its pending messages.
     */
    private final MyHandler handler = new MyHandler(this);

    /**
     * The null check covers calls made before initDialog runs late in onCreate and calls made
     * after onDestroy sets dialog to null.
     */
    private void showLiveProgress() {
        if (dialog != null)
            dialog.show();
    }

    /**
     * Both dismiss and cancel are called on the same dialog. A null dialog is skipped.
     */
    private void hideLiveProgress() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this runs ahead of the
        // layout inflation below.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        // Restores the photo path, so a camera result that arrives after the activity was
        // recreated can still be loaded from selectedUrl.
        if (savedInstanceState != null) {
            selectedUrl = savedInstanceState.getString("selected_url");
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_camera_streaming);

        // Fallback titles built from the stored nickname. sendLiveStreamRequest picks one of the
        // three at random when the title field is empty.
        datas = new String[3];
        String userName = ShareedPreferenceUtils.getUserNickname(this);
        datas[0] = userName+"的精彩时刻";
        datas[1] = userName+"在卖萌快戳";
        datas[2] = userName+"在直播求关注";
        animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(3000);
        animation.setFillAfter(true);
        // initView must run first, because initStreamManager passes the glSurfaceView that
        // initView looks up.
        initView();
        initStreamManager();
        // Keys 0 to 2 all start as false. The later shareMap.get calls in onSuccessResponse
        // therefore always unbox a non-null value.
        for (int i = 0; i < 3; i++)
            shareMap.put(i, false);
        // Starts an asynchronous load, so shareBitmap may still be null if a stream is created
        // very quickly.
        getShareMsg();
        initDialog();
        // A short code request is queued only when no share code is stored yet.
        if (TextUtils.isEmpty(ShareedPreferenceUtils.getShareCode(this)))
            new ShortCodeRequest().enqueue(this);
    }

    /**
     * Builds the progress dialog at the width of the profile_picture_width dimension, centred
     * horizontally. The cast assumes the layout's master image holds an AnimationDrawable, which
     * is started once here.
     */
    private void initDialog() {
        dialog = new Dialog(this, R.style.CustomDialog);
        dialog.setCanceledOnTouchOutside(true);
        int width = (int) getResources().getDimension(R.dimen.profile_picture_width);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        View view = LayoutInflater.from(this).inflate(R.layout.live_common_dialog, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.master);
        ((AnimationDrawable) imageView.getDrawable()).start();
        dialog.getWindow().setContentView(view, params);
    }

    private void initStreamManager() {
        // Stream description given as a fixed JSON string. It is parsed into mJSONObject and
        // wrapped by StreamingProfile.Stream below.
        String streamJsonStrFromServer = "{\"hosts\":{\"publish\":{\"rtmp\":\"pili-publish.stream.example\"},\"live\":{\"rtmp\":\"pili-live-rtmp.stream.example\",\"http\":\"pili-live-hls.stream.example\",\"hdl\":\"pili-live-hdl.stream.example\",\"hls\":\"pili-live-hls.stream.example\"},"
                + "\n\n\"playback\":{\"http\":\"pili-playback.stream.example\",\"hls\":\"pili-playback.stream.example\"},\"play\":{\"rtmp\":\"pili-live-rtmp.stream.example\",\"http\":\"pili-live-hls.stream.example\"}},"
                + "\n\n\"updatedAt\":\"2015-11-06T10:01:22.651Z\",\"disabled\":false,\"hub\":\"happy_movie\",\"publishKey\":\"PUBLISH_KEY_PLACEHOLDER\",\"createdAt\":\"2015-11-06T10:01:22.651Z\",\"id\":\"z1.happy_movie.h18012\","
                + "\n\"title\":\"h18012\",\"publishSecurity\":\"dynamic\"}\n";
        try {
            mJSONObject = new JSONObject(streamJsonStrFromServer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Audio uses a 44100 Hz sample rate, and its second argument works out to 96 * 1024 =
        // 98304. The video profile runs at 30 frames per second, and its second argument works out
        // to 1024 * 1000 = 1,024,000.
        StreamingProfile.AudioProfile aProfile = new StreamingProfile.AudioProfile(44100, 96 * 1024);
        StreamingProfile.VideoProfile vProfile = new StreamingProfile.VideoProfile(30, 1024 * 1000, 48);
        StreamingProfile.AVProfile avProfile = new StreamingProfile.AVProfile(vProfile, aProfile);

        AspectFrameLayout afl = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
        // The preview frame is set to FULL show mode.
        afl.setShowMode(AspectFrameLayout.SHOW_MODE.FULL);

        StreamingProfile.Stream stream = new StreamingProfile.Stream(mJSONObject);

        StreamingProfile mProfile = new StreamingProfile();
        // Quality levels, encoding size level, bitrate-priority rate control, stream, AV profile,
        // status interval and sending buffer are all set on one profile. The same profile is given
        // to prepare and again to setStreamingProfile.
        mProfile.setVideoQuality(0).setAudioQuality(0)
                .setEncodingSizeLevel(1).setEncoderRCMode(StreamingProfile.EncoderRCModes.BITRATE_PRIORITY)
                .setStream(stream).setAVProfile(avProfile)
                .setStreamStatusConfig(new StreamingProfile.StreamStatusConfig(3))
                .setSendingBufferProfile(new StreamingProfile.SendingBufferProfile(0.2f, 0.8f, 3.0f, 20 * 1000));

        CameraStreamingSetting setting = new CameraStreamingSetting();
        // Uses the front camera with continuous focus, resets touch focus after 3000 ms, and picks
        // a small 16:9 preview size.
        setting.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT)
                .setContinuousFocusModeEnabled(true)
                .setResetTouchFocusDelayInMs(3000)
                .setCameraPrvSizeLevel(CameraStreamingSetting.PREVIEW_SIZE_LEVEL.SMALL)
                .setCameraPrvSizeRatio(CameraStreamingSetting.PREVIEW_SIZE_RATIO.RATIO_16_9);

        MicrophoneStreamingSetting microphoneSetting = new MicrophoneStreamingSetting();
        microphoneSetting.setBluetoothSCOEnabled(false);

        // The manager draws into the aspect frame and the surface view found in initView. prepare
        // runs here in onCreate, before onResume calls resume.
        mCameraStreamingManager = new CameraStreamingManager(this, afl, glSurfaceView, CameraStreamingManager.EncodingType.HW_VIDEO_WITH_HW_AUDIO_CODEC);
        mCameraStreamingManager.prepare(setting, microphoneSetting, mProfile);
        mCameraStreamingManager.setStreamingProfile(mProfile);
    }

    /**
     * Loads the stored avatar URL as a Bitmap. Glide's callback stores the result in shareBitmap
     * once decoding finishes.
     */
    private void getShareMsg() {
        Glide.with(this).load(ShareedPreferenceUtils.getUserAvatar(this)).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                shareBitmap = resource;
            }
        });
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Message 108 carries the title EditText and fires after 200 ms to open the keyboard.
        // Message 109 fires after 1000 ms to pre-check a share box.
        Message msg = Message.obtain();
        msg.obj = input_title;
        msg.what = 108;
        // Clears anything already queued on this handler. This happens before either send, so both
        // new messages survive.
        handler.removeCallbacksAndMessages(null);
        handler.sendMessageDelayed(msg,200);

        Message show = Message.obtain();
        show.what = 109;
        handler.sendMessageDelayed(show,1000);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any visible tip is dismissed before the new state is recorded. If dismiss throws
        // IllegalArgumentException, the method shows a message and returns without updating
        // shareMap.
        if (popupWindow != null && popupWindow.isShowing())
            try {
                popupWindow.dismiss();
            } catch (IllegalArgumentException e) {
                showMsg("View not attached to window manager");
                return;
            }
        switch (buttonView.getId()) {
            case R.id.live_stream_wb_btn:
                shareMap.put(0, isChecked);
                if (isChecked) {
                    // For WeiBoUtil, checking the box also calls updateToken.
                    WeiBoUtil.getInstance(this).updateToken();
                    if (!isFinishing())
                        showPopWindow(0);
                }
                break;
            case R.id.live_stream_wchat_btn:
                shareMap.put(1, isChecked);
                if (isChecked) {
                    // The two WeChatUtil targets exclude each other. Unchecking the other box
                    // re-enters this method with false, which records false for it and shows no
                    // tip.
                    momentShare.setChecked(false);
                    if (!isFinishing())
                        showPopWindow(1);
                }
                break;
            case R.id.live_stream_quan_btn:
                shareMap.put(2, isChecked);
                if (isChecked) {
                    wechatShare.setChecked(false);
                    if (!isFinishing())
                        showPopWindow(2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a tip centred above the given share box. The x position is the box's left minus (popup
     * width / 2 - box width / 2), and the y position is the box's top minus its height. For
     * example, a 200 px popup over a 60 px box at (100, 900) gives x = 100 - 70 = 30 and y = 840.
     */
    private void showPopWindow(int type) {
        View popView = getLayoutInflater().inflate(R.layout.share_tip_popview, null);
        TextView tip = (TextView) popView.findViewById(R.id.share_tip);
        CheckBox shareBox = null;
        switch (type) {
            case 0:
                tip.setText(getResources().getString(R.string.share_to_weibo));
                shareBox = weiboShare;
                break;
            case 1:
                tip.setText(getResources().getString(R.string.share_to_wechat));
                shareBox = wechatShare;
                break;
            case 2:
                tip.setText(getResources().getString(R.string.share_to_moment));
                shareBox = momentShare;
                break;
            // An unknown type leaves shareBox null. The popup is then created but never shown.
            default:
                break;
        }
        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        if (shareBox != null) {
            // Measuring with unspecified specs gives the popup a width before it is attached,
            // which startX needs.
            popView.measure(0, 0);
            int startX = popView.getMeasuredWidth() / 2 - shareBox.getWidth() / 2;
            int startY = shareBox.getHeight();
            int[] pos = new int[2];
            shareBox.getLocationOnScreen(pos);
            try {
                popupWindow.showAtLocation(shareBox, Gravity.NO_GRAVITY, pos[0] - startX, pos[1] - startY);
                tip.setAnimation(animation);
                popView.startAnimation(animation);
            } catch (WindowManager.BadTokenException e) {
                Log.e("BadTokenException", "Catch WindowManager.BadTokenException on LiveActivity. By Dev");
            }
        }
    }

    private void initView() {
        findViewById(R.id.content).addOnLayoutChangeListener(this);
        glSurfaceView = (CameraPreviewFrameView) findViewById(R.id.cameraPreview_surfaceView);
        findViewById(R.id.live_close).setOnClickListener(this);
        input_title = (EditText) findViewById(R.id.input_title);
        input_title.setOnEditorActionListener(onEditorActionListener);
        // Caps the title at TEXT_MAX_LENGTH through LengthFilter.
        InputFilter[] filters = {new LengthFilter(TEXT_MAX_LENGTH)};
        input_title.setFilters(filters);
        weiboShare = (CheckBox) findViewById(R.id.live_stream_wb_btn);
        weiboShare.setOnCheckedChangeListener(this);
        wechatShare = (CheckBox) findViewById(R.id.live_stream_wchat_btn);
        wechatShare.setOnCheckedChangeListener(this);
        momentShare = (CheckBox) findViewById(R.id.live_stream_quan_btn);
        momentShare.setOnCheckedChangeListener(this);
        findViewById(R.id.toggleRecording_button).setOnClickListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) { }


    /**
     * Takes the trimmed title, or falls back to a random preset, and closes any tip. It then sends
     * create_stream with description and check_phone=1. The progress dialog stays up until one of
     * the three response callbacks hides it.
     */
    private void sendLiveStreamRequest() {
        if (input_title != null){
            hideSoftInput(input_title);
            description = input_title.getText().toString().trim();
        }

        if (TextUtils.isEmpty(description)) {
            // nextInt(3) returns 0, 1 or 2, which matches the three entries filled in onCreate.
            description = datas[new Random().nextInt(3)];
       }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        GetRequest request = new GetRequest("v2/activity/create_stream", 0, this);
        request.addParam("description", description);
        request.addParam("check_phone", "1");
        showLiveProgress();
        request.enqueue(this);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        hideLiveProgress();
        // The result field is itself a JSON string and is parsed a second time. meta, activity_id
        // and description must all be present, or getString throws JSONException out of this
        // method.
        String result = response.getString("result");
        if (!TextUtils.isEmpty(result)) {
            JSONObject json = new JSONObject(result);
            String meta = json.getString("meta");
            activityId = json.getString("activity_id");
            description = json.getString("description");
            // With an empty meta nothing else happens: the progress is already hidden and the
            // stream never starts.
            if (!TextUtils.isEmpty(meta)) {
                ShareedPreferenceUtils.setLiveStreamJson(this, meta);
                ShareedPreferenceUtils.setPrefLiveStreamActivityId(this,activityId);
                // WeiBoUtil's share runs independently. After it, at most one WeChatUtil share is
                // chosen, because checking one of those boxes unchecks the other.
                if (shareMap.get(0))
                    WeiBoUtil.getInstance(this).anchorShareLive(shareBitmap, activityId, description);
                /**
                 * 分享到微信或朋友圈时，
                 * 直播在分享完成之后才开始
                 */
                if (shareMap.get(1)) {
                    shareToWeChat(0);
                } else if (shareMap.get(2)) {
                    shareToWeChat(1);
                }else {
                    startStream();
                }
            }
        }
    }

    /**
     * Type 0 is used for the wechat box and type 1 for the moment box, as chosen in
     * onSuccessResponse. The stream starts once the share callback fires, whether or not the share
     * succeeded.
     */
    private void shareToWeChat(int type){
        WeChatUtil.getInstance(this).anchorShareLive(shareBitmap, activityId, description, type, new WeChatUtil.WeChatShareListener() {
            @Override
            public void shareDone(boolean success) {
                startStream();
            }
        });
    }

    /**
     * Opens the player screen with the final description and finishes this activity. onDestroy
     * then releases the camera manager.
     */
    private void startStream() {
        UISkipUtils.startNewMediaPlayerActivity(this, description);
        finish();
    }

    @Override
    public void onFailResponse(String message, int status, int requestCode) {
        hideLiveProgress();
        // 6004 means the avatar was refused, so the user picks a new photo. 6005 means the phone
        // number is unverified, so the user goes to verification. 401 returns to GroupActivity and
        // clears the activities above it.
        if (6004 == status) {
            showMsg(getResources().getString(R.string.avatar_unqualified));
            showPicturePicker();
        } else if (status == 6005) {
            showMsg("请先认证手机号码再直播");
            Intent it = new Intent(this,PhoneVertifyActivity.class);
            startActivity(it);
            finish();
        } else {
            // Any other status shows the server message and status code together in one formatted
            // string.
            showMsg(getResources().getString(R.string.error_status_response, message, status));
            if (401 == status) {
                Intent it = new Intent(this, GroupActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                finish();
            }
        }
    }

    @Override
    public void onExceptionResponse(String message, int requestCode) {
        // The progress dialog is hidden and the exception message is shown. No retry is made.
        hideLiveProgress();
        showMsg(message);
    }
    /**
     * 相册选择弹出框
     */
    private void showPicturePicker() {
        String title = getString(R.string.photo_source);
        String[] value = getResources().getStringArray(R.array.choose_photo_array);
        // Position 0 takes a photo and position 1 picks from the gallery. On API 23 and above,
        // each first goes through a runtime permission check.
        ListDialog listDialog = new ListDialog(this, title, value, new ListDialog.ListDialogListener() {
            @Override
            public void ListItemClick(int position) {
                switch (position) {
                    case 0:
                        if (Build.VERSION.SDK_INT >= 23)
                            checkCameraPermission();
                        else
                            takePictureAction();
                        break;
                    case 1:
                        if (Build.VERSION.SDK_INT >= 23)
                            checkReadPermission();
                        else
                            choosePictureAction();
                        break;
                    default:
                        break;
                }
            }
        });
        listDialog.show();
    }

    /**
     * 拍照的权限检测
     */
    private void checkCameraPermission() {
        // Requests only the permissions still denied. When none are missing, it goes straight to
        // the camera. The answer comes back in onRequestPermissionsResult with
        // MY_PERMISSIONS_REQUEST_TAKE_CAMERA.
        String[] temp = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> checkList = new ArrayList<>();
        for (String perm : temp) {
            if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_DENIED)
                checkList.add(perm);
        }

        if (checkList.size() > 0) {
            ActivityCompat.requestPermissions(this, checkList.toArray(new String[checkList.size()]), MY_PERMISSIONS_REQUEST_TAKE_CAMERA);
        } else {
            takePictureAction();
        }
    }

    /**
     * 前往相机拍照
     */
    private void takePictureAction() {
        PackageManager manager = getPackageManager();
        // On a device without a camera feature, only a message is shown.
        if (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            long currentTime = System.currentTimeMillis();
            // The file name is built from the current milliseconds. selectedUrl is kept in a field,
            // and in the saved state, so onActivityResult can read the file the camera writes to
            // that path.
            selectedUrl = MediaUtils.getCameraPath(this) + currentTime + ".jpg";
            File file = new File(selectedUrl);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            // Because EXTRA_OUTPUT is set, onActivityResult reads the photo from selectedUrl
            // rather than from the returned intent.
            startActivityForResult(intent, TAKE_PICTURE);
        } else
            showMsg(getResources().getString(R.string.no_feature_camera));
    }

    /**
     * 从相册选取图片检测
     */
    private void checkReadPermission() {
        // Only a denied READ_EXTERNAL_STORAGE triggers a request. Otherwise the gallery opens
        // directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE);
        } else {
            choosePictureAction();
        }
    }

    /**
     * 前往相册选取照片
     */
    private void choosePictureAction() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/jpeg");
        // Below API 19 the result code is SELECT_PIC, and the path comes from
        // ImageTools.selectImage. From 19 on it is SELECT_PIC_KITKAT, and the path comes from
        // ImageTools.getPath on the returned Uri.
        if (Build.VERSION.SDK_INT < 19)
            startActivityForResult(intent, SELECT_PIC);
        else
            startActivityForResult(intent, SELECT_PIC_KITKAT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The success branch runs only if every requested permission was granted. An interrupted
        // request (an empty grantResults) grants nothing.
        int number = 0;
        for (int item : grantResults) {
            if (item == PackageManager.PERMISSION_GRANTED)
                number++;
        }
        if (number < grantResults.length || grantResults.length == 0) {
            showMsg(getResources().getString(R.string.permission_denied));
        } else {
            // The request code decides which action resumes once every permission has been
            // granted.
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending photo path so onCreate can restore it after recreation.
        outState.putString("selected_url", selectedUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. A cancelled camera or gallery result does nothing.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            switch (requestCode) {
                case TAKE_PICTURE:
                    if (!TextUtils.isEmpty(selectedUrl))
                        bitmap = ImageTools.getBitmap(selectedUrl, this);
                    break;
                case SELECT_PIC_KITKAT:
                    // The gallery result's data Uri is turned into a file path before the bitmap
                    // is decoded.
                    Uri uri = data.getData();
                    selectedUrl = ImageTools.getPath(this, uri);
                    if (!TextUtils.isEmpty(selectedUrl))
                        bitmap = ImageTools.getBitmap(selectedUrl, this);
                    break;
                case SELECT_PIC:
                    selectedUrl = ImageTools.selectImage(this, data);
                    if (!TextUtils.isEmpty(selectedUrl))
                        bitmap = ImageTools.getBitmap(selectedUrl, this);
                    break;
                default:
                    // Request codes not used by the picker are treated as WeiBoUtil authorization
                    // results.
                    WeiBoUtil.getInstance(this).authorizeCallBack(requestCode, resultCode, data);
                    break;
            }
            if (bitmap != null) {
                // Both sides must reach MIN_PHOTO_SIZE. A smaller photo reopens the picker instead
                // of uploading.
                if (MIN_PHOTO_SIZE <= bitmap.getHeight() && MIN_PHOTO_SIZE <= bitmap.getWidth()) {
                    // shareBitmap is replaced before the upload, so later shares use the new photo
                    // even if the upload fails.
                    shareBitmap = bitmap;
                    UploadAvatar();
                } else {
                    showMsg(getResources().getString(R.string.photo_size_error));
                    showPicturePicker();
                }
            }
        }
    }

    /**
     * Uploads the file at selectedUrl as profile_photo to v1/my_profile. The request is given the
     * handler, and MyHandler reacts to its UPLOAD_SUCCESS and UPLOAD_FAIL messages.
     */
    private void UploadAvatar() {
        showProgress();
        UploadPhotoRequest request = new UploadPhotoRequest(this,"v1/my_profile",handler);
        request.addFile("profile_photo",selectedUrl);
        request.enqueue();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toggleRecording_button:
                // The record button starts the create_stream request.
                sendLiveStreamRequest();
                break;
            case R.id.live_close:
                // The close button hides the keyboard first and then finishes the activity.
                if (input_title != null) {
                    hideSoftInput(input_title);
                }
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the preview and encoder that were paused in onPause, and turns keep-screen-on
        // back on.
        mCameraStreamingManager.resume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCameraStreamingManager.pause();
        // Keep-screen-on is cleared while the activity is not in the foreground; onResume sets it again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Runs posted messages on the activity only while it is still reachable, and skips them once
     * it has been collected.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<LiveActivity> mActivity;
        public MyHandler(LiveActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LiveActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    /** 头像上传失败 */
                    case UploadPhotoRequest.UPLOAD_FAIL:
                        activity.hideProgress();
                        // When arg1 is 0, the failure text comes from msg.obj. Otherwise arg1 is
                        // formatted into the use_as_avatar_fail string.
                        if (msg.arg1 == 0)
                            activity.showMsg(msg.obj.toString());
                        else
                            activity.showMsg(activity.getResources().getString(R.string.use_as_avatar_fail, msg.arg1));
                        break;
                    /** 头像上传成功 */
                    case UploadPhotoRequest.UPLOAD_SUCCESS:
                        activity.hideProgress();
                        activity.showMsg(activity.getResources().getString(R.string.use_as_avatar_success));
                        UFTrack.AlterAvatar(activity);
                        ImageTools.ClearCache(activity);
                        JSONObject obj = (JSONObject) msg.obj;
                        try {
                            String jsonString = obj.getString("result");
                            Gson gson = new Gson();
                            UserProfile profile = gson.fromJson(jsonString, UserProfile.class);
                            String url = profile.getAvatar_url();
                            ShareedPreferenceUtils.setUserAvatar(activity,url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    /** 请求输入焦点 */
                    case 108:
                        // msg.obj is the title EditText that onPostCreate attached.
                        EditText et = (EditText) msg.obj;
                        activity.showSoftInput(et);
                        break;
                    /** 按登录平台预选分享方式 */
                    case 109:
                        // A weibo login checks weiboShare, and a wechat login checks momentShare.
                        // Each setChecked goes through onCheckedChanged, which records the choice
                        // and shows its tip.
                        String platform = ShareedPreferenceUtils.getPlatform(activity);
                        if ("weibo".equals(platform)){
                            activity.weiboShare.setChecked(true);
                        }
                        if ("wechat".equals(platform)){
                            activity.momentShare.setChecked(true);
                        }
                    default:
                        break;
                }
                // The base handler runs only when the activity is still present.
                super.handleMessage(msg);
            }
        }
    }


    @Override
    protected void onDestroy() {
        // The popup and dialog are dismissed before super.onDestroy so no window stays attached to
        // a finished activity.
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            popupWindow = null;
        }
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
        // Releases the streaming manager and drops pending messages, such as an undelivered 108 or
        // 109.
        mCameraStreamingManager.destroy();
        handler.removeCallbacksAndMessages(null);
    }
}
