/*
 * Turns one parsed websocket JSON payload into a Bundle and broadcasts it inside the app.
 * setDataPushValue hands the object to pushVideoPlayData, which reads the integer field "t" to
 * pick a case. Each case builds a Bundle with the decoded model or raw fields, plus "typeValue"
 * (the type) and "roomId", and passes it to sendReceiver. sendReceiver wraps every Bundle in an
 * Intent with one fixed action, receiver type 1 and a "bundle" extra, and sends it through
 * LocalBroadcastManager, so only receivers registered in this process get it. sendSysNotify lets
 * the service push status Bundles down the same path.
 */
package com.pritatix.mediaplay.ui.videoplay.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pritatix.mediaplay.MediaPlayer;
import com.pritatix.mediaplay.mode.ChatContentMode;
import com.pritatix.mediaplay.mode.ChatPersonMode;
import com.pritatix.mediaplay.mode.ChatSystemMsg;
import com.pritatix.mediaplay.mode.LiveLikeMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * websocket 接收的数据以广播分发
 */
public class WSDataPush {


    /**
     * Values of the payload's "t" field; each is also copied into the Bundle as "typeValue" so a
     * receiver knows which other keys to read.
     */
    public static final int WS_CHAT_DATA_TYPE = 1; // 聊天数据返回标记
    public static final int WS_LIKE_NUM_TYPE = 2; // 点赞数据
    public static final int WS_USER_JOIN_ROOM_TYPE = 3; // 用户进入直播间推送
    public static final int WS_USER_LEAVE_ROOM_TYPE = 4; // 用户离开直播间推送
    public static final int WS_LOOK_USER_DATA_TYPE = 5; // 观看列表用户数据
    public static final int WS_SEND_GIFT_TYPE = 8; // 赠送礼物
    public static final int WS_FOLLOW_SHARE_SYS_TYPE = 9; //关注 + 分享 系统推送
    public static final int WS_MIAO_TICKET_TYPE = 10; // 秒票推送
    /**
     * No case in pushVideoPlayData produces this type; the service sends it through sendSysNotify
     * when it has no data to connect with, and isSystemNotifyType recognises it.
     */
    public static final int WS_SYSTEM_RESET_START_TYPE = 10000; // 系统推送 websocket 重新建立连接

    /**
     * @param value json 值
     * @param roomId 房间 id
     * @throws JSONException json
     */
    public void setDataPushValue(JSONObject value, String roomId) throws JSONException {
        // Public entry that only delegates; of the cases, only the leave-room one can throw the
        // checked JSONException.
        pushVideoPlayData(value, roomId);
    }

    /**
     * 服务推送分发
     * @param value value json 值
     * @throws JSONException json
     */
    private void pushVideoPlayData(JSONObject value, String roomId) throws JSONException {
        Bundle bundle;
        // A missing or non-numeric "t" gives 0, which matches no case, so the payload is dropped
        // without a broadcast, as are types 6, 7 and any other value without a case.
        int type = value.optInt("t", 0);
        switch (type) {
            case WS_CHAT_DATA_TYPE:
                // 聊天消息推送
                ChatContentMode chatContentMode = new Gson().fromJson(value.toString(), ChatContentMode.class);
                if (chatContentMode != null) {
                    bundle = new Bundle();
                    bundle.putSerializable("mode", chatContentMode);
                    bundle.putInt("typeValue", type);
                    bundle.putString("roomId", roomId);
                    sendReceiver(bundle);
                }
                break;
            case WS_LIKE_NUM_TYPE:
                // 点赞消息推送
                LiveLikeMode liveLikeMode = new Gson().fromJson(value.toString(), LiveLikeMode.class);
                if (liveLikeMode != null) {
                    bundle = new Bundle();
                    bundle.putSerializable("mode", liveLikeMode);
                    bundle.putInt("typeValue", type);
                    bundle.putString("roomId", roomId);
                    sendReceiver(bundle);
                }
                break;
            case WS_USER_JOIN_ROOM_TYPE:
                // 用户进入直播间
                String personData = value.optString("p", "");
                String person = value.optString("av", "0");
                if (!TextUtils.isEmpty(personData)) {
                    ChatPersonMode chatPersonMode = new Gson().fromJson(personData, ChatPersonMode.class);
                    if (chatPersonMode != null) {
                        bundle = new Bundle();
                        bundle.putSerializable("mode", chatPersonMode);
                        bundle.putString("lookNum", person);
                        bundle.putInt("typeValue", type);
                        bundle.putString("roomId", roomId);
                        sendReceiver(bundle);
                    }
                }
                break;
            case WS_USER_LEAVE_ROOM_TYPE:
                // 用户离开直播间
                String leavePersonData = value.optString("p", "");
                String num = value.optString("av", "0");
                if (!TextUtils.isEmpty(leavePersonData)) {
                    // Only the user id "u" is taken from the leaving user; a "p" that is not a
                    // JSON object throws JSONException out to the caller.
                    JSONObject leavePersonJson = new JSONObject(leavePersonData);
                    String personId = leavePersonJson.optString("u", "");
                    bundle = new Bundle();
                    bundle.putString("lookNum", num);
                    bundle.putString("userId", personId);
                    bundle.putInt("typeValue", type);
                    bundle.putString("roomId", roomId);
                    sendReceiver(bundle);
                }
                break;
            case WS_LOOK_USER_DATA_TYPE:
                // 观看列表人数
                String theLookNum = value.optString("av", "0");
                // The viewer list "lv" is forwarded as raw JSON text under "data" for the receiver
                // to parse; without it nothing is sent, even though "av" may carry a new count.
                String listValue = value.optString("lv", "");
                if (!TextUtils.isEmpty(listValue)) {
                    bundle = new Bundle();
                    bundle.putString("lookNum", theLookNum);
                    bundle.putString("data", listValue);
                    bundle.putInt("typeValue", type);
                    bundle.putString("roomId", roomId);
                    sendReceiver(bundle);
                }
                break;
            case WS_SEND_GIFT_TYPE:
                // 赠送礼物
                bundle = new Bundle();
                // Gift payloads are forwarded whole, as text under "value", without decoding.
                bundle.putString("value", value.toString());
                bundle.putInt("typeValue", type);
                bundle.putString("roomId", roomId);
                sendReceiver(bundle);
                break;
            case WS_FOLLOW_SHARE_SYS_TYPE:
                // 系统推送的关注和分享
                ChatSystemMsg systemMode = new Gson().fromJson(value.toString(), ChatSystemMsg.class);
                if (systemMode != null) {
                    bundle = new Bundle();
                    // This case stores its model under "sys_msg" rather than "mode", so receivers
                    // must read that key for type 9.
                    bundle.putSerializable("sys_msg", systemMode);
                    bundle.putInt("typeValue", type);
                    bundle.putString("roomId", roomId);
                    sendReceiver(bundle);
                }
                break;
            case WS_MIAO_TICKET_TYPE:
                // 秒票推送
                String miaoMiaoticket = value.optString("p", "");
                bundle = new Bundle();
                bundle.putString("count", miaoMiaoticket);
                bundle.putInt("typeValue", type);
                bundle.putString("roomId", roomId);
                sendReceiver(bundle);
                break;
        }
    }

    /**
     * 发送系统消息
     * @param typeValue 类型值
     * @param roomId 房间
     */
    public void sendSysNotify(int typeValue, String roomId) {
        // Sends a Bundle holding only the type and room; the service uses it for connection status
        // such as WS_SYSTEM_RESET_START_TYPE.
        Bundle bundle = new Bundle();
        bundle.putInt("typeValue", typeValue);
        bundle.putString("roomId", roomId);
        sendReceiver(bundle);
    }

    /**
     * 服务推送分发
     * @param bundle bundle 值
     */
    public void sendSysNotify(Bundle bundle) {
        sendReceiver(bundle);
    }

    /**
     * 一般数据发送消息回调
     * @param bundle bundle 值
     */
    private void sendReceiver(Bundle bundle) {
        // All pushes use receiver type 1; the two-argument form is the only place an Intent is
        // built.
        sendReceiver(bundle, 1);
    }

    /**
     * 一般数据发送消息回调
     * @param bundle bundle 值
     */
    private void sendReceiver(Bundle bundle, int receiverType) {
        Intent intent = new Intent("com.pritatix.mediaplay.action.receiver");
        // setPackage limits the Intent to this app's package; MediaPlayer.getContext() must return
        // a context whenever a push is sent.
        intent.setPackage(MediaPlayer.getContext().getPackageName());
        intent.putExtra("ReceiverTypeName", receiverType);
        intent.putExtra("bundle", bundle);
        LocalBroadcastManager.getInstance(MediaPlayer.getContext()).sendBroadcast(intent);
    }

    /**
     * Returns true only for WS_SYSTEM_RESET_START_TYPE; every other value, including all the data
     * types above, gives false.
     */
    public static boolean isSystemNotifyType(int type) {
        boolean isSystemNotify = false;
        switch (type) {
            case WS_SYSTEM_RESET_START_TYPE:
                isSystemNotify = true;
                break;
        }
        return isSystemNotify;
    }
}
