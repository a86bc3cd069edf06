// Test-scope server replacement of the app's HTTP API, in memory, on loopback: followers, followings, user search, unfollow and block (issue: people).
package com.pritatix.mediaplay.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PeopleRoutes implements ApiServer.Routes {

    private final ApiServer server;
    /** "blocker>blocked" pairs: the blocker's lists and searches leave the blocked user out. */
    private final Set<String> blocks = new HashSet<>();

    PeopleRoutes(ApiServer server) {
        this.server = server;
    }

    @Override
    public Object api(ApiServer.Call call) throws ApiServer.Fail {
        switch (call.path) {
            case "/api/v1/followers":
                return rows(server.followers(user(call).id), call);
            case "/api/v1/followings":
                return rows(server.followings(user(call).id), call);
            case "/api/v1/search/user":
                return rows(search(call.value("word")), call);
            case "/api/v1/unfollow":
                server.unfollow(call.need(), other(call));
                return new LinkedHashMap<String, Object>();
            case "/api/v1/block_user":
                ApiServer.User other = other(call);
                blocks.add(call.me.id + ">" + other.id);
                server.unfollow(call.me, other);
                server.unfollow(other, call.me);
                return new LinkedHashMap<String, Object>();
            default:
                return null;
        }
    }

    @Override
    public byte[] file(String path) {
        return null;
    }

    /** The user named by `user_id`; 400 when there is none (e.g. "null"). */
    private ApiServer.User user(ApiServer.Call call) throws ApiServer.Fail {
        call.need();
        return server.named(call.value("user_id"));
    }

    /** The user named by `user_id`, who must be another user than the caller. */
    private ApiServer.User other(ApiServer.Call call) throws ApiServer.Fail {
        ApiServer.User user = user(call);
        if (user == call.me) {
            throw new ApiServer.Fail(400, "cannot do this to yourself");
        }
        return user;
    }

    /** Users whose nickname holds the (non-blank) word, ignoring case. */
    private List<ApiServer.User> search(String word) {
        List<ApiServer.User> found = new ArrayList<>();
        String needle = word.trim().toLowerCase(Locale.ROOT);
        for (ApiServer.User user : server.users()) {
            if (!needle.isEmpty() && user.nickname.toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(user);
            }
        }
        return found;
    }

    /** The page asked for, as UserListMode rows seen by the caller. */
    private Map<String, Object> rows(List<ApiServer.User> users, ApiServer.Call call) throws ApiServer.Fail {
        ApiServer.User me = call.need();
        List<ApiServer.User> shown = new ArrayList<>();
        for (ApiServer.User user : users) {
            if (!blocks.contains(me.id + ">" + user.id)) {
                shown.add(user);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ApiServer.User user : ApiServer.page(shown, call.params)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("user_id", user.id);
            row.put("avatar_url", user.avatarUrl());
            row.put("nickname", user.nickname);
            row.put("followers", String.valueOf(server.followers(user.id).size()));
            row.put("is_following", String.valueOf(server.follows(me.id, user.id)));
            rows.add(row);
        }
        return ApiServer.list(rows);
    }
}
