// Test-scope server replacement of the app's HTTP API, in memory, on loopback: the core (sessions,
// users, follows, posts, likes, comments, notices) and sign-in; each other area answers in its own
// *Routes file.
package com.pritatix.mediaplay.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Answers `/api/<path>` with the envelope {"status","message","result"}, `/avatar/<md5>` with the
 * stored image, and the files the areas serve. Every answer is computed from the request and the
 * state held here.
 */
public class ApiServer implements HttpHandler {

    static final String AVATAR_URL_HEADER = "http://pic.service.example/avatar/";
    static final String PHOTO_URL_HEADER = "http://pic.service.example/photo/";
    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** Where the catalogues (banners, prices, gifts) lie, from the project's root. */
    static final String DATA_DIR = "stubs/server/com/pritatix/mediaplay/server/";

    public static class User {
        public final String id;
        public final String platform;
        public final String identity;
        public String phone = "";
        /** The phone number this user proved with an SMS code (sign-in or verification). */
        public String verifiedPhone = "";
        public String nickname = "";
        public byte[] avatar;
        public String gender = "";
        public String age = "";
        public String email = "";
        public String deviceType;
        public String deviceToken;
        public String shareCode;
        public boolean newUser = true;
        /** Coins to spend on gifts. */
        public int balance;

        User(String id, String platform, String identity) {
            this.id = id;
            this.platform = platform;
            this.identity = identity;
        }

        String avatarUrl() {
            return avatar == null ? "" : AVATAR_URL_HEADER + md5(id);
        }
    }

    /** A photo post, or a stream (type "stream") while and after it is live. */
    public static class Post {
        public final String id;
        public final User user;
        public final String type;
        public final long time = System.currentTimeMillis();
        public int category;
        public String description = "";
        public byte[] image;
        public int likes;
        public final Set<String> likedBy = new HashSet<>();
        public final List<Comment> comments = new ArrayList<>();
        public final Set<String> reportedBy = new HashSet<>();
        public boolean deleted;
        /** Streams: live until the broadcaster ends it; who watches now and who ever did. */
        public boolean live;
        public final Set<String> viewers = new LinkedHashSet<>();
        public final Set<String> allViewers = new HashSet<>();

        Post(String id, User user, String type) {
            this.id = id;
            this.user = user;
            this.type = type;
        }

        String coverUrl() {
            return "stream".equals(type) ? user.avatarUrl() : PHOTO_URL_HEADER + id;
        }
    }

    public static class Comment {
        public final User user;
        public final String text;
        public final long time = System.currentTimeMillis();

        Comment(User user, String text) {
            this.user = user;
            this.text = text;
        }
    }

    /** An event for the notification pages: follow, like, comment, streaming, stream_share. */
    public static class Notice {
        public final String type;
        public final User from;
        public final User to;
        public final Post post;
        public final long time = System.currentTimeMillis();

        Notice(String type, User from, User to, Post post) {
            this.type = type;
            this.from = from;
            this.to = to;
            this.post = post;
        }
    }

    /** One request, as the areas see it. */
    static final class Call {
        final HttpExchange exchange;
        final String path;
        final String method;
        final Map<String, String> params;
        final User me;
        final byte[] body;
        final String contentType;

        Call(HttpExchange exchange, String path, Map<String, String> params, User me, byte[] body) {
            this.exchange = exchange;
            this.path = path;
            this.method = exchange.getRequestMethod();
            this.params = params;
            this.me = me;
            this.body = body;
            this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        }

        boolean multipart() {
            return contentType != null && contentType.startsWith("multipart/form-data");
        }

        Map<String, byte[]> parts() {
            return multipart() ? Multipart.parse(contentType, body) : new HashMap<String, byte[]>();
        }

        String value(String key) {
            return ApiServer.value(params, key);
        }

        User need() throws Fail {
            return ApiServer.need(me);
        }
    }

    /** One area of the API. */
    interface Routes {
        /** The result for this call, or null when the path is not this area's. */
        Object api(Call call) throws Fail;

        /** The file this area serves at this path (e.g. an image), or null. */
        byte[] file(String path);
    }

    /** Thrown by a handler to answer with a non-200 status. */
    static class Fail extends Exception {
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
    final Map<String, String> smsCodes = new HashMap<>();
    private final List<Map<String, String>> events = new ArrayList<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Routes> areas = new ArrayList<>();
    private HttpServer server;

    public ApiServer() {
        areas.add(new FeedRoutes(this));
        areas.add(new PeopleRoutes(this));
        areas.add(new PhotoRoutes(this));
        areas.add(new CoinRoutes(this));
        areas.add(new LiveRoutes(this));
    }

    /** The area of this type, e.g. for a test's own call. */
    public <T> T area(Class<T> type) {
        for (Routes routes : areas) {
            if (type.isInstance(routes)) {
                return type.cast(routes);
            }
        }
        return null;
    }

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

    /** Every user, in the order they joined. */
    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** The user whose session the given Cookie header value carries, or null. */
    public synchronized User userOfCookie(String cookie) {
        return sessions.get(sessionToken(cookie));
    }

    public synchronized boolean follows(String userId, String followedId) {
        return follows.contains(userId + ">" + followedId);
    }

    public synchronized User user(String id) {
        return id == null ? null : users.get(id);
    }

    /** The user this id names; 400 when there is none (e.g. "null"). */
    synchronized User named(String id) throws Fail {
        User user = user(id);
        if (user == null) {
            throw new Fail(400, "no such user");
        }
        return user;
    }

    public synchronized Post post(String id) {
        Post post = id == null ? null : posts.get(id);
        return post == null || post.deleted ? null : post;
    }

    /** Posts and streams not deleted, newest first. */
    public synchronized List<Post> posts() {
        List<Post> list = new ArrayList<>();
        for (Post post : posts.values()) {
            if (!post.deleted) {
                list.add(0, post);
            }
        }
        return list;
    }

    /** Notices, newest first. */
    public synchronized List<Notice> notices() {
        List<Notice> list = new ArrayList<>(notices);
        Collections.reverse(list);
        return list;
    }

    /** The events the app tracked (track_event), oldest first. */
    public synchronized List<Map<String, String>> trackedEvents() {
        return new ArrayList<>(events);
    }

    public synchronized Post addPost(User user, byte[] image, String description, int category) {
        Post post = newPost(user, "photo");
        post.image = image;
        post.description = description == null ? "" : description;
        post.category = category;
        return post;
    }

    /** A new live stream of this user; followers are told ("streaming"). */
    public synchronized Post addStream(User user, String description) {
        Post post = newPost(user, "stream");
        post.description = description == null ? "" : description;
        post.live = true;
        for (User follower : followers(user.id)) {
            notice("streaming", user, follower, post);
        }
        return post;
    }

    public synchronized void follow(User me, User other) {
        if (follows.add(me.id + ">" + other.id)) {
            notice("follow", me, other, null);
        }
    }

    public synchronized void unfollow(User me, User other) {
        follows.remove(me.id + ">" + other.id);
    }

    /** Every like counts; the owner hears of the first one of each user. */
    public synchronized void like(User me, Post post) {
        post.likes++;
        if (post.likedBy.add(me.id)) {
            notice("like", me, post.user, post);
        }
    }

    public synchronized Comment comment(User me, Post post, String text) {
        Comment comment = new Comment(me, text);
        post.comments.add(comment);
        notice("comment", me, post.user, post);
        return comment;
    }

    /** Records a notice; none is kept for what a user does to themselves. */
    public synchronized void notice(String type, User from, User to, Post post) {
        if (from != to) {
            notices.add(new Notice(type, from, to, post));
        }
    }

    public synchronized List<User> followers(String userId) {
        List<User> list = new ArrayList<>();
        for (User user : users.values()) {
            if (follows(user.id, userId)) {
                list.add(user);
            }
        }
        return list;
    }

    public synchronized List<User> followings(String userId) {
        List<User> list = new ArrayList<>();
        for (User user : users.values()) {
            if (follows(userId, user.id)) {
                list.add(user);
            }
        }
        return list;
    }

    /** The UserActivities keys of a post or stream, as the viewer sees it. */
    synchronized Map<String, Object> activity(Post post, User viewer) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("activity_id", post.id);
        item.put("activity_type", post.type);
        item.put("all_viewer", String.valueOf(post.allViewers.size()));
        item.put("avatar_url", post.user.avatarUrl());
        item.put("category", post.category);
        item.put("comments", String.valueOf(post.comments.size()));
        item.put("cover_url", post.coverUrl());
        item.put("description", post.description);
        item.put("likes", String.valueOf(post.likes));
        item.put("liked", String.valueOf(viewer != null && post.likedBy.contains(viewer.id)));
        item.put("nickname", post.user.nickname);
        item.put("time", time(post.time));
        item.put("user_id", post.user.id);
        if (!post.comments.isEmpty()) {
            item.put("last_comment", comment(post.comments.get(post.comments.size() - 1)));
        }
        return item;
    }

    /** The CommentItemMode keys. */
    Map<String, Object> comment(Comment comment) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("avatar_url", comment.user.avatarUrl());
        item.put("nickname", comment.user.nickname);
        item.put("comment", comment.text);
        item.put("create_time", time(comment.time));
        return item;
    }

    /** The HomePageUserInfo keys of a user, as the viewer sees them (balance only their own). */
    synchronized Map<String, Object> userInfo(User user, User viewer) {
        int likes = 0;
        for (Post post : posts.values()) {
            if (post.user == user && !post.deleted) {
                likes += post.likes;
            }
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("user_id", user.id);
        info.put("avatar_url", user.avatarUrl());
        info.put("nickname", user.nickname);
        info.put("followers", String.valueOf(followers(user.id).size()));
        info.put("followings", String.valueOf(followings(user.id).size()));
        info.put("likes", String.valueOf(likes));
        info.put("balance", viewer == user ? String.valueOf(user.balance) : "");
        info.put("is_following", String.valueOf(viewer != null && follows(viewer.id, user.id)));
        return info;
    }

    /** The NotificationMode keys of a notice, as the viewer sees it. */
    synchronized Map<String, Object> notice(Notice notice, User viewer) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", notice.type);
        item.put("activity_id", notice.post == null ? "" : notice.post.id);
        item.put("activity_cover_url", notice.post == null ? "" : notice.post.coverUrl());
        item.put("description", notice.post == null ? "" : notice.post.description);
        item.put("from_user_id", notice.from.id);
        item.put("from_user_nickname", notice.from.nickname);
        item.put("to_user_id", notice.to.id);
        item.put("to_user_nickname", notice.to.nickname);
        item.put("is_following", String.valueOf(viewer != null && follows(viewer.id, notice.from.id)));
        return item;
    }

    /** The page of `list` that the `offset` and `limit` parameters ask for. */
    static <T> List<T> page(List<T> list, Map<String, String> params) {
        int offset = Math.max(0, number(params.get("offset"), 0));
        int limit = Math.max(0, number(params.get("limit"), 12));
        return new ArrayList<>(list.subList(Math.min(offset, list.size()),
                Math.min(list.size(), offset + limit)));
    }

    /** {"list": items}. */
    static Map<String, Object> list(List<?> items) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("list", items);
        return result;
    }

    static String time(long millis) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(millis));
    }

    private Post newPost(User user, String type) {
        Post post = new Post(String.valueOf(50001 + posts.size()), user, type);
        posts.put(post.id, post);
        return post;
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
            if (!path.startsWith("/api/")) {
                serveFile(exchange, path);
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
            case "/api/v1/logout":
                need(me);
                sessions.values().removeAll(Collections.singleton(me));
                me.deviceToken = null;
                return new LinkedHashMap<String, Object>();
            default:
                Call call = new Call(exchange, path, params, me, body);
                for (Routes routes : areas) {
                    Object result = routes.api(call);
                    if (result != null) {
                        return result;
                    }
                }
                return null;
        }
    }

    private Object oauth(HttpExchange exchange, Map<String, String> params) throws Fail {
        String platform = params.get("platform");
        String identity;
        if ("wechat".equals(platform)) {
            identity = weChatOpenId(value(params, "code"));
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
        sendSmsCode(phone);
        User user = userByPhone(phone);
        if (user == null) {
            user = newUser("phone", phone);
            user.phone = phone;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("user_id", user.id);
        result.put("new_user", user.newUser ? "1" : "0");
        return result;
    }

    /** Texts a new code to the phone (400 for a malformed number); smsCode() tells it. */
    synchronized void sendSmsCode(String phone) throws Fail {
        if (!phone.matches("\\d{6,15}")) {
            throw new Fail(400, "phone number is wrong");
        }
        smsCodes.put(phone, String.format("%04d", random.nextInt(10000)));
    }

    /** The WeChat account of an auth code "<openid>.<random>", or "" for a malformed code. */
    static String weChatOpenId(String code) {
        // Reads the openid straight from the code's text, where WeChat's OAuth yields the openid
        // only after the server trades the code with WeChat's own API.
        return code.contains(".") ? code.substring(0, code.indexOf('.')) : "";
    }

    /** A catalogue file beside the server code, read as this type. */
    static <T> T data(String name, java.lang.reflect.Type type) {
        try (Reader in = new InputStreamReader(new FileInputStream(DATA_DIR + name), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, type);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_DIR + name, e);
        }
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
        user.verifiedPhone = phone;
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
            follow(me, users.get(id));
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

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        String name = path.contains("@") ? path.substring(0, path.indexOf('@')) : path;
        byte[] data = null;
        synchronized (this) {
            if (name.startsWith("/photo/") && post(name.substring("/photo/".length())) != null) {
                data = post(name.substring("/photo/".length())).image;
            }
            for (Routes routes : areas) {
                if (data == null) {
                    data = routes.file(name);
                }
            }
        }
        if (data == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            String type = imageType(data);
            send(exchange, 200, type == null ? "application/octet-stream" : type, data);
        }
    }

    /** Opens a session for the user and answers the LoginUserInfo keys. */
    Object loginInfo(HttpExchange exchange, User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = hex(bytes);
        sessions.put(token, user);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
        int followings = followings(user.id).size();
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
        return followers(user.id).size();
    }

    static User need(User me) throws Fail {
        if (me == null) {
            throw new Fail(401, "not logged in");
        }
        return me;
    }

    static String value(Map<String, String> params, String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    static int number(String value, int fallback) {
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
    static String imageType(byte[] data) {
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

    static Map<String, String> parseQuery(String query) {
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
