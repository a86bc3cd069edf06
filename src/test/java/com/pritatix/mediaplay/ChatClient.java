/*
 * Stands in for a second viewer on the chat socket. The constructor connects and blocks until the
 * socket is open, and say() sends JSON framed like the app's own messages. onMessage parses every
 * incoming frame into a shared log, which both heard() lookups filter by type and payload.
 */
package com.pritatix.mediaplay;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Another viewer's app in a chat room: joins on creation, sends as the app does, keeps what it hears. */
final class ChatClient extends WebSocketClient {

    private final String userId;
    /**
     * The socket's reading thread writes this log in onMessage while the test thread reads it in
     * heard(). Copy-on-write iteration walks a snapshot, so a frame that arrives mid-loop cannot
     * throw.
     */
    private final List<JSONObject> heard = new CopyOnWriteArrayList<>();

    ChatClient(String roomId, String userId) throws Exception {
        super(URI.create("wss://api.livechat.example:4000/api/v1/chat?room_id=" + roomId + "&user_id=" + userId));
        this.userId = userId;
        // A timeout or a refused connection returns false here, so the constructor throws rather
        // than hand back a client that is not open.
        if (!connectBlocking(10, TimeUnit.SECONDS)) {
            throw new IOException("no chat connection");
        }
    }

    /** Sends {"t": type, "u": own id, "p": payload}, "t" as a string as the app sends it. */
    void say(int type, String payload) throws JSONException {
        send(new JSONObject().put("t", String.valueOf(type)).put("u", userId).put("p", payload).toString());
    }

    /** Every message heard of this type, oldest first. */
    List<JSONObject> heard(int type) {
        List<JSONObject> messages = new ArrayList<>();
        for (JSONObject message : heard) {
            // optInt parses a numeric string, so a "t" sent as "8" and one sent as 8 both match
            // type 8. A frame without "t" counts as type 0.
            if (message.optInt("t") == type) {
                messages.add(message);
            }
        }
        return messages;
    }

    /** The first message heard of this type with this "p" (any "p" when null), or null. */
    JSONObject heard(int type, String p) {
        for (JSONObject message : heard(type)) {
            // optString gives "" when "p" is missing, so asking for an empty payload also matches
            // frames that carry none.
            if (p == null || p.equals(message.optString("p"))) {
                return message;
            }
        }
        return null;
    }

    @Override
    public void onMessage(String text) {
        try {
            heard.add(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalStateException(text, e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception e) {
    }
}
