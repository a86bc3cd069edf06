/*
 * Wraps the WeChat SDK in one process-wide instance that starts login authorization, payment and
 * web-page link shares, and receives their results. Each share method checks WeChat through
 * WeChatEnabled and writes the scene, kind, thumbnail, title, description, sample id and link into
 * instance fields. It then calls shareToWeChat, which builds the request from those fields.
 * Results come back through shareDone, getCodeSuccess and paySuccess, which other code calls.
 * shareDone reports the share to the backend and to UFTrack, calls the listener and clears the
 * share fields. Because that state is shared, a share started before shareDone overwrites the
 * pending one.
 */
package com.pritatix.mediaplay.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.WeChatPayInfo;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.squareup.okhttp.FormEncodingBuilder;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatUtil {

    /**
     * Used to create the API object, to register the app, and as appId on pay requests.
     */
    private static final String WECHAT_APP_ID = "WECHAT_APP_ID_PLACEHOLDER";

    private final Context context;
    /**
     * volatile, so the double-checked lock in getInstance publishes a fully built object to other
     * threads.
     */
    private static volatile WeChatUtil instance = null;
    /**
     * Replaced by WeChatEnabled on every check. pay sends through whichever object the last check
     * created, so it needs an earlier successful check such as supportPay.
     */
    private IWXAPI iwxapi;

    /**
     * Each listener is held until its result arrives; a new request replaces one that is still
     * waiting.
     */
    private WeChatShareListener shareListener;
    private WeChatAuthListener authListener;
    private WeChatPayListener payListener;

    /**
     * Kinds of share stored in type, so that shareDone can choose between UFTrack.APPShare and
     * UFTrack.StreamShare.
     */
    private static final int SHARE_APP = 1;
    private static final int SHARE_LIVE = 2;

    // 0 - 分享到单聊, 1 - 分享到朋友圈 2 - 分享到收藏
    private int scene = 0;

    private static final String WECHAT_SHARE_LINK = "http://api.app.example/w/";
    /**
     * Length in pixels of the longer side of the thumbnail that shareToWeChat attaches.
     */
    private static final int WECHAT_THUMBNAIL_SIZE = 150;

    /**
     * Refreshed by getInstance and placed in every share link and in the trackShare request.
     */
    private String shareCode;

    private String myName;

    /**
     * Index of the chosen wording variant, sent as s in the link and as sample_id when tracking;
     * it returns to 0 after shareDone.
     */
    private int sampleId = 0;

    /**
     * Share kind; unlike the other share fields, shareDone never resets it.
     */
    private int type;
    private Bitmap shareBitmap;
    private String shareLink;
    private String shareTitle;
    private String shareDescription;

    /**
     * Keeps the application context, so the singleton holds no Activity.
     */
    private WeChatUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the context from the first call is used, and later contexts are ignored. The nickname
     * and share code are read on every call, so a later sign-in, rename or share code is seen.
     */
    public static WeChatUtil getInstance(Context context) {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each building an instance.
        if (instance == null) {
            synchronized (WeChatUtil.class) {
                if (instance == null) {
                    instance = new WeChatUtil(context);
                }
            }
        }
        instance.myName = ShareedPreferenceUtils.getUserNickname(instance.context);
        instance.shareCode = ShareedPreferenceUtils.getShareCode(instance.context);
        return instance;
    }

    private void showMsg(String string) {
        ToastUtils.getInstance(context).showToast(string);
    }

    // 检查微信是否已安装且版本可用，可用时注册应用
    private boolean WeChatEnabled() {
        // Runs on every oAuth, supportPay and share call. If either check fails, it shows a toast
        // and returns false; registerApp is reached only when both pass.
        iwxapi = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, true);

        if (!iwxapi.isWXAppInstalled()) {
            showMsg(context.getResources().getString(R.string.install_wechat_toast));
            return false;
        }
        if (!iwxapi.isWXAppSupportAPI()) {
            showMsg(context.getResources().getString(R.string.update_wechat_toast));
            return false;
        }
        iwxapi.registerApp(WECHAT_APP_ID);
        return true;
    }

    /**
     * The listener is stored only when WeChat is usable, so a failed check leaves any earlier
     * listener in place and never calls the new one.
     */
    public void oAuth(WeChatAuthListener listener) {
        if (WeChatEnabled()) {
            this.authListener = listener;
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // The resulting code arrives later through getCodeSuccess.
            iwxapi.sendReq(req);
        }
    }

    /**
     * Shows a toast and returns false if WeChat is missing or outdated, or if it reports an API
     * level below the fixed minimum checked here.
     */
    public boolean supportPay() {
        boolean result = false;
        if (WeChatEnabled()) {
            // 判断当前微信的版本是否支持微信支付
            if (iwxapi.getWXAppSupportAPI()
                    < 570425345) {
                showMsg(context.getResources().getString(R.string.not_support_wechat_pay));
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Performs no WeChat check of its own. The listener is stored before sending, and paySuccess
     * fires it once.
     */
    public void pay(WeChatPayInfo payInfo, WeChatPayListener payListener) {
        this.payListener = payListener;
        PayReq request = new PayReq();

        request.appId = WECHAT_APP_ID;
        request.partnerId = payInfo.getPartnerid();
        request.prepayId = payInfo.getPrepayid();
        // Fixed package value for the pay request; the other fields are copied from payInfo
        // unchanged.
        request.packageValue = "Sign=WXPay";
        request.nonceStr = payInfo.getNoncestr();
        request.timeStamp = payInfo.getTimestamp();
        request.sign = payInfo.getSign();
        iwxapi.sendReq(request);
    }

    /**
     * Sets no listener of its own, so shareDone calls only a listener left by an earlier share, if
     * any.
     */
    public void shareApp(int scene) {
        if (WeChatEnabled()) {
            this.scene = scene;
            this.type = SHARE_APP;

            this.shareBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.miaomiao_launcher);
            Random generator = new Random();
            // This local type shadows the field: it holds the wording index 0 to 4, while the
            // field keeps SHARE_APP.
            int type = generator.nextInt(5);
            String shareMsg = "";
            switch (type) {
                case 0:
                    shareMsg = context.getResources().getString(R.string.wechat_app_share_1);
                    break;
                case 1:
                    shareMsg = context.getResources().getString(R.string.wechat_app_share_2);
                    break;
                case 2:
                    shareMsg = context.getResources().getString(R.string.wechat_app_share_3);
                    break;
                case 3:
                    shareMsg = context.getResources().getString(R.string.wechat_app_share_4);
                    break;
                case 4:
                    shareMsg = context.getResources().getString(R.string.wechat_app_share_5);
                    break;
            }

            // Scene 0 puts a fixed title over the message as description, with sampleId 36 to 40.
            // Scene 1 uses the message as title, with sampleId 31 to 35; for example, index 2
            // gives 38 or 33. Other scenes set neither, so sampleId keeps its value, which is 0
            // after shareDone.
            if (scene == 0) {
                this.sampleId = 36 + type;
                this.shareTitle = context.getResources().getString(R.string.stream_share_title);
                this.shareDescription = shareMsg;
            }
            if (scene == 1) {
                this.sampleId = 31 + type;
                this.shareTitle = shareMsg;
            }
            // For example, sampleId 38 gives the base link, then the share code, then ?s=38.
            this.shareLink = WECHAT_SHARE_LINK + shareCode + "?s=" + sampleId;

            shareToWeChat();
        }
    }

    /**
     * Scene 0 picks one of four title and description pairs, with sampleId 17 to 20. Scene 1 picks
     * one of six titles with no description, with sampleId 11 to 16. Other scenes leave title,
     * description and sampleId as they were.
     */
    public void anchorShareLive(Bitmap bitmap, String activityId,
                                String streamTitle, int scene, WeChatShareListener listener) {
        if (WeChatEnabled()) {
            this.scene = scene;
            this.type = SHARE_LIVE;
            this.shareListener = listener;
            this.shareBitmap = bitmap;

            Random generator = new Random();
            if (scene == 0) {
                int type = generator.nextInt(4);
                this.sampleId = 17 + type;
                switch (type) {
                    case 0:
                        this.shareTitle = context.getResources().getString(R.string.session_live_share_title_1, myName);
                        this.shareDescription =
                                context.getResources().getString(R.string.session_anchor_live_share_1);
                        break;
                    case 1:
                        // A one-character string built from a code point is passed as the first
                        // format argument, ahead of the nickname.
                        this.shareTitle = context.getResources().getString(R.string.session_live_share_title_2, new String(Character.toChars(0x25B6)), myName);
                        this.shareDescription =
                                context.getResources().getString(R.string.session_anchor_live_share_2, myName);
                        break;
                    case 2:
                        this.shareTitle = context.getResources().getString(R.string.session_live_share_title_1, myName);
                        this.shareDescription =
                                context.getResources().getString(R.string.session_anchor_live_share_3);
                        break;
                    case 3:
                        this.shareTitle = context.getResources().getString(R.string.session_live_share_title_3, myName);
                        this.shareDescription =
                                context.getResources().getString(R.string.session_anchor_live_share_4, myName, streamTitle);
                        break;
                    default:
                        break;
                }
            }

            if (scene == 1) {
                int type = generator.nextInt(6);
                this.sampleId = 11 + type;
                switch (type) {
                    case 0:
                        this.shareTitle =
                                context.getResources().getString(R.string.time_line_anchor_live_share_1, myName, streamTitle);
                        break;
                    case 1:
                        this.shareTitle = context.getResources().getString(R.string.time_line_anchor_live_share_2, myName);
                        break;
                    case 2:
                        this.shareTitle = context.getResources().getString(R.string.time_line_anchor_live_share_3, myName);
                        break;
                    case 3:
                        this.shareTitle = context.getResources().getString(R.string.time_line_anchor_live_share_4, new String(Character.toChars(0x25B6)), myName);
                        break;
                    case 4:
                        this.shareTitle = context.getResources().getString(R.string.time_line_anchor_live_share_5);
                        break;
                    case 5:
                        this.shareTitle = context.getResources().getString(R.string.time_line_anchor_live_share_6);
                        break;
                }
            }
            // The activity id goes in as aid before s; for example, scene 1 with index 2 ends in
            // aid=<id>&s=13.
            this.shareLink = WECHAT_SHARE_LINK + shareCode + "?aid=" + activityId + "&s=" + sampleId;

            shareToWeChat();
        }
    }

    /**
     * Five wordings laid out as in shareApp: scene 0 gives sampleId 26 to 30 with a fixed title
     * and the wording as description, and scene 1 gives 21 to 25 with the wording as title.
     */
    public void viewerShareLive(Bitmap bitmap, String activityId, String anchorNickName,
                                String streamTitle, int scene, WeChatShareListener listener) {
        if (WeChatEnabled()) {
            this.scene = scene;
            this.type = SHARE_LIVE;
            this.shareListener = listener;
            this.shareBitmap = bitmap;

            Random generator = new Random();
            String shareMsg = "";
            int type = generator.nextInt(5);
            switch (type) {
                case 0:
                    shareMsg =
                            context.getResources().getString(R.string.wechat_viewer_live_share_1, myName, anchorNickName);
                    break;
                case 1:
                    shareMsg =
                            context.getResources().getString(R.string.wechat_viewer_live_share_2, streamTitle);
                    break;
                case 2:
                    shareMsg =
                            context.getResources().getString(R.string.wechat_viewer_live_share_3, myName, anchorNickName, streamTitle);
                    break;
                case 3:
                    shareMsg =
                            context.getResources().getString(R.string.wechat_viewer_live_share_4, myName, streamTitle);
                    break;
                case 4:
                    shareMsg =
                            context.getResources().getString(R.string.wechat_viewer_live_share_5, myName, anchorNickName);
                    break;
                default:
                    break;
            }
            if (scene == 0) {
                this.sampleId = 26 + type;
                this.shareTitle =
                        context.getResources().getString(R.string.stream_share_title);
                this.shareDescription = shareMsg;
            }

            if (scene == 1) {
                this.sampleId = 21 + type;
                this.shareTitle = shareMsg;
            }
            this.shareLink = WECHAT_SHARE_LINK + shareCode + "?aid=" + activityId + "&s=" + sampleId;
            shareToWeChat();
        }
    }

    /**
     * Reads every share field that the calling method filled, so it must run only after they are
     * set.
     */
    private void shareToWeChat() {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareLink;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        if (shareBitmap != null) {
            int dstWidth;
            int dstHeight;
            // Scales the longer side to 150 and keeps the aspect ratio: 600x400 gives 150x100, and
            // 300x900 gives 50x150. The int cast drops any fraction.
            if (shareBitmap.getWidth() >= shareBitmap.getHeight()) {
                dstWidth = WECHAT_THUMBNAIL_SIZE;
                dstHeight = (int) ((double) shareBitmap.getHeight() / shareBitmap.getWidth() * dstWidth);
            } else {
                dstHeight = WECHAT_THUMBNAIL_SIZE;
                dstWidth = (int) ((double) shareBitmap.getWidth() / shareBitmap.getHeight() * dstHeight);
            }
            Bitmap thumbNail = Bitmap.createScaledBitmap(shareBitmap, dstWidth, dstHeight, true);
            msg.setThumbImage(thumbNail);
        }

        // A null or empty description or title is left unset on the message.
        if (!TextUtils.isEmpty(shareDescription)) {
            msg.description = shareDescription;
        }
        if (!TextUtils.isEmpty(shareTitle)) {
            msg.title = shareTitle;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The tag is "img" when a thumbnail exists and "text" otherwise, followed by the current
        // time in milliseconds.
        req.transaction = buildTransaction(shareBitmap == null ? "text" : "img");
        req.message = msg;
        req.scene = scene;

        iwxapi.sendReq(req);
    }

    /**
     * Appends the millisecond clock to the type, or returns the clock alone when the type is null.
     */
    private String buildTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    // 分享结束后统计并回调发起分享的监听，然后清空分享状态
    public void shareDone(boolean isSuccess) {

        // Tracking runs first, while sampleId and shareCode still hold this share's values; the
        // resets below would otherwise make it send 0.
        if(isSuccess) {
            trackShare();
            switch (type) {
                case SHARE_APP:
                    // A successful share in any other scene is recorded only by trackShare.
                    if(scene == 0) {
                        UFTrack.APPShare(context, "wechat");
                    }
                    if(scene ==1) {
                        UFTrack.APPShare(context, "moments");
                    }
                    break;
                case SHARE_LIVE:
                    if(scene == 0) {
                        UFTrack.StreamShare(context, "wechat");
                    }
                    if(scene ==1) {
                        UFTrack.StreamShare(context, "moments");
                    }
                    break;
                default:
                    break;
            }
        }
        // The listener is called whether or not the share succeeded.
        if (shareListener != null) {
            shareListener.shareDone(isSuccess);
        }
        // type is not reset and keeps the last share kind.
        shareListener = null;
        shareBitmap = null;
        shareLink = null;
        shareTitle = null;
        shareDescription = null;
        scene = 0;
        sampleId = 0;
    }

    public void getCodeSuccess(String code) {
        // Fires the auth listener once and then drops it; with no pending listener, the code is
        // ignored.
        if (authListener != null) {
            authListener.getCodeSuccess(code);
            authListener = null;
        }
    }

    public void paySuccess() {
        // Same one-shot pattern as getCodeSuccess, for the listener stored by pay.
        if (payListener != null) {
            payListener.paySuccess();
            payListener = null;
        }
    }

    private void trackShare() {
        // Sends a POST to v1/track_event without waiting for a result; all three response
        // callbacks ignore the outcome.
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("sample_id", String.valueOf(sampleId))
                .add("event_type", "share_send")
                .add("code", shareCode)
                .add("source", "w");
        PostRequest postRequest = new PostRequest("v1/track_event",
                builder, 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject object, String etag, int requestCode) throws JSONException {
                return;
            }

            @Override
            public void onFailResponse(String code, int error_code, int requestCode) {
                return;
            }

            @Override
            public void onExceptionResponse(String errMsg, int requestCode) {
                return;
            }
        });
        postRequest.enqueue(this.context);
    }

    /**
     * Implemented by oAuth callers to receive the authorization code.
     */
    public interface WeChatAuthListener {
        void getCodeSuccess(String code);
    }

    /**
     * Called from shareDone with the result of an anchorShareLive or viewerShareLive share.
     */
    public interface WeChatShareListener {
        void shareDone(boolean isSuccess);
    }

    public interface WeChatPayListener {
        void paySuccess();
    }
}
