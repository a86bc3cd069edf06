/*
 * Runs one asynchronous form POST against the fixed API base plus a relative path and reports the
 * result to a ResponseListener on the main thread. The caller fills a FormEncodingBuilder, and
 * enqueue builds the form body from it, adds the stored cookie and user agent, and queues the call
 * on the shared OkHttp client. Results are sorted as in GetRequest: an HTTP error, a JSON status
 * other than 200, a parse error or a network error each map to one listener method.
 */
package com.pritatix.mediaplay.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pritatix.mediaplay.MediaPlayer;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PostRequest implements Callback {

    private String url;
    /**
     * Built into the request body only when enqueue runs, so fields added to it before then are
     * included.
     */
    private FormEncodingBuilder builder;
    private ResponseListener listener;
    private int requestCode;
    private Handler handler;
    private String responseMsg;
    private int status;
    private Call call;
    private String cookie;
    private JSONObject jsonObject;


    public PostRequest(String url, FormEncodingBuilder formEncodingBuilder, int requestCode, ResponseListener listener) {
        this.url = "https://api.liveshow.example/api/"+url;

        this.builder = formEncodingBuilder;
        this.requestCode = requestCode;
        this.listener = listener;
    }

    public void enqueue(Context context) {
        // When offline, the listener is called synchronously on the caller's thread and no call is
        // made, leaving call null.
        if (!MediaUtils.checkNetwork(context)) {
            this.listener.onExceptionResponse(context.getResources().getString(R.string.offline_no_login_notify_prompt), this.requestCode);
            return;
        }
        // Listener calls from OkHttp's background callbacks are posted through this main-looper
        // handler.
        this.handler = new Handler(Looper.getMainLooper());
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(this.url).post(this.builder.build());
        this.cookie = ShareedPreferenceUtils.getLocalCookie(context);
        if (!TextUtils.isEmpty(this.cookie)) {
            requestBuilder.addHeader("Cookie", this.cookie);
        }
        String userAgent = ShareedPreferenceUtils.getUserAgent(context);
        if (!TextUtils.isEmpty(userAgent)) {
            requestBuilder.addHeader("User-Agent", userAgent);
        }
        Request request = requestBuilder.build();
        this.call = MediaPlayer.getHttpClient().newCall(request);
        this.call.enqueue(this);
    }

    /**
     * Stops the underlying call only; the runnables in this class do not check isCanceled, so one
     * already posted still reaches the listener.
     */
    public void Cancel() {
        if (this.call != null && !this.call.isCanceled()) {
            this.call.cancel();
        }
    }

    public void onFailure(Request request, IOException e) {
        this.responseMsg = e.toString();
        this.handler.post(new Runnable() {
            public void run() {
                PostRequest.this.listener.onExceptionResponse(PostRequest.this.responseMsg, PostRequest.this.requestCode);
            }
        });
    }

    public void onResponse(Response response) throws IOException {
        if (response.isSuccessful()) {
            try {
                this.responseMsg = response.body().string();
                this.jsonObject = new JSONObject(this.responseMsg);
                // The body's own status field, not the HTTP code, decides success; a missing or
                // non-integer status throws JSONException.
                this.status = this.jsonObject.getInt("status");
                if (200 == this.status) {
                    // May be null when the response has no Set-Cookie header; it replaces the
                    // cookie that was sent with the request.
                    this.cookie = response.header("Set-Cookie");
                    this.handler.post(new Runnable() {
                        public void run() {
                            try {
                                PostRequest.this.listener.onSuccessResponse(PostRequest.this.jsonObject, PostRequest.this.cookie, PostRequest.this.requestCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // Without a message field, the full body text is reported as the error
                    // message.
                    if (this.jsonObject.has("message")) {
                        this.responseMsg = this.jsonObject.getString("message");
                    }
                    this.handler.post(new Runnable() {
                        public void run() {
                            PostRequest.this.listener.onFailResponse(PostRequest.this.responseMsg, PostRequest.this.status, PostRequest.this.requestCode);
                        }
                    });
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
                this.responseMsg = e2.toString();
                this.handler.post(new Runnable() {
                    public void run() {
                        PostRequest.this.listener.onExceptionResponse(PostRequest.this.responseMsg, PostRequest.this.requestCode);
                    }
                });
            }
        } else {
            // For a non-2xx HTTP response, the HTTP code and its reason phrase go to
            // onFailResponse.
            this.status = response.code();
            this.responseMsg = response.message();
            this.handler.post(new Runnable() {
                public void run() {
                    PostRequest.this.listener.onFailResponse(PostRequest.this.responseMsg, PostRequest.this.status, PostRequest.this.requestCode);
                }
            });
        }
        // Skipped if reading the body throws IOException, since that propagates out of onResponse.
        response.body().close();
    }
}
