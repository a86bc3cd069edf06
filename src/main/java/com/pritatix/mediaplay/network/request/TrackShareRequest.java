/*
 * Reports a "share_send" tracking event to v1/track_event. The form carries the chosen message
 * variant, the stored share code and a source letter. The two enqueue methods build the same form
 * and differ only in the source value, and every response callback is empty, so the result of the
 * post is never used.
 */
package com.pritatix.mediaplay.network.request;

import android.content.Context;

import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackShareRequest implements ResponseListener {

    /**
     * The selected value is sent as the "sample_id" text, and the callers in SharePopupWindow pass
     * the 1-based variant number, for example 2 when the second message was used.
     */
    public void enqueueWeChat(Context context, int selected) {
        FormEncodingBuilder paramsBuilder = new FormEncodingBuilder()
                .add("sample_id", String.valueOf(selected))
                .add("event_type", "share_send")
                .add("code", ShareedPreferenceUtils.getShareCode(context));
        // This is the only field that differs from enqueueWeiBo, which sends "b" here.
        paramsBuilder.add("source","w");
        // The request uses id 0 with this object as the listener, so responses land in the empty
        // callbacks below.
        PostRequest shareRequest = new PostRequest("v1/track_event", paramsBuilder, 0, this);
        shareRequest.enqueue(context);
    }

    public void enqueueWeiBo(Context context, int selected) {
        FormEncodingBuilder paramsBuilder = new FormEncodingBuilder()
                .add("sample_id", String.valueOf(selected))
                .add("event_type", "share_send")
                .add("code", ShareedPreferenceUtils.getShareCode(context));
        paramsBuilder.add("source","b");
        PostRequest shareRequest = new PostRequest("v1/track_event", paramsBuilder, 0, this);
        shareRequest.enqueue(context);
    }

    /**
     * Success, failure and exception are all ignored, so tracking never surfaces anything to the
     * user.
     */
    @Override
    public void onSuccessResponse(JSONObject response, String cookie, int requestId) throws JSONException {

    }

    @Override
    public void onFailResponse(String message, int code, int requestId) {

    }

    @Override
    public void onExceptionResponse(String message, int requestId) {

    }
}
