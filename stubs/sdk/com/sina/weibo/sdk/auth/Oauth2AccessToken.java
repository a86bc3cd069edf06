// Stand-in for the Weibo SDK's access token; written from this app's calls (read from a sign-in Bundle or a refresh answer's JSON).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the Weibo SDK's token, this stub keeps no expiry time: both parsers ignore expires_in,
 * and it offers no session validity check.
 */
public class Oauth2AccessToken {
    private String token;
    private String refreshToken;
    private String uid;

    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        Oauth2AccessToken t = new Oauth2AccessToken();
        t.token = bundle.getString("access_token");
        t.refreshToken = bundle.getString("refresh_token");
        t.uid = bundle.getString("uid");
        return t;
    }

    public static Oauth2AccessToken parseAccessToken(String json) {
        try {
            JSONObject object = new JSONObject(json);
            Oauth2AccessToken t = new Oauth2AccessToken();
            t.token = object.optString("access_token");
            t.refreshToken = object.optString("refresh_token");
            t.uid = object.optString("uid");
            return t;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUid() {
        return uid;
    }
}
