/*
 * Sends a user id to the unfollow endpoint; on success it shows a toast, notifies an optional
 * UnFollowListener and records a tracking event, in that order. Failures and exceptions only show
 * a toast. enqueue stores the listener before sending, so the listener is given there rather than
 * at construction.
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

public class UnFollowRequest implements ResponseListener {

    private Context context;
    private PostRequest request;
    private UnFollowListener listener;

    public interface UnFollowListener {
        void onUnFollowSuccess();
    }

    public UnFollowRequest(Context context, String userId) {
        this.context = context;

        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("user_id", userId);
        // Request id 0 is passed, and none of the callbacks reads requestId.
        request = new PostRequest("v1/unfollow", builder, 0, this);
    }

    public void enqueue(UnFollowListener listener) {
        this.listener = listener;
        request.enqueue(context);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String tag, int requestId) throws JSONException {
        ToastUtils.getInstance(context).showToast(R.string.unfollow_user_success);
        if (listener != null) {
            listener.onUnFollowSuccess();
        }

        // Tracking only happens on success, after the listener returns.
        UFTrack.UnFollow(context);
    }

    @Override
    public void onFailResponse(String tag, int statusCode, int requestId) {
        ToastUtils.getInstance(context).showToast(context.getResources().getString(R.string.unfollow_user_fail, statusCode));
    }

    @Override
    public void onExceptionResponse(String tag, int requestId) {
        ToastUtils.getInstance(context).showToast(tag);
    }
}
