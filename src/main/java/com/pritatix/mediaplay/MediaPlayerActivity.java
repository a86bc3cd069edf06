/*
 * Runs the broadcaster side of a live stream: it configures the camera and microphone, pushes them
 * through a CameraStreamingManager, and keeps a WebSocket chat connection whose messages drive the
 * viewer strip, chat list, floating hearts and gift banners. onCreate reads the stream JSON from
 * preferences, builds the views and then the streaming manager, and onPostCreate opens the socket.
 * The streaming manager starts pushing once it reports it is ready in onStateChanged. A
 * main-looper Handler runs all delayed UI work (zoom, gift banner expiry, like bursts,
 * reconnects), so socket and timer threads never touch views directly. Every way of ending the
 * stream (close button, back key, a stream state, a socket close code) goes through
 * finishStreamRequest, then closeWindow and the summary popup, whose finish button finally closes
 * the activity.
 */
package com.pritatix.mediaplay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.adapter.Chat2Adapter;
import com.pritatix.mediaplay.adapter.GalleryAdapter;
import com.pritatix.mediaplay.mode.ChatContentMode;
import com.pritatix.mediaplay.mode.ChatPersonMode;
import com.pritatix.mediaplay.mode.DisableLiveStreamMode;
import com.pritatix.mediaplay.mode.HomePageUserInfo;
import com.pritatix.mediaplay.mode.LiveLikeMode;
import com.pritatix.mediaplay.mode.ReceiverGiftMode;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.DialogTools;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.PopupWindowUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.widget.BezelImageView;
import com.pritatix.mediaplay.widget.CameraPreviewFrameView;
import com.pritatix.mediaplay.widget.FavorLayout;
import com.pritatix.mediaplay.widget.MyListView;
import com.pritatix.mediaplay.widget.MyRecyclerView;
import com.pritatix.mediaplay.widget.StrokedTextView;
import com.pili.pldroid.player.common.Util;
import com.pili.pldroid.streaming.CameraStreamingManager;
import com.pili.pldroid.streaming.CameraStreamingSetting;
import com.pili.pldroid.streaming.MicrophoneStreamingSetting;
import com.pili.pldroid.streaming.StreamStatusCallback;
import com.pili.pldroid.streaming.StreamingPreviewCallback;
import com.pili.pldroid.streaming.StreamingProfile;
import com.pili.pldroid.streaming.SurfaceTextureCallback;
import com.pili.pldroid.streaming.widget.AspectFrameLayout;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for streaming state, session recovery, preview frames, GL surface
 * texture, stream status, layout changes, camera-view gestures and clicks; BasicActivity is
 * expected to supply the View.OnClickListener contract that onClick implements.
 */
public class MediaPlayerActivity extends BasicActivity implements CameraStreamingManager.StreamingStateListener,
        CameraStreamingManager.StreamingSessionListener, View.OnLayoutChangeListener, StreamingPreviewCallback,
        SurfaceTextureCallback, StreamStatusCallback, CameraPreviewFrameView.Listener {
    /**
     * Used as the delay of the pending MSG_SET_ZOOM message, so gesture updates arriving inside
     * that window only change mCurrentZoom and are applied together when the message fires.
     */
    private static final int ZOOM_MINIMUM_WAIT_MILLIS = 33; //33ms, do not zoom when duration is less than this.
    private static final int MSG_SET_ZOOM = 2;

    /**
     * Comes from the launching intent's "description" extra and is shown in the header and in the
     * end-of-stream summary.
     */
    private String title = "";

    /**
     * True while the overlays are hidden by hideView; the "three" button reads it to choose
     * between hiding and showing.
     */
    private boolean isFullScreen = false;

    /**
     * A single shared instance, so removeCallbacks in onClick can cancel a pending switch before
     * posting a new one.
     */
    private final Switcher mSwitcher = new Switcher();

    private class Switcher implements Runnable {
        @Override
        public void run() {
            mCameraStreamingManager.switchCamera();
        }
    }

    /**
     * Heartbeat timer and task; both are replaced together in startPing and cancelled together in
     * closePing.
     */
    private Timer mTimer = null;
    private TimerTask timerTask;
    /**
     * startTime is set in onCreate and endTime in closeWindow; endTime stays 0 until the stream is
     * closed, which is what onPause checks before reporting the duration.
     */
    private long startTime;
    private long endTime;
    private AudioManager audio;
    private PopupWindow tipsPopWindow;
    private FavorLayout mFavorLayout;
    private View topMaster;
    private Button one;
    /**
     * A new lock is created and acquired in every onResume and released in onPause, so
     * acquisitions and releases stay paired one-to-one.
     */
    private PowerManager.WakeLock wakeLock;
    private LinearLayout input_edit;
    private MyListView chatListView;
    private PopupWindow popWindow;
    private EditText inputText;
    private TextView guzhuNumber;
    private StreamingProfile mProfile;
    private WebSocketConnection mConnection;
    private CameraStreamingManager mCameraStreamingManager;
    private List<ChatPersonMode> masterDatas;
    private MyRecyclerView mRecyclerView;
    private GalleryAdapter mAdapter;
    private List<ChatContentMode> datas;
    private Chat2Adapter mChatAdapter;
    private Dialog dialog;
    private Button btn;
    private boolean mIsReady = false;
    private int mCurrentZoom = 0;
    private int mMaxZoom = 0;
    private StrokedTextView giftText;
    private StrokedTextView giftTextSub;
    private TextView water;
    /**
     * Holds the chat text for SendClickNumberToWeb, which reads it when the posted runnable runs
     * rather than when it is posted.
     */
    private String textWeb = "";
    private SendClickNumberToWeb sendClickNumberToWeb;
    private SendHeartPackageToWeb sendHeartPackageToWeb;
    /**
     * The two banner slots for received gifts; a slot counts as free only while it has no child
     * view, and a gift arriving while both are occupied is not shown.
     */
    private RelativeLayout gift_container, gift_container_two;
    /**
     * The banner views last added to each slot, kept so the exit animations can move and fade the
     * right view.
     */
    private View oneView;
    private View twoView;
    /**
     * The slots used by the first and second combo-gift trackers, or null when that tracker shows
     * nothing; the handler cases 165 and 169 compare them with the two containers to choose what
     * to remove.
     */
    private RelativeLayout getGiftLayout;
    private RelativeLayout getGiftLayout2;

    /**
     * Sender and gift id of the second combo tracker; handler case 169 resets both to these
     * initial values when the banner expires.
     */
    private String enterUserID2 = "jack";
    private String currentGiftId2 = "Rose";

    /**
     * Sender and gift id of the first combo tracker; handler case 165 resets both to these initial
     * values, and a repeat from the same sender with the same gift id only bumps the count.
     */
    private String enterUserID = "Bok";
    private String currentGiftId = "fuck";
    private CameraPreviewFrameView mGLSurfaceView;

    /**
     * The isFinishing check keeps a dialog from being shown on an activity that is being torn
     * down.
     */
    private void showLiveProgress() {
        if (!isFinishing() && dialog != null)
            dialog.show();
    }

    /**
     * Both dismiss and cancel are called, so the dialog's dismiss and cancel listeners, if any,
     * both run.
     */
    private void hideLiveProgress() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
        }
    }

    /**
     * Bound to the main looper, so messages sent from WebSocket callbacks or the heartbeat Timer's
     * background thread are handled on the UI thread where views may be changed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_ZOOM:
                    // Reads mCurrentZoom when the message is handled, so the most recent gesture
                    // value wins even if several updates came in during the delay.
                    mCameraStreamingManager.setZoomValue(mCurrentZoom);
                    break;
                // Fires 3000 ms after the last combo gift from the first tracker's sender; it
                // animates that banner out and clears the tracker so the next combo gift from
                // anyone can take it.
                case 165: //这是连发礼物的
                    if (getGiftLayout != null) {
                        if (getGiftLayout == gift_container) {
                            removeReceiverGiftLianFaLayout(gift_container, oneView);
                        } else {
                            removeReceiverGiftLianFaLayout(gift_container_two, twoView);
                        }
                        getGiftLayout = null;
                        currentGiftId = "fuck";
                        enterUserID = "Bok";
                    }
                    break;
                // The second tracker's counterpart of case 165, posted and restarted the same way
                // with its own 3000 ms delay.
                case 169:
                    if (getGiftLayout2 != null) {
                        if (getGiftLayout2 == gift_container) {
                            removeReceiverGiftLianFaLayout(gift_container, oneView);
                        } else {
                            removeReceiverGiftLianFaLayout(gift_container_two, twoView);
                        }
                        getGiftLayout2 = null;
                        enterUserID2 = "jack";
                        currentGiftId2 = "Rose";
                    }
                    break;
                // Posted by the single-gift entrance animation with the container in msg.obj;
                // single gifts have no tracker field, so the container itself chooses which view
                // to animate out.
                case 177:
                    RelativeLayout giftLayout = (RelativeLayout) msg.obj;
                    if (giftLayout != null) {
                        if (giftLayout == gift_container) {
                            removeReceiverGiftDanFaLayout(gift_container, oneView);
                        } else {
                            removeReceiverGiftDanFaLayout(gift_container_two, twoView);
                        }
                    }
                    break;
                case 124:
                    //心形跳动
                    int number = msg.arg1;
                    // msg.arg1 carries the like count parsed from a t == 2 socket message.
                    showLikeShow(number);
                    break;
                case 125: //长链接WebSocket断开后重连
                    // The reconnect uses port 80, which takes the URL branch without an explicit
                    // port in openLongJoinRequest.
                    openLongJoinRequest(80);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The socket is opened here, after onCreate has finished, with port 4000, which picks the URL
     * that carries the port in both host and query.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        openLongJoinRequest(4000);
    }

    /**
     * Refreshes the viewer strip after masterDatas changes; GalleryAdapter holds the same list
     * instance built in initView, so clearing or appending to it is enough.
     */
    private void notifyData() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts a first-tracker combo banner into the first empty slot and records that slot in
     * getGiftLayout. If both slots still hold views (exit animations clear a slot only after 1000
     * ms), nothing is added and getGiftLayout is left unchanged.
     */
    private void receiverGiftAddView(String userId, String userName, String name, String uu) {
        if (gift_container.getChildCount() < 1) {
            oneView = addReceiverGiftLianFaView(userName, userId, name, uu);
            gift_container.addView(oneView);
            getGiftLayout = gift_container;
            startReceiverGiftLianFaAnima(gift_container);
        } else {
            if (gift_container_two.getChildCount() < 1) {
                twoView = addReceiverGiftLianFaView(userName, userId, name, uu);
                gift_container_two.addView(twoView);
                getGiftLayout = gift_container_two;
                startReceiverGiftLianFaAnima(gift_container_two);
            }
        }
    }

    /**
     * Builds a new WebSocketConnection on every call and replaces mConnection, then connects with
     * the stored room and user ids. Passing 4000 selects the URL with that port in host and query;
     * any other value, such as the 80 used on reconnect, selects the URL without one. A
     * WebSocketException from connect is only printed, so no reconnect is scheduled in that case.
     */
    private void openLongJoinRequest(int myPort) {
        mConnection = new WebSocketConnection();
        String user_id = ShareedPreferenceUtils.getUserId(this);
        String room_id = ShareedPreferenceUtils.getPrefLiveStreamActivityId(this);
        String wsuri;
        if (myPort == 4000) {
            wsuri = "wss://api.chat.example:4000/api/v1/chat?room_id=" + room_id + "&user_id=" + user_id + "&port=" + myPort;
        } else {
            wsuri = "wss://api.chat.example/api/v1/chat?room_id=" + room_id + "&user_id=" + user_id;
        }
        try {
            mConnection.connect(wsuri, new WebSocketHandler() {
                @Override
                public void onOpen() {
                    // Sends a fixed greeting text frame as soon as the socket opens.
                    mConnection.sendTextMessage("Hello, ben!");
                }

                @Override
                public void onTextMessage(String payload) {
                    // Each message is a JSON object whose integer "t" selects the handling; an
                    // empty payload is ignored, and a missing key makes getString/getInt throw
                    // JSONException, which skips the rest of that branch through the catch at the
                    // end.
                    boolean empty = TextUtils.isEmpty(payload);
                    try {
                        if (!empty) {
                            JSONObject resultJson = new JSONObject(payload);
                            int t = resultJson.getInt("t");
                            if (t == 5) {
                                //进入房间，返回在线人数和观众列表
                                startPing();
                                String watcher = resultJson.getString("av");
                                if (!TextUtils.isEmpty(watcher)) {
                                    // "av" fills the watcher-count text through the
                                    // live_watch_info format string; the t == 3 and t == 4
                                    // branches update it the same way.
                                    water.setText(getString(R.string.live_watch_info, watcher));
                                }
                                String listString = resultJson.getString("lv");
                                if (!TextUtils.isEmpty(listString)) {
                                    Gson gson = new Gson();
                                    // The anonymous TypeToken subclass keeps the generic
                                    // List<ChatPersonMode> type at runtime so Gson can parse the
                                    // "lv" JSON array into model objects.
                                    Type type = new TypeToken<List<ChatPersonMode>>() {
                                    }.getType();
                                    List<ChatPersonMode> datas = gson.fromJson(listString, type);
                                    if (datas == null) {
                                        // Returns from onTextMessage altogether, so notifyData is
                                        // skipped when Gson gives null for the list.
                                        return;
                                    }
                                    if (masterDatas != null) {
                                        // The list is rebuilt from scratch on each room snapshot,
                                        // so viewers who already left do not linger.
                                        masterDatas.clear();
                                    }
                                    if (datas.size() > 0) {
                                        for (int i = 0; i < datas.size(); i++) {
                                            ChatPersonMode mm = datas.get(i);
                                            if (mm != null) {
                                                String userId = mm.getU();
                                                if (!TextUtils.isEmpty(userId)) {
                                                    // The avatar URL is derived from the user id with
                                                    // MediaUtils.getMd5Url and stored through setA for
                                                    // the adapter; entries with an empty id are left
                                                    // out.
                                                    String result = MediaUtils.getMd5Url(userId);
                                                    mm.setA(result);
                                                    masterDatas.add(mm);
                                                }
                                            }
                                        }
                                    }
                                }
                                notifyData();
                            } else if (t == 3) {
                                //人员进入
                                String joinResult = resultJson.getString("p");
                                String av = resultJson.getString("av");
                                if (!TextUtils.isEmpty(av)) {
                                    water.setText(getString(R.string.live_watch_info, av));
                                }
                                if (!TextUtils.isEmpty(joinResult)) {
                                    ChatPersonMode mode;
                                    mode = new ChatPersonMode();
                                    Gson gson = new Gson();
                                    mode = gson.fromJson(joinResult, ChatPersonMode.class);
                                    if (mode != null) {
                                        String userId = mode.getU();
                                        if (!TextUtils.isEmpty(userId)) {
                                            if (masterDatas.size() > 0) {
                                                for (int i = 0; i < masterDatas.size(); i++) {
                                                    ChatPersonMode res = masterDatas.get(i);
                                                    if (res != null) {
                                                        String ss = res.getU();
                                                        if (!TextUtils.isEmpty(ss)) {
                                                            if (userId.equals(ss)) {
                                                                masterDatas.remove(res);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            String result = MediaUtils.getMd5Url(userId);
                                            mode.setA(result);
                                            masterDatas.add(mode);
                                        }
                                    }
                                }
                                notifyData();
                            } else if (t == 4) {//人员离开
                                // Someone left: "p" holds the person as a nested JSON string, so
                                // it is parsed a second time to read the "u" id that is matched
                                // against masterDatas.
                                String personJson = resultJson.getString("p");
                                String av = resultJson.getString("av");
                                if (!TextUtils.isEmpty(av)) {
                                    water.setText(getString(R.string.live_watch_info, av));
                                }
                                if (!TextUtils.isEmpty(personJson)) {
                                    JSONObject personObj = new JSONObject(personJson);
                                    String userId = personObj.getString("u");
                                    if (masterDatas.size() > 0) {
                                        for (int i = 0; i < masterDatas.size(); i++) {
                                            ChatPersonMode res = masterDatas.get(i);
                                            if (res != null) {
                                                String sd = res.getU();
                                                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(sd)) {
                                                    if (userId.equals(sd)) {
                                                        masterDatas.remove(res);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    notifyData();
                                }
                            } else if (t == 1) {
                                // Chat message: the whole top-level object, not a nested field, is
                                // mapped onto ChatContentMode and appended to the list the
                                // Chat2Adapter shows.
                                ChatContentMode res;
                                res = new ChatContentMode();
                                Gson gson = new Gson();
                                res = gson.fromJson(resultJson.toString(), ChatContentMode.class);
                                if (res != null) {
                                    datas.add(res);
                                }
                                if (mChatAdapter != null) {
                                    mChatAdapter.notifyDataSetChanged();
                                }
                            } else if (t == 2) {
                                //点赞
                                if (!TextUtils.isEmpty(resultJson.toString())) {
                                    LiveLikeMode mode;
                                    mode = new LiveLikeMode();
                                    Gson gson = new Gson();
                                    mode = gson.fromJson(resultJson.toString(), LiveLikeMode.class);
                                    if (mode != null) {
                                        String likeNumber = mode.getP();
                                        String u = mode.getU();
                                        String userId = ShareedPreferenceUtils.getUserId(MediaPlayerActivity.this);
                                        if (!TextUtils.isEmpty(likeNumber) && !TextUtils.isEmpty(u) && !TextUtils.isEmpty(userId)) {
                                            if (!u.equals(userId)) {
                                                int number = Integer.parseInt(likeNumber);
                                                if (number > 0) {
                                                    Message msg = Message.obtain();
                                                    msg.arg1 = number;
                                                    msg.what = 124;
                                                    mHandler.sendMessage(msg);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (t == 8) { //此为收到礼物
                                // Gift message: gifts whose sender id equals the local user id are
                                // skipped, and "c" equal to "0" selects a single banner while any
                                // other non-empty value selects a combo banner.
                                String userId = resultJson.getString("u");
                                String userId2 = ShareedPreferenceUtils.getUserId(MediaPlayerActivity.this);
                                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userId2)) {
                                    if (!userId2.equals(userId)) {
                                        String giftResult = resultJson.getString("p");
                                        if (!TextUtils.isEmpty(giftResult)) {
                                            ReceiverGiftMode giftMode;
                                            giftMode = new ReceiverGiftMode();
                                            Gson gson = new Gson();
                                            giftMode = gson.fromJson(giftResult, ReceiverGiftMode.class);
                                            if (giftMode != null) {
                                                String sendP = giftMode.getC();
                                                if (!TextUtils.isEmpty(sendP)) {
                                                    if ("0".equals(sendP)) {
                                                        //单发礼物
                                                        String userName = resultJson.getString("n");
                                                        // Single gifts take any free slot and schedule their
                                                        // own removal through the entrance animation; they
                                                        // never touch the tracker fields.
                                                        getGiftAddDanFaLayout(userId, userName, giftMode);
                                                    } else {
                                                        //连发
                                                        String giftId = giftMode.getG();
                                                        if (userId.equals(enterUserID)) {
                                                            if (giftId.equals(currentGiftId)) {
                                                                //连发礼物
                                                                mHandler.removeMessages(165);
                                                                mHandler.sendEmptyMessageDelayed(165, 3000L);
                                                                String number = giftMode.getCc();
                                                                // The count comes from the gift's "cc" field, not
                                                                // from a local counter, so the banner shows what the
                                                                // server sent.
                                                                addBeiViewShow(giftText, number);
                                                            } else {
                                                                //换了礼物，重新添加礼物的View
                                                                if (getGiftLayout != null) {
                                                                    // Cancels the old banner's expiry before removing
                                                                    // it, so the 165 message cannot later reset the
                                                                    // tracker that the new banner has just set up.
                                                                    if (mHandler.hasMessages(165)) {
                                                                        mHandler.removeMessages(165);
                                                                    }
                                                                    if (getGiftLayout == gift_container) {
                                                                        removeReceiverGiftLianFaLayout(gift_container, oneView);
                                                                    } else {
                                                                        removeReceiverGiftLianFaLayout(gift_container_two, twoView);
                                                                    }
                                                                    getGiftLayout = null;
                                                                }
                                                                String userName = resultJson.getString("n");
                                                                String name = giftMode.getN();
                                                                String uu = giftMode.getP();
                                                                // The old container is cleared only when its 1000 ms
                                                                // exit animation ends, so during that time it still
                                                                // counts as occupied and the new banner goes to the
                                                                // other slot if that slot is empty.
                                                                receiverGiftAddView(userId, userName, name, uu);
                                                                String number = giftMode.getCc();
                                                                addBeiViewShow(giftText, number);
                                                                // Only the gift id is updated here; enterUserID
                                                                // already equals this sender because this branch is
                                                                // reached only when it matches.
                                                                currentGiftId = giftId;
                                                                mHandler.sendEmptyMessageDelayed(165, 3000L);
                                                            }
                                                        } else if (userId.equals(enterUserID2)) {
                                                            //连发第二个的礼物
                                                            if (giftId.equals(currentGiftId2)) {
                                                                mHandler.removeMessages(169);
                                                                mHandler.sendEmptyMessageDelayed(169, 3000L);
                                                                String number = giftMode.getCc();
                                                                addBeiViewShow(giftTextSub, number);
                                                            } else {
                                                                if (getGiftLayout2 != null) {
                                                                    if (mHandler.hasMessages(169)) {
                                                                        mHandler.removeMessages(169);
                                                                    }
                                                                    if (getGiftLayout2 == gift_container) {
                                                                        removeReceiverGiftLianFaLayout(gift_container, oneView);
                                                                    } else {
                                                                        removeReceiverGiftLianFaLayout(gift_container_two, twoView);
                                                                    }
                                                                    getGiftLayout2 = null;
                                                                }
                                                                String userName = resultJson.getString("n");
                                                                String name = giftMode.getN();
                                                                String uu = giftMode.getP();
                                                                receiverGiftAddViewSub(userId, userName, name, uu);
                                                                String number = giftMode.getCc();
                                                                addBeiViewShow(giftTextSub, number);
                                                                currentGiftId2 = giftId;
                                                                mHandler.sendEmptyMessageDelayed(169, 3000L);
                                                            }
                                                        } else {
                                                            // A new combo sender claims tracker 1 if it is idle,
                                                            // otherwise tracker 2; the sender id and gift id are
                                                            // stored so later repeats take the restart-timer
                                                            // branch.
                                                            if (getGiftLayout == null) {
                                                                String userName = resultJson.getString("n");
                                                                String name = giftMode.getN();
                                                                String uu = giftMode.getP();
                                                                receiverGiftAddView(userId, userName, name, uu);
                                                                String number = giftMode.getCc();
                                                                addBeiViewShow(giftText, number);
                                                                mHandler.sendEmptyMessageDelayed(165, 3000L);
                                                                enterUserID = userId;
                                                                currentGiftId = giftId;
                                                            } else {
                                                                if (getGiftLayout2 == null) {
                                                                    String userName = resultJson.getString("n");
                                                                    String name = giftMode.getN();
                                                                    String uu = giftMode.getP();
                                                                    receiverGiftAddViewSub(userId, userName, name, uu);
                                                                    String number = giftMode.getCc();
                                                                    addBeiViewShow(giftTextSub, number);
                                                                    mHandler.sendEmptyMessageDelayed(169, 3000L);
                                                                    enterUserID2 = userId;
                                                                    currentGiftId2 = giftId;
                                                                }
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Any parse failure in a message only prints the stack trace; the
                        // connection stays open and later messages are still handled.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose(int i, String s) {
                    // Close code 4001 shows a message to the user and ends the stream through the
                    // same request as the close button; any other close reconnects unless the
                    // activity is finishing.
                    if (i == 4001) {
                        //禁止用户进入
                        showMsg("小主，您被Ban掉了，Sorry");
                        finishStreamRequest();
                    } else {
                        if (isFinishing()) {
                            return;
                        }
                        // removeMessages before sending keeps at most one reconnect queued, even
                        // if several close callbacks arrive.
                        mHandler.removeMessages(125);
                        mHandler.sendEmptyMessage(125);
                    }
                }
            });
        } catch (WebSocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the second tracker's combo banner from the shared gift layout: the sender avatar
     * comes from the id-derived URL, and the count view is made visible and kept in giftTextSub so
     * later repeats update this banner.
     */
    private View addReceiverGiftLianFaViewSub(String userName, String userId, String name, String uu) {
        View view = getLayoutInflater().inflate(R.layout.item_gift_message, null);
        BezelImageView header = (BezelImageView) view.findViewById(R.id.header);
        if (!TextUtils.isEmpty(userId)) {
            String url = MediaUtils.getMd5Url(userId);
            showSmallImage(header, url);
        }
        TextView username = (TextView) view.findViewById(R.id.username);
        username.setText(userName);
        TextView giftName = (TextView) view.findViewById(R.id.giftName);
        giftName.setText("送了" + name);
        giftTextSub = (StrokedTextView) view.findViewById(R.id.jiabeiText);
        giftTextSub.setVisibility(View.VISIBLE);
        // The typeface is loaded from assets again every time a banner is inflated.
        Typeface fontFace = Typeface.createFromAsset(getAssets(), "font/HelveticaNeueMedium.ttf");
        giftTextSub.setTypeface(fontFace);
        ImageView receivergiftImg = (ImageView) view.findViewById(R.id.giftImg);
        showSmallImage(receivergiftImg, uu);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(params);
        return view;
    }

    /**
     * Does the same slot search as receiverGiftAddView but records the chosen slot in
     * getGiftLayout2. It writes the same oneView/twoView fields, so those always refer to
     * whichever banner entered a slot most recently.
     */
    private void receiverGiftAddViewSub(String userId, String userName, String name, String uu) {
        if (gift_container.getChildCount() < 1) {
            oneView = addReceiverGiftLianFaViewSub(userName, userId, name, uu);
            gift_container.addView(oneView);
            getGiftLayout2 = gift_container;
            startReceiverGiftLianFaAnima(gift_container);
        } else {
            if (gift_container_two.getChildCount() < 1) {
                twoView = addReceiverGiftLianFaViewSub(userName, userId, name, uu);
                gift_container_two.addView(twoView);
                getGiftLayout2 = gift_container_two;
                startReceiverGiftLianFaAnima(gift_container_two);
            }
        }
    }

    /**
     * Parses the count and shows it with an "x " prefix, then plays the pop animation; for example
     * "7" becomes "x 7". An empty count leaves the text unchanged.
     */
    private void addBeiViewShow(TextView text, String number) {
        if (!TextUtils.isEmpty(number)) {
            int lianFaNumber = Integer.parseInt(number);
            if (text != null) {
                text.setText("x " + lianFaNumber);
                likeAnimatorShow(text);
            }
        }
    }

    /**
     * Places a single-gift banner in the first empty slot; when both are occupied the gift is not
     * shown, and no tracker field is changed either way.
     */
    private void getGiftAddDanFaLayout(String userId, String userName, ReceiverGiftMode giftMode) {
        if (gift_container.getChildCount() < 1) {
            //这是默认收到的礼物
            oneView = addReceiverGiftDanFaView(userName, userId, giftMode);
            gift_container.addView(oneView);
            startReceiverGiftDanFaAnima(gift_container);
        } else {
            if (gift_container_two.getChildCount() < 1) {
                twoView = addReceiverGiftDanFaView(userName, userId, giftMode);
                gift_container_two.addView(twoView);
                startReceiverGiftDanFaAnima(gift_container_two);
            }
        }
    }

    /**
     * One like adds one heart straight away. Larger counts are capped at 10 and spread out by a
     * CountDownTimer with a 300 ms interval; for example 25 caps to 10, so the timer runs for 3000
     * ms and adds a heart on each 300 ms tick.
     */
    private void showLikeShow(int number) {
        if (number <= 1) {
            if (mFavorLayout != null) {
                mFavorLayout.addFavor();
            }
        } else {
            int finalnum;
            if (number > 10) {
                finalnum = 10;
            } else {
                finalnum = number;
            }
            long likesGap = 300;
            //最多显示10个，每300毫秒一个
            CountDownTimer countDownTimer = new CountDownTimer(finalnum * likesGap, likesGap) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (mFavorLayout != null) {
                        mFavorLayout.addFavor();
                    }
                }

                @Override
                public void onFinish() {

                }
            };
            countDownTimer.start();
        }
    }

    /**
     * requestWindowFeature must run before content is set, so it comes before super.onCreate and
     * setContentView. The activity finishes at once when the stored stream JSON is empty or fails
     * to parse. initView must run before initStreamManager because it assigns mGLSurfaceView,
     * which the CameraStreamingManager constructor takes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= 11) {
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        String streamJsonStrFromServer = ShareedPreferenceUtils.getLiveStreamJson(this);
        if (TextUtils.isEmpty(streamJsonStrFromServer)) {
            finish();
        } else {
            JSONObject mJSONObject = null;
            try {
                mJSONObject = new JSONObject(streamJsonStrFromServer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (getIntent() != null) {
                // getStringExtra can return null when the extra is absent; initView's isEmpty
                // check then leaves the title view's text as it is.
                title = getIntent().getStringExtra("description");
            }
            setContentView(R.layout.media_play_activity_now);
            if (mJSONObject == null) {
                finish();
            } else {
                dialog = DialogTools.showDialog(this);
                // Start of the broadcast for the duration shown in the summary popup and reported
                // from onPause.
                startTime = System.currentTimeMillis();
                initView();
                audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                initStreamManager(mJSONObject);
                initData();
            }
        }
    }

    /**
     * Sets up the push pipeline: 44100 Hz audio at 96 * 1024 bit/s and 30 fps video at 1000 * 1024
     * bit/s, rate control that gives bitrate priority, and the publish target taken from the
     * server JSON. The back camera is used with continuous focus and a small 16:9 preview, the
     * preview fills the AspectFrameLayout, and software codecs handle both audio and video. This
     * activity is registered for every callback the manager offers.
     */
    private void initStreamManager(JSONObject mJSONObject) {
        StreamingProfile.AudioProfile aProfile = new StreamingProfile.AudioProfile(44100, 96 * 1024);
        StreamingProfile.VideoProfile vProfile = new StreamingProfile.VideoProfile(30, 1000 * 1024, 48);
        StreamingProfile.AVProfile avProfile = new StreamingProfile.AVProfile(vProfile, aProfile);
        AspectFrameLayout afl = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
        afl.setShowMode(AspectFrameLayout.SHOW_MODE.FULL);
        StreamingProfile.Stream stream = new StreamingProfile.Stream(mJSONObject);
        mProfile = new StreamingProfile();
        mProfile.setVideoQuality(0)
                .setAudioQuality(0)
                .setEncodingSizeLevel(1)
                .setEncoderRCMode(StreamingProfile.EncoderRCModes.BITRATE_PRIORITY)
                .setStream(stream)
                .setAVProfile(avProfile)
                .setStreamStatusConfig(new StreamingProfile.StreamStatusConfig(3))
                .setSendingBufferProfile(new StreamingProfile.SendingBufferProfile(0.2f, 0.8f, 3.0f, 20 * 1000L));

        CameraStreamingSetting setting = new CameraStreamingSetting();
        setting.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setContinuousFocusModeEnabled(true)
                .setResetTouchFocusDelayInMs(3000)
                .setFocusMode("continuous-picture")
                .setCameraPrvSizeLevel(CameraStreamingSetting.PREVIEW_SIZE_LEVEL.SMALL)
                .setCameraPrvSizeRatio(CameraStreamingSetting.PREVIEW_SIZE_RATIO.RATIO_16_9);

        MicrophoneStreamingSetting microphoneSetting = new MicrophoneStreamingSetting();
        microphoneSetting.setBluetoothSCOEnabled(false);

        mCameraStreamingManager = new CameraStreamingManager(this, afl,
                mGLSurfaceView, CameraStreamingManager.EncodingType.SW_VIDEO_WITH_SW_AUDIO_CODEC); // soft codec

        // prepare receives the profile and setStreamingProfile then applies it again; the
        // listeners are attached only after that.
        mCameraStreamingManager.prepare(setting, microphoneSetting, mProfile);
        mCameraStreamingManager.setStreamingProfile(mProfile);

        mCameraStreamingManager.setStreamingStateListener(this);
        mCameraStreamingManager.setStreamingPreviewCallback(this);
        mCameraStreamingManager.setSurfaceTextureCallback(this);
        mCameraStreamingManager.setStreamingSessionListener(this);
        mCameraStreamingManager.setStreamStatusCallback(this);

        mCameraStreamingManager.setNativeLoggingEnabled(false);
    }

    /**
     * Wires up the overlay views. The content view's layout-change listener drives keyboard
     * detection in onLayoutChange, the chat list is sized to a quarter of the screen height, and
     * both adapters are created over list instances that the socket handler changes in place.
     */
    private void initView() {
        findViewById(R.id.content).addOnLayoutChangeListener(this);
        mGLSurfaceView = (CameraPreviewFrameView) findViewById(R.id.cameraPreview_surfaceView);
        mGLSurfaceView.setListener(this);
        topMaster = findViewById(R.id.topMaster);
        // Tapping the host header opens the follower popup and requests the follower count (see
        // onClick).
        topMaster.setOnClickListener(this);
        TextView textView = (TextView) findViewById(R.id.title);
        if (!TextUtils.isEmpty(title)) {
            textView.setText(title);
        }
        BezelImageView user_avatar = (BezelImageView) findViewById(R.id.iv_image);
        String headUrl = ShareedPreferenceUtils.getUserAvatar(this);
        int size = (int) getResources().getDimension(R.dimen.retry_btn_height);
        showSmallHeaderImage(user_avatar, headUrl, size);
        water = (TextView) findViewById(R.id.water);
        findViewById(R.id.jubao).setVisibility(View.GONE);

        input_edit = (LinearLayout) findViewById(R.id.input_edit);
        input_edit.setVisibility(View.GONE);
        mRecyclerView = (MyRecyclerView) findViewById(R.id.galleryList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        masterDatas = new ArrayList<>();
        mAdapter = new GalleryAdapter(this, masterDatas);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnItemScrollChangeListener(new MyRecyclerView.OnItemScrollChangeListener() {
            @Override
            public void onChange(View view, int position) {
            }
        });
        mAdapter.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(String userId) {
            }
        });

        btn = (Button) findViewById(R.id.live_close);
        btn.setOnClickListener(this);
        findViewById(R.id.two).setOnClickListener(this);

        findViewById(R.id.three).setOnClickListener(this);
        one = (Button) findViewById(R.id.one);
        one.setOnClickListener(this);

        findViewById(R.id.four).setEnabled(false);

        mFavorLayout = (FavorLayout) findViewById(R.id.favorLayout);


        // input_edit is looked up and hidden a second time here, to the same effect as a few lines
        // above.
        input_edit = (LinearLayout) findViewById(R.id.input_edit);
        input_edit.setVisibility(View.GONE);
        findViewById(R.id.smileMode).setOnClickListener(this);
        findViewById(R.id.sendMsg).setOnClickListener(this);

        inputText = (EditText) findViewById(R.id.inputText);

        chatListView = (MyListView) findViewById(R.id.chatListView);
        int height = getScreenSize();
        ViewGroup.LayoutParams params = chatListView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = height;
        chatListView.setLayoutParams(params);
        datas = new ArrayList<>();
        mChatAdapter = new Chat2Adapter(this, datas);
        chatListView.setAdapter(mChatAdapter);
        gift_container = (RelativeLayout) findViewById(R.id.gift_container);
        gift_container_two = (RelativeLayout) findViewById(R.id.gift_container_two);
    }

    /**
     * Returns a quarter of the display height rather than a full size, for example 1920 / 4 = 480
     * px; it serves both as the chat list height and as the keyboard threshold in onLayoutChange.
     */
    private int getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels / 4;
    }

    /**
     * Asks the server to disable the stream for the stored activity id. A successful response
     * fills the summary with the returned viewer and like counts; failures and exceptions still
     * call closeWindow, with fixed strings as those counts, so streaming always stops. A success
     * with an empty or unparsable "result" calls nothing.
     */
    private void finishStreamRequest() {
        GetRequest request = new GetRequest("v1/activity/disable_stream", 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
                String jsonString = response.getString("result");
                if (!TextUtils.isEmpty(jsonString)) {
                    DisableLiveStreamMode mode;
                    mode = new DisableLiveStreamMode();
                    Gson gson = new Gson();
                    mode = gson.fromJson(jsonString, DisableLiveStreamMode.class);
                    if (mode != null) {
                        String renShu = mode.getTotal_viewer_count();
                        String likes = mode.getLikes();
                        closeWindow(renShu, likes);
                    }
                }
            }

            @Override
            public void onFailResponse(String message, int status, int requestCode) {
                closeWindow("20", "37");
            }

            @Override
            public void onExceptionResponse(String message, int requestCode) {
                closeWindow("20", "37");
            }
        });
        request.addParam("activity_id", ShareedPreferenceUtils.getPrefLiveStreamActivityId(this));
        request.enqueue(this);

    }

    /**
     * Only reached from the summary popup's finish button; camera and socket cleanup then happen
     * in onDestroy.
     */
    private void closeStream() {
        finish();
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {

    }

    /**
     * Returning false leaves each preview frame unchanged by this activity.
     */
    @Override
    public boolean onPreviewFrame(byte[] bytes, int i1, int i2) {
        return false;
    }

    @Override
    public void onSurfaceCreated() {

    }

    @Override
    public void onSurfaceChanged(int i, int i1) {

    }

    @Override
    public void onSurfaceDestroyed() {

    }

    /**
     * Returning the incoming texture id passes every frame through without drawing anything extra
     * on it.
     */
    @Override
    public int onDrawFrame(int texId, int texWidth, int texHeight) {
        return texId;
    }

    /**
     * When audio recording fails, the encoder switches to video-only software encoding and
     * streaming restarts; returning true tells the manager the failure was handled here.
     */
    @Override
    public boolean onRecordAudioFailedHandled(int err) {
        mCameraStreamingManager.updateEncodingType(CameraStreamingManager.EncodingType.SW_VIDEO_CODEC);
        mCameraStreamingManager.startStreaming();
        return true;
    }

    /**
     * The manager's restart request is answered by trying to start streaming again, and its
     * boolean result is returned.
     */
    @Override
    public boolean onRestartStreamingHandled(int err) {
        return mCameraStreamingManager.startStreaming();
    }

    /**
     * Chooses the preview size whose height is closest to the screen height among sizes whose
     * width/height ratio is within 0.1 of the screen's. If none qualifies, it takes the closest
     * height among all sizes. For example, with a 1080x1920 screen (ratio 0.5625), sizes 1280x720
     * and 1920x1080 both fail the ratio test, and the fallback picks 1920x1080 because 1080 is
     * nearer to 1920.
     */
    @Override
    public Camera.Size onPreviewSizeSelected(List<Camera.Size> list) {
        if (list == null) {
            return null;
        }
        Pair mScreenSize = Util.getResolution(this);
        int w = (int) mScreenSize.first;
        int h = (int) mScreenSize.second;
        double mTargetRatio = (double) w / h;
        Camera.Size size = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;
        for (Camera.Size s : list) {
            double ratio = (double) s.width / s.height;
            if (Math.abs(ratio - mTargetRatio) > 0.1) {
                continue;
            }
            if (Math.abs(s.height - targetHeight) < minDiff) {
                size = s;
                minDiff = Math.abs(s.height - targetHeight);
            }
        }

        if (size == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size s : list) {
                if (Math.abs(s.height - targetHeight) < minDiff) {
                    size = s;
                    minDiff = Math.abs(s.height - targetHeight);
                }
            }
        }
        return size;
    }

    @Override
    public void notifyStreamStatusChanged(StreamingProfile.StreamStatus streamStatus) {
    }

    /**
     * Taps go to the manager as focus points only while mIsReady is set, that is between state 1
     * in onStateChanged and the next onPause.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mIsReady) {
            mCameraStreamingManager.doSingleTapUp((int) e.getX(), (int) e.getY());
            return true;
        }
        return false;
    }

    /**
     * Maps the gesture factor onto the camera range and clamps it to [0, mMaxZoom]; for example
     * max 30 and factor 0.5 give 15. Returns true only when a new delayed zoom message is queued;
     * later updates inside the 33 ms window just overwrite mCurrentZoom.
     */
    @Override
    public boolean onZoomValueChanged(float factor) {

        if (mIsReady && mCameraStreamingManager.isZoomSupported()) {
            mCurrentZoom = (int) (mMaxZoom * factor);
            mCurrentZoom = Math.min(mCurrentZoom, mMaxZoom);
            mCurrentZoom = Math.max(0, mCurrentZoom);

            if (!mHandler.hasMessages(MSG_SET_ZOOM)) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ZOOM), ZOOM_MINIMUM_WAIT_MILLIS);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the two socket-sending runnables once; they are reused for every heartbeat and chat
     * send.
     */
    private void initData() {
        sendHeartPackageToWeb = new SendHeartPackageToWeb();
        sendClickNumberToWeb = new SendClickNumberToWeb();
    }

    /**
     * Builds the host-info popup once and caches it in tipsPopWindow until its close button clears
     * it. It shows the local user's avatar and nickname, has a disabled follow button, and keeps a
     * reference to the follower-count view for sendWhichWatchRequest. The vertical offset is the
     * display height minus the visible frame height, so the popup sits just below whatever covers
     * the top of the screen.
     */
    private void showGuzhuWindow() {
        if (tipsPopWindow == null) {
            View view = getLayoutInflater().inflate(R.layout.show_time_pounp, null);
            view.findViewById(R.id.btn).setOnClickListener(this);
            BezelImageView user_avatar = (BezelImageView) view.findViewById(R.id.user_avatar);
            String headUrl = ShareedPreferenceUtils.getUserAvatar(this);
            int size = (int) getResources().getDimension(R.dimen.retry_btn_width);
            showSmallHeaderImage(user_avatar, headUrl, size);
            TextView userText = (TextView) view.findViewById(R.id.userText);
            String userName = ShareedPreferenceUtils.getUserNickname(this);
            userText.setText(userName);
            guzhuNumber = (TextView) view.findViewById(R.id.guzhuNumber);
            Button guanzhuBtn = (Button) view.findViewById(R.id.guanzhuBtn);
            guanzhuBtn.setText("取消关注");
            guanzhuBtn.setEnabled(false);
            tipsPopWindow = PopupWindowUtils.showTipsPopWindow(view);
        }
        int height = MediaUtils.getDisplaySize(this).mHeight - MediaUtils.getVisibleFrameSize(this).mHeight;
        tipsPopWindow.showAtLocation(topMaster, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, height);
    }

    /**
     * Fetches the given user's home data and writes the follower count, formatted by
     * MediaUtils.getTrueCounts, into guzhuNumber; failures are shown as a message.
     */
    private void sendWhichWatchRequest(String userId) {
        GetRequest request = new GetRequest("v1/user_home", 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
                String jsonString = response.getString("result");
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONObject mJSONObject = new JSONObject(jsonString);
                    String infoString = mJSONObject.getString("user_info");
                    if (!TextUtils.isEmpty(infoString)) {
                        HomePageUserInfo homePageUserInfo;
                        homePageUserInfo = new HomePageUserInfo();
                        Gson gson = new Gson();
                        homePageUserInfo = gson.fromJson(infoString, HomePageUserInfo.class);
                        if (homePageUserInfo != null) {
                            String followNumber = homePageUserInfo.getFollowers();
                            guzhuNumber.setText(MediaUtils.getTrueCounts(MediaPlayerActivity.this, followNumber, false));
                        }
                    }
                }
            }

            @Override
            public void onFailResponse(String message, int status, int requestCode) {
                showMsg(getResources().getString(R.string.error_status_response, message, status));
            }

            @Override
            public void onExceptionResponse(String message, int requestCode) {
                showMsg(message);
            }
        });
        request.addParam("user_id", userId);
        request.addParam("offset", "0");
        request.addParam("limit", "1");
        request.enqueue(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The popup's close button dismisses it and drops the cached instance, so
            // showGuzhuWindow rebuilds it next time.
            case R.id.btn:
                if (tipsPopWindow != null) {
                    tipsPopWindow.dismiss();
                    tipsPopWindow = null;
                }
                break;
            case R.id.finishBtn:
                closeStream();
                break;
            case R.id.one:
                //输入文字发送
                input_edit.setVisibility(View.VISIBLE);
                inputText.requestFocus();
                InputMethodManager m = (InputMethodManager) inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Opens the keyboard for the input field just made visible; onLayoutChange hides
                // the bar again when the keyboard is closed.
                m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.two:
                //切换摄像头
                mHandler.removeCallbacks(mSwitcher);
                mHandler.postDelayed(mSwitcher, 100);
                break;
            case R.id.three:
                //是否收起界面 true 需要将界面显示出来
                if (!isFullScreen) {
                    hideView();
                } else {
                    showView();
                }
                break;
            case R.id.sendMsg:
                //发送聊天消息
                if (inputText != null) {
                    hideSoftInput(inputText);
                }
                input_edit.setVisibility(View.GONE);
                // Trimmed text is stored in textWeb and sent on the socket by the posted runnable;
                // empty input sends nothing, but the field is cleared and the comment event is
                // tracked either way.
                String inputResult = inputText.getText().toString().trim();
                if (!TextUtils.isEmpty(inputResult)) {
                    textWeb = inputResult;
                    mHandler.post(sendClickNumberToWeb);
                }
                inputText.setText("");
                UFTrack.StreamComment(this);
                break;
            case R.id.topMaster:
                if (!isFinishing()) {
                    // The double-click guard limits only the popup; the follower request is sent
                    // on every tap.
                    if (!MediaUtils.isFastDoubleClick()) {
                        showGuzhuWindow();
                    }
                }
                String userId = ShareedPreferenceUtils.getUserId(this);
                sendWhichWatchRequest(userId);
                break;
            case R.id.live_close:
                // Disabled so repeated taps cannot send several disable-stream requests while the
                // first is pending.
                btn.setEnabled(false);
                finishStreamRequest();
                break;
            default:
                break;

        }
    }

    /**
     * Hides the overlays and the keyboard, stops pushing, and records endTime, which makes onPause
     * report the stream duration. The summary popup is shown only if the activity is not finishing
     * and the call is not a fast double call.
     */
    private void closeWindow(String renShu, String likes) {
        if (inputText != null) {
            hideSoftInput(inputText);
        }
        input_edit.setVisibility(View.GONE);
        topMaster.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        chatListView.setVisibility(View.GONE);
        if (mCameraStreamingManager != null) {
            mCameraStreamingManager.stopStreaming();
        }
        endTime = System.currentTimeMillis();
        if (isFinishing()) {
            return;
        }
        if (!MediaUtils.isFastDoubleClick()) {
            initPopupWindowImage(renShu, likes);
        }

    }

    /**
     * hideView and showView toggle the same set of overlays and keep isFullScreen in step for the
     * "three" button.
     */
    private void hideView() {
        isFullScreen = true;
        topMaster.setVisibility(View.GONE);
        one.setVisibility(View.INVISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        chatListView.setVisibility(View.GONE);
    }

    private void showView() {
        isFullScreen = false;
        topMaster.setVisibility(View.VISIBLE);
        one.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
        chatListView.setVisibility(View.VISIBLE);
    }

    /**
     * onPause releases the lock and the manager is paused there, so each resume acquires a fresh
     * lock and resumes the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "DPA");
        wakeLock.acquire();
        mCameraStreamingManager.resume();
    }

    /**
     * Sends an empty text frame as the heartbeat, and only while the socket reports itself
     * connected; startPing schedules it every 5000 ms.
     */
    private final class SendHeartPackageToWeb implements Runnable {

        @Override
        public void run() {
            if (mConnection != null && mConnection.isConnected()) {
                mConnection.sendTextMessage("");
            }
        }

    }

    /**
     * Sends the stored chat text as a JSON object with the same "p", "u", "t" and "n" keys the t
     * == 1 branch reads from incoming chat. Nothing is sent unless the socket is connected and the
     * user id, nickname and text are all non-empty.
     */
    private final class SendClickNumberToWeb implements Runnable {

        @Override
        public void run() {
            if (mConnection != null && mConnection.isConnected()) {
                String user_id = ShareedPreferenceUtils.getUserId(MediaPlayerActivity.this);
                String nickName = ShareedPreferenceUtils.getUserNickname(MediaPlayerActivity.this);
                if (!TextUtils.isEmpty(user_id) && !TextUtils.isEmpty(nickName) && !TextUtils.isEmpty(textWeb)) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("p", textWeb);
                        jsonObject.put("u", user_id);
                        jsonObject.put("t", "1");
                        jsonObject.put("n", nickName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String result = jsonObject.toString();
                    mConnection.sendTextMessage(result);
                }

            }
        }

    }

    /**
     * Restarts the heartbeat: the old timer is cancelled first so only one ever runs. The
     * TimerTask fires on the Timer's own thread at 0 ms and then every 5000 ms, and it only posts
     * the send to mHandler so the socket is used from the main thread.
     */
    private void startPing() {
        closePing();
        mTimer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                mHandler.post(sendHeartPackageToWeb);
            }
        };
        mTimer.schedule(timerTask, 0, 5000);
    }


    /**
     * Cancels both the Timer and the task and nulls them, so calling it again, or before
     * startPing, does nothing.
     */
    private void closePing() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }


    /**
     * Pausing the manager and clearing mIsReady stops taps and zoom from reaching the camera until
     * it is ready again. The duration is reported only after closeWindow has set endTime; for
     * example start 1000 and end 61000 give 60000 ms. The keep-screen-on flag set in onCreate is
     * cleared here and not set again on resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mCameraStreamingManager.pause();
        mIsReady = false;
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (endTime != 0) {
            int time = (int) (endTime - startTime);
            UFTrack.CreateStream(this, MediaUtils.getTimeResult(this, startTime, endTime), time);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Tears down in the order camera, socket, heartbeat, popups. The final
     * removeCallbacksAndMessages(null) drops pending zoom, gift-expiry, like and reconnect
     * messages so none runs after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCameraStreamingManager != null) {
            mCameraStreamingManager.destroy();
        }
        if (mConnection != null) {
            if (mConnection.isConnected()) {
                mConnection.disconnect();
            }
        }
        closePing();
        if (popWindow != null) {
            popWindow.dismiss();
            popWindow = null;
        }
        if (tipsPopWindow != null) {
            tipsPopWindow.dismiss();
            tipsPopWindow = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The integer state codes come from the streaming manager. State 1 marks the camera ready,
     * reads the zoom range and starts pushing; 2 and 3 hide the progress dialog; 5 ends the stream
     * through the server request; 14 shows progress and starts streaming again on the UI thread.
     */
    @Override
    public void onStateChanged(int state, Object extra) {
        switch (state) {
            case 1:
                mIsReady = true;
                mMaxZoom = mCameraStreamingManager.getMaxZoom();
                mCameraStreamingManager.startStreaming();
                break;
            case 2:
                hideLiveProgress();
                break;
            case 3:
                hideLiveProgress();
                break;
            case 5:
                finishStreamRequest();
                break;
            case 14:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLiveProgress();
                        mCameraStreamingManager.startStreaming();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * States 12 and 13 step the profile's video quality up or down by one and push the changed
     * profile to the manager; returning true only for these two tells the manager they were
     * handled here.
     */
    @Override
    public boolean onStateHandled(int state, Object extra) {
        boolean result = false;
        switch (state) {
            case 12:
                mProfile.improveVideoQuality(1);
                mCameraStreamingManager.notifyProfileChanged(mProfile);
                result = true;
                break;
            case 13:
                mProfile.reduceVideoQuality(1);
                mCameraStreamingManager.notifyProfileChanged(mProfile);
                result = true;
                break;
            default:
                break;

        }
        return result;
    }

    /**
     * Detects the keyboard from changes in the content view's bottom edge, using a quarter of the
     * screen height as the threshold; zero bottoms, as on the first layout, are ignored. For
     * example, with a 1920 px screen the threshold is 480, so a bottom going from 1100 to 1920
     * (+820) counts as the keyboard closing and hides the input bar.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int keyHeight = getScreenSize();
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
            //弹出键盘，不处理
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {
            //收起键盘
            input_edit.setVisibility(View.GONE);
        }
    }

    /**
     * The volume keys change the music stream with the system volume UI and a click sound, and
     * back runs the disable-stream request instead of finishing the activity; handled keys return
     * true, and all others return false so default handling continues.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
            case KeyEvent.KEYCODE_BACK:
                finishStreamRequest();
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * Gives the camera view a plain background, then shows the summary popup at the bottom. The
     * popup is built only on the first call, so later calls show the counts from the first one.
     */
    private void initPopupWindowImage(String renShu, String likes) {
        mGLSurfaceView.setBackgroundResource(R.color.color_2);
        if (popWindow == null) {
            View view = showBottomWindow(renShu, likes);
            popWindow = PopupWindowUtils.showCloseWindow(view);
        }
        popWindow.showAtLocation(topMaster, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Fills the summary with the local user's avatar, the stream title, the elapsed time between
     * startTime and endTime, and the viewer and like counts, showing "0" for either when it is
     * empty.
     */
    private View showBottomWindow(String renShu, String likes) {
        View view = getLayoutInflater().inflate(R.layout.bottom_dialog, null);
        BezelImageView user_avatar = (BezelImageView) view.findViewById(R.id.user_avatar);
        String headUrl = ShareedPreferenceUtils.getUserAvatar(this);
        int size = (int) getResources().getDimension(R.dimen.retry_btn_width);
        showSmallHeaderImage(user_avatar, headUrl, size);
        TextView topTitle = (TextView) view.findViewById(R.id.topTitle);
        topTitle.setText(title);
        final TextView timeZhibo = (TextView) view.findViewById(R.id.timeZhibo);
        String result = MediaUtils.getTimeResult(this, startTime, endTime);
        timeZhibo.setText(getString(R.string.string_4, result));
        TextView renci = (TextView) view.findViewById(R.id.renci);
        if (!TextUtils.isEmpty(renShu)) {
            renci.setText(renShu);
        } else {
            renci.setText("0");
        }
        TextView dianzan = (TextView) view.findViewById(R.id.dianzan);
        if (!TextUtils.isEmpty(likes)) {
            dianzan.setText(likes);
        } else {
            dianzan.setText("0");
        }
        Button finishBtn = (Button) view.findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(this);
        return view;
    }

    /**
     * Loads the avatar with a fixed suffix appended to the URL, resized to size by size; the same
     * placeholder icon is shown while loading and on error, and the fade-in is turned off.
     */
    private void showSmallHeaderImage(BezelImageView user_avatar, String headUrl, int size) {
        Glide.with(this).load(headUrl + "@!thumb").
                override(size, size).
                placeholder(R.mipmap.small_header_icon).
                error(R.mipmap.small_header_icon).
                dontAnimate().
                into(user_avatar);
    }

    /**
     * Loads the URL as given, without resizing, and uses the gift icon as both placeholder and
     * error image.
     */
    private void showSmallImage(ImageView imageView, String avatarUrl) {
        Glide.with(this).load(avatarUrl).
                placeholder(R.mipmap.gift_b001).
                error(R.mipmap.gift_b001).
                dontAnimate().
                into(imageView);
    }

    /**
     * Builds a single-gift banner from the shared gift layout with the count text hidden; when
     * mode is null, the gift name and image are left as the layout defines them.
     */
    private View addReceiverGiftDanFaView(String userName, String userId, ReceiverGiftMode mode) {
        View view = getLayoutInflater().inflate(R.layout.item_gift_message, null);
        BezelImageView header = (BezelImageView) view.findViewById(R.id.header);
        if (!TextUtils.isEmpty(userId)) {
            String url = MediaUtils.getMd5Url(userId);
            showSmallImage(header, url);
        }
        TextView username = (TextView) view.findViewById(R.id.username);
        username.setText(userName);
        TextView giftName = (TextView) view.findViewById(R.id.giftName);
        if (mode != null) {
            giftName.setText("送了" + mode.getN());
        }
        StrokedTextView jiaBeiText = (StrokedTextView) view.findViewById(R.id.jiabeiText);
        jiaBeiText.setVisibility(View.GONE);
        ImageView receivergiftImg = (ImageView) view.findViewById(R.id.giftImg);
        if (mode != null) {
            showSmallImage(receivergiftImg, mode.getP());
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(params);
        return view;
    }

    /**
     * Slides the slot in from the left by its own width while fading in over 600 ms; 1500 ms after
     * the animation ends, message 177 with this container removes the banner. If the container has
     * not been laid out yet its width is 0, so the banner only fades in.
     */
    private void startReceiverGiftDanFaAnima(final RelativeLayout resultLayout) {
        int distance = resultLayout.getWidth();
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(resultLayout, "alpha", 0, 1);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(resultLayout, "translationX", -distance, 0);
        set.playTogether(animator1, animator2);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(600L);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                Message msg = mHandler.obtainMessage();
                msg.what = 177;
                msg.obj = resultLayout;
                mHandler.sendMessageDelayed(msg, 1500L);
            }
        });
        set.start();
    }

    /**
     * Moves the banner up by its own height while fading it over 1000 ms, and empties the slot
     * only when the animation ends; the dimension resource sets the distance only when targetView
     * is null.
     */
    private void removeReceiverGiftDanFaLayout(final RelativeLayout resultLayout, View targetView) {
        int up = -(int) getResources().getDimension(R.dimen.live_share_icon_margin_horizontal);
        if (targetView != null) {
            up = -targetView.getHeight();
        }
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(targetView, "translationY", 0, up);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(targetView, "alpha", 1, 0);
        set.playTogether(animator1, animator2);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(1000L);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                resultLayout.removeAllViews();
            }
        });
        set.start();
    }

    /**
     * Builds a first-tracker combo banner and stores its count view in giftText, so later repeats
     * from the same sender update this banner through addBeiViewShow.
     */
    private View addReceiverGiftLianFaView(String userName, String userId, String name, String uu) {
        View view = getLayoutInflater().inflate(R.layout.item_gift_message, null);
        BezelImageView header = (BezelImageView) view.findViewById(R.id.header);
        if (!TextUtils.isEmpty(userId)) {
            String url = MediaUtils.getMd5Url(userId);
            showSmallImage(header, url);
        }
        TextView username = (TextView) view.findViewById(R.id.username);
        username.setText(userName);
        TextView giftName = (TextView) view.findViewById(R.id.giftName);
        giftName.setText("送了" + name);
        giftText = (StrokedTextView) view.findViewById(R.id.jiabeiText);
        giftText.setVisibility(View.VISIBLE);
        Typeface fontFace = Typeface.createFromAsset(getAssets(), "font/HelveticaNeueMedium.ttf");
        giftText.setTypeface(fontFace);
        ImageView receivergiftImg = (ImageView) view.findViewById(R.id.giftImg);
        showSmallImage(receivergiftImg, uu);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(params);
        return view;
    }

    /**
     * A 250 ms pop on the count text: the scale runs from 1.8 down to 0.5 and back to 1 on both
     * axes.
     */
    private void likeAnimatorShow(TextView targetView) {
        PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat("scaleX", 1.8f, 0.5f, 1f);
        PropertyValuesHolder p3 = PropertyValuesHolder.ofFloat("scaleY", 1.8f, 0.5f, 1f);
        ObjectAnimator.ofPropertyValuesHolder(targetView, p2, p3).setDuration(250).start();
    }

    /**
     * Uses the same entrance as the single-gift banner but adds no end listener; combo banners
     * leave only through the 165 and 169 expiry messages or when a tracker's sender switches
     * gifts.
     */
    private void startReceiverGiftLianFaAnima(final RelativeLayout resultLayout) {
        int distance = resultLayout.getWidth();
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(resultLayout, "alpha", 0, 1);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(resultLayout, "translationX", -distance, 0);
        set.playTogether(animator1, animator2);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(600L);
        set.start();
    }

    /**
     * Has the same exit animation and end-of-animation removeAllViews as
     * removeReceiverGiftDanFaLayout, used by the combo trackers.
     */
    private void removeReceiverGiftLianFaLayout(final RelativeLayout resultLayout, View targetView) {
        int up = -(int) getResources().getDimension(R.dimen.live_share_icon_margin_horizontal);
        if (targetView != null) {
            up = -targetView.getHeight();
        }
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(targetView, "translationY", 0, up);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(targetView, "alpha", 1, 0);
        set.playTogether(animator1, animator2);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(1000L);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                resultLayout.removeAllViews();
            }
        });
        set.start();
    }

}
