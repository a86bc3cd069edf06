// Test-scope server replacement of the app's HTTP API, in memory, on loopback (sign-in jobs).
package com.pritatix.mediaplay.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers `/api/<path>` with the envelope {"status","message","result"} and `/avatar/<md5>` with
 * the stored image. Every answer is computed from the request and the state held here.
 */
public class ApiServer implements HttpHandler {

    static final String AVATAR_URL_HEADER = "http://pic.service.example/avatar/";

    public static class User {
        public final String id;
        public final String platform;
        public final String identity;
        public String phone = "";
        public String nickname = "";
        public byte[] avatar;
        public String gender = "";
        public String age = "";
        public String email = "";
        public String deviceType;
        public String deviceToken;
        public String shareCode;
        public boolean newUser = true;

        User(String id, String platform, String identity) {
            this.id = id;
            this.platform = platform;
            this.identity = identity;
        }

        String avatarUrl() {
            return avatar == null ? "" : AVATAR_URL_HEADER + md5(id);
        }
    }

    /** Thrown by a handler to answer with a non-200 status. */
    private static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Set<String> follows = new HashSet<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<Map<String, String>> events = new ArrayList<>();
    private HttpServer server;

    public synchronized ApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The SMS code last sent to this phone and not used yet, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized User userByNickname(String nickname) {
        for (User user : users.values()) {
            if (nickname.equals(user.nickname)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User userByPhone(String phone) {
        for (User user : users.values()) {
            if (phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    /** The user whose session the given Cookie header value carries, or null. */
    public synchronized User userOfCookie(String cookie) {
        return sessions.get(sessionToken(cookie));
    }

    public synchronized boolean follows(String userId, String followedId) {
        return follows.contains(userId + ">" + followedId);
    }

    /** A user who finished their profile, e.g. someone to recommend. */
    public synchronized User addUser(String nickname, byte[] avatar) {
        User user = newUser("test", nickname);
        user.nickname = nickname;
        user.avatar = avatar;
        user.newUser = false;
        return user;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/avatar/")) {
                serveAvatar(exchange, path.substring("/avatar/".length()));
                return;
            }
            Object result;
            int status = 200;
            String message = "ok";
            synchronized (this) {
                try {
                    result = api(exchange, path, body);
                } catch (Fail fail) {
                    result = null;
                    status = fail.status;
                    message = fail.getMessage();
                }
            }
            if (result == null && status == 200) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("status", status);
            envelope.put("message", message);
            envelope.put("result", result == null ? "" : result);
            send(exchange, 200, "application/json; charset=utf-8",
                    gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The answer's result, or null for an unknown path. */
    private Object api(HttpExchange exchange, String path, byte[] body) throws Fail {
        String method = exchange.getRequestMethod();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = contentType != null && contentType.startsWith("multipart/form-data");
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!multipart) {
            params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
        }
        User me = sessions.get(sessionToken(exchange.getRequestHeaders().getFirst("Cookie")));
        switch (path) {
            case "/api/v1/oauth":
                return oauth(exchange, params);
            case "/api/v1/sms/confirm_code":
                return confirmCode(params);
            case "/api/v1/phone_login":
                return phoneLogin(exchange, params);
            case "/api/v1/update_device_token":
                need(me);
                me.deviceType = params.get("device_type");
                me.deviceToken = params.get("device_token");
                return new LinkedHashMap<String, Object>();
            case "/api/v1/my_profile":
                if ("GET".equals(method)) {
                    return profile(need(me));
                }
                return multipart ? uploadProfile(need(me), Multipart.parse(contentType, body))
                        : setProfile(need(me), params);
            case "/api/v1/my_recommendation":
                return recommendation(need(me), params);
            case "/api/v1/follow":
                return follow(need(me), params);
            case "/api/v1/promotion_code":
                return promotionCode(need(me));
            case "/api/v1/track_event":
                if (me != null) {
                    params.put("user_id", me.id);
                }
                events.add(params);
                return new LinkedHashMap<String, Object>();
            default:
                return null;
        }
    }

    private Object oauth(HttpExchange exchange, Map<String, String> params) throws Fail {
        String platform = params.get("platform");
        String identity;
        if ("wechat".equals(platform)) {
            // the WeChat code is "<openid>.<random>"
            String code = value(params, "code");
            identity = code.contains(".") ? code.substring(0, code.indexOf('.')) : "";
        } else if ("weibo".equals(platform)) {
            identity = value(params, "access_token").isEmpty() ? "" : value(params, "uid");
        } else {
            throw new Fail(400, "unknown platform");
        }
        if (identity.isEmpty()) {
            throw new Fail(400, "authorization refused");
        }
        User user = null;
        for (User u : users.values()) {
            if (platform.equals(u.platform) && identity.equals(u.identity)) {
                user = u;
            }
        }
        if (user == null) {
            user = newUser(platform, identity);
        }
        return loginInfo(exchange, user);
    }

    private Object confirmCode(Map<String, String> params) throws Fail {
        String phone = value(params, "phone");
        if (!phone.matches("\\d{6,15}")) {
            throw new Fail(400, "phone number is wrong");
        }
        User user = userByPhone(phone);
        if (user == null) {
            user = newUser("phone", phone);
            user.phone = phone;
        }
        smsCodes.put(phone, String.format("%04d", random.nextInt(10000)));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("user_id", user.id);
        result.put("new_user", user.newUser ? "1" : "0");
        return result;
    }

    private Object phoneLogin(HttpExchange exchange, Map<String, String> params) throws Fail {
        String phone = value(params, "phone");
        String code = smsCodes.get(phone);
        User user = userByPhone(phone);
        if (code == null || user == null || !code.equals(params.get("confirm_code"))
                || !user.id.equals(params.get("user_id"))) {
            throw new Fail(6003, "confirm code is wrong");
        }
        smsCodes.remove(phone);
        return loginInfo(exchange, user);
    }

    private Object uploadProfile(User me, Map<String, byte[]> parts) throws Fail {
        byte[] photo = parts.get("profile_photo");
        byte[] nickname = parts.get("nickname");
        if (nickname != null) {
            checkNickname(me, new String(nickname, StandardCharsets.UTF_8).trim());
        }
        if (imageType(photo) == null) {
            throw new Fail(6004, "avatar refused: not a JPEG or PNG image");
        }
        if (nickname != null) {
            me.nickname = new String(nickname, StandardCharsets.UTF_8).trim();
        }
        me.avatar = photo;
        me.newUser = false;
        return profile(me);
    }

    private Object setProfile(User me, Map<String, String> params) throws Fail {
        if (params.containsKey("nickname")) {
            checkNickname(me, params.get("nickname").trim());
            me.nickname = params.get("nickname").trim();
        }
        if (params.containsKey("email")) {
            me.email = params.get("email");
        }
        if (params.containsKey("phone")) {
            me.phone = params.get("phone");
        }
        if (params.containsKey("gender")) {
            me.gender = params.get("gender");
        }
        if (params.containsKey("age")) {
            me.age = params.get("age");
        }
        return profile(me);
    }

    private void checkNickname(User me, String nickname) throws Fail {
        if (nickname.isEmpty()) {
            throw new Fail(400, "nickname is empty");
        }
        User owner = userByNickname(nickname);
        if (owner != null && owner != me) {
            throw new Fail(6002, "nickname exists");
        }
    }

    private Object recommendation(User me, Map<String, String> params) {
        List<User> candidates = new ArrayList<>();
        for (User user : users.values()) {
            if (user != me && !user.nickname.isEmpty() && user.avatar != null
                    && !follows(me.id, user.id)) {
                candidates.add(user);
            }
        }
        Collections.sort(candidates, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                return followers(b) - followers(a);
            }
        });
        int offset = Math.max(0, number(params.get("offset"), 0));
        int limit = Math.max(0, number(params.get("limit"), 30));
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = offset; i < candidates.size() && list.size() < limit; i++) {
            User user = candidates.get(i);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("user_id", user.id);
            item.put("avatar_url", user.avatarUrl());
            item.put("nickname", user.nickname);
            item.put("followers", String.valueOf(followers(user)));
            item.put("photos", new String[0]);
            list.add(item);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("list", list);
        return result;
    }

    private Object follow(User me, Map<String, String> params) throws Fail {
        List<String> ids = new ArrayList<>();
        for (String id : value(params, "user_id").split(",")) {
            if (!users.containsKey(id.trim()) || id.trim().equals(me.id)) {
                throw new Fail(400, "cannot follow user " + id);
            }
            ids.add(id.trim());
        }
        for (String id : ids) {
            follows.add(me.id + ">" + id);
        }
        return new LinkedHashMap<String, Object>();
    }

    private Object promotionCode(User me) {
        while (me.shareCode == null) {
            String code = Long.toString(Math.abs(random.nextLong()) % 2176782336L, 36);
            boolean used = false;
            for (User user : users.values()) {
                used |= code.equals(user.shareCode);
            }
            if (!used) {
                me.shareCode = code;
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", me.shareCode);
        return result;
    }

    private void serveAvatar(HttpExchange exchange, String name) throws IOException {
        String md5 = name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
        byte[] avatar = null;
        synchronized (this) {
            for (User user : users.values()) {
                if (user.avatar != null && md5(user.id).equals(md5)) {
                    avatar = user.avatar;
                }
            }
        }
        if (avatar == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, imageType(avatar), avatar);
        }
    }

    /** Opens a session for the user and answers the LoginUserInfo keys. */
    private Object loginInfo(HttpExchange exchange, User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = hex(bytes);
        sessions.put(token, user);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
        int followings = 0;
        for (String follow : follows) {
            if (follow.startsWith(user.id + ">")) {
                followings++;
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("user_id", user.id);
        result.put("avatar_url", user.avatarUrl());
        result.put("nickname", user.nickname);
        result.put("followings", String.valueOf(followings));
        result.put("new_user", user.newUser ? "1" : "0");
        return result;
    }

    private Map<String, Object> profile(User user) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("avatar_url", user.avatarUrl());
        result.put("nickname", user.nickname);
        result.put("gender", user.gender);
        result.put("age", user.age);
        result.put("email", user.email);
        result.put("phone", user.phone);
        return result;
    }

    private User newUser(String platform, String identity) {
        User user = new User(String.valueOf(10001 + users.size()), platform, identity);
        users.put(user.id, user);
        return user;
    }

    private int followers(User user) {
        int count = 0;
        for (String follow : follows) {
            if (follow.endsWith(">" + user.id)) {
                count++;
            }
        }
        return count;
    }

    private static User need(User me) throws Fail {
        if (me == null) {
            throw new Fail(401, "not logged in");
        }
        return me;
    }

    private static String value(Map<String, String> params, String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String sessionToken(String cookie) {
        if (cookie == null) {
            return null;
        }
        for (String pair : cookie.split(";")) {
            if (pair.trim().startsWith("session=")) {
                return pair.trim().substring("session=".length());
            }
        }
        return null;
    }

    /** "image/jpeg" or "image/png" by the file's signature, else null. */
    private static String imageType(byte[] data) {
        if (data != null && data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8
                && (data[2] & 0xff) == 0xff) {
            return "image/jpeg";
        }
        if (data != null && data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P'
                && data[2] == 'N' && data[3] == 'G' && data[4] == '\r' && data[5] == '\n') {
            return "image/png";
        }
        return null;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
