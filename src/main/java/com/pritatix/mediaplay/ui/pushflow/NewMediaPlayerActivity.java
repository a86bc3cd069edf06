/*
 * Runs a portrait, full-screen live broadcast from the front camera. onCreate reads the stored
 * stream JSON, builds the Pili CameraStreamingManager and mounts a LiveTelecastManager fragment,
 * while a websocket service carries room messages. Library state callbacks, network changes,
 * fragment events and the retry helper all post to mHandler, which starts streaming on a worker
 * thread, stops it, zooms, switches filters and shows or hides the progress dialog. The back key,
 * a ban message, a camera failure and the fragment's end signal each call finishStreamRequest,
 * which asks the server to disable the stream and then lets closeWindow stop streaming and show a
 * summary popup.
 */
package com.pritatix.mediaplay.ui.pushflow;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pritatix.mediaplay.BasicActivity;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.api.utils.Logger;
import com.pritatix.mediaplay.api.utils.ReceiverUtils;
import com.pritatix.mediaplay.mode.DisableLiveStreamMode;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.ui.pushflow.dialogs.PWCloseLiveView;
import com.pritatix.mediaplay.ui.pushflow.helper.DelayHandlerHelper;
import com.pritatix.mediaplay.ui.pushflow.manager.LiveTelecastManager;
import com.pritatix.mediaplay.ui.utils.netlistener.NetStatusManager;
import com.pritatix.mediaplay.ui.videoplay.service.WSDataPush;
import com.pritatix.mediaplay.ui.videoplay.service.WebSocketServiceApi;
import com.pritatix.mediaplay.utils.DialogTools;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.ToastUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.widget.CameraPreviewFrameView;
import com.pili.pldroid.player.common.Util;
import com.pili.pldroid.streaming.CameraStreamingManager;
import com.pili.pldroid.streaming.CameraStreamingSetting;
import com.pili.pldroid.streaming.MicrophoneStreamingSetting;
import com.pili.pldroid.streaming.StreamStatusCallback;
import com.pili.pldroid.streaming.StreamingPreviewCallback;
import com.pili.pldroid.streaming.StreamingProfile;
import com.pili.pldroid.streaming.widget.AspectFrameLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMediaPlayerActivity extends BasicActivity implements
        CameraStreamingManager.StreamingStateListener, CameraStreamingManager.StreamingSessionListener, StreamingPreviewCallback,
        StreamStatusCallback, CameraPreviewFrameView.Listener, ReceiverUtils.MessageReceiver,
        NetStatusManager.OnNetworkStatusListener , DelayHandlerHelper.OnDelayHandlerNotifyListener
         ,LiveTelecastManager.OnLiveTelecastStatusListener{
    private Logger logger = new Logger(getClass().getSimpleName());
    /**
     * Codes for messages handled by mHandler. MSG_FB is public so a Message built elsewhere can
     * carry this what value into liveTelecastStatus.
     */
    private static final int MSG_START_STREAMING = 1;
    private static final int MSG_SET_ZOOM = 2;
    private static final int MSG_STOP_STREAMING = 3;
    public static final int MSG_FB = 4;
    private static final int MSG_CLOSE_LIVE_DIALOG =5;
    private static final int MSG_SHOW_LIVE_DIALOG =6;
    /**
     * Minimum gap between zoom updates sent to the camera; onZoomValueChanged keeps at most one
     * zoom message pending.
     */
    private static final int ZOOM_MINIMUM_WAIT_MILLIS = 33;

    private AudioManager audio;                                                                     //声音控制器
    private CameraStreamingSetting mCameraStreamingSetting;

    private CameraStreamingManager mCameraStreamingManager;                                         //视频播放管理器
    private StreamingProfile mProfile;
    private MicrophoneStreamingSetting microphoneStreamingSetting;
    private PowerManager.WakeLock wakeLock;
    private final Switcher mSwitcher = new Switcher();

    /**
     * mCurrentZoom holds the latest requested zoom step, read only when MSG_SET_ZOOM is delivered;
     * mMaxZoom is filled when the library first reports state 1.
     */
    private int mCurrentZoom = 0;
    private int mMaxZoom = 0;

    /**
     * True between library state 1 and the next onPause; taps and zoom gestures are ignored while
     * it is false.
     */
    private boolean mIsReady = false;                                                               //播放状态参数
    private CameraPreviewFrameView mGLSurfaceView;

    private Dialog dialog;                                                                    //等等
    private NetStatusManager netStatusManager;                                                      //监听网络
    private LiveTelecastManager LTManager;                                                          //直播最新状态Fragment
    private DelayHandlerHelper delayHandlerHelper;

    /**
     * startTime is taken in onCreate and endTime in closeWindow; their difference in milliseconds
     * is the broadcast length reported in onPause and shown in the close popup.
     */
    private long startTime, endTime;
    /**
     * roomId filters incoming websocket messages in onMessage; title starts empty, but onCreate
     * replaces it with the intent extra, which is null when absent.
     */
    private String roomId, roomUserId, title = "";

    @Override
    public void onMessage(int receiverType, Bundle bundle) {
        // Only receiver type 1 is handled. A message passes if its roomId matches this room or its
        // type is a system notice, so system notices for other rooms still act here.
        if (receiverType == 1 && bundle != null) {
            int typeValue = bundle.getInt("typeValue", 0);
            String roomId = bundle.getString("roomId", "");
            if (roomId.equals(this.roomId) || WSDataPush.isSystemNotifyType(typeValue)) {
                switch (typeValue) {
                    case WSDataPush.WS_SYSTEM_RESET_START_TYPE:
                        // A reset notice reopens the websocket connection with the same value used
                        // at startup.
                        openLongJoinRequest(4000);
                        break;
                    case 4001:
                        // Code 4001 tells the host they were banned, then ends the broadcast
                        // through the server request.
                        showMsg("小主，您被Ban掉了，Sorry");
                        finishStreamRequest();
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ReceiverUtils.addReceiver(this);

        // The network listener is registered before the JSON check, so onDestroy can always
        // unregister it even when onCreate finishes early.
        netStatusManager = new NetStatusManager(this);
        netStatusManager.registerNetStatus();
        netStatusManager.setOnNetworkStatusListener(this);
        setContentView(R.layout.activity_new_media_player);
        String streamJsonStrFromServer;
        JSONObject mJSONObject = null;
        try {
            // 获取 线上的直播流的地址
            streamJsonStrFromServer = ShareedPreferenceUtils.getLiveStreamJson(this);
            // An empty or unparsable stored stream JSON finishes the activity before the streaming
            // manager, dialog or fragment exist; onDestroy and hideLiveProgress allow for those
            // nulls.
            if (!TextUtils.isEmpty(streamJsonStrFromServer)) {
                mJSONObject = new JSONObject(streamJsonStrFromServer);
            }
            if (mJSONObject == null) {
                finish();
                return;
            }
        } catch (JSONException e) {
            logger.w(e);
            finish();
            return;
        }
        WebSocketServiceApi.startWebService(this);
        title = getIntent().getStringExtra("description");
        // The progress dialog must exist before initStreamManager, which shows it with the loading
        // text.
        dialog = DialogTools.showDialog(this);
        startTime = System.currentTimeMillis();
        initStreamManager(mJSONObject);
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        roomUserId = ShareedPreferenceUtils.getUserId(this);
        // roomId and roomUserId are read before the fragment arguments are built, since the
        // fragment receives them through its Bundle.
        roomId = ShareedPreferenceUtils.getPrefLiveStreamActivityId(this);
        LTManager = new LiveTelecastManager();
        LTManager.setOnLiveTelecastStatusListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("roomId",roomId);
        bundle.putString("roomUserId",roomUserId);
        bundle.putString("title", title);
        LTManager.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, LTManager);
        // commitAllowingStateLoss lets the fragment be added even if state has already been saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * Builds the streaming profile from the server JSON and fixed settings, then prepares the
     * manager. Audio is 44100 Hz at 96 * 1024 = 98304 bps; video is 30 fps at 512 * 1024 = 524288
     * bps.
     */
    private void initStreamManager(JSONObject mJSONObject) {
        StreamingProfile.AudioProfile aProfile = new StreamingProfile.AudioProfile(44100, 96 * 1024);
        StreamingProfile.VideoProfile vProfile = new StreamingProfile.VideoProfile(30, 512 * 1024, 48);
        StreamingProfile.AVProfile avProfile = new StreamingProfile.AVProfile(vProfile, aProfile);
        mProfile = new StreamingProfile();
        StreamingProfile.Stream stream = new StreamingProfile.Stream(mJSONObject);
        mProfile.setStream(stream);
        mProfile.setVideoQuality(10);
        mProfile.setAudioQuality(20);
        mProfile.setEncodingSizeLevel(1);
        mProfile.setEncoderRCMode(StreamingProfile.EncoderRCModes.BITRATE_PRIORITY);
        mProfile.setAVProfile(avProfile);
        // Stream status callbacks are configured with 3; notifyStreamStatusChanged ignores them.
        mProfile.setStreamStatusConfig(
                new StreamingProfile.StreamStatusConfig(3));
        mProfile.setSendingBufferProfile(
                new StreamingProfile.SendingBufferProfile(
                        0.2f, 0.8f, 3.0f,
                        20 * 1000L));
        // 2, create a CameraStreamingSetting instance
        mCameraStreamingSetting = new CameraStreamingSetting();
        mCameraStreamingSetting.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        mCameraStreamingSetting.setContinuousFocusModeEnabled(true);
        mCameraStreamingSetting.setRecordingHint(false);
        mCameraStreamingSetting.setResetTouchFocusDelayInMs(3000);
        mCameraStreamingSetting.setBuiltInFaceBeautyEnabled(true);
        mCameraStreamingSetting.setCameraPrvSizeLevel(CameraStreamingSetting.PREVIEW_SIZE_LEVEL.SMALL);
        mCameraStreamingSetting.setCameraPrvSizeRatio(CameraStreamingSetting.PREVIEW_SIZE_RATIO.RATIO_16_9);
        mCameraStreamingSetting.setFaceBeautySetting(new CameraStreamingSetting.FaceBeautySetting(1.0f, 1.0f, 0.8f));
        mCameraStreamingSetting.setVideoFilter(CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_BEAUTY);

        // 	3, create a MicrophoneStreamingSetting instance

        microphoneStreamingSetting = new MicrophoneStreamingSetting();
        microphoneStreamingSetting.setBluetoothSCOEnabled(false);
        // 4, get a CameraStreamingManager instance
        CameraStreamingManager.EncodingType encodingType = CameraStreamingManager.EncodingType.SW_VIDEO_WITH_SW_AUDIO_CODEC;

        AspectFrameLayout afl = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
        afl.setShowMode(AspectFrameLayout.SHOW_MODE.FULL);

        mGLSurfaceView = (CameraPreviewFrameView) findViewById(R.id.cameraPreview_surfaceView);
        mGLSurfaceView.setListener(this);

        // The manager draws into the aspect layout and GL view found just above, so setContentView
        // must already have run.
        mCameraStreamingManager = new CameraStreamingManager(this, afl, mGLSurfaceView, encodingType);

        // 5, set the StreamingStateListener
        mCameraStreamingManager.prepare(mCameraStreamingSetting, microphoneStreamingSetting, mProfile);
        mCameraStreamingManager.setStreamingStateListener(this);

        mCameraStreamingManager.setStreamingSessionListener(this);
        mCameraStreamingManager.setStreamStatusCallback(this);

        mCameraStreamingManager.setStreamingProfile(mProfile);
        mCameraStreamingManager.setNativeLoggingEnabled(false);
        showLiveProgress(R.string.loading);
    }

    @Override
    public void onStateChanged(int state, Object extra) {
        logger.test_i(" --- State : ", state + " ** Extra : " + extra +" --- ");
        switch (state) {
            // State 1 marks the camera ready, reads the zoom range and schedules the first start,
            // 50 ms later.
            case 1:
                mIsReady = true;
                mMaxZoom = mCameraStreamingManager.getMaxZoom();
                sendMsgDelayed(MSG_START_STREAMING);
                break;
            case 2:
                sendMsgDelayed(MSG_CLOSE_LIVE_DIALOG);
                break;
            case 3:
                sendMsgDelayed(MSG_CLOSE_LIVE_DIALOG);
                break;
            // State 5 starts the periodic retry loop; each tick from DelayHandlerHelper schedules
            // another start.
            case 5:
                initStartDelayNotify();
                break;
            // State 14 shows the error dialog through sendMsgDelayed, which clears the queue, then
            // posts a start without clearing, so both messages are delivered.
            case 14:
                sendMsgDelayed(MSG_SHOW_LIVE_DIALOG);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_START_STREAMING), 50);
                break;
            case 17:
                // State 17 shows a toast saying the camera failed to open and ends the broadcast.
                ToastUtils.getInstance(this).showToast("打开摄像头失败！！");
                finishStreamRequest();
                break;
        }
    }

    @Override
    public boolean onStateHandled(int state, Object extra) {
        // Returns true only for states 12 and 13, where the profile's video quality is raised or
        // lowered by one step and pushed to the manager; other states return false.
        boolean handled = true;
        switch (state) {
            case 12:
                mProfile.improveVideoQuality(1);
                mCameraStreamingManager.notifyProfileChanged(mProfile);
                break;
            case 13:
                mProfile.reduceVideoQuality(1);
                mCameraStreamingManager.notifyProfileChanged(mProfile);
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void networkStatus(NetStatusManager.NetworkEnum networkEnum) {
        // With no network the websocket service is told it is offline and the retry loop starts;
        // any other status reconnects the websocket and schedules a start.
        if (networkEnum == NetStatusManager.NetworkEnum.NETWORK_NO) {
            WebSocketServiceApi.startWSNetworkType(this, false);
            initStartDelayNotify();
        } else {
            WebSocketServiceApi.startWSNetworkType(this, true);
            openLongJoinRequest(4000);
            sendMsgDelayed(MSG_START_STREAMING);
        }
    }

    @Override
    public void liveTelecastStatus(int what, Message msg) {
        logger.test_i("LiveTelecastStatus : ",String.valueOf(what));
        switch (what) {
            // -100 ends the broadcast; 100 requests a camera switch.
            case -100:
                finishStreamRequest();
                break;
            case 100:
                // Removing the pending Switcher first means several taps within 100 ms cause one
                // switch.
                mHandler.removeCallbacks(mSwitcher);
                mHandler.postDelayed(mSwitcher, 100);
                break;
            case MSG_FB:
                // The Message is passed on as is, so mHandler acts on its own what field and its
                // arg1 chooses the filter.
                mHandler.sendMessage(msg);
                break;
        }
    }

    /**
     * Clears every pending message and runnable on mHandler, including a queued zoom or camera
     * switch, then posts the given code after 50 ms. A start scheduled 20 ms before a dialog-close
     * request is therefore dropped.
     */
    private void sendMsgDelayed(int msgTypeDelayed) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(msgTypeDelayed), 50);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new wake lock is created and acquired on every resume and released in onPause, so each
        // acquire is paired with one release.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "DPA");
        wakeLock.acquire();
        mCameraStreamingManager.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCameraStreamingManager.pause();
        // Clearing mIsReady blocks taps and zoom until the library reports state 1 again after
        // resume.
        mIsReady = false;
        if (wakeLock != null) wakeLock.release();
        // endTime is set only in closeWindow, so a pause before the stream closes reports nothing.
        if (endTime != 0) {
            // The elapsed milliseconds are cast to int for the tracking call.
            int time = (int) (endTime - startTime);
            UFTrack.CreateStream(this, MediaUtils.getTimeResult(this, startTime, endTime), time);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.i(" --- Media Player onDestory --- ");
        hideLiveProgress();
        // onCreate may finish before the streaming manager is created
        if (mCameraStreamingManager != null) mCameraStreamingManager.destroy();
        netStatusManager.unregisterNetStatus();
        WebSocketServiceApi.stopWebService(this);
        ReceiverUtils.removeReceiver(this);
        // Stops the retry loop and drops queued messages so no delayed start reaches the destroyed
        // manager.
        if (delayHandlerHelper != null) delayHandlerHelper.stopDelayNotify();
        mHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Both preview callbacks do nothing with the frames.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

    }

    @Override
    public boolean onPreviewFrame(byte[] data, int width, int height) {
        return false;
    }

    @Override
    public void delayHandlerNotify() {
        // Each retry tick replaces whatever is queued with a fresh start attempt.
        sendMsgDelayed(MSG_START_STREAMING);
    }

    @Override
    public boolean onRecordAudioFailedHandled(int errorCode) {
        // When audio recording fails, the encoding type is changed to SW_VIDEO_CODEC and streaming
        // is restarted; returning true reports the failure as handled.
        mCameraStreamingManager.updateEncodingType(CameraStreamingManager.EncodingType.SW_VIDEO_CODEC);
        mCameraStreamingManager.startStreaming();
        return true;
    }

    @Override
    public boolean onRestartStreamingHandled(int state) {
        // The restart is handled only when startStreaming returns true.
        return mCameraStreamingManager.startStreaming();
    }

    /**
     * Bound to the main looper, so every case runs on the UI thread except the start, which runs
     * on its own thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_STREAMING:
                    // 状态接下来切换到 CameraStreamingManager.STATE.STREAMING
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean res = mCameraStreamingManager.startStreaming();
                            logger.test_i(" Start Streaming :", String.valueOf(res));
                            if (res && delayHandlerHelper != null) {
                                // 服务器允许重连,停止循环请求
                                delayHandlerHelper.stopDelayNotify();
                                logger.i(" 重连成功 ！！ ");
                            } else {
                                logger.i(" 重连失败 ！！ ");
                            }
                        }
                    }).start();
                    break;
                case MSG_STOP_STREAMING:
                    boolean res = mCameraStreamingManager.stopStreaming();
                    logger.test_i(" Stop Streaming :", String.valueOf(res));
                    break;
                case MSG_SET_ZOOM:
                    // Applies the latest mCurrentZoom, so gestures made while the message waited
                    // are folded into one update.
                    mCameraStreamingManager.setZoomValue(mCurrentZoom);
                    break;
                case MSG_FB:
                    // arg1 equal to 1 turns on the beauty filter; any other value turns filtering
                    // off.
                    mCameraStreamingManager.setVideoFilterType(msg.arg1 == 1 ? CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_BEAUTY : CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_NONE);
                    break;
                case 125:
                    // Code 125 reopens the websocket connection, passing 80 instead of 4000.
                    openLongJoinRequest(80);
                    break;
                case MSG_CLOSE_LIVE_DIALOG:
                    hideLiveProgress();
                    break;
                case MSG_SHOW_LIVE_DIALOG:
                    showLiveProgress();
                    break;

            }
        }
    };
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys change the music stream with the system UI and a sound; back ends the
        // broadcast through the server instead of finishing. Other keys return false without
        // calling super.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
            case KeyEvent.KEYCODE_BACK:
                finishStreamRequest();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public Camera.Size onPreviewSizeSelected(List<Camera.Size> list) {
        if (list == null) return null;
        Pair<Integer, Integer> res = Util.getResolution(this);
        double minDiffHeight = Double.MAX_VALUE;
        int top = res.second;

        double destRatio = (double) res.first / res.second;

        Camera.Size optimalSize = null;
        for (Camera.Size size : list) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - destRatio) > 0.1d) {
                continue;
            }
            if (Math.abs(size.height - top) < minDiffHeight) {
                optimalSize = size;
                minDiffHeight = Math.abs(size.height - top);
            }
        }

        // No size matched the ratio, so minDiffHeight is still Double.MAX_VALUE and the second
        // pass picks the closest height among all sizes.
        if (optimalSize == null) {
            for (Camera.Size size : list) {
                if (Math.abs(size.height - top) < minDiffHeight) {
                    optimalSize = size;
                    minDiffHeight = Math.abs(size.height - top);
                }
            }
        }
        return optimalSize;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Tap coordinates go to the manager only once the camera is ready.
        if (mIsReady) {
            mCameraStreamingManager.doSingleTapUp((int) e.getX(), (int) e.getY());
            return true;
        }
        return false;
    }

    @Override
    public boolean onZoomValueChanged(float factor) {
        if (mIsReady && mCameraStreamingManager.isZoomSupported()) {
            // Scales the gesture factor by the maximum zoom and clamps it to 0 through mMaxZoom.
            // With mMaxZoom 60, factor 0.5 gives 30, 1.2 gives 72 clamped to 60, and a negative
            // factor gives 0.
            mCurrentZoom = (int) (mMaxZoom * factor);
            mCurrentZoom = Math.min(mCurrentZoom, mMaxZoom);
            mCurrentZoom = Math.max(0, mCurrentZoom);
            // Returns true only when a new zoom message is queued; when one is already pending,
            // the new value is stored and sent with that message.
            if (!mHandler.hasMessages(MSG_SET_ZOOM)) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ZOOM), ZOOM_MINIMUM_WAIT_MILLIS);
                return true;
            }
        }
        return false;
    }


    // 关闭直播
    private void closeWindow(String renShu, String likes) {
        // The stop goes through sendMsgDelayed, so all other pending messages are discarded first.
        if (mCameraStreamingManager != null) sendMsgDelayed(MSG_STOP_STREAMING);
        // endTime is recorded before the finishing and double-click checks, so onPause reports a
        // duration even when no popup is shown.
        endTime = System.currentTimeMillis();
        if (!isFinishing()) {
            if (MediaUtils.isFastDoubleClick()) {
                return;
            }
            // The preview view gets a plain color background before the summary popup opens.
            mGLSurfaceView.setBackgroundResource(R.color.color_2);
            PWCloseLiveView popup = new PWCloseLiveView(this, title, startTime, endTime
                    , renShu, likes);
            popup.showPopupDropView(findViewById(R.id.app_base_id), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        }

    }

    /**
     * Shows the closing dialog and asks the server to disable the stream for the stored activity
     * id. Success reads the viewer count and likes from the result JSON; failure or an exception
     * falls back to the counts 20 and 37. Either way closeWindow stops streaming and shows the
     * summary.
     */
    private void finishStreamRequest() {
        showLiveProgress(R.string.close_live_streaming);
        GetRequest request = new GetRequest("v1/activity/disable_stream", 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
                hideLiveProgress();
                String jsonString = response.getString("result");
                // When the result is empty or parses to null, the dialog is hidden and closeWindow
                // is not called.
                if (!TextUtils.isEmpty(jsonString)) {
                    Gson gson = new Gson();
                    DisableLiveStreamMode mode = gson.fromJson(jsonString, DisableLiveStreamMode.class);
                    if (mode != null) {
                        String renShu = mode.getTotal_viewer_count();
                        String likes = mode.getLikes();
                        closeWindow(renShu, likes);
                    }
                }
            }

            @Override
            public void onFailResponse(String message, int status, int requestCode) {
                hideLiveProgress();
                closeWindow("20", "37");
            }

            @Override
            public void onExceptionResponse(String expMsg, int requestCode) {
                hideLiveProgress();
                closeWindow("20", "37");
            }
        });
        request.addParam("activity_id", ShareedPreferenceUtils.getPrefLiveStreamActivityId(this));
        request.enqueue(NewMediaPlayerActivity.this);
    }

    @Override
    public void notifyStreamStatusChanged(StreamingProfile.StreamStatus streamStatus) {

    }

    /**
     * The helper is built once on mHandler and reused; each call restarts its notifications.
     */
    private void initStartDelayNotify() {
        if (delayHandlerHelper == null) {
            delayHandlerHelper = new DelayHandlerHelper(mHandler);
            delayHandlerHelper.setOnDelayHandlerNotifyListener(this);
        }
        delayHandlerHelper.startDelayNotify();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Opens the websocket connection for the room once creation is complete.
        openLongJoinRequest(4000);
    }

    private void showLiveProgress() {
        // The no-argument form shows the broadcast error text.
        showLiveProgress(R.string.live_error_anchor);
    }

    private void showLiveProgress(int resourcesId) {
        // Skipped while finishing or when onCreate exited before creating the dialog; the text
        // goes into the t3 view inside the dialog.
        if (!isFinishing() && dialog != null) {
            TextView tv = (TextView) dialog.findViewById(R.id.t3);
            tv.setText(resourcesId);
            dialog.show();
        }
    }

    private void hideLiveProgress() {
        // A null dialog means onCreate exited early, so there is nothing to hide.
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
        }
    }

    private void openLongJoinRequest(int myPort) {
            // Passes the room, the user and the given value to the websocket service.
            WebSocketServiceApi.startWebSocketConnection(this, roomId, roomUserId, myPort);
    }

    /**
     * Only one instance exists, so removeCallbacks in liveTelecastStatus can find and drop a
     * pending switch.
     */
    private class Switcher implements Runnable {
        @Override
        public void run() {
            mCameraStreamingManager.switchCamera();
        }
    }
}
