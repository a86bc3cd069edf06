/*
 * Android started service that keeps one websocket open to the chat server and relays its
 * messages. Commands arrive as Intents in onStartCommand, chosen by "ApiMode". A start command
 * builds a URL from room, user and port; formatWebConnection then keeps, replaces or opens the
 * connection. After onOpen, a Timer posts a heartbeat every four seconds or asks the main-thread
 * handler to reconnect, and messages cached while offline are flushed. Incoming text goes through
 * the handler to WSDataPush on the main thread. The flags isRunning, isChangeNewUri,
 * isConnectionRunning and isNetworkType are shared by commands, socket callbacks and the timer,
 * and decide whether a close leads to a reconnect.
 */
package com.pritatix.mediaplay.ui.videoplay.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritatix.mediaplay.api.utils.Logger;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * websocket 服务控制类
 */
public class WebSocketService extends Service {

    private Logger logger = new Logger(this.getClass().getSimpleName());

    /**
     * Period of the Timer started in onOpen, in milliseconds; each tick sends a heartbeat or
     * triggers a reconnect.
     */
    private final long HEART_BEAT_TIMES = 4000; // 定时器心跳时间
    /**
     * Limits only the retries after connect throws WebSocketException; reconnects started from
     * onClose or the timer do not count against it.
     */
    private final int MAX_RECONNECTION_NUMBER = 3; // 断开重试次数

    private WebSocketConnection mConnection;
    /**
     * Current target URL; empty means no connection has been requested, which sendTextMsg and the
     * network case check before reconnecting.
     */
    private String wsuri = "";

    private HeartBeatRunnable heartBeatRunnable; // 心跳
    private WSDataPush wsDataPush;
    private String room_id;
    private String user_id;
    private int port;

    private Timer timer = null;
    private TimerTask timerTask = null; // ws 定时器

    /**
     * Set when a different URL replaces a live connection; onClose then reconnects to the new
     * wsuri, and incoming messages are ignored until it is cleared.
     */
    private boolean isChangeNewUri = false; // 是否更换新的地址
    /**
     * True while a connection is wanted; onClose and timer ticks reconnect only when this or
     * isChangeNewUri is set.
     */
    private boolean isRunning = false; // 是否正在连接 ws
    /**
     * Keeps initSocketConnection from starting a second connect while one is pending; every socket
     * callback and a connect failure clear it.
     */
    private boolean isConnectionRunning = false; // ws 连接标记
    /**
     * Starts true and changes only on NETWORK_TYPE_CONNECTION; while it is false no connection is
     * attempted.
     */
    private boolean isNetworkType = true; // ws 网络是否可用

    /**
     * Counts consecutive connect exceptions; success does not reset it, only reaching the maximum
     * does.
     */
    private int reconnectionSocket; // ws 错误重连次数

    /**
     * FIFO of messages sent while disconnected, replayed oldest first by onOpen.
     */
    private Queue<String> cacheResultJson = new LinkedList<>(); // 缓存发送消息
    private final int MAX_CACHE_RESULT_JSON_INFO_NUM = 50; // 缓存消息最大条数

    public WebSocketService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients drive the service only through startService Intents
        // such as those WebSocketServiceApi builds.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The connection, heartbeat and pusher are created once per service instance and reused
        // across rooms.
        mConnection = new WebSocketConnection();
        heartBeatRunnable = new HeartBeatRunnable();
        wsDataPush = new WSDataPush();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null Intent, as the system passes when it restarts the service, carries no
            // command.
            return super.onStartCommand(intent, flags, startId);
        }
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A missing or unknown mode matches no case and is ignored.
            String ApiMode = bundle.getString("ApiMode", "");
            logger.e(" API_MODE : " + ApiMode);
            switch (ApiMode) {
                case WebSocketServiceApi.STOP_CONNECTION:
                    isRunning = false;
                    isChangeNewUri = false;
                    // isChangeNewUri is cleared before closing so the onClose that follows does
                    // not reconnect.
                    closeSocketConnection();
                    break;
                case WebSocketServiceApi.START_CONNECTION:
                    isRunning = true;
                    room_id = bundle.getString("room_id", "");
                    user_id = bundle.getString("user_id", "");
                    port = bundle.getInt("port", 0);
                    // Connects only with network, both ids and a non-zero port; otherwise the
                    // values are kept, and sendTextMsg later retries with them.
                    if (isNetworkType && !TextUtils.isEmpty(room_id) && !TextUtils.isEmpty(user_id) && port != 0) {
                        formatWebConnection(room_id, user_id, port);
                    }
                    break;
                case WebSocketServiceApi.SEND_MESSAGE_SOCKET:
                    String msgJson = bundle.getString("msg", "");
                    // Sent at once when connected, otherwise cached and followed by a reconnect
                    // attempt.
                    sendTextMsg(msgJson);
                    break;
                case WebSocketServiceApi.NETWORK_TYPE_CONNECTION:
                    int networkType = bundle.getInt("networkType", 0);
                    logger.i(" ---------- WS Network Type : " + networkType + " --------------- ");
                    // 1 means a usable network; only a change of state is acted on, and regaining
                    // the network reconnects to the last URL if the socket is down. Losing it does
                    // not close the socket.
                    boolean isWifiOfData = networkType == 1 ? true : false;
                    if (isWifiOfData != isNetworkType) {
                        isNetworkType = isWifiOfData;
                        if (isNetworkType && !mConnection.isConnected() && !TextUtils.isEmpty(wsuri)) {
                            initSocketConnection(wsuri);
                        }
                    }
                    break;
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 处理 ws 链接
     */
    private void formatWebConnection(String room_id, String user_id, int port) {
        // Same URL while connected does nothing; a different URL marks isChangeNewUri, stores it
        // and disconnects, and onClose then opens the new one.
        if (mConnection.isConnected()) {
            String url = getWebUri(room_id, user_id, port);
            if (!TextUtils.isEmpty(wsuri) && wsuri.equals(url)) {
                // 如果 wsuri 相等说明是同直播的 room_id ,不用初始化
            } else {
                isChangeNewUri = true;
                wsuri = url;
                closeSocketConnection();
            }
        } else {
            isChangeNewUri = false;
            // Not connected, so the new URL is opened directly, with no pending switch.
            String url = getWebUri(room_id, user_id, port);
            initSocketConnection(url);
        }
    }

    /**
     * 生成 url
     */
    private String getWebUri(String room_id, String user_id, int port) {
        StringBuilder urlBuild = new StringBuilder();
        // Port 4000 selects a host with an explicit port and adds "port" to the query; any other
        // value uses the default host with only room_id and user_id.
        if (port == 4000) {
            urlBuild.append("wss://api.livechat.example:4000/api/v1/chat");
            urlBuild.append("?room_id=").append(room_id);
            urlBuild.append("&user_id=").append(user_id);
            urlBuild.append("&port=").append(port);
        } else {
            urlBuild.append("wss://api.livechat.example/api/v1/chat");
            urlBuild.append("?room_id=").append(room_id);
            urlBuild.append("&user_id=").append(user_id);
        }
        return urlBuild.toString();
    }

    /**
     * 初始化连接
     */
    private void initSocketConnection(String wsuri) {
        // Returns early while a connect is pending, without network, or when already connected to
        // this same URL; the parameter shadows the field, so this.wsuri is the stored URL.
        if (isConnectionRunning) return;
        if (!isNetworkType) return;
        if (mConnection.isConnected() && !TextUtils.isEmpty(this.wsuri) && this.wsuri.equals(wsuri))
            return;
        isConnectionRunning = true;
        this.wsuri = wsuri;
        if (TextUtils.isEmpty(this.wsuri)) return;
        logger.e(" WebUri : " + this.wsuri);
        try {
            mConnection.connect(this.wsuri, new WebSocketHandler() {
                @Override
                public void onOpen() {
                    super.onOpen();
                    logger.e(" ---------------------------- onOpen ------------------------ ");
                    // Any previous timer is cancelled so only one heartbeat loop runs per
                    // connection.
                    closeTimer();
                    isConnectionRunning = false;
                    isRunning = true;
                    handler.removeCallbacks(heartBeatRunnable);

                    timer = new Timer();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (mConnection.isConnected()) {
                                handler.post(heartBeatRunnable);
                            } else if (isRunning || isChangeNewUri) {
                                Message message = new Message();
                                message.what = 1;
                                handler.sendMessage(message);
                            }
                        }
                    };
                    // Delay 0 sends the first heartbeat right after opening.
                    timer.schedule(timerTask, 0, HEART_BEAT_TIMES);
                    // 发送缓存消息
                    while (cacheResultJson.size() > 0) {
                        // element() reads the head and remove() drops it only after it has been
                        // sent, so order is kept.
                        sendTextMsg(cacheResultJson.element());
                        cacheResultJson.remove();
                    }
                }

                @Override
                public void onTextMessage(String payload) {
                    super.onTextMessage(payload);
                    isConnectionRunning = false;
                    if (TextUtils.isEmpty(payload)) return;
                    // Messages that arrive while switching to another URL are dropped, so data
                    // from the old room is not broadcast.
                    if (isChangeNewUri) return;
                    // what stays 0, which the handler treats as a payload to parse.
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("payload", payload);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

                @Override
                public void onRawTextMessage(byte[] payload) {
                    super.onRawTextMessage(payload);
                    isConnectionRunning = false;
                }

                @Override
                public void onBinaryMessage(byte[] payload) {
                    super.onBinaryMessage(payload);
                    isConnectionRunning = false;
                }

                @Override
                public void onClose(int code, String reason) {
                    super.onClose(code, reason);
                    isConnectionRunning = false;
                    // Close code 4001 does not reconnect; the handler instead sends a status
                    // notification with that type.
                    if (code == 4001) {
                        handler.sendEmptyMessage(2);
                    } else {
                        if (isNetworkType && !mConnection.isConnected()) {
                            logger.e(" ---------------------------- onClose Start ------------------------ ");
                            logger.e(String.valueOf(code) + " -- " + reason + " -- " + isNetworkType);
                            logger.e(" ----------------------------- onClose End ------------------------- ");
                            // A pending URL switch reconnects once and clears the flag; otherwise
                            // the socket reconnects only while isRunning, so a stopped connection
                            // stays closed.
                            if (isChangeNewUri) {
                                isChangeNewUri = false;
                                initSocketConnection(WebSocketService.this.wsuri);
                            } else if (isRunning) {
                                initSocketConnection(WebSocketService.this.wsuri);
                            }
                        }
                    }
                }
            });
        } catch (WebSocketException e) {
            logger.w(e);
            isConnectionRunning = false;
            // A failed connect clears isRunning, so later closes and timer ticks will not
            // reconnect on their own.
            isRunning = false;
            if (isChangeNewUri) {
                isChangeNewUri = false;
                initSocketConnection(this.wsuri);
            } else {
                // 重试断开连接
                if (reconnectionSocket < MAX_RECONNECTION_NUMBER) {
                    // Retries at once, up to three times; e.g. at 2 a failure raises it to 3 and
                    // retries, and the next failure resets it to 0 and stops.
                    reconnectionSocket++;
                    initSocketConnection(this.wsuri);
                } else {
                    reconnectionSocket = 0;
                }
            }
        }

    }

    /**
     * 关闭链接
     */
    private void closeSocketConnection() {
        // isRunning is cleared first so the onClose caused by the disconnect does not reconnect
        // unless isChangeNewUri is set.
        isRunning = false;
        if (mConnection.isConnected()) {
            mConnection.disconnect();
        }
        closeTimer();
    }

    /**
     * Cancelling the Timer ends its thread; both fields are nulled so onOpen can start fresh ones.
     */
    private void closeTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 发送消息
     */
    private void sendTextMsg(String msgJson) {
        // Called by commands, the heartbeat and the replay loop in onOpen.
        if (mConnection.isConnected()) {
            mConnection.sendTextMessage(msgJson);
        } else {
            // 处理没有连接状态
            // 有连接数据的缓存一定数据，再次重连接
            if (cacheResultJson.size() >= MAX_CACHE_RESULT_JSON_INFO_NUM) {
                // Bounded cache: with 50 queued the oldest is removed before adding, so this
                // method never grows it past 50.
                cacheResultJson.remove();
            }
            cacheResultJson.add(msgJson);
            logger.i(" ----- 没有连接 -------");
            // Heartbeats stop while disconnected; onOpen restarts them.
            closeTimer();
            if (!TextUtils.isEmpty(this.wsuri)) {
                logger.i(" ----- 重试连接 ----- ");
                initSocketConnection(this.wsuri);
            } else {
                logger.i(" ---- 资料不完备，拒绝连接---- " + isRunning + " roomId:" + room_id + " userId:" + user_id + " port:" + port);
                // Without a URL it tries to build one from the stored room, user and port; if
                // those are incomplete, receivers get WS_SYSTEM_RESET_START_TYPE instead.
                if (isNetworkType && !TextUtils.isEmpty(room_id) && !TextUtils.isEmpty(user_id) && port != 0) {
                    formatWebConnection(room_id, user_id, port);
                } else {
                    wsDataPush.sendSysNotify(WSDataPush.WS_SYSTEM_RESET_START_TYPE, room_id);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing wsuri and both flags before closing keeps onClose from reconnecting after the
        // service ends.
        super.onDestroy();
        isRunning = false;
        isChangeNewUri = false;
        wsuri = "";
        closeSocketConnection();
    }

    /**
     * The heartbeat is an empty text message sent through sendTextMsg; the timer posts it only
     * while connected.
     */
    private class HeartBeatRunnable implements Runnable {
        @Override
        public void run() {
            sendTextMsg("");
        }
    }

    /**
     * Main-looper Handler that moves work from the timer thread and socket callbacks to the main
     * thread: what 1 reconnects to wsuri, what 2 sends the 4001 status, and anything else parses
     * "payload" and passes it to WSDataPush with the current room_id.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    initSocketConnection(wsuri);
                    break;
                case 2:
                    wsDataPush.sendSysNotify(4001, room_id);
                    break;
                default:
                    String payload = msg.getData().getString("payload", "");
                    try {
                        // Text that is not a JSON object throws JSONException and is logged and
                        // dropped.
                        JSONObject payloadJson = new JSONObject(payload);
                        if (payloadJson != null && !TextUtils.isEmpty(payloadJson.toString())) {
                            wsDataPush.setDataPushValue(payloadJson, room_id);
                        }
                    } catch (JSONException e) {
                        logger.w(e);
                    }
                    break;
            }

        }
    };

}
