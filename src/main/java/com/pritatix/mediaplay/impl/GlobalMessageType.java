/*
 * Holds the server endpoint names as string constants inside a nested interface, so callers read
 * them as GlobalMessageType.APIMessageType.X. Most values are relative paths that GetRequest and
 * PostRequest append to their fixed base address, and the version segment (v1 or v2) is part of
 * each path. The two chat socket values are complete secure WebSocket addresses rather than
 * relative paths.
 */
package com.pritatix.mediaplay.impl;

public interface GlobalMessageType {

    /**
     * Fields declared in an interface are implicitly public, static and final, so each entry is a
     * compile-time constant that callers inline.
     */
    public interface APIMessageType {

        /**
         * The verification-code and login entries each come in two forms, and the _NEW names hold
         * different server paths, so choosing one or the other changes which endpoint is hit.
         */
        String SEND_VERIFY_CODE_URL = "v1/sms/confirm_code";       //通过手机号,发送短信验证码
        String SEND_VERIFY_CODE_URL_NEW = "v1/sms/verify_code";       //通过手机号,发送短信验证码
        String SMS_LOGIN_URL = "v1/phone_login";              //通过手机号,验证码　登陆
        String SMS_LOGIN_URL_NEW = "v1/phone_verify";              //通过手机号,验证码　登陆

        String FOLLOW_REQUEST_URL = "v1/follow";                 //follow用户
        String UNFOLLOW_REQUEST_URL = "v1/unfollow";               //取消关注用户

        String STOP_STREAM_REQUEST_URL = "v1/activity/stop_watch_stream";   //停止观看直播间
        /**
         * Creating a stream, the gift list and gift sending use the v2 prefix while their
         * neighbours use v1; keep the version segment when editing a path.
         */
        String LIVE_STREAM_REQUEST_URL = "v2/activity/create_stream";       //创建新直播间

        String DISABLE_STREAM_REQUEST_URL = "v1/activity/disable_stream";               //停止播放某个stream
        String TRACK_EVENT = "v1/track_event";                                          //event track

        String USER_HOME = "v1/user_home";
        String USER_INFO = "v1/user_info";
        String UPLOAD_IMAGE = "v1/activity/upload";

        String SEARCH_HOT_STREAM_URL = "v1/search/hot_stream";

        String SEARCH_USER = "v1/search/user";
        String SEARCH_LATEST_STREAMER = "v1/search/latest_streamer";
        String SEARCH_HOT_STREAMER = "v1/search/hot_streamer";
        String SEARCH_LATEST_ACTIVITY = "v1/search/latest_activity";
        String ADD_NEW_COMMENT = "v1/comment/add";

        String FOLLOWED_EVENT = "v1/followed_event";

        String WATCH_LIVE_STATUS_REQUEST_URL = "v1/activity/stream_status";   //获取直播状态
        String WATCH_STREAM_REQUEST_URL = "v1/activity/watch_stream";       //获取视频观看地址
        String GET_COMMENT_LIST = "v1/comment/list";
        String WECHAT_PAY = "v1/wechatpay/pay";

        String START_LOGO_SPLASH = "v1/ad/splash";
        String BANNER_LOGO = "v1/ad/home";
        String FOLLOWER_LIST = "v1/followers";
        String FOLLOWING_LIST = "v1/followings";
        String PEER_TO_PEER_EVENT = "v1/peer_to_peer_event";
        String CHARGE_LIST = "v1/charge_list";
        String ALIPAY_API = "v1/alipay/pay";
        String CHARGE_LOG = "v1/charge/log";
        String GIFT_LIST = "v2/gift/list";
        String MY_HOME = "v1/my_home";
        String MY_RECOMMENDATION = "v1/my_recommendation";
        String USER_ACTIVITIES = "v1/user_activities";
        String LOGOUT = "v1/logout";
        String USER_LIKED_ACTIVITIES = "v1/user_liked_activities";
        String UPDATE_PROFILE = "v1/my_profile";
        String OAUTH = "v1/oauth";
        String STREAM_SHARE = "v1/stream_share_notification";
        String SEND_GIFT = "v2/gift/send";

        String CHAT_LAST = "v1/chat/last";

        /**
         * Unlike the other entries these carry scheme, host and path; the first names an explicit
         * port and the second uses the scheme's default port.
         */
        String CHAT_SOCKET = "wss://api.liveshow.example:4000/api/v1/chat";
        String CHAT_SOCKET_SUB = "wss://api.liveshow.example/api/v1/chat";

        String LIKE = "v1/like";
        String APP_SHARE = "v1/promotion_code";

        String UPDATE_DEVICE_TOKEN = "v1/update_device_token";

        String WECHAT_BIND = "v1/bind_wechat";
        String BALANCE = "v1/balance";
        String WITHDRAW = "v1/account/withdraw";

        String BLOCK_USER  = "v1/block_user";
        String REPORT_ACTIVITY = "v1/report_activity";
        String DELETE_ACTIVITY = "v1/delete_activity";
        String GIFT_RECEIVE_LOG = "v1/gift/recv_log";
    }
}
