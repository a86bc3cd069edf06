/*
 * Handles JPush notification broadcasts. When a notification arrives, the JSON extra is parsed
 * into NotificationMode, tracked and announced with a sound. When one is opened, its type sends
 * the user to a photo, a profile or a stream. Stream types first ask the server for the stream
 * status and open the player only when it is "connected". Otherwise they show a toast when the
 * status or error says why, and return to GroupActivity. Intents with other actions are ignored.
 */
package com.pritatix.mediaplay.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.pritatix.mediaplay.GroupActivity;
import com.pritatix.mediaplay.PhotoActivity;
import com.pritatix.mediaplay.ProfileActivity;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.LiveStatusMode;
import com.pritatix.mediaplay.mode.NotificationMode;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.network.request.WatchStreamRequest;
import com.pritatix.mediaplay.utils.ToastUtils;
import com.pritatix.mediaplay.utils.UFTrack;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushBroadCastReceiver extends BroadcastReceiver {

    /**
     * Type values carried in the notification extra. The two stream types choose the bundled ring
     * and go through WatchStream when opened.
     */
    private static final String LIKE = "like";

    private static final String COMMENT = "comment";

    private static final String FOLLOW = "follow";

    private static final String STREAM_SHARE = "stream_share";

    private static final String STREAMING = "streaming";

    /**
     * Created lazily in ring and reused across calls. It is released and cleared when playback
     * completes, and cleared after an IOException, so the next ring builds a new one.
     */
    private MediaPlayer mediaPlayer;


    @Override
    public void onReceive(Context context, Intent intent) {
        //接收附加信息
        Bundle bundle = intent.getExtras();
        // TextUtils.equals tolerates a null action. Actions other than received and opened fall
        // through untouched.
        if (TextUtils.equals(JPushInterface.ACTION_NOTIFICATION_RECEIVED, intent.getAction())) {
            receivingNotification(context, bundle);
        } else if (TextUtils.equals(JPushInterface.ACTION_NOTIFICATION_OPENED, intent.getAction())) {
            openNotification(context, bundle);
        }
    }

    /**
     * 收到通知消息
     *
     * @param context
     * @param bundle
     */
    private void receivingNotification(Context context, Bundle bundle) {

        if (bundle == null || context == null) {
            return;
        }

        // The empty default makes a missing extra return at the next check.
        String extra = bundle.getString(JPushInterface.EXTRA_EXTRA, "");
        if (TextUtils.isEmpty(extra)) {
            return;
        }
        Gson gson = new Gson();
        NotificationMode jPushMessage = gson.fromJson(extra, NotificationMode.class);
        if (jPushMessage != null) {
            String type = jPushMessage.getType();
            UFTrack.ReceiveNotification(context, jPushMessage.getType());
            // Tracking has already been recorded, so a failure while playing the sound only loses
            // the sound.
            try {
                ring(context, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void ring(Context context, String type) {
        Uri ringUri;
        // Stream notifications play the app's bundled raw sound; every other type uses the system
        // default notification sound.
        if (TextUtils.equals(type, STREAM_SHARE) || TextUtils.equals(type, STREAMING)) {
            ringUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.camux_streaming_match);
        } else {
            ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        try {
            // Returns a reused player to the idle state so that setDataSource is allowed again.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, ringUri);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // With the notification stream muted, the player keeps its data source but is never
            // prepared or started.
            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                mediaPlayer.setVolume(0.8f, 0.8f);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Releases through the field rather than mp, then clears it so the next
                        // ring creates a fresh player.
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                });
                // 准备等待完成前缓冲同步。
                mediaPlayer.prepare();
            }
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer = null;
        }
    }

    /**
     * 打开通知消息
     *
     * @param bundle
     */
    private void openNotification(Context context, Bundle bundle) {
        // Unlike the received path, context is not checked for null here.
        if (bundle == null) {
            return;
        }
        String extra = bundle.getString(JPushInterface.EXTRA_EXTRA, "");
        if (TextUtils.isEmpty(extra)) {
            return;
        }
        Gson gson = new Gson();
        NotificationMode jPushMessage = gson.fromJson(extra, NotificationMode.class);
        if (jPushMessage != null) {
            String type = jPushMessage.getType();
            if (TextUtils.isEmpty(type)) {
                return;
            }
            // An unrecognized type opens nothing but still reaches the tracking call below.
            switch (type) {
                case LIKE:
                case COMMENT:
                    Intent activityIntent = new Intent(context, PhotoActivity.class);
                    // NEW_TASK is needed because the receiver's context is not an activity.
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityIntent.putExtra("activity_id", jPushMessage.getActivity_id());
                    context.startActivity(activityIntent);
                    break;
                case FOLLOW:
                    // Prefers the recipient and falls back to the sender. For example, to_user_id
                    // "" and from_user_id "42" open profile 42.
                    String fUserId = !TextUtils.isEmpty(jPushMessage.getTo_user_id()) ?
                            jPushMessage.getTo_user_id() :
                            jPushMessage.getFrom_user_id();
                    Intent followIntent = new Intent(context, ProfileActivity.class);
                    followIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle followBundle = new Bundle();
                    followBundle.putString("user_id", fUserId);
                    followIntent.putExtras(followBundle);
                    context.startActivity(followIntent);
                    break;
                // A shared stream uses the recipient's id and a live stream uses the sender's.
                case STREAM_SHARE:
                    WatchStream(context, jPushMessage.getActivity_id(), jPushMessage.getTo_user_id());
                    break;
                case STREAMING:
                    WatchStream(context, jPushMessage.getActivity_id(), jPushMessage.getFrom_user_id());
                    break;
            }
            // Runs for every non-empty type after its screen was requested; stream types have only
            // queued their status request by now.
            UFTrack.ClickNotification(context, type);
        }
    }

    /**
     * Checks the stream's status before opening the player. A stopped stream, a failed request or
     * an exception sends the user to GroupActivity instead.
     */
    private void WatchStream(final Context context, final String activityId, final String userId) {
        // The request code is 0. Every callback that does not open the player ends in
        // GroupActivity.
        GetRequest request = new GetRequest("v1/activity/stream_status", 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(
                    JSONObject response, String module, int requestCode) throws JSONException {
                // result holds a JSON string of its own, which is parsed a second time below. A
                // missing key throws JSONException out of this callback.
                String responseResult = response.getString("result");
                // An empty result matches no branch, so the user gets neither a toast nor a new
                // screen.
                if (!TextUtils.isEmpty(responseResult)) {
                    //{"status":"connected"}

                    Gson gson = new Gson();
                    LiveStatusMode liveStatusMode = gson.fromJson(responseResult, LiveStatusMode.class);
                    if (liveStatusMode != null) {
                        // Only the status "connected" opens the player, through WatchStreamRequest.
                        if (TextUtils.equals("connected", liveStatusMode.getStatus())) {
                            WatchStreamRequest watchStreamRequest = new WatchStreamRequest(context, activityId);
                            watchStreamRequest.setIsBroadcast(true);
                            watchStreamRequest.enqueue();
                        } else {
                            ToastUtils.getInstance(context).showToast(R.string.stream_not_exist);
                            GoToMainActivity(context);
                        }
                    } else {
                        GoToMainActivity(context);
                    }
                }
            }

            @Override
            public void onFailResponse(
                    String message, int status, int requestCode) {
                // 8001：直播流不存在
                if (8001 == status) {
                    ToastUtils.getInstance(context).showToast(R.string.stream_not_exist);
                } else {
                    // Other statuses show the server message and status code together through
                    // error_status_response.
                    ToastUtils.getInstance(context).showToast(context.getResources().getString(
                            R.string.error_status_response, message, status));
                }
                GoToMainActivity(context);
            }

            @Override
            public void onExceptionResponse(String msg, int requestCode) {
                ToastUtils.getInstance(context).showToast(msg);
                GoToMainActivity(context);
            }
        });
        // The parameter is added after the listener is set up but before enqueue, so the request
        // still carries it.
        request.addParam("activity_id", activityId);
        request.enqueue(context);
    }

    /**
     * Opens GroupActivity in a new task, as required when starting from a receiver's context.
     */
    private void GoToMainActivity(Context context) {
        Intent unWatchIntent = new Intent(context, GroupActivity.class);
        unWatchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(unWatchIntent);
    }
}
