/*
 * Uploads images plus form fields as a multipart POST and reports progress, failure and success to
 * the caller's Handler as Messages whose what is one of the three codes below. Callers add parts
 * with addFile and addParam, then call enqueue, which builds the body, so parts added later are
 * not sent. Cancel reaches the Call kept by enqueue, and OkHttp's callbacks turn the outcome into
 * a message.
 */
package com.pritatix.mediaplay.network.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pritatix.mediaplay.MediaPlayer;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.network.UploadRequestBody;
import com.pritatix.mediaplay.utils.ImageTools;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhotoRequest implements Callback {

    public static final int UPLOAD_PROGRESS = 101;
    /**
     * Failure messages carry 0 in arg1 for local or parsing errors, the server's status for a
     * rejected upload, or the HTTP code; obj holds a message string, or the response JSONObject on
     * success.
     */
    public static final int UPLOAD_FAIL = 102;
    public static final int UPLOAD_SUCCESS = 103;

    private Handler handler;
    private String url;
    private Context context;
    private MultipartBuilder builder;
    /**
     * Set when an image cannot be decoded; enqueue then returns without sending, since addFile
     * already reported the failure.
     */
    private boolean fileFailed;
    private Call call;

    public UploadPhotoRequest(Context context, String url, Handler handler) {
        this.context = context;
        this.url = "https://api.videoapp.example/api/" + url;
        this.handler = handler;

        builder = new MultipartBuilder().type(MultipartBuilder.FORM);
    }

    public void addFile(String name, String file) {
        // decodeFile returns null for a missing or undecodable file, which routes to the failure
        // branch below.
        Bitmap bitmap = BitmapFactory.decodeFile(file);
        File localFile = new File(file);
        // files outside the app's own folder are copied into the camera folder first
        if (bitmap != null && !file.contains("miaomiao")) {
            long time = System.currentTimeMillis();
            String filePath = MediaUtils.getCameraPath(context) + time + ".jpg";
            localFile = new File(filePath);
            try {
                FileOutputStream outputStream = new FileOutputStream(localFile);
                // The decoded bitmap is re-encoded as JPEG at quality 100 into a file named by the
                // current millisecond time, rather than copying the original bytes.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (bitmap != null) {
            ImageTools.compressBmpToFile(bitmap, localFile);
            builder.addFormDataPart(name, localFile.getName(), RequestBody.create(MediaType.parse("image/*"), localFile));
        } else {
            // No part is added for this name; the failure is reported to the handler and
            // enqueue then sends nothing.
            fileFailed = true;
            Message msg = Message.obtain();
            msg.what = UPLOAD_FAIL;
            msg.arg1 = 0;
            msg.obj = context.getResources().getString(R.string.get_bitmap_fail);
            handler.sendMessage(msg);
        }
    }

    public void addParam(String name, String param) {
        builder.addFormDataPart(name, param);
    }

    public void enqueue() {
        if (fileFailed) {
            return;
        } else if (!MediaUtils.checkNetwork(context)) {
            Message msg = Message.obtain();
            msg.what = UPLOAD_FAIL;
            msg.arg1 = 0;
            msg.obj = context.getResources().getString(R.string.offline_no_login_notify_prompt);
            handler.sendMessage(msg);
        } else {
            Request.Builder req = new Request.Builder()
                    .url(url);
            String localCookie = ShareedPreferenceUtils.getLocalCookie(context);
            // The stored cookie is attached only when present; an empty one adds no header.
            if (!TextUtils.isEmpty(localCookie)) {
                req.addHeader("Cookie", localCookie);
            }
            // UploadRequestBody wraps the built multipart body and calls loading as it writes;
            // each call becomes an UPLOAD_PROGRESS message with the value in arg1.
            req.post(new UploadRequestBody(builder.build()) {
                @Override
                public void loading(int progress) {
                    Message msg = Message.obtain();
                    msg.what = UPLOAD_PROGRESS;
                    msg.arg1 = progress;
                    handler.sendMessage(msg);
                }
            });
            // The Call is kept so Cancel can stop it; before enqueue it is null and Cancel does
            // nothing.
            call = MediaPlayer.getHttpClient().newCall(req.build());
            call.enqueue(this);
        }
    }

    /**
     * Cancels the enqueued call, if any; onFailure then reports the cancel to the handler.
     */
    public void Cancel() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    @Override
    public void onFailure(Request request, IOException e) {
        // Network errors and cancels arrive here; the exception text becomes obj, with arg1 0.
        Message msg = Message.obtain();
        msg.what = UPLOAD_FAIL;
        msg.arg1 = 0;
        msg.obj = e.toString();
        handler.sendMessage(msg);
    }

    @Override
    public void onResponse(Response response) throws IOException {
        Message msg = Message.obtain();
        if (response.isSuccessful()) {
            // A successful HTTP code still needs status 200 in the JSON body: e.g.
            // {"status":403,"message":"denied"} gives UPLOAD_FAIL with arg1 403 and obj "denied",
            // and without a message key the whole body text is sent.
            String result = response.body().string();
            try {
                JSONObject json = new JSONObject(result);
                int status = json.getInt("status");
                if (200 == status) {
                    msg.what = UPLOAD_SUCCESS;
                    msg.obj = json;
                } else {
                    msg.what = UPLOAD_FAIL;
                    msg.arg1 = status;
                    if (json.has("message")) {
                        msg.obj = json.getString("message");
                    } else {
                        msg.obj = result;
                    }
                }
                handler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
                msg.what = UPLOAD_FAIL;
                msg.arg1 = 0;
                msg.obj = e.toString();
                handler.sendMessage(msg);
            }
        } else {
            // A non-2xx HTTP answer reports its code in arg1 and the reason phrase in obj.
            msg.what = UPLOAD_FAIL;
            msg.arg1 = response.code();
            msg.obj = response.message();
            handler.sendMessage(msg);
        }
    }
}
