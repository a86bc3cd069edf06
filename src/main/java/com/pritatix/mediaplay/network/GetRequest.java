/*
 * Builds and runs one asynchronous HTTP GET against the fixed API base plus a relative path, and
 * reports the outcome to a ResponseListener on the main thread. Callers add query parameters and
 * then call enqueue, which checks connectivity, attaches the stored cookie and user agent, and
 * hands the request to the shared OkHttp client with this object as callback. OkHttp then calls
 * onFailure or onResponse on a background thread; those methods record the result in fields and
 * post a runnable that reads them on the main thread.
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
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRequest implements Callback {
   
    private String url;
    private ResponseListener listener;
    private int requestCode;
    private Handler handler;
    private String responseMsg;
    private int status;
    private Call call;
    /**
     * First holds the stored cookie sent with the request, then is overwritten with the response's
     * Set-Cookie value, which is what the listener receives.
     */
    private String cookie;
    private JSONObject jsonObject;
    /**
     * Backed by a HashMap, so each key holds one value and the query order follows hash order, not
     * insertion order.
     */
    private Map<String, String> params;


    public GetRequest(String url, int requestCode, ResponseListener listener) {
        this.url ="https://api.liveshow.example/api/"+url;
        this.requestCode = requestCode;
        this.listener = listener;
        this.params = new HashMap<>();
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void addParam(String key, String value) {
        this.params.put(key, value);
    }

    public void replaceParam(String key, String value) {
        this.params.remove(key);
        this.params.put(key, value);
    }

    public void removeParam(String key) {
        this.params.remove(key);
    }

    /**
     * Builds the query string with "?" before the first pair and "&" before each later one, or
     * returns "" when there are no params. Values are URL-encoded as UTF-8 and keys are appended
     * as given. For example, {q="a b", n=null} yields "?q=a+b&n=null" or the two pairs swapped,
     * because String.valueOf turns a null value into "null".
     */
    private String getParams() {
        String key;
        String value;
        StringBuffer sb = null;
        // The loop's update clause appends value, so it runs after the body has replaced value
        // with its encoded form.
        for (Iterator<String> iterator = this.params.keySet().iterator(); iterator.hasNext(); sb.append(value)) {
            key = iterator.next();
            value = this.params.get(key);
            if (sb == null) {
                sb = new StringBuffer();
                sb.append("?");
            } else {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            try {
                value = URLEncoder.encode(String.valueOf(value), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (sb != null) {
            return sb.toString();
        }
        return "";
    }

    public void enqueue(Context context) {
        // When offline, the listener is called at once on the caller's thread and no call is
        // created, so call stays null and Cancel does nothing.
        if (!MediaUtils.checkNetwork(context)) {
            this.listener.onExceptionResponse(context.getResources().getString(R.string.offline_no_login_notify_prompt), this.requestCode);
            return;
        }
        // Captured here because OkHttp invokes the callbacks on its own threads; every later
        // listener call is posted through this handler to the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        Request.Builder requestBuilder = new Request.Builder();
        if (this.params.size() > 0) {
            requestBuilder.url(this.url + getParams());
        } else {
            requestBuilder.url(this.url);
        }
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

    /** Cancels the call; an answer already on its way to the main thread is dropped too. */
    public void Cancel() {
        if (this.call != null && !this.call.isCanceled()) {
            this.call.cancel();
        }
    }

    public void onFailure(Request request, IOException e) {
        this.responseMsg = e.toString();
        this.handler.post(new Runnable() {
            public void run() {
                if (GetRequest.this.call.isCanceled()) return;
                GetRequest.this.listener.onExceptionResponse(GetRequest.this.responseMsg, GetRequest.this.requestCode);
            }
        });
    }

    public void onResponse(Response response) throws IOException {
        // Success needs two levels: the HTTP code decides this branch, and then the JSON body's
        // status field must be 200.
        if (response.isSuccessful()) {
            try {
                this.responseMsg = response.body().string();
                this.jsonObject = new JSONObject(this.responseMsg);
                // A body that is not JSON or lacks an integer status throws JSONException and
                // takes the exception path below.
                this.status = this.jsonObject.getInt("status");
                if (200 == this.status) {
                    this.cookie = response.header("Set-Cookie");
                    this.handler.post(new Runnable() {
                        public void run() {
                            if (GetRequest.this.call.isCanceled()) return;
                            try {
                                GetRequest.this.listener.onSuccessResponse(GetRequest.this.jsonObject, GetRequest.this.cookie, GetRequest.this.requestCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // Without a message field, responseMsg keeps the whole body text; for example,
                    // {"status":401} is passed on as that full string with status 401.
                    if (this.jsonObject.has("message")) {
                        this.responseMsg = this.jsonObject.getString("message");
                    }
                    this.handler.post(new Runnable() {
                        public void run() {
                            if (GetRequest.this.call.isCanceled()) return;
                            GetRequest.this.listener.onFailResponse(GetRequest.this.responseMsg, GetRequest.this.status, GetRequest.this.requestCode);
                        }
                    });
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
                this.responseMsg = e2.toString();
                this.handler.post(new Runnable() {
                    public void run() {
                        if (GetRequest.this.call.isCanceled()) return;
                        GetRequest.this.listener.onExceptionResponse(GetRequest.this.responseMsg, GetRequest.this.requestCode);
                    }
                });
            }
        } else {
            // Here status is the HTTP code, such as 404, rather than the body's status field.
            this.status = response.code();
            this.responseMsg = response.message();
            this.handler.post(new Runnable() {
                public void run() {
                    GetRequest.this.listener.onFailResponse(GetRequest.this.responseMsg, GetRequest.this.status, GetRequest.this.requestCode);
                }
            });
        }
        // Skipped if reading the body throws IOException, since that propagates out of onResponse.
        response.body().close();
    }
}
