/*
 * Collects app-wide constants: server base paths, service keys, timing values in milliseconds,
 * suffixes appended to image URLs to pick a size, share and stream query fragments, and runtime
 * permission names. IMAGE_FILE_LOCATION is a file URI for a temporary JPEG in external storage,
 * built once when the class loads.
 */
package com.pritatix.mediaplay.utils;

import android.os.Environment;

/**
 * Only static final fields, so nothing here needs an instance.
 */
public class GlobalConstant {

    // 测试网络地址
    public final static String TEST_REQUEST_URL_NEW = "http://api.service.example/api/";

    /* 图片前缀 */
    public final static String AVATAR_URL_HEADER            = "http://pic.service.example/avatar/";

    /* flurry统计用appid */
    public final static String FLURRY_APIKEY                = "YOUR_FLURRY_API_KEY";

    //用户登录识别ID
    public final static String USER_ID                      = "user_id";

    //弹幕开始消失时间
    public static final int DANFA_BEGIN_DISMISS_TIME        = 1500;
    //主播信息出现时间
    public static final int LAYOUT_LIFE_TIME                = 3000;
    //主播lineBar隐藏时间
    public static final int LAYOUT_SHOW_TIME                = 600;
    // lead友情引导栏移除时间动画
    public static final int REMOVE_LAYOUT_DURATION_TIME     =  1000; // ms
    //点赞界面最小间隔时间
    public final static int LIKE_MIN_INTERVAL_TIME          = 250;

    /**
     * SHARE_PARAM starts a query string, while STREAM_SHARE_PARAM appends to a URL that already
     * has one.
     */
    public final static String SHARE_PARAM                  = "?s=";

    public final static String STREAM_SHARE_PARAM           = "&s=";

    /* 获取图片原图 */
    public final static String PHOTO_TYPE_HD                = "@!hd";

    /* 获取图片大图 */
    public final static String PHOTO_TYPE_LARGE             = "@!large";

    /* 获取图片小图 */
    public final static String PHOTO_TYPE_TINY              = "@!tiny";

    /* 获取点播图片 */
    public final static String PHOTO_TYPE_COVER             = "@!cover";

    /* 获取缩略图 */
    public final static String PHOTO_TYPE_THUMB             = "@!thumb";

    /* 获取礼物图片 */
    public final static String GIFT_PHOTO_TYPE              = ".png";

    /* 图片缓存路径 */
    public final static String IMAGE_FILE_LOCATION          =   "file://" + Environment.getExternalStorageDirectory().getPath() + "/temp.jpg";

    //流接口 统计参数
    public final static String STREAM_TAG                   =   "?aid=";

    public final static String WECHAT_APP_ID                =   "YOUR_WECHAT_APP_ID";

    // 6.0权限 录制  相机
    public static final String READ_PHONE_STATE             =   "android.permission.READ_PHONE_STATE";

    /**
     * These strings equal the platform's Manifest.permission values, so they can be passed
     * straight to runtime permission checks and requests.
     */
    public static final String RECORD_AUDIO                 =   "android.permission.RECORD_AUDIO";

    public static final String CAMERA                       =   "android.permission.CAMERA";

    public static final String WRITE_EXTERNAL_STORAGE       =   "android.permission.WRITE_EXTERNAL_STORAGE";

    public static final String ACCESS_FINE_LOCATION         =   "android.permission.ACCESS_FINE_LOCATION";

    public static final String READ_EXTERNAL_STORAGE        =   "android.permission.READ_EXTERNAL_STORAGE";

}
