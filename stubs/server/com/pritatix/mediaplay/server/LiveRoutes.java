// Test-scope server replacement of the app's HTTP API, in memory, on loopback: streams: create, end, hot list, watch, user cards, phone verification, gifts sent in a room (issues: broadcast, watch).
package com.pritatix.mediaplay.server;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LiveRoutes implements ApiServer.Routes {

    private final ApiServer server;
    /** The rooms' chat, set when the chat server starts. */
    ChatServer chat;
    /** The chat lines of each room, oldest first. */
    final Map<String, List<Map<String, Object>>> history = new LinkedHashMap<>();
    /** The coins of the gifts each stream's host received during it. */
    private final Map<String, Integer> tickets = new LinkedHashMap<>();
    private int combos;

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
            case "/api/v2/activity/create_stream": {
                ApiServer.User me = call.need();
                if (ApiServer.imageType(me.avatar) == null) {
                    throw new ApiServer.Fail(6004, "avatar refused: no JPEG or PNG avatar");
                }
                if ("1".equals(call.value("check_phone"))
                        && (me.phone.isEmpty() || !me.phone.equals(me.verifiedPhone))) {
                    throw new ApiServer.Fail(6005, "phone not verified");
                }
                ApiServer.Post stream = server.addStream(me, call.value("description"));
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("meta", meta(stream));
                result.put("activity_id", stream.id);
                result.put("description", stream.description);
                return result;
            }
            case "/api/v1/activity/disable_stream": {
                ApiServer.User me = call.need();
                ApiServer.Post stream = stream(call);
                if (stream.user != me) {
                    throw new ApiServer.Fail(403, "not your stream");
                }
                stream.live = false;
                return summary(stream);
            }
            case "/api/v1/search/hot_stream": {
                List<ApiServer.Post> live = new ArrayList<>();
                for (ApiServer.Post post : server.posts()) {
                    if (post.live) {
                        live.add(post);
                    }
                }
                Collections.sort(live, new Comparator<ApiServer.Post>() {
                    @Override
                    public int compare(ApiServer.Post a, ApiServer.Post b) {
                        return b.viewers.size() - a.viewers.size();
                    }
                });
                List<Map<String, Object>> list = new ArrayList<>();
                for (ApiServer.Post post : ApiServer.page(live, call.params)) {
                    list.add(server.activity(post, call.me));
                }
                return ApiServer.list(list);
            }
            case "/api/v1/user_info":
                return server.userInfo(server.named(call.value("user_id")), call.me);
            case "/api/v1/sms/verify_code": {
                ApiServer.User me = call.need();
                server.sendSmsCode(call.value("phone"));
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("user_id", me.id);
                return result;
            }
            case "/api/v1/phone_verify": {
                ApiServer.User me = call.need();
                String phone = call.value("phone");
                ApiServer.User owner = server.userByPhone(phone);
                if (!me.id.equals(call.value("user_id")) || server.smsCode(phone) == null
                        || !server.smsCode(phone).equals(call.value("confirm_code"))) {
                    throw new ApiServer.Fail(6003, "confirm code is wrong");
                }
                if (owner != null && owner != me) {
                    throw new ApiServer.Fail(400, "phone number belongs to another user");
                }
                server.smsCodes.remove(phone);
                me.phone = phone;
                me.verifiedPhone = phone;
                return server.loginInfo(call.exchange, me);
            }
            case "/api/v1/activity/stop_watch_stream": {
                ApiServer.User me = call.need();
                ApiServer.Post stream = stream(call);
                if (chat != null) {
                    chat.leave(stream, me.id);
                }
                return summary(stream);
            }
            case "/api/v1/gift/list": {
                // the coins area's catalogue (as v2/gift/list), with the balance
                ApiServer.User me = call.need();
                Map<String, Object> result = ApiServer.list(server.area(CoinRoutes.class).giftList());
                result.put("balance", String.valueOf(me.balance));
                return result;
            }
            case "/api/v1/gift/send":
                return sendGift(call.need(), stream(call), call.value("gift_id"),
                        call.params.get("combo_id"), call.value("combo_count"));
            case "/api/v1/chat/last": {
                List<Map<String, Object>> lines = history.get(call.value("room_id"));
                lines = lines == null ? new ArrayList<Map<String, Object>>() : lines;
                return ApiServer.list(new ArrayList<>(lines.subList(Math.max(0, lines.size() - 20), lines.size())));
            }
            case "/api/v1/stream_share_notification": {
                ApiServer.User me = call.need();
                ApiServer.Post stream = stream(call);
                for (ApiServer.User follower : server.followers(me.id)) {
                    server.notice("stream_share", me, follower, stream);
                }
                return new LinkedHashMap<String, Object>();
            }
            default:
                return null;
        }
    }

    /**
     * `from` sends the host of a live stream a gift, as v1/gift/send does: paid through the coins
     * area (6501 no such gift, 6502 balance too low), heard by the room (8) with the host's
     * tickets of this stream (10). A combo ("0" starts one) sends `comboCount` as its running
     * count. Answers the sender's balance and the combo id.
     */
    public Map<String, Object> sendGift(ApiServer.User from, ApiServer.Post stream, String giftId,
                                        String comboId, String comboCount) throws ApiServer.Fail {
        synchronized (server) {
            if (!stream.live) {
                throw new ApiServer.Fail(8001, "stream has ended");
            }
            CoinRoutes coins = server.area(CoinRoutes.class);
            coins.sendGift(from, stream.user, giftId);
            CoinRoutes.Gift gift = coins.gift(giftId);
            if ("0".equals(comboId)) {
                comboId = String.valueOf(++combos);
            }
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("c", comboId == null || comboId.isEmpty() ? "0" : comboId);
            p.put("g", gift.id);
            p.put("cc", p.get("c").equals("0") ? "1" : comboCount);
            p.put("n", gift.name);
            p.put("p", CoinRoutes.pictureUrl(gift, false));
            p.put("t", CoinRoutes.pictureUrl(gift, true));
            p.put("f", gift.fullScreen ? "1" : "0");
            Integer received = tickets.get(stream.id);
            tickets.put(stream.id, (received == null ? 0 : received) + gift.coins);
            Map<String, Object> heard = ChatServer.message(8, from);
            heard.put("p", p);
            Map<String, Object> count = ChatServer.message(10, null);
            count.put("p", String.valueOf(tickets.get(stream.id)));
            if (chat != null) {
                chat.send(stream.id, heard, null);
                chat.send(stream.id, count, null);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("balance", String.valueOf(from.balance));
            result.put("combo_id", p.get("c"));
            return result;
        }
    }

    /** What a closed stream, or a viewer leaving it, answers: its viewers and likes. */
    private static Map<String, Object> summary(ApiServer.Post stream) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("activity_id", stream.id);
        result.put("total_viewer_count", String.valueOf(stream.allViewers.size()));
        result.put("likes", String.valueOf(stream.likes));
        return result;
    }

    /** The Pili stream JSON (publish and play hosts) of a stream. */
    private static String meta(ApiServer.Post stream) {
        Map<String, Object> hosts = new LinkedHashMap<>();
        hosts.put("publish", Collections.singletonMap("rtmp", "publish.liveshow.example"));
        for (String kind : new String[]{"live", "playback", "play"}) {
            Map<String, String> host = new LinkedHashMap<>();
            for (String protocol : new String[]{"rtmp", "http", "hls"}) {
                host.put(protocol, "live.liveshow.example");
            }
            hosts.put(kind, host);
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", "z1.live." + stream.id);
        meta.put("hub", "live");
        meta.put("title", stream.id);
        meta.put("publishKey", ApiServer.md5(stream.id + stream.time));
        meta.put("publishSecurity", "static");
        meta.put("disabled", false);
        meta.put("hosts", hosts);
        meta.put("createdAt", ApiServer.time(stream.time));
        meta.put("updatedAt", ApiServer.time(stream.time));
        return new Gson().toJson(meta);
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
