/*
 * Posts a user id to the block endpoint and reports the outcome only through toasts. The object
 * passes itself to PostRequest as the response listener, so the server's answer comes back into
 * the three callbacks below.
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

public class BlockRequest implements ResponseListener {

    private PostRequest request;
    private Context context;

    public BlockRequest(Context context, String userId) {
        this.context = context;
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("user_id", userId);

        // Request id 0 is passed; none of the callbacks reads requestId, so its value does not
        // affect them.
        this.request = new PostRequest("v1/block_user", builder, 0 , this);
    }

    public void enqueue() {
        request.enqueue(context);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String tag, int requestId) throws JSONException {
        ToastUtils.getInstance(context).showToast(R.string.block_success);
    }

    @Override
    public void onFailResponse(String tag, int statusCode, int requestId) {
        // The status code is inserted into the block_fail string as a format argument.
        ToastUtils.getInstance(context).showToast(context.getResources().getString(R.string.block_fail, statusCode));
    }

    @Override
    public void onExceptionResponse(String tag, int requestId) {
        ToastUtils.getInstance(context).showToast(tag);
    }
}
