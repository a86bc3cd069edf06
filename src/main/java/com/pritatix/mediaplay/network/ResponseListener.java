/*
 * Callback contract for request outcomes: success with parsed JSON and a cookie, failure with a
 * message and a status, or an exception message, each tagged with requestCode.
 */
package com.pritatix.mediaplay.network;

import org.json.JSONException;
import org.json.JSONObject;

public interface ResponseListener {
    void onSuccessResponse(JSONObject json, String cookie, int requestCode) throws JSONException;

    void onFailResponse(String errMsg, int status, int requestCode);

    void onExceptionResponse(String message, int requestCode);
}
