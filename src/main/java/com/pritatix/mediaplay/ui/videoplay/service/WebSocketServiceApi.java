/*
 * Static helpers that drive WebSocketService from other code. Each helper builds an explicit
 * Intent for the service, puts an "ApiMode" string and its arguments in the extras, and calls
 * startService. Commands therefore reach onStartCommand in call order and start the service if it
 * is not already running. startWebService and stopWebService start and end the service itself, and
 * isWebServiceWork asks ActivityManager whether the service is among those running.
 */
package com.pritatix.mediaplay.ui.videoplay.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

/**
 * 服务控制
 */
public class WebSocketServiceApi {

    /**
     * These mode strings must match the cases in WebSocketService.onStartCommand.
     */
    public static final String START_CONNECTION = "start_connection";
    public static final String SEND_MESSAGE_SOCKET = "send_message";
    public static final String STOP_CONNECTION = "stop_connection";
    // 网络变化监听
    public static final String NETWORK_TYPE_CONNECTION = "network_type_connection";

    /**
     * 开启服务
     */
    public static void startWebService(Context context) {
        Intent intent = new Intent(context, WebSocketService.class);
        context.startService(intent);
    }

    /**
     * 释放服务
     */
    public static void stopWebService(Context context) {
        Intent intent = new Intent(context, WebSocketService.class);
        context.stopService(intent);
    }

    /**
     * 开启 websocket 长链接
     * @param context  上下文
     * @param room_id  房间间号
     * @param user_id  当前用户 id
     */
    public static void startWebSocketConnection(Context context, String room_id, String user_id) {
        // Port 0 makes the service store the ids without connecting; if no URL was set before, a
        // later send then triggers WS_SYSTEM_RESET_START_TYPE rather than a connection.
        startWebSocketConnection(context, room_id, user_id, 0);
    }

    /**
     * 开启 websocket 长链接
     * @param context  上下文
     * @param room_id  房间间号
     * @param user_id  当前用户 id
     * @param port     配置域名
     */
    public static void startWebSocketConnection(Context context, String room_id, String user_id, int port) {
        Intent intent = new Intent(context, WebSocketService.class);
        Bundle bundle = new Bundle();
        bundle.putString("ApiMode", START_CONNECTION);
        bundle.putString("room_id", room_id);
        bundle.putString("user_id", user_id);
        bundle.putInt("port", port);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 关闭 websocket 长链接
     * @param context 上下文
     */
    public static void stopWebSocketConnection(Context context) {
        Intent intent = new Intent(context, WebSocketService.class);
        Bundle bundle = new Bundle();
        bundle.putString("ApiMode", STOP_CONNECTION);
        intent.putExtras(bundle);
        // Uses startService rather than stopService, so the service keeps running and only the
        // socket is closed.
        context.startService(intent);
    }

    /**
     * 向服务器发送消息
     */
    public static void startSendTextMsg(Context context, String sendMsg) {
        Intent intent = new Intent(context, WebSocketService.class);
        Bundle bundle = new Bundle();
        bundle.putString("ApiMode", SEND_MESSAGE_SOCKET);
        bundle.putString("msg", sendMsg);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * ws 网络切换
     * @param context    上下文
     * @param isConnect  网络是否可用
     */
    public static void startWSNetworkType(Context context, boolean isConnect) {
        Intent intent = new Intent(context, WebSocketService.class);
        Bundle bundle = new Bundle();
        bundle.putString("ApiMode", NETWORK_TYPE_CONNECTION);
        if (isConnect) {
            // Usable maps to 1 and not usable to 0; the service reacts only when this differs from
            // its last known state.
            bundle.putInt("networkType", 1);
        } else {
            bundle.putInt("networkType", 0);
        }
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * 判断服务是否存活
     * @param mContext 上下文
     * @return isWork 是否已经启动
     */
    public static boolean isWebServiceWork(Context mContext) {
        boolean isWork = false;
        String serviceName = "com.pritatix.mediaplay.ui.videoplay.service.WebSocketService";
        ActivityManager myManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most 40 entries and compares each class name with the full name of
        // WebSocketService; an empty list returns false at once.
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(40);
        if (runningService.size() > 0) {
            for (int i = 0; i < runningService.size(); i++) {
                String mName = runningService.get(i).service.getClassName().toString();
                if (mName.equals(serviceName)) {
                    isWork = true;
                    break;
                }
            }
        } else {
            return false;
        }
        return isWork;
    }

}
