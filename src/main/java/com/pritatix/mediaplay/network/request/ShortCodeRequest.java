/*
 * Fetches a promotion code from the server and saves it in shared preferences; nothing is shown to
 * the user and failures are ignored. The listener is an anonymous class that closes over the
 * context passed to enqueue, which is why that parameter is final.
 */
package com.pritatix.mediaplay.network.request;

import android.content.Context;
import android.text.TextUtils;

import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortCodeRequest {

    public ShortCodeRequest() {

    }

    public void enqueue(final Context context) {

        GetRequest shortCodeRequest = new GetRequest("v1/promotion_code", 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String tag, int requestId) throws JSONException {
                // The result field holds JSON text, so it is parsed a second time; a missing
                // result or code key throws JSONException out of this method, and an empty value
                // skips the save.
                String jsonString = response.getString("result");
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONObject jsonData = new JSONObject(jsonString);
                    String code = jsonData.getString("code");
                    if (!TextUtils.isEmpty(code)) {
                        ShareedPreferenceUtils.setShareCode(context, code);
                    }
                }
            }

            @Override
            public void onFailResponse(String tag, int statusCode, int requestId) {

            }

            @Override
            public void onExceptionResponse(String tag, int requestId) {

            }
        });

        shortCodeRequest.enqueue(context);
    }
}
