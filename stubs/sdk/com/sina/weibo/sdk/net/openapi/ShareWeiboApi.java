// Stand-in for the Weibo SDK's post-a-status call; written from this app's calls: every post succeeds.
package com.sina.weibo.sdk.net.openapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.net.RequestListener;

import java.util.Random;

public class ShareWeiboApi {
    private ShareWeiboApi() {
    }

    public static ShareWeiboApi create(Context context, String appKey, String accessToken) {
        return new ShareWeiboApi();
    }

    /**
     * Content and location are ignored and nothing is posted, unlike the Weibo SDK.
     */
    public void update(String content, String lat, String lon, RequestListener listener) {
        answer(listener);
    }

    public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
        answer(listener);
    }

    private void answer(final RequestListener listener) {
        final long id = 4000000000000000L + new Random().nextInt(Integer.MAX_VALUE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete("{\"id\":" + id + ",\"idstr\":\"" + id + "\"}");
            }
        });
    }
}
