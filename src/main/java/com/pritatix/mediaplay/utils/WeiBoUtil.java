/*
 * Signs the user in with Weibo and posts app and live-stream shares to the user's timeline. A
 * single instance comes from getInstance, which rebinds it to the current activity. Each public
 * action records its request kind in type, builds a fresh SsoHandler, and then either refreshes
 * the stored refresh token or runs the interactive authorize flow. The token that arrives is
 * saved; if type is a share, shareToWeiBo posts the prepared message, reports it, and ends in
 * release(), which clears the per-request state. The host activity must forward onActivityResult
 * to authorizeCallBack for the authorize flow to finish.
 */
package com.pritatix.mediaplay.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.openapi.RefreshTokenApi;
import com.sina.weibo.sdk.net.openapi.ShareWeiboApi;
import com.squareup.okhttp.FormEncodingBuilder;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiBoUtil {
    /**
     * Request kinds stored in type. The token callbacks read type to decide whether to hand the
     * token to an auth listener or to post a share; 0 means no request is active.
     */
    private static final int OAUTH = 1;
    private static final int SHARE_APP = 2;
    private static final int SHARE_LIVE = 3;

    private static final String WEIBO_APP_ID = "YOUR_WEIBO_APP_ID";
    private static final String WEIBO_REDIRECT_URI = "http://devel.app.example/api/v1/oauth/weibo";
    private static final String WEIBO_SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog,invitation_write";

    private static final String WEIBO_SHARE_LINK = "http://api.app.example/b/";

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile WeiBoUtil instance = null;

    private String myName;

    private String shareCode;

    private SsoHandler ssoHandler;

    private Activity mActivity;

    private WeiBoLiveShareListener liveShareListener;

    private int type = 0;
    /**
     * Variant picked for each share. It selects the message string, is appended as the s query
     * parameter, and is sent by trackShare.
     */
    private int sampleId = 0;
    private String shareMsg;
    private Bitmap shareBitmap;
    /**
     * Set when a share starts and cleared only in release(). While it is set, any further share
     * call returns at once and is ignored.
     */
    private boolean isSharing = false;

    private WeiBoUtil(Activity activity) {
    }

    /**
     * The nickname and share code are read on every call, so a later sign-in, rename or share code
     * is seen.
     */
    public static WeiBoUtil getInstance(Activity activity) {
        if (instance == null) {
            synchronized (WeiBoUtil.class) {
                if (instance == null)
                    instance = new WeiBoUtil(activity);
            }
        }
        // The activity must be rebound on every call because release() sets mActivity to null
        // after each request, so getInstance has to run again before the next action.
        instance.mActivity = activity;
        instance.myName = ShareedPreferenceUtils.getUserNickname(activity.getApplicationContext());
        instance.shareCode = ShareedPreferenceUtils.getShareCode(activity.getApplicationContext());
        return instance;
    }

    private void showMsg(String msg) {
        ToastUtils.getInstance(mActivity).showToast(msg);
    }

    private void createSsoHandler() {
        AuthInfo authInfo = new AuthInfo(mActivity, WEIBO_APP_ID, WEIBO_REDIRECT_URI, WEIBO_SCOPE);
        ssoHandler = new SsoHandler(mActivity, authInfo);
    }

    /**
     * Passes the activity result to the SSO handler so the authorize callbacks fire; it does
     * nothing once release() has dropped the handler.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Always runs the full authorize flow rather than a refresh, so the listener receives a fresh
     * access token and uid.
     */
    public void oAuth(WeiBoAuthListener listener) {
        type = OAUTH;
        createSsoHandler();
        getWeiBoToken(listener);
    }

    public void shareApp() {
        if (isSharing)
            return;
        isSharing = true;
        type = SHARE_APP;
        // A bitmap is always set on this path, so shareToWeiBo takes the image upload branch.
        shareBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.miaomiao_launcher);
        sampleId = new Random().nextInt(5) + 50;//微博分享点50-54
        // For sampleId 52 and share code abc, shareUrl is WEIBO_SHARE_LINK followed by abc?s=52,
        // and the switch picks the third app-share string.
        String shareUrl = WEIBO_SHARE_LINK + shareCode + "?s=" + sampleId;
        switch (sampleId) {
            case 50:
                shareMsg = mActivity.getResources().getString(R.string.weibo_app_share_1, shareUrl);
                break;
            case 51:
                shareMsg = mActivity.getResources().getString(R.string.weibo_app_share_2, shareUrl);
                break;
            case 52:
                shareMsg = mActivity.getResources().getString(R.string.weibo_app_share_3, shareUrl);
                break;
            case 53:
                shareMsg = mActivity.getResources().getString(R.string.weibo_app_share_4, shareUrl);
                break;
            case 54:
                shareMsg = mActivity.getResources().getString(R.string.weibo_app_share_5, shareUrl);
                break;
        }
        createSsoHandler();
        refreshToken();
    }

    /**
     * Does not set type. When nothing is in progress type is 0, so the refreshed token is only
     * stored and nothing is posted.
     */
    public void updateToken() {
        createSsoHandler();
        refreshToken();
    }

    public void anchorShareLive(Bitmap shareBitmap, String liveActivityId, String content) {
        if (isSharing)
            return;
        isSharing = true;
        type = SHARE_LIVE;
        this.shareBitmap = shareBitmap;
        sampleId = new Random().nextInt(4) + 41;//微博分享点41-44
        String shareUrl = WEIBO_SHARE_LINK + shareCode + "?aid=" + liveActivityId + "&s=" + sampleId;
        // Variants 42 and 44 also insert the sharer's nickname, which getInstance read from
        // preferences.
        switch (sampleId) {
            case 41:
                shareMsg = mActivity.getResources().getString(R.string.weibo_anchor_live_share_1, shareUrl);
                break;
            case 42:
                shareMsg = mActivity.getResources().getString(R.string.weibo_anchor_live_share_2,
                        new String(Character.toChars(0x25B6)), myName, shareUrl);//代表三角形
                break;
            case 43:
                shareMsg = mActivity.getResources().getString(R.string.weibo_anchor_live_share_3, shareUrl);
                break;
            case 44:
                shareMsg = mActivity.getResources().getString(R.string.weibo_anchor_live_share_4, myName, content, shareUrl);
                break;
        }
        createSsoHandler();
        refreshToken();
    }

    /**
     * Unlike the anchor path, this stores a listener that is called only after a successful post.
     * The myName parameter shadows the field: this.myName is the nickname read in getInstance, and
     * plain myName is the caller's value.
     */
    public void viewerShareLive(Bitmap shareBitmap, String liveActivityId,
                                String myName, String content, WeiBoLiveShareListener listener) {
        if (isSharing)
            return;
        isSharing = true;
        type = SHARE_LIVE;
        this.shareBitmap = shareBitmap;
        liveShareListener = listener;
        sampleId = new Random().nextInt(5) + 45;//微博分享点45-49
        String shareUrl = WEIBO_SHARE_LINK + shareCode + "?aid=" + liveActivityId + "&s=" + sampleId;
        switch (sampleId) {
            case 45:
                shareMsg = mActivity.getResources().getString(R.string.weibo_viewer_live_share_1, this.myName, myName, shareUrl);
                break;
            case 46:
                shareMsg = mActivity.getResources().getString(R.string.weibo_viewer_live_share_2, content, shareUrl);
                break;
            case 47:
                shareMsg = mActivity.getResources().getString(R.string.weibo_viewer_live_share_3, this.myName, myName, content, shareUrl);
                break;
            case 48:
                shareMsg = mActivity.getResources().getString(R.string.weibo_viewer_live_share_4, this.myName, content, shareUrl);
                break;
            case 49:
                shareMsg = mActivity.getResources().getString(R.string.weibo_viewer_live_share_5, this.myName, myName, shareUrl);
                break;
        }
        createSsoHandler();
        refreshToken();
    }

    /**
     * Prefers exchanging the stored refresh token for a new access token, and falls back to the
     * interactive authorize flow when none is stored. The progress toast is shown only for shares.
     */
    private void refreshToken() {
        if (type == SHARE_APP || type == SHARE_LIVE) {
            showMsg(mActivity.getResources().getString(R.string.sharing_to_weibo));
        }
        String refreshToken = ShareedPreferenceUtils.getRefreshToken(mActivity);
        if (TextUtils.isEmpty(refreshToken)) {
            getWeiBoToken(null);
        } else {
            RefreshTokenApi refreshTokenApi = RefreshTokenApi.create(mActivity);
            refreshTokenApi.refreshToken(WEIBO_APP_ID, refreshToken, new RequestListener() {
                @Override
                public void onComplete(String s) {
                    Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(s);
                    String accessToken = token.getToken();
                    String refreshToken = token.getRefreshToken();
                    // The new refresh token replaces the old one so that the next call can refresh
                    // again.
                    ShareedPreferenceUtils.setRefreshToken(mActivity, refreshToken);
                    if (type == SHARE_APP || type == SHARE_LIVE) {
                        shareToWeiBo(accessToken);
                    }
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    try {
                        JSONObject error = new JSONObject(e.getMessage());
                        int errorCode = error.getInt("error_code");
                        // These two error codes trigger a full re-authorization. Any other code
                        // shows the error and ends the request, and so does an error message that
                        // is not JSON.
                        if (errorCode == 21325 || errorCode == 21327) {
                            getWeiBoToken(null);
                        } else {
                            showMsg(e.toString());
                            release();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        release();
                    }
                }
            });
        }
    }

    /**
     * Posts shareMsg with the given access token, as an image upload when a bitmap is set and as a
     * text-only update otherwise.
     */
    private void shareToWeiBo(String token) {
        ShareWeiboApi shareWeiboApi = ShareWeiboApi.create(mActivity, WEIBO_APP_ID, token);
        RequestListener listener = new RequestListener() {
            @Override
            public void onComplete(String s) {
                switch (type) {
                    case SHARE_APP:
                        UFTrack.APPShare(mActivity, "weibo");
                        break;
                    case SHARE_LIVE:
                        UFTrack.StreamShare(mActivity, "weibo");
                        break;
                }
                // trackShare and the listener read sampleId, shareCode, mActivity and
                // liveShareListener, so they must run before release() clears those fields.
                trackShare();
                showMsg(mActivity.getResources().getString(R.string.share_to_weibo_success));
                if (liveShareListener != null)
                    liveShareListener.onShareSuccess();
                release();
            }

            @Override
            public void onWeiboException(WeiboException e) {
                showMsg(mActivity.getResources().getString(R.string.share_fail, e.toString()));
                release();
            }
        };
        if (shareBitmap == null) {
            shareWeiboApi.update(shareMsg, null, null, listener);
        } else {
            shareWeiboApi.upload(shareMsg, shareBitmap, null, null, listener);
        }
    }

    /**
     * Starts SSO through ssoHandler, so createSsoHandler must have run first. The result arrives
     * only after authorizeCallBack is forwarded from the activity.
     */
    private void getWeiBoToken(final WeiBoAuthListener listener) {
        ssoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle bundle) {
                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);
                String refreshToken = token.getRefreshToken();
                String accessToken = token.getToken();
                ShareedPreferenceUtils.setRefreshToken(mActivity, refreshToken);
                // For sign-in, state is released before the listener runs. That sets type to 0, so
                // the share branch below is skipped.
                if (type == OAUTH && listener != null) {
                    release();
                    listener.onAuthSuccess(accessToken, token.getUid());
                }
                if (type == SHARE_APP || type == SHARE_LIVE) {
                    shareToWeiBo(accessToken);
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                showMsg(e.toString());
                release();
            }

            @Override
            public void onCancel() {
                release();
            }
        });
    }

    /**
     * Called when a share or sign-in finishes and on errors and cancel. It re-enables sharing and
     * drops the activity, bitmap and listener references.
     */
    private void release() {
        mActivity = null;
        ssoHandler = null;
        liveShareListener = null;
        shareMsg = null;
        shareBitmap = null;
        type = 0;
        sampleId = 0;
        isSharing = false;
    }

    /**
     * Posts a share_send event carrying the variant number and share code; all responses are
     * ignored.
     */
    private void trackShare() {
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder()
                .add("sample_id", String.valueOf(sampleId))
                .add("event_type", "share_send")
                .add("code", shareCode)
                .add("source", "b");
        PostRequest request = new PostRequest("v1/track_event", formEncodingBuilder, 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject, String s, int i) throws JSONException {

            }

            @Override
            public void onFailResponse(String s, int i, int i1) {

            }

            @Override
            public void onExceptionResponse(String s, int i) {

            }
        });
        request.enqueue(mActivity);
    }

    public interface WeiBoAuthListener {
        void onAuthSuccess(String access_token, String uid);
    }

    public interface WeiBoLiveShareListener {
        void onShareSuccess();
    }
}
