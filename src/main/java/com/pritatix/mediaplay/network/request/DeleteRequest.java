/*
 * Sends an activity id to the delete endpoint, shows a toast for the outcome and, on success only,
 * tells the caller through DeleteListener. The constructor builds the request; enqueue must then
 * be called to send it, and it also stores the listener that onSuccessResponse reads.
 */
package com.pritatix.mediaplay.network.request;

import android.content.Context;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.ToastUtils;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteRequest implements ResponseListener {

    private Context context;
    private PostRequest request;
    private DeleteListener listener;

    public interface DeleteListener {
        void onDeleteSuccess();
    }

    public DeleteRequest(Context context, String activityId) {
        this.context = context;
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("activity_id", activityId);

        request = new PostRequest("v1/delete_activity", builder, 0, this);
    }

    /**
     * The listener may be null; success then shows only the toast.
     */
    public void enqueue(DeleteListener listener) {
        this.listener = listener;
        request.enqueue(context);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String tag, int requestId) throws JSONException {
        ToastUtils.getInstance(context).showToast(R.string.delete_activity_success);
        if (listener != null) {
            listener.onDeleteSuccess();
        }
    }

    @Override
    public void onFailResponse(String tag, int statusCode, int requestId) {
        // Failure and exception paths never call the listener, so a caller only hears about a
        // successful delete.
        ToastUtils.getInstance(context).showToast(context.getResources().getString(R.string.delete_activity_fail, statusCode));
    }

    @Override
    public void onExceptionResponse(String tag, int requestId) {
        ToastUtils.getInstance(context).showToast(tag);
    }
}
