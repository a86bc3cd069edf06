/*
 * Asks the server for the live stream of one activity with a GET to v1/activity/watch_stream. On
 * success it parses the JSON "result" text with Gson and opens VideoPlayerActivity with the stream
 * URL, description, activity, user id and nickname. Callers construct it, optionally call
 * setIsBroadcast, then enqueue. The callbacks read isBroadcast when the response arrives, so the
 * flag must be set before that. Failures show a toast, and in broadcast mode they open
 * GroupActivity in a new task instead.
 */
package com.pritatix.mediaplay.network.request;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.pritatix.mediaplay.GroupActivity;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.VideoPlayerActivity;
import com.pritatix.mediaplay.mode.WatchStreamMode;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchStreamRequest implements ResponseListener {

    private Context context;
    private GetRequest request;

    /**
     * When true, every activity started from the callbacks gets FLAG_ACTIVITY_NEW_TASK. Android
     * requires that flag when the Context is not an Activity.
     */
    private boolean isBroadcast = false;

    public WatchStreamRequest(Context context, String activity_id) {
        this.context = context;
        // The query parameter is added before enqueue is called, and the request uses id 0 with
        // this object as the listener.
        request = new GetRequest("v1/activity/watch_stream", 0, this);
        request.addParam("activity_id",activity_id);
    }

    public void enqueue() {
        request.enqueue(context);
    }

    public void setIsBroadcast(boolean broadcast) {
        isBroadcast = broadcast;
    }

    @Override
    public void onSuccessResponse(JSONObject response, String code, int requestId) throws JSONException {
        // getString throws JSONException when "result" is absent, and that exception propagates
        // out of this callback without starting anything.
        String result = response.getString("result");
        Gson gson = new Gson();
        WatchStreamMode watchStream = gson.fromJson(result, WatchStreamMode.class);
        // Gson yields null for empty or JSON-null text, and in that case no player is opened.
        if (watchStream != null) {
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            intent.putExtra("videoPath", watchStream.getLive_url());
            intent.putExtra("description", watchStream.getDescription());
            intent.putExtra("activity_id", watchStream.getActivity_id());
            intent.putExtra("userId", watchStream.getUser_id());
            intent.putExtra("nickName", watchStream.getNickname());
            if (isBroadcast) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    public void onFailResponse(String message, int code, int requestId) {
        // 8001: the stream does not exist
        if (8001 == code) {
            ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.stream_not_exist));
        } else {
            // The error template is filled with the server message and the numeric code.
            ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.error_status_response, message, code));
        }
        // In broadcast mode a failed lookup opens GroupActivity in a new task instead of the
        // player.
        if (isBroadcast) {
            Intent unWatchIntent = new Intent(context, GroupActivity.class);
            unWatchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(unWatchIntent);
        }
    }

    /**
     * Transport or parse exceptions show the raw message, then follow the same broadcast fallback
     * as onFailResponse.
     */
    @Override
    public void onExceptionResponse(String message, int requestId) {
        ToastUtils.getInstance().showToast(context, message);
        if (isBroadcast) {
            Intent unWatchIntent = new Intent(context, GroupActivity.class);
            unWatchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(unWatchIntent);
        }
    }
}
