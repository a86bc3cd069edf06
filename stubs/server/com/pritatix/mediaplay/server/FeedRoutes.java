// Test-scope server replacement of the app's HTTP API, in memory, on loopback: home feed, discovery, notification pages and user homes (issue: home screen).
package com.pritatix.mediaplay.server;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FeedRoutes implements ApiServer.Routes {

    /** The banner catalogue (SplashMode keys); its images lie beside it. */
    private final List<Map<String, String>> banners = ApiServer.data("banners.json",
            new TypeToken<List<Map<String, String>>>() { }.getType());

    private final ApiServer server;

    FeedRoutes(ApiServer server) {
        this.server = server;
    }

    @Override
    public Object api(ApiServer.Call call) throws ApiServer.Fail {
        switch (call.path) {
            case "/api/v1/my_home": {
                ApiServer.User me = call.need();
                String category = call.params.get("category");
                List<ApiServer.Post> items = new ArrayList<>();
                for (ApiServer.Post post : shown()) {
                    if ((post.user == me || server.follows(me.id, post.user.id))
                            && (category == null || category.equals(String.valueOf(post.category)))) {
                        items.add(post);
                    }
                }
                return activities(items, call);
            }
            case "/api/v1/ad/home":
                return ApiServer.list(banners);
            case "/api/v1/search/latest_streamer":
            case "/api/v1/search/hot_streamer":
                return ApiServer.list(ApiServer.page(streamers(call.path.endsWith("hot_streamer")), call.params));
            case "/api/v1/search/latest_activity":
                return activities(shown(), call);
            case "/api/v1/followed_event":
            case "/api/v1/peer_to_peer_event": {
                ApiServer.User me = call.need();
                boolean followed = call.path.endsWith("followed_event");
                List<Map<String, Object>> items = new ArrayList<>();
                // followed: what the people I follow did (a "streaming" notice goes to each
                // follower: mine only); to me: follows, likes and comments addressed to me
                for (ApiServer.Notice notice : server.notices()) {
                    boolean streaming = "streaming".equals(notice.type);
                    if (followed ? server.follows(me.id, notice.from.id) && (!streaming || notice.to == me)
                            : notice.to == me && !streaming && !"stream_share".equals(notice.type)) {
                        items.add(server.notice(notice, me));
                    }
                }
                return ApiServer.list(ApiServer.page(items, call.params));
            }
            case "/api/v1/user_home": {
                ApiServer.User user = server.named(call.value("user_id"));
                Map<String, Object> result = activities(posts(user, false), call);
                result.put("user_info", server.userInfo(user, call.me));
                return result;
            }
            case "/api/v1/user_activities":
            case "/api/v1/user_liked_activities":
                return activities(posts(server.named(call.value("user_id")),
                        call.path.endsWith("liked_activities")), call);
            default:
                return null;
        }
    }

    /** Photos and the streams still live, newest first. */
    private List<ApiServer.Post> shown() {
        List<ApiServer.Post> list = new ArrayList<>();
        for (ApiServer.Post post : server.posts()) {
            if (!"stream".equals(post.type) || post.live) {
                list.add(post);
            }
        }
        return list;
    }

    /** What the user posted, or what they liked. */
    private List<ApiServer.Post> posts(ApiServer.User user, boolean liked) {
        List<ApiServer.Post> list = new ArrayList<>();
        for (ApiServer.Post post : shown()) {
            if (liked ? post.likedBy.contains(user.id) : post.user == user) {
                list.add(post);
            }
        }
        return list;
    }

    /** The page of these posts, as the caller sees them. */
    private Map<String, Object> activities(List<ApiServer.Post> posts, ApiServer.Call call) {
        List<Object> items = new ArrayList<>();
        for (ApiServer.Post post : ApiServer.page(posts, call.params)) {
            items.add(server.activity(post, call.me));
        }
        return ApiServer.list(items);
    }

    /** Users who streamed: by their latest stream, or by everyone who watched them (hot). */
    private List<Map<String, Object>> streamers(boolean hot) {
        final Map<ApiServer.User, Integer> viewers = new LinkedHashMap<>();
        for (ApiServer.Post post : server.posts()) {
            if ("stream".equals(post.type)) {
                Integer count = viewers.get(post.user);
                viewers.put(post.user, (count == null ? 0 : count) + post.allViewers.size());
            }
        }
        List<ApiServer.User> users = new ArrayList<>(viewers.keySet());
        if (hot) {
            Collections.sort(users, new Comparator<ApiServer.User>() {
                @Override
                public int compare(ApiServer.User a, ApiServer.User b) {
                    return viewers.get(b) - viewers.get(a);
                }
            });
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (ApiServer.User user : users) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("user_id", user.id);
            item.put("avatar_url", user.avatarUrl());
            list.add(item);
        }
        return list;
    }

    /** A banner's image, for the paths the catalogue names. */
    @Override
    public byte[] file(String path) {
        for (Map<String, String> banner : banners) {
            if (banner.get("img").endsWith(path)) {
                try {
                    return Files.readAllBytes(Paths.get(ApiServer.DATA_DIR + path.substring(1)));
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
