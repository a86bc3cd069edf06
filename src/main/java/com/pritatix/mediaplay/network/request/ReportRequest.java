/*
 * Builds a report of an activity and sends it when enqueue is called, with a toast for every
 * outcome and no caller callback. The object is its own response listener, so results come back
 * into the methods below.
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

/**
 * report an activity
 */
public class ReportRequest implements ResponseListener {

    private Context context;
    private PostRequest request;

    public ReportRequest(Context context, String photoId, String activityType, String activityUserId) {
        this.context = context;

        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("activity_id", photoId)
                .add("activity_type", activityType)
                .add("activity_user_id", activityUserId);
        // The same three fields as a like are sent, but to the report endpoint.
        request = new PostRequest("v1/report_activity", builder, 0 , this);
        // Tracking happens here in the constructor, so a report is counted even if enqueue is
        // never called or the request fails.
        UFTrack.Report(context, activityType);
    }

    public void enqueue() {
        request.enqueue(context);
    }

    @Override
    public void onSuccessResponse(JSONObject response, String tag, int requestId) throws JSONException {
        ToastUtils.getInstance(context).showToast(R.string.report_success);
    }

    @Override
    public void onFailResponse(String tag, int statusCode, int requestId) {
        ToastUtils.getInstance(context).showToast(context.getResources().getString(R.string.report_fail, statusCode));
    }

    @Override
    public void onExceptionResponse(String tag, int requestId) {
        // The tag itself is shown as the message.
        ToastUtils.getInstance(context).showToast(tag);
    }
}
