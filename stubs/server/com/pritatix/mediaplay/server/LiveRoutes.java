// Test-scope server replacement of the app's HTTP API, in memory, on loopback: streams: create, end, hot list, watch, user cards, phone verification, gifts sent in a room (issues: broadcast, watch).
package com.pritatix.mediaplay.server;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LiveRoutes implements ApiServer.Routes {

    private final ApiServer server;

    LiveRoutes(ApiServer server) {
        this.server = server;
    }

    @Override
    public Object api(ApiServer.Call call) throws ApiServer.Fail {
        switch (call.path) {
            case "/api/v1/activity/stream_status": {
                ApiServer.Post stream = stream(call);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("status", stream.live ? "connected" : "not_exists");
                result.put("playback_url", stream.live ? liveUrl(stream) : "");
                return result;
            }
            case "/api/v1/activity/watch_stream": {
                ApiServer.User me = call.need();
                ApiServer.Post stream = stream(call);
                if (!stream.live) {
                    throw new ApiServer.Fail(8001, "stream has ended");
                }
                stream.allViewers.add(me.id);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("live_url", liveUrl(stream));
                result.put("description", stream.description);
                result.put("activity_id", stream.id);
                result.put("user_id", stream.user.id);
                result.put("nickname", stream.user.nickname);
                return result;
            }
            default:
                return null;
        }
    }

    /** The stream that `activity_id` names; 8001 when there is none. */
    private ApiServer.Post stream(ApiServer.Call call) throws ApiServer.Fail {
        ApiServer.Post post = server.post(call.value("activity_id"));
        if (post == null || !"stream".equals(post.type)) {
            throw new ApiServer.Fail(8001, "stream does not exist");
        }
        return post;
    }

    static String liveUrl(ApiServer.Post stream) {
        return "rtmp://live.liveshow.example/live/" + stream.id;
    }

    @Override
    public byte[] file(String path) {
        return null;
    }
}
