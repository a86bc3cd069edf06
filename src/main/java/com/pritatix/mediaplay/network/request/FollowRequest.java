/*
 * Asks the server to follow one user or several users at once, then on success shows a toast,
 * notifies an optional FollowListener and records a tracking event. Both constructors send the
 * same user_id field to the same endpoint; the list form packs all ids into that one field.
 * enqueue stores the listener and sends the request, so it must come after construction.
 */
package com.pritatix.mediaplay.network.request;

import android.content.Context;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.ToastUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.squareup.okhttp.FormEncodingBuilder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowRequest implements ResponseListener {

    private Context context;
    private PostRequest request;
    private FollowListener listener;

    public interface FollowListener {
        void onFollowSuccess();
    }

    public FollowRequest(Context context, String userId) {
        this.context = context;

        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("user_id", userId);
        request = new PostRequest("v1/follow", builder, 0, this);
    }

    public FollowRequest(Context context, List<String> userIds) {
        this.context = context;

        FormEncodingBuilder builder = new FormEncodingBuilder();
        // With more than one id, each id is followed by a comma and the final comma is removed,
        // e.g. ["7", "9"] gives "7,9". A single id is sent as is; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        if (userIds.size() > 1) {
            StringBuilder sb = new StringBuilder();
            for (String id : userIds) {
                sb.append(id).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            builder.add("user_id", sb.toString());
        } else {
            builder.add("user_id", userIds.get(0));
        }

        this.request = new PostRequest("v1/follow", builder, 0, this);
    }

    public void enqueue(FollowListener listener) {
        this.listener = listener;
        request.enqueue(context);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String tag, int requestId) throws JSONException {
        ToastUtils.getInstance(context).showToast(context.getResources().getString(R.string.follow_user_success));
        if (listener != null) {
            listener.onFollowSuccess();
        }

        // Tracking runs after the listener, so an exception thrown by the listener skips it.
        UFTrack.Follow(context);
    }

    @Override
    public void onFailResponse(String tag, int statusCode, int requestId) {
        ToastUtils.getInstance(context).showToast(context.getResources().getString(R.string.follow_user_fail, statusCode));
    }

    @Override
    public void onExceptionResponse(String tag, int requestId) {
        ToastUtils.getInstance(context).showToast(tag);
    }
}
