/*
 * Registers a like on an activity, described by its id, type and owner, and reports back through
 * an optional LikeListener. Success shows no toast and is signalled only to the listener and the
 * tracker; failures and exceptions show a toast.
 */
package com.pritatix.mediaplay.network.request;

import android.content.Context;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.ToastUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeRequest implements ResponseListener {

    private Context context;
    private PostRequest request;
    private LikeListener listener;

    public interface LikeListener {
        void onLikeSuccess();
    }

    public LikeRequest(Context context, String photoId, String activityType, String activityUserId) {
        this.context = context;

        // photoId is sent under the activity_id key, alongside the type and owner as separate form
        // fields.
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("activity_id", photoId)
                .add("activity_type", activityType)
                .add("activity_user_id", activityUserId);
        this.request = new PostRequest("v1/like", builder, 0, this);
    }

    public void enqueue(LikeListener listener) {
        this.listener = listener;
        request.enqueue(context);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String tag, int requestId) throws JSONException {
        if (listener != null) {
            listener.onLikeSuccess();
        }

        // The tracking label is always "photo", whatever activityType was sent.
        UFTrack.Like(context, "photo");
    }

    @Override
    public void onFailResponse(String tag, int statusCode, int requestId) {
        // Both the tag and the status code are formatted into the message, in that order.
        ToastUtils.getInstance(context).showToast(context.getResources().getString(R.string.error_status_response, tag, statusCode));
    }

    @Override
    public void onExceptionResponse(String tag, int requestId) {
        ToastUtils.getInstance(context).showToast(tag);
    }
}
