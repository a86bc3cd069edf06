// Test-scope server replacement of the app's HTTP API, in memory, on loopback: balance, top-up orders, records, income, WeChat binding and the gift catalogue (issue: coins).
package com.pritatix.mediaplay.server;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Coins are bought through orders and credited only when a test's own call marks an order paid
 * ({@link #markPaid}); they are spent on gifts ({@link #sendGift}), whose coins become the
 * receiver's income. Prices and gifts are the catalogues prices.json and gifts.json beside this
 * file; the gift pictures are drawn from each gift's colours.
 */
public final class CoinRoutes implements ApiServer.Routes {

    static final String GIFT_URL_HEADER = "http://pic.service.example/gift/";

    /** A top-up option: `price` yuan buys `coins` coins. */
    public static final class Price {
        public String id;
        public String price;
        public int coins;
        public String freerate;
    }

    /** A gift of the catalogue; a new version `time` tells the app's cache to fetch it again. */
    public static final class Gift {
        public String id;
        public String name;
        public int coins;
        public String combo;
        @SerializedName("full_screen")
        public boolean fullScreen;
        public String time;
        /** One colour: a still picture; several: a full-screen APNG with one frame each. */
        public List<String> colors;
    }

    /** A top-up order; paid once a test marks it so. */
    public static final class Order {
        public final String id;
        public final ApiServer.User user;
        public final Price price;
        public final String channel;
        public long paidTime;

        Order(String id, ApiServer.User user, Price price, String channel) {
            this.id = id;
            this.user = user;
            this.price = price;
            this.channel = channel;
        }
    }

    /** A gift one user sent another. */
    public static final class GiftLog {
        public final String id;
        public final ApiServer.User from;
        public final ApiServer.User to;
        public final Gift gift;
        public final long time = System.currentTimeMillis();

        GiftLog(String id, ApiServer.User from, ApiServer.User to, Gift gift) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.gift = gift;
        }
    }

    private final ApiServer server;
    private final List<Price> prices = Arrays.asList(ApiServer.<Price[]>data("prices.json", Price[].class));
    private final List<Gift> gifts = Arrays.asList(ApiServer.<Gift[]>data("gifts.json", Gift[].class));
    private final List<Order> orders = new ArrayList<>();
    private final List<GiftLog> giftLogs = new ArrayList<>();
    /** WeChat openids bound for cash-out, by user id (WeChat sign-in users have theirs already). */
    private final Map<String, String> weChat = new LinkedHashMap<>();

    CoinRoutes(ApiServer server) {
        this.server = server;
    }

    @Override
    public Object api(ApiServer.Call call) throws ApiServer.Fail {
        switch (call.path) {
            case "/api/v1/balance":
                return map("balance", String.valueOf(call.need().balance));
            case "/api/v1/charge_list": {
                List<Object> list = new ArrayList<>();
                for (Price price : prices) {
                    Map<String, Object> item = map("id", price.id);
                    item.put("freerate", price.freerate);
                    item.put("mm_coins", String.valueOf(price.coins));
                    item.put("price", price.price);
                    list.add(item);
                }
                return ApiServer.list(list);
            }
            case "/api/v1/wechatpay/pay": {
                Order order = order(call.need(), call.value("charge_id"), "wechat");
                Map<String, Object> result = map("partnerid", "liveshow");
                result.put("prepayid", order.id);
                result.put("noncestr", ApiServer.md5(order.id + order.user.id));
                result.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                result.put("sign", ApiServer.md5(result.toString()));
                return result;
            }
            case "/api/v1/alipay/pay": {
                Order order = order(call.need(), call.value("charge_id"), "alipay");
                String info = "out_trade_no=\"" + order.id + "\"&subject=\"" + order.price.coins
                        + " coins\"&total_fee=\"" + order.price.price + "\"";
                return info + "&sign=\"" + ApiServer.md5(info) + "\"";
            }
            case "/api/v1/charge/log": {
                ApiServer.User me = call.need();
                List<Object> list = new ArrayList<>();
                for (Order order : orders) {
                    if (order.user == me && order.paidTime > 0) {
                        Map<String, Object> item = map("create_time", ApiServer.time(order.paidTime));
                        item.put("total_fee", order.price.price);
                        list.add(0, item);
                    }
                }
                return ApiServer.list(ApiServer.page(list, call.params));
            }
            case "/api/v1/gift/recv_log": {
                List<Object> list = new ArrayList<>();
                for (GiftLog log : received(call.need())) {
                    Map<String, Object> item = map("id", log.id);
                    item.put("gift_id", log.gift.id);
                    item.put("gift_name", log.gift.name);
                    item.put("from_user_id", log.from.id);
                    item.put("from_user_nickname", log.from.nickname);
                    item.put("to_user_id", log.to.id);
                    item.put("to_user_nickname", log.to.nickname);
                    item.put("mm_coins", String.valueOf(log.gift.coins));
                    item.put("time", ApiServer.time(log.time));
                    list.add(0, item);
                }
                return ApiServer.list(ApiServer.page(list, call.params));
            }
            case "/api/v1/account/withdraw": {
                ApiServer.User me = call.need();
                int income = 0;
                for (GiftLog log : received(me)) {
                    income += log.gift.coins;
                }
                Map<String, Object> result = map("user_id", me.id);
                result.put("mm_piao", String.valueOf(income));
                result.put("wechat_bind", weChatOf(me) == null ? "0" : "1");
                return result;
            }
            case "/api/v1/bind_wechat": {
                ApiServer.User me = call.need();
                String openId = ApiServer.weChatOpenId(call.value("code"));
                if (openId.isEmpty()) {
                    throw new ApiServer.Fail(400, "authorization refused");
                }
                for (ApiServer.User user : server.users()) {
                    if (user != me && openId.equals(weChatOf(user))) {
                        throw new ApiServer.Fail(6006, "this WeChat account is bound to another user");
                    }
                }
                weChat.put(me.id, openId);
                return new LinkedHashMap<String, Object>();
            }
            case "/api/v2/gift/list":
                return ApiServer.list(giftList());
            default:
                return null;
        }
    }

    /** A new unpaid order of this user for the price `chargeId` (400 for no such price). */
    public Order order(ApiServer.User user, String chargeId, String channel) throws ApiServer.Fail {
        synchronized (server) {
            for (Price price : prices) {
                if (price.id.equals(chargeId)) {
                    Order order = new Order(String.valueOf(70001 + orders.size()), user, price, channel);
                    orders.add(order);
                    return order;
                }
            }
            throw new ApiServer.Fail(400, "no such price: " + chargeId);
        }
    }

    /** The payment service's word that the order is paid: its coins are credited, once. */
    public void markPaid(Order order) {
        synchronized (server) {
            if (order.paidTime == 0) {
                order.paidTime = System.currentTimeMillis();
                order.user.balance += order.price.coins;
            }
        }
    }

    /** The user's orders, oldest first. */
    public List<Order> orders(ApiServer.User user) {
        synchronized (server) {
            List<Order> list = new ArrayList<>();
            for (Order order : orders) {
                if (order.user == user) {
                    list.add(order);
                }
            }
            return list;
        }
    }

    /** The catalogue's gift, or null. */
    public Gift gift(String id) {
        synchronized (server) {
            for (Gift gift : gifts) {
                if (gift.id.equals(id)) {
                    return gift;
                }
            }
            return null;
        }
    }

    /** The catalogue as the gift lists answer it (GiftListMode keys), e.g. for v1/gift/list too. */
    List<Object> giftList() {
        List<Object> list = new ArrayList<>();
        for (Gift gift : gifts) {
            Map<String, Object> item = map("gift_id", gift.id);
            item.put("name", gift.name);
            item.put("mm_coins", String.valueOf(gift.coins));
            item.put("pic_url", pictureUrl(gift, false));
            item.put("thumb_url", pictureUrl(gift, true));
            item.put("time", gift.time);
            item.put("combo", gift.combo);
            item.put("is_fullscreen", gift.fullScreen ? "1" : "0");
            list.add(item);
        }
        return list;
    }

    /** Where the gift's picture, or its thumbnail, is served. */
    static String pictureUrl(Gift gift, boolean thumb) {
        return GIFT_URL_HEADER + (thumb ? "thumb/" : "") + gift.id + ".png";
    }

    /**
     * `from` sends `to` a gift (as v1/gift/send does): 6501 for no such gift, 6502 when the
     * sender's balance is below its price. The sender pays its coins; the gift is logged for the
     * receiver's gift record and its coins count as their income.
     */
    public GiftLog sendGift(ApiServer.User from, ApiServer.User to, String giftId) throws ApiServer.Fail {
        synchronized (server) {
            Gift gift = gift(giftId);
            if (gift == null) {
                throw new ApiServer.Fail(6501, "no such gift");
            }
            if (from.balance < gift.coins) {
                throw new ApiServer.Fail(6502, "balance too low");
            }
            from.balance -= gift.coins;
            GiftLog log = new GiftLog(String.valueOf(90001 + giftLogs.size()), from, to, gift);
            giftLogs.add(log);
            return log;
        }
    }

    private List<GiftLog> received(ApiServer.User user) {
        List<GiftLog> list = new ArrayList<>();
        for (GiftLog log : giftLogs) {
            if (log.to == user) {
                list.add(log);
            }
        }
        return list;
    }

    /** The WeChat openid the user can be paid to, or null. */
    private String weChatOf(ApiServer.User user) {
        return "wechat".equals(user.platform) ? user.identity : weChat.get(user.id);
    }

    @Override
    public byte[] file(String path) {
        boolean thumb = path.startsWith("/gift/thumb/");
        String name = path.substring(path.lastIndexOf('/') + 1);
        Gift gift = path.startsWith("/gift/") && name.endsWith(".png")
                ? gift(name.substring(0, name.length() - 4)) : null;
        if (gift == null) {
            return null;
        }
        return png(thumb || !gift.fullScreen ? gift.colors.subList(0, 1) : gift.colors, thumb ? 24 : 48);
    }

    /**
     * A square PNG of one colour; with several colours an APNG of one 100 ms frame per colour,
     * played once.
     */
    static byte[] png(List<String> colors, int size) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            chunk(out, "IHDR", header(size, size), new byte[] {8, 2, 0, 0, 0});
            boolean animated = colors.size() > 1;
            if (animated) {
                chunk(out, "acTL", header(colors.size(), 1));
            }
            int sequence = 0;
            for (int i = 0; i < colors.size(); i++) {
                if (animated) {
                    // sequence, size, offset 0,0, delay 1/10 s, dispose none, blend source
                    chunk(out, "fcTL", header(sequence++, size, size, 0, 0),
                            new byte[] {0, 1, 0, 10, 0, 0});
                }
                byte[] pixels = pixels(Integer.parseInt(colors.get(i).substring(1), 16), size);
                if (i == 0) {
                    chunk(out, "IDAT", pixels);
                } else {
                    chunk(out, "fdAT", header(sequence++), pixels);
                }
            }
            chunk(out, "IEND", new byte[0]);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Zlib-compressed RGB rows of one colour, each led by filter type 0. */
    private static byte[] pixels(int rgb, int size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(bytes);
        for (int y = 0; y < size; y++) {
            out.write(0);
            for (int x = 0; x < size; x++) {
                out.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        out.close();
        return bytes.toByteArray();
    }

    private static byte[] header(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : values) {
            out.writeInt(value);
        }
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] head, byte[] body) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(head);
        crc.update(body);
        out.writeInt(head.length + body.length);
        out.write(name);
        out.write(head);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        chunk(out, type, data, new byte[0]);
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }
}
