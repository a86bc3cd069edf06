/*
 * Presents share targets for a live stream and carries out the one the user picks. The constructor
 * builds the window, starts loading an avatar bitmap into shareBitmap, and requests a share code
 * when none is stored. Each target reports back through its own callback. When setNeedSendWS(true)
 * has been called, a successful share also sends a socket message announcing it. The in-app target
 * posts a notification request and receives the reply through this class's own ResponseListener
 * methods.
 */
package com.pritatix.mediaplay.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.network.request.ShortCodeRequest;
import com.pritatix.mediaplay.ui.videoplay.service.WebSocketServiceApi;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.utils.WeChatUtil;
import com.pritatix.mediaplay.utils.WeiBoUtil;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePopupWindow extends PopupWindow implements View.OnClickListener, ResponseListener {

    /**
     * The context is kept as passed and is cast to Activity for the WeiBoUtil target, so the
     * window must be created with an Activity.
     */
    private final Context context;
    private final String activityId;
    /**
     * Off by default; each success callback reads it when the share finishes, so setNeedSendWS
     * must be called before then.
     */
    private boolean needSendWS = false;
    private final String userId;
    private final String nickName;
    private final String description;
    /**
     * Filled asynchronously by getShareBitmap, so a share started before the image loads, or after
     * the load fails, passes null.
     */
    private Bitmap shareBitmap;

    public SharePopupWindow(Context context, String activityId, String userId, String nickName, String description) {
        super(context);
        this.context = context;
        this.activityId = activityId;
        this.userId = userId;
        this.nickName = nickName;
        this.description = description;
        initView();
        getShareBitmap();
        // A ShortCodeRequest is enqueued only when no share code is stored yet.
        if (TextUtils.isEmpty(ShareedPreferenceUtils.getShareCode(context))) {
            new ShortCodeRequest().enqueue(context);
        }
    }

    private void initView() {
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.window_share_stream, null);

        view.findViewById(R.id.cancel_share).setOnClickListener(this);
        view.findViewById(R.id.miaomiao_share).setOnClickListener(this);
        view.findViewById(R.id.wechat_share).setOnClickListener(this);
        view.findViewById(R.id.moment_share).setOnClickListener(this);
        view.findViewById(R.id.weibo_share).setOnClickListener(this);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
        setAnimationStyle(R.style.take_photo_anim);
        ColorDrawable dw = new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent));
        this.setBackgroundDrawable(dw);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void getShareBitmap() {
        // The URL comes from the user id, and only onResourceReady is overridden, so a failed load
        // leaves shareBitmap unset.
        String avatarUrl = MediaUtils.getMd5Url(userId);
        Glide.with(context).load(avatarUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                shareBitmap = bitmap;
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.miaomiao_share:
                UFTrack.StreamShare(context, "miaomiao");
                showMsg(context.getResources().getString(R.string.sharing_to_miaomiao));
                // The in-app share posts only the activity id, and its outcome arrives at this
                // object's onSuccessResponse, onFailResponse or onExceptionResponse.
                FormEncodingBuilder builder = new FormEncodingBuilder().add("activity_id", activityId);
                PostRequest shareRequest = new PostRequest("v1/stream_share_notification", builder, 0, this);
                shareRequest.enqueue(context);
                break;
            case R.id.wechat_share:
                // Both buttons go through shareToWeChat and differ only in the shareTo value
                // passed on: 0 here and 1 for the moment button.
                shareToWeChat(0);
                break;
            case R.id.moment_share:

                shareToWeChat(1);
                break;
            case R.id.weibo_share:
                // Only onShareSuccess is handled, so this target dismisses the window only after a
                // successful share.
                WeiBoUtil.getInstance((Activity) context).viewerShareLive(shareBitmap, activityId, nickName, description, new WeiBoUtil.WeiBoLiveShareListener() {
                    @Override
                    public void onShareSuccess() {
                        if (needSendWS) {
                            sendWebSocketMsg();
                        }
                        dismiss();
                    }
                });
                break;
            case R.id.cancel_share:
                dismiss();
                break;
        }
    }

    private void showMsg(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    private void shareToWeChat(final int shareTo) {
        WeChatUtil.getInstance(context).viewerShareLive(shareBitmap, activityId, nickName, description, shareTo, new WeChatUtil.WeChatShareListener() {
            @Override
            public void shareDone(boolean isSuccess) {
                // The window closes whether or not the share worked, but the socket announcement
                // is sent only on success.
                if (isSuccess) {
                    if (needSendWS) {
                        sendWebSocketMsg();
                    }
                }
                dismiss();
            }
        });
    }

    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
        // A successful in-app share optionally announces itself, then closes the window and
        // confirms with a toast.
        if (needSendWS) {
            sendWebSocketMsg();
        }

        dismiss();
        showMsg(context.getResources().getString(R.string.share_to_miaomiao_success));
    }

    @Override
    public void onFailResponse(String failMsg, int statusCode, int requestCode) {
        // The status code is prepended to the formatted failure text, for example 500 followed by
        // the message, and the window stays open.
        showMsg(statusCode + context.getResources().getString(R.string.share_fail, failMsg));
    }

    @Override
    public void onExceptionResponse(String exceptionMsg, int requestCode) {
        showMsg(context.getResources().getString(R.string.share_fail, exceptionMsg));
    }

    public void setNeedSendWS(boolean needSendWS) {
        this.needSendWS = needSendWS;
    }

    private void sendWebSocketMsg() {
        // The sender comes from stored preferences, not from the constructor's userId and
        // nickName; the local nickName shadows the field. Nothing is sent unless both stored
        // values are present.
        String user_id = ShareedPreferenceUtils.getUserId(context);
        String nickName = ShareedPreferenceUtils.getUserNickname(context);
        if (!TextUtils.isEmpty(user_id) && !TextUtils.isEmpty(nickName)) {
            try {
                JSONObject json = new JSONObject();
                json.put("t", "9"); // type
                json.put("u", user_id); // userId
                json.put("n", nickName); // user nickname
                json.put("a", activityId); // activity
                json.put("ac", "s"); // action
                json.put("p", context.getResources().getString(R.string.user_shared_stream)); // payload
                // The text is handed to WebSocketServiceApi, and a JSON error is only logged.
                WebSocketServiceApi.startSendTextMsg(context, String.valueOf(json.toString()));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
