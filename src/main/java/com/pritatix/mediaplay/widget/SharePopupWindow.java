/*
 * A popup that shares a live stream through a miaomiao_share server post, a WeChat chat, WeChat
 * Moments or Weibo. The constructor inflates the layout, starts an asynchronous Glide load of the
 * user's image into shareBitmap, and requests a share code if none is stored. The share links
 * embed that code. The WeChat path sends a webpage message, with a thumbnail only if the bitmap
 * has already arrived. The Weibo path refreshes or obtains an access token, then uploads text plus
 * the bitmap. Both external paths pick one of three message variants at random and report its
 * 1-based number through TrackShareRequest.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.pritatix.mediaplay.network.request.TrackShareRequest;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.openapi.RefreshTokenApi;
import com.sina.weibo.sdk.net.openapi.ShareWeiboApi;
import com.squareup.okhttp.FormEncodingBuilder;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePopupWindow extends PopupWindow implements View.OnClickListener,
        ResponseListener {

    /**
     * This is the longest side of the WeChat thumbnail in pixels, and the other side is scaled to
     * keep the aspect ratio.
     */
    private static final int WECHAT_THUMBNAIL_SIZE = 150;
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    /**
     * Supplied by the caller and used for full Weibo authorization when no refresh token is stored
     * or the refresh fails with a token error.
     */
    private final SsoHandler ssoHandler;
    private final String activityId;
    private final String userId;
    private final String nickName;
    /**
     * Stays null until Glide delivers the image, so a share made before then goes out without it.
     */
    private Bitmap shareBitmap;
    private final Context context;

    public SharePopupWindow(Context context, String activityId, String userId, String nickName, SsoHandler ssoHandler) {
        super(context);
        this.context = context;
        this.activityId = activityId;
        this.userId = userId;
        this.nickName = nickName;
        this.ssoHandler = ssoHandler;
        initView();
        getShareBitmap();
        // The ShortCodeRequest runs in the background only when no share code is stored yet, and
        // both WeChat and Weibo links read the code at share time.
        if (TextUtils.isEmpty(ShareedPreferenceUtils.getShareCode(context))) {
            new ShortCodeRequest().enqueue(context);
        }
    }

    /**
     * All five buttons route to onClick, which tells them apart by view id.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.window_share_stream, null);
        view.findViewById(R.id.cancel_share).setOnClickListener(this);
        view.findViewById(R.id.miaomiao_share).setOnClickListener(this);
        view.findViewById(R.id.wechat_share).setOnClickListener(this);
        view.findViewById(R.id.moment_share).setOnClickListener(this);
        view.findViewById(R.id.weibo_share).setOnClickListener(this);
        setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touches can dismiss the popup because it is outside-touchable, focusable and has
        // a transparent background drawable; PopupWindow relies on having a background for that.
        this.setOutsideTouchable(true);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.take_photo_anim);
        ColorDrawable dw = new ColorDrawable(ContextCompat.getColor(context,
                android.R.color.transparent));
        this.setBackgroundDrawable(dw);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * The load is asynchronous and only assigns the field, so nothing waits for it.
     */
    private void getShareBitmap() {
        Glide.with(context)
                .load(MediaUtils.getMd5Url(userId))
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        shareBitmap = bitmap;
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The popup closes at different times per button: the miaomiao_share button on a
        // successful server response, WeChat right after sending, Weibo only after a successful
        // upload, and cancel at once.
        switch (v.getId()) {
            case R.id.miaomiao_share:
                UFTrack.StreamShare(context, "miaomiao");
                showMsg(context.getResources().getString(R.string.sharing_to_miaomiao));
                FormEncodingBuilder paramsBuilder = new FormEncodingBuilder()
                        .add("activity_id", activityId);
                PostRequest shareRequest = new PostRequest("v1/stream_share_notification", paramsBuilder, 0, this);
                shareRequest.enqueue(context);
                break;
            case R.id.wechat_share:
                UFTrack.StreamShare(context, "wechat");
                shareToWeChat(1);
                this.dismiss();
                break;
            case R.id.moment_share:
                UFTrack.StreamShare(context, "moments");
                shareToWeChat(2);
                this.dismiss();
                break;
            case R.id.weibo_share:
                UFTrack.StreamShare(context, "weibo");
                refreshWeiboToken();
                break;
            case R.id.cancel_share:
                this.dismiss();
                break;
            default:
                break;
        }
    }

    private void showMsg(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * A type of 1 targets a chat session, with a fixed title and the variant as description. Any
     * other value targets the timeline, with the variant as the title.
     */
    private void shareToWeChat(int type) {
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, true);
        //check wechat was install
        wxApi.registerApp(WECHAT_APP_ID);
        // When WeChat is missing or too old, the method returns before anything is built, so no
        // tracking event is sent.
        if (!wxApi.isWXAppInstalled()) {
            showMsg(context.getResources().getString(R.string.install_wechat_toast));
            return;
        }
        if (!wxApi.isWXAppSupportAPI())
        {
            showMsg(context.getResources().getString(R.string.update_wechat_toast));
            return;
        }

        String[] shareArray = new String[3];
        shareArray[0] = context.getResources().getString(R.string.share_stream_wechat_one, nickName);
        shareArray[1] = context.getResources().getString(R.string.share_stream_wechat_two, nickName);
        shareArray[2] = context.getResources().getString(R.string.share_stream_wechat_three, nickName);

        // The index is 0 to 2, while the link's "s" value and the tracking event use index + 1.
        // For example, index 1 yields s=2 and sample_id "2".
        int selected = new Random().nextInt(3);
        String shareMsg = shareArray[selected];

        WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = "http://api.share.example/w/" + ShareedPreferenceUtils.getShareCode(context) + "?aid=" + activityId + "&s=" + (selected+1);
        WXMediaMessage msg = new WXMediaMessage(wxWebpageObject);

        if (shareBitmap != null) {
            int cropWidth;
            int cropHeight;
            // For a 600x400 image the width becomes 150 and the height 400/600*150 = 100. For a
            // 300x600 image the height becomes 150 and the width 75. Fractions are truncated by
            // the int cast.
            if (shareBitmap.getWidth() >= shareBitmap.getHeight()) {
                cropWidth = WECHAT_THUMBNAIL_SIZE;
                cropHeight = (int) ((double) shareBitmap.getHeight() / (double) shareBitmap.getWidth() * (double) WECHAT_THUMBNAIL_SIZE);

            } else {
                cropHeight = WECHAT_THUMBNAIL_SIZE;
                cropWidth = (int) ((double) shareBitmap.getWidth() / (double) shareBitmap.getHeight() * (double) WECHAT_THUMBNAIL_SIZE);

            }
            Bitmap thumbNail = Bitmap.createScaledBitmap(shareBitmap, cropWidth, cropHeight, true);
            msg.setThumbImage(thumbNail);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The tag is "img" or "text" followed by the current milliseconds, so repeated sends get
        // distinct transaction ids.
        req.transaction = buildTransaction(shareBitmap == null ? "text" : "img");
        req.message = msg;
        if (1 == type) {
            msg.description = shareMsg;
            msg.title = context.getResources().getString(R.string.stream_share_title);
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            msg.title = shareMsg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        // 调用api接口发送数据到微信
        wxApi.sendReq(req);
        // Tracking is sent right after sendReq, without waiting for the user to finish sharing
        // inside WeChat.
        new TrackShareRequest().enqueueWeChat(context, selected + 1);
    }

    private String buildTransaction(final String type) {
        // A null type yields just the millisecond value, but callers here always pass a non-null
        // prefix.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Weibo sharing has two routes: a stored refresh token is exchanged for a new access token,
     * and with no refresh token the full SSO authorization runs. Both routes end in shareToWeibo.
     */
    private void refreshWeiboToken() {
        showMsg(context.getResources().getString(R.string.sharing_to_weibo));
        String refreshToken = ShareedPreferenceUtils.getRefreshToken(context);
        if (TextUtils.isEmpty(refreshToken)) {
            getWeiboToken();
        } else {
            RefreshTokenApi refreshTokenApi = RefreshTokenApi.create(context);
            refreshTokenApi.refreshToken(WEIBO_APP_KEY, refreshToken, new RequestListener() {
                @Override
                public void onComplete(String s) {
                    Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(s);
                    String weiboToken = newToken.getToken();
                    String weiboRefreshToken = newToken.getRefreshToken();
                    // The new refresh token replaces the stored one, so the next share can refresh
                    // again without reauthorizing.
                    ShareedPreferenceUtils.setRefreshToken(context, weiboRefreshToken);
                    shareToWeibo(weiboToken);
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    try {
                        // The exception message is parsed as JSON. If it is not JSON, the
                        // JSONException is only printed and no message reaches the user.
                        int errCode = new JSONObject(e.getMessage()).getInt("error_code");
                        // token errors: authorize again
                        if (21325 == errCode || 21327 == errCode) {
                            getWeiboToken();
                        } else {
                            showMsg(e.toString());
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                }
            });
        }
    }

    private void shareToWeibo(String weiboToken) {
        //分享至微博,设置分享文字、图片
        Random random = new Random();
        // The variant is chosen first because each template takes both the nickname and the link,
        // and the link carries the variant number.
        int selected = random.nextInt(3);
        String shareUrl = "http://api.share.example/b/" + ShareedPreferenceUtils.getShareCode(context) + "?aid=" + activityId + "&s=" + (selected+1);

        String[] shareArray = new String[3];
        shareArray[0] = context.getResources().getString(R.string.share_stream_weibo_one, nickName, shareUrl);
        shareArray[1] = context.getResources().getString(R.string.share_stream_weibo_two, nickName, shareUrl);
        shareArray[2] = context.getResources().getString(R.string.share_stream_weibo_three, nickName, shareUrl);

        String shareMsg = shareArray[selected];
        ShareWeiboApi shareWeiboApi = ShareWeiboApi.create(context, WEIBO_APP_KEY, weiboToken);
        // The popup is dismissed only on upload success, so after a failure it stays open and the
        // user can retry.
        shareWeiboApi.upload(shareMsg, shareBitmap, null, null, new RequestListener() {
            @Override
            public void onComplete(String s) {
                showMsg(context.getResources().getString(R.string.share_to_weibo_success));
                dismiss();
            }

            @Override
            public void onWeiboException(WeiboException e) {
                showMsg(context.getResources().getString(R.string.share_fail));
            }
        });
        // Tracking is queued right after the upload starts, before its outcome is known.
        new TrackShareRequest().enqueueWeiBo(context, selected + 1);
    }

    private void getWeiboToken() {
        // A successful authorization stores the refresh token for later refreshWeiboToken calls,
        // then shares with the access token. A cancel does nothing, and the popup stays open.
        ssoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle bundle) {
                String token = bundle.getString("access_token");
                String refreshToken = bundle.getString("refresh_token");
                ShareedPreferenceUtils.setRefreshToken(context, refreshToken);
                shareToWeibo(token);
            }

            @Override
            public void onWeiboException(WeiboException e) {
                showMsg(e.toString());
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * The only PostRequest in this class that uses this listener is the miaomiao_share post in
     * onClick, so these callbacks report its outcome.
     */
    @Override
    public void onSuccessResponse(JSONObject response, String code, int requestId) throws JSONException {
        this.dismiss();
        showMsg(context.getResources().getString(R.string.share_to_miaomiao_success));
    }

    @Override
    public void onFailResponse(String message, int code, int requestId) {
        // The numeric code is prepended directly to the failure text, with no separator.
        showMsg(code + context.getResources().getString(R.string.share_fail));
    }

    @Override
    public void onExceptionResponse(String message, int requestId) {
        showMsg(context.getResources().getString(R.string.share_fail));
    }

}
