// Test-scope server replacement of the app's chat: a WebSocket server (Java-WebSocket, over TLS) on
// 127.0.0.1:4000 at /api/v1/chat?room_id=&user_id=; each room is a stream of the ApiServer, whose
// state (users, viewers, likes) it shares (issues: broadcast, watch).
package com.pritatix.mediaplay.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Speaks the message types the app reads: 1 chat, 2 like, 3 join, 4 leave, 5 room snapshot,
 * 8 gift, 9 notice (follow, share), 10 ticket count. A client sends 1, 2 and 9 (with "t" as a
 * string) and "" as a heartbeat; the sender's id and nickname are the server's.
 */
public final class ChatServer extends WebSocketServer {

    /** System property holding a Runnable that stops the chat server listening now. */
    private static final String LISTENING = "mediaplay.chat.stop";
    private static ChatServer current;

    private final ApiServer server;
    private final LiveRoutes routes;
    private final Gson gson = new Gson();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failed;
    private final Runnable stop = new Runnable() {
        @Override
        public void run() {
            try {
                stop();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    };

    private ChatServer(ApiServer server) throws IOException {
        super(new InetSocketAddress("127.0.0.1", 4000));
        this.server = server;
        this.routes = server.area(LiveRoutes.class);
        setReuseAddr(true);
        setDaemon(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls()));
    }

    /**
     * TLS with the self-signed certificate of the example chat hosts in stubs/chat.p12, which
     * surefire's argLine also makes the test JVM's trust store.
     */
    private static SSLContext tls() throws IOException {
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream("stubs/chat.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Makes the chat of this server the one listening on port 4000, returning once the port is
     * bound. Each Robolectric sandbox of a test run has its own server: one whose chat is not the
     * one listening stops the other (through a system property, shared by the sandboxes) first.
     */
    public static synchronized void serve(ApiServer server) throws IOException {
        Object listening = System.getProperties().get(LISTENING);
        if (current != null && current.server == server && listening == current.stop) {
            return;
        }
        if (listening instanceof Runnable) {
            ((Runnable) listening).run();
        }
        current = new ChatServer(server);
        current.start();
        try {
            current.started.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (current.failed != null) {
            throw new IOException("chat server: port 4000", current.failed);
        }
        current.routes.chat = current;
        System.getProperties().put(LISTENING, current.stop);
    }

    /** Whether the user's socket is in the room, so that a test lets others join only after it. */
    public static synchronized boolean inRoom(String roomId, String userId) {
        for (WebSocket conn : current.getConnections()) {
            String[] member = conn.getAttachment();
            if (member != null && member[0].equals(roomId) && member[1].equals(userId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        Map<String, String> params = ApiServer.parseQuery(uri.getRawQuery());
        synchronized (server) {
            ApiServer.Post stream = server.post(params.get("room_id"));
            ApiServer.User user = server.user(params.get("user_id"));
            if (!"/api/v1/chat".equals(uri.getPath()) || stream == null || !"stream".equals(stream.type)
                    || user == null) {
                conn.close(1008, "no such room or user");
                return;
            }
            conn.setAttachment(new String[]{stream.id, user.id});
            boolean joined = user != stream.user && stream.viewers.add(user.id);
            if (joined) {
                stream.allViewers.add(user.id);
            }
            List<Map<String, Object>> persons = new ArrayList<>();
            for (String id : stream.viewers) {
                persons.add(person(server.user(id)));
            }
            Map<String, Object> snapshot = message(5, null);
            snapshot.put("av", String.valueOf(stream.viewers.size()));
            snapshot.put("lv", persons);
            conn.send(gson.toJson(snapshot));
            if (joined) {
                Map<String, Object> join = message(3, null);
                join.put("p", person(user));
                join.put("av", String.valueOf(stream.viewers.size()));
                send(stream.id, join, conn);
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String[] member = conn.getAttachment();
        if (member == null) {
            return;
        }
        synchronized (server) {
            for (WebSocket other : getConnections()) {
                String[] m = other.getAttachment();
                if (other != conn && m != null && m[0].equals(member[0]) && m[1].equals(member[1])) {
                    return;
                }
            }
            leave(server.post(member[0]), member[1]);
        }
    }

    /** The viewer leaves the stream's audience; the room hears it (4). */
    void leave(ApiServer.Post stream, String userId) {
        if (stream != null && stream.viewers.remove(userId)) {
            Map<String, Object> leave = message(4, null);
            leave.put("p", Collections.singletonMap("u", userId));
            leave.put("av", String.valueOf(stream.viewers.size()));
            send(stream.id, leave, null);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        String[] member = conn.getAttachment();
        JsonObject in;
        if (member == null) {
            return;
        }
        try {
            in = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return; // the heartbeat "" and greetings
        }
        synchronized (server) {
            ApiServer.Post stream = server.post(member[0]);
            ApiServer.User user = server.user(member[1]);
            String p = in.has("p") ? in.get("p").getAsString() : "";
            int type = in.has("t") ? ApiServer.number(in.get("t").getAsString(), 0) : 0;
            if (stream == null || (type != 1 && type != 2 && type != 9)
                    || (type == 2 && ApiServer.number(p, 0) <= 0)) {
                return;
            }
            Map<String, Object> out = message(type, user);
            out.put("p", p);
            if (type == 1) {
                List<Map<String, Object>> lines = routes.history.get(stream.id);
                if (lines == null) {
                    routes.history.put(stream.id, lines = new ArrayList<>());
                }
                lines.add(out);
            } else if (type == 2) {
                for (int i = ApiServer.number(p, 0); i > 0; i--) {
                    server.like(user, stream);
                }
            } else {
                for (String key : new String[]{"a", "fu", "ac"}) {
                    out.put(key, in.has(key) ? in.get(key).getAsString() : "");
                }
            }
            send(stream.id, out, null);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failed = ex;
            started.countDown();
        }
    }

    /** A message of this type from this user ("u", "n"), or from the server when user is null. */
    static Map<String, Object> message(int type, ApiServer.User user) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("t", type);
        if (user != null) {
            message.put("u", user.id);
            message.put("n", user.nickname);
        }
        return message;
    }

    /** Sends the message to everyone in the room but `except`. */
    void send(String roomId, Map<String, Object> message, WebSocket except) {
        String json = gson.toJson(message);
        for (WebSocket conn : getConnections()) {
            String[] member = conn.getAttachment();
            if (conn != except && member != null && member[0].equals(roomId) && conn.isOpen()) {
                conn.send(json);
            }
        }
    }

    private static Map<String, Object> person(ApiServer.User user) {
        Map<String, Object> person = new LinkedHashMap<>();
        person.put("u", user.id);
        person.put("n", user.nickname);
        person.put("a", user.avatarUrl());
        return person;
    }
}
