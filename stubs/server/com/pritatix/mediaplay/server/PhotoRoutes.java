// Test-scope server replacement of the app's HTTP API, in memory, on loopback: photo upload, comments, likes, delete and report (issue: photos).
package com.pritatix.mediaplay.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PhotoRoutes implements ApiServer.Routes {

    /** Photos posted from the app go to "Daily" (category 2) until an editor files them elsewhere. */
    static final int NEW_PHOTO_CATEGORY = 2;

    private final ApiServer server;

    PhotoRoutes(ApiServer server) {
        this.server = server;
    }

    @Override
    public Object api(ApiServer.Call call) throws ApiServer.Fail {
        switch (call.path) {
            case "/api/v1/activity/upload": {
                ApiServer.User me = call.need();
                Map<String, byte[]> parts = call.parts();
                if (ApiServer.imageType(parts.get("file")) == null) {
                    throw new ApiServer.Fail(400, "file is not a JPEG or PNG image");
                }
                byte[] description = parts.get("description");
                ApiServer.Post post = server.addPost(me, parts.get("file"), description == null ? ""
                        : new String(description, StandardCharsets.UTF_8).trim(), NEW_PHOTO_CATEGORY);
                return server.activity(post, me);
            }
            case "/api/v1/comment/list": {
                ApiServer.Post post = post(call);
                List<ApiServer.Comment> newestFirst = new ArrayList<>(post.comments);
                Collections.reverse(newestFirst);
                List<Map<String, Object>> list = new ArrayList<>();
                for (ApiServer.Comment comment : ApiServer.page(newestFirst, call.params)) {
                    list.add(server.comment(comment));
                }
                Map<String, Object> result = ApiServer.list(list);
                result.put("total", String.valueOf(post.comments.size()));
                if ("1".equals(call.value("with_activity_info"))) {
                    result.put("activity", server.activity(post, call.me));
                }
                return result;
            }
            case "/api/v1/comment/add": {
                ApiServer.User me = call.need();
                ApiServer.Post post = post(call);
                if (call.value("comment").trim().isEmpty()) {
                    throw new ApiServer.Fail(400, "comment is empty");
                }
                server.comment(me, post, call.value("comment").trim());
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("total", String.valueOf(post.comments.size()));
                return result;
            }
            case "/api/v1/like":
                server.like(call.need(), post(call));
                return new LinkedHashMap<String, Object>();
            case "/api/v1/delete_activity": {
                ApiServer.User me = call.need();
                ApiServer.Post post = post(call);
                if (post.user != me) {
                    throw new ApiServer.Fail(403, "not your activity");
                }
                post.deleted = true;
                return new LinkedHashMap<String, Object>();
            }
            case "/api/v1/report_activity":
                post(call).reportedBy.add(call.need().id);
                return new LinkedHashMap<String, Object>();
            default:
                return null;
        }
    }

    /** The post or stream that `activity_id` names, not deleted; 404 when there is none. */
    private ApiServer.Post post(ApiServer.Call call) throws ApiServer.Fail {
        ApiServer.Post post = server.post(call.value("activity_id"));
        if (post == null) {
            throw new ApiServer.Fail(404, "activity does not exist");
        }
        return post;
    }

    @Override
    public byte[] file(String path) {
        return null;
    }
}
