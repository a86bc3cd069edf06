/*
 * Static getters and setters for login, user profile, session, share and cache values, each stored
 * under its own key in the app's default SharedPreferences. Setters use apply(), which updates the
 * in-memory values at once and writes to disk in the background, so a getter called right after
 * sees the new value. Getters return false or an empty string when a key was never set, so an
 * unset string can't be told apart from one stored as empty.
 */
package com.pritatix.mediaplay.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ShareedPreferenceUtils {

    //ShareedPreference 判断是否安装打开 获取分享邀请码
    private static final String INSTALLED                               =   "installed";
    /**
     * These keys share the default preferences file with any other code using PreferenceManager's
     * default, such as FlyOutManager's stream_swipe key, so new keys must not reuse those names.
     */
    private static final String LOGIN                                   =   "login";
    private static final String PREF_USER_ID                            =   "pref_user_id";
    private static final String PREF_USER_AVATAR                        =   "pref_user_avatar";
    private static final String PREF_USER_NICKNAME                      =   "pref_user_nickname";
    private static final String PREF_LOGIN_COOKIE                       =   "pref_login_cookie";
    private static final String PREF_LIVE_STREAM_JSON                   =   "pref_live_stream_json";
    private static final String PREF_LIVE_STREAM_ACTIVITY_ID            =   "pref_live_stream_activity_id";
    private static final String WEI_BO_REFRESH_TOKEN                    =   "wei_bo_refresh_token";
    private static final String PLATFORM                                =   "platform";
    private static final String SHARE_CODE                              =   "share_code";
    private static final String USER_AGENT                              =   "user_agent";

    private static final String GIFT_CACHE_PATH                         =   "gift_cache_path";


    /**
     * Every accessor goes through here; the framework caches the preferences object for each file,
     * so repeated calls don't reread the file.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }


    /*  是否安装打开标记位 */
    public static void setInstalled(Context context, boolean installed) {
        SharedPreferences sp = getSharedPreferences(context);
        // A stored false reads the same as never set, since getInstalled defaults to false.
        sp.edit().putBoolean(INSTALLED, installed).apply();
    }


    public static boolean getInstalled(Context context) {
        return getSharedPreferences(context).getBoolean(INSTALLED, false);
    }

    /* 存储登录状态 */
    public static void setLogin(Context context, boolean isLogin) {
        SharedPreferences sp = getSharedPreferences(context);
        // getLogin also defaults to false, so a fresh install reads as logged out.
        sp.edit().putBoolean(LOGIN, isLogin).apply();

    }

    public static boolean getLogin(Context context) {
        return getSharedPreferences(context).getBoolean(LOGIN, false);
    }

    /* 存储userId */

    public static void setUserId(Context context, String userId) {
        SharedPreferences sp = getSharedPreferences(context);
        // Passing null removes the key, after which getUserId returns an empty string.
        sp.edit().putString(PREF_USER_ID, userId).apply();
    }

    public static String getUserId(Context context) {
        return getSharedPreferences(context).getString(PREF_USER_ID, "");
    }

    /* 存储userAvatar */

    public static void setUserAvatar(Context context, String userAvatar) {
        SharedPreferences sp = getSharedPreferences(context);
        sp.edit().putString(PREF_USER_AVATAR, userAvatar).apply();
    }

    public static String getUserAvatar(Context context) {
        return getSharedPreferences(context).getString(PREF_USER_AVATAR, "");
    }

    /* 存储userNickname */

    public static void setUserNickname(Context context, String userNickname) {
        SharedPreferences sp = getSharedPreferences(context);
        sp.edit().putString(PREF_USER_NICKNAME, userNickname).apply();
    }

    public static String getUserNickname(Context context) {
        return getSharedPreferences(context).getString(PREF_USER_NICKNAME, "");
    }

    /* 保存本地Cookie */

    public static void setLocalCookie(Context context, String localCookie) {
        SharedPreferences sp = getSharedPreferences(context);
        // getLocalCookie returns an empty string until a value has been stored here.
        sp.edit().putString(PREF_LOGIN_COOKIE, localCookie).apply();
    }

    public static String getLocalCookie(Context context) {
        return getSharedPreferences(context).getString(PREF_LOGIN_COOKIE, "");
    }

  /*保存流列表数据*/

    public static void setLiveStreamJson(Context context, String liveStreamJson) {
        SharedPreferences sp = getSharedPreferences(context);
        // The whole list is kept as one JSON string, and each apply rewrites the full preferences
        // file, so a large value costs a full write every time.
        sp.edit().putString(PREF_LIVE_STREAM_JSON, liveStreamJson).apply();
    }

    public static String getLiveStreamJson(Context context) {
        return getSharedPreferences(context).getString(PREF_LIVE_STREAM_JSON, "");
    }

    /*保存直播间id*/
    public static void setPrefLiveStreamActivityId(Context context, String activityId) {
        SharedPreferences sp = getSharedPreferences(context);
        // getPrefLiveStreamActivityId returns an empty string when no id has been saved, so
        // callers should test for that rather than for null.
        sp.edit().putString(PREF_LIVE_STREAM_ACTIVITY_ID, activityId).apply();
    }

    public static String getPrefLiveStreamActivityId(Context context) {
        return getSharedPreferences(context).getString(PREF_LIVE_STREAM_ACTIVITY_ID, "");
    }

    /*保存weibo_refresh_token*/

    public static void setRefreshToken(Context context, String refreshToken) {
        SharedPreferences sp = getSharedPreferences(context);
        // A null token removes the key, so getRefreshToken then returns an empty string, the same
        // as before any token was saved.
        sp.edit().putString(WEI_BO_REFRESH_TOKEN, refreshToken).apply();
    }

    public static String getRefreshToken(Context context) {
        return getSharedPreferences(context).getString(WEI_BO_REFRESH_TOKEN, "");
    }

    /*保存平台信息*/

    public static void setPlatform(Context context, String platform) {
        SharedPreferences sp = getSharedPreferences(context);
        // The platform value is stored as given; no check limits which strings are accepted.
        sp.edit().putString(PLATFORM, platform).apply();
    }

    public static String getPlatform(Context context) {
        return getSharedPreferences(context).getString(PLATFORM, "");
    }

    /*保存分享码*/

    public static void setShareCode(Context context, String shareCode) {
        SharedPreferences sp = getSharedPreferences(context);
        // getShareCode returns an empty string until a code has been stored.
        sp.edit().putString(SHARE_CODE, shareCode).apply();
    }

    public static String getShareCode(Context context) {
        return getSharedPreferences(context).getString(SHARE_CODE, "");
    }
    /*保存userAgent*/

    public static void setUserAgent(Context context, String userAgent) {
        SharedPreferences sp = getSharedPreferences(context);
        // Kept so later reads can reuse the saved user agent; an empty result means none has been
        // saved.
        sp.edit().putString(USER_AGENT, userAgent).apply();
    }

    public static String getUserAgent(Context context) {
        return getSharedPreferences(context).getString(USER_AGENT, "");
    }

    /*保存礼物缓存路径*/

    public static void setGiftCachePath(Context context, String giftCachePath) {
        SharedPreferences sp = getSharedPreferences(context);
        // An empty string from getGiftCachePath means no gift cache path has been saved.
        sp.edit().putString(GIFT_CACHE_PATH, giftCachePath).apply();
    }

    public static String getGiftCachePath(Context context) {
        return getSharedPreferences(context).getString(GIFT_CACHE_PATH, "");
    }
}
