/*
 * Reports user actions to two analytics services, Umeng's MobclickAgent and Flurry's FlurryAgent,
 * sending the same event name and parameter map to both. Most public methods only choose an event
 * name, often by mapping a source, type or platform string to a prefixed name with a generic
 * fallback, and then pass it to SimpleTrack, which attaches the stored user id. Register and Login
 * take the user id from the caller instead. WatchStream and CreateStream also pass a numeric
 * value, which only the Umeng call receives.
 */
package com.pritatix.mediaplay.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UFTrack {

    /**
     * Keys compared against the source or platform argument; a match must be exact, since a switch
     * on String is case-sensitive.
     */
    private static final String PHONE = "phone";
    private static final String WECHAT = "wechat";
    private static final String WEIBO = "weibo";

    /**
     * Serve as switch keys for notification types and, for LIKE and FOLLOW, also as parts of event
     * names.
     */
    private static final String LIKE = "like";
    private static final String COMMENT = "comment";
    private static final String FOLLOW = "follow";
    private static final String STREAMING = "streaming";

    private static final String MOMENTS = "moments";

    /**
     * Content-type keys for Like and Report; STREAM_SHARE is used only as a notification type.
     */
    private static final String STREAM = "stream";
    private static final String PHOTO = "photo";
    private static final String STREAM_SHARE = "stream_share";

    /**
     * Uses the passed userId, not the stored one. A null source throws NullPointerException,
     * because a String switch calls hashCode. An unmatched source such as "qq" falls through to
     * the plain "register" event.
     */
    public static void Register(Context context, String userId, String source) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        String event;
        switch (source) {
            case PHONE:
                event = "phone_register";
                break;
            case WECHAT:
                event = "wechat_register";
                break;
            case WEIBO:
                event = "weibo_register";
                break;
            default:
                event = "register";
                break;
        }
        // Both services receive the same map instance.
        MobclickAgent.onEvent(context, event, params);
        FlurryAgent.logEvent(event, params);
    }

    public static void Logout(Context context) {
        SimpleTrack(context, "logout");
    }

    /**
     * Mirrors Register with a login suffix: "wechat" gives "wechat_login", and any unmatched
     * source gives "login".
     */
    public static void Login(Context context, String userId, String source) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        String event;
        switch (source) {
            case PHONE:
                event = "phone_login";
                break;
            case WECHAT:
                event = "wechat_login";
                break;
            case WEIBO:
                event = "weibo_login";
                break;
            default:
                event = "login";
                break;
        }
        MobclickAgent.onEvent(context, event, params);
        FlurryAgent.logEvent(event, params);
    }

    /**
     * The event is the type plus "_like": "photo" gives "photo_like", "stream" gives
     * "stream_like", and anything else just "like".
     */
    public static void Like(Context context, String type) {
        String event;
        switch (type) {
            case PHOTO:
                event = "photo_" + LIKE;
                break;
            case STREAM:
                event = "stream_" + LIKE;
                break;
            default:
                event = LIKE;
                break;
        }
        SimpleTrack(context, event);
    }

    public static void Follow(Context context) {
        // Reuses the FOLLOW key as the event name "follow".
        SimpleTrack(context, FOLLOW);

    }

    public static void UnFollow(Context context) {
        SimpleTrack(context, "unfollow");

    }

    public static void Discovery(Context context) {
        SimpleTrack(context, "discovery");
    }

    public static void Search(Context context) {
        SimpleTrack(context, "search");
    }

    public static void AlterAvatar(Context context) {
        SimpleTrack(context, "alter_avatar");
    }

    public static void AlterProfile(Context context) {
        SimpleTrack(context, "alter_profile");
    }

    public static void UploadPhoto(Context context) {
        SimpleTrack(context, "upload_photo");
    }

    public static void WatchPhoto(Context context) {
        SimpleTrack(context, "watch_photo");
    }

    /**
     * Same mapping as Like with a report suffix: "stream" gives "stream_report", and anything
     * unmatched gives "report".
     */
    public static void Report(Context context, String type) {
        String event;
        switch (type) {
            case PHOTO:
                event = "photo_report";
                break;
            case STREAM:
                event = "stream_report";
                break;
            default:
                event = "report";
                break;
        }
        SimpleTrack(context, event);
    }

    /**
     * Umeng gets intTime as the event's numeric value through onEventValue. Both services get
     * stringTime in the "time" parameter, and Flurry gets no separate value.
     */
    public static void WatchStream(Context context, String stringTime, int intTime) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", ShareedPreferenceUtils.getUserId(context));
        params.put("time", stringTime);
        MobclickAgent.onEventValue(context, "watch_stream", params, intTime);
        FlurryAgent.logEvent("watch_stream", params);
    }

    /**
     * Same shape as WatchStream under the event name "create_stream".
     */
    public static void CreateStream(Context context, String stringTime, int intTime) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", ShareedPreferenceUtils.getUserId(context));
        params.put("time", stringTime);
        MobclickAgent.onEventValue(context, "create_stream", params, intTime);
        FlurryAgent.logEvent("create_stream", params);
    }

    public static void PhotoComment(Context context) {
        SimpleTrack(context, "photo_comment");
    }

    public static void StreamComment(Context context) {
        SimpleTrack(context, "stream_comment");
    }


    public static void PhotoShare(Context context) {
        SimpleTrack(context, "photo_share");
    }


    // Tracks sharing the app to another app.
    public static void APPShare(Context context, String platform) {
        String event;
        // "wechat", "moments" or "weibo" selects app_<platform>_share, and any other string,
        // including "phone", gives the generic "share". WeChatUtil.shareDone passes "wechat" for
        // scene 0 and "moments" for scene 1.
        switch (platform) {
            case WECHAT:
                event = "app_wechat_share";
                break;
            case MOMENTS:
                event = "app_moments_share";
                break;
            case WEIBO:
                event = "app_weibo_share";
                break;
            default:
                event = "share";
                break;
        }
        SimpleTrack(context, event);
    }


    // Tracks sharing a stream to another app.
    public static void StreamShare(Context context, String platform) {
        String event;
        // Unlike APPShare, an unmatched platform falls back to a stream-specific name rather than
        // a bare one.
        switch (platform) {
            case WECHAT:
                event = "stream_wechat_share";
                break;
            case MOMENTS:
                event = "stream_moments_share";
                break;
            case WEIBO:
                event = "stream_weibo_share";
                break;
            default:
                event = "stream_miaomiao_share";
                break;
        }

        SimpleTrack(context, event);
    }

    public static void ReceiveNotification(Context context, String type) {
        String event;
        // The type "streaming", not "stream", yields "receive_stream_ntf". "stream_share" yields
        // "receive_stream_share_ntf", and anything else gives "receive_ntf".
        switch (type) {
            case COMMENT:
                event = "receive_comment_ntf";
                break;
            case FOLLOW:
                event = "receive_follow_ntf";
                break;
            case LIKE:
                event = "receive_like_ntf";
                break;
            case STREAMING:
                event = "receive_stream_ntf";
                break;
            case STREAM_SHARE:
                event = "receive_stream_share_ntf";
                break;
            default:
                event = "receive_ntf";
                break;
        }

        SimpleTrack(context, event);
    }

    public static void ClickNotification(Context context, String type) {
        String event;
        // Uses the same type keys as ReceiveNotification with a click prefix, so each received
        // type has a matching click event.
        switch (type) {
            case COMMENT:
                event = "click_comment_ntf";
                break;
            case FOLLOW:
                event = "click_follow_ntf";
                break;
            case LIKE:
                event = "click_like_ntf";
                break;
            case STREAMING:
                event = "click_stream_ntf";
                break;
            case STREAM_SHARE:
                event = "click_stream_share_ntf";
                break;
            default:
                event = "click_ntf";
                break;
        }

        SimpleTrack(context, event);
    }

    public static void SignUpProfile(Context context) {
        SimpleTrack(context, "signup_profile");
    }

    public static void SignUpFollow(Context context) {
        SimpleTrack(context, "signup_follow");
    }

    /**
     * Common path for events with no extra data. The user id is read from stored preferences on
     * each call, so an event carries whatever id is stored at that moment.
     */
    private static void SimpleTrack(Context context, String event) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", ShareedPreferenceUtils.getUserId(context));
        MobclickAgent.onEvent(context, event, params);
        FlurryAgent.logEvent(event, params);
    }
}
