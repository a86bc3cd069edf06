// Stand-in for the Weibo SDK's token refresh call; written from this app's calls: answers a new token for the refresh token's user.
package com.sina.weibo.sdk.net.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.util.UUID;

public class RefreshTokenApi {

    private RefreshTokenApi() {
    }

    public static RefreshTokenApi create(Context context) {
        return new RefreshTokenApi();
    }

    /**
     * Unlike the Weibo SDK, nothing is sent to Weibo: the uid is read from the text before the
     * token's first dot.
     */
    public void refreshToken(String appKey, String refreshToken, final RequestListener listener) {
        int dot = refreshToken.indexOf('.');
        final String uid = dot > 0 ? refreshToken.substring(0, dot) : null;
        final String random = UUID.randomUUID().toString().replace("-", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (uid == null) {
                    // 21327: the token has expired (the app then signs in again).
                    listener.onWeiboException(new WeiboException("{\"error\":\"expired_token\",\"error_code\":21327}"));
                } else {
                    listener.onComplete("{\"access_token\":\"" + random + "\",\"refresh_token\":\"" + uid + "."
                            + random + "\",\"uid\":\"" + uid + "\",\"expires_in\":157679999}");
                }
            }
        });
    }
}
