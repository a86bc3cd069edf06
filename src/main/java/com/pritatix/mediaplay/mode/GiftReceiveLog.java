/*
 * Plain data holder for one gift record: the gift, the sender and recipient ids and nicknames, a
 * coin amount and a time, each a string field with a getter and setter. Nothing here parses or
 * validates, so every value is stored exactly as given and is null until set.
 */
package com.pritatix.mediaplay.mode;

public class GiftReceiveLog {

    private String gift_id;
    private String gift_name;
    private String from_user_id;
    private String from_user_nickname;
    private String to_user_id;
    private String to_user_nickname;
    /**
     * The coin amount is stored as text; convert it before doing arithmetic, and expect a parse
     * error if the text is not numeric.
     */
    private String mm_coins;
    private String time;

    /**
     * The record's own id, kept separately from gift_id.
     */
    private String id;


    public String getFrom_user_id() {
        return from_user_id;
    }

    public void setFrom_user_id(String from_user_id) {
        this.from_user_id = from_user_id;
    }

    public String getGift_id() {
        return gift_id;
    }

    public void setGift_id(String gift_id) {
        this.gift_id = gift_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMm_coins() {
        return mm_coins;
    }

    public void setMm_coins(String mm_coins) {
        this.mm_coins = mm_coins;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTo_user_id() {
        return to_user_id;
    }

    public void setTo_user_id(String to_user_id) {
        this.to_user_id = to_user_id;
    }

    public String getFrom_user_nickname() {
        return from_user_nickname;
    }

    public void setFrom_user_nickname(String from_user_nickname) {
        this.from_user_nickname = from_user_nickname;
    }

    public String getGift_name() {
        return gift_name;
    }

    public void setGift_name(String gift_name) {
        this.gift_name = gift_name;
    }

    public String getTo_user_nickname() {
        return to_user_nickname;
    }

    public void setTo_user_nickname(String to_user_nickname) {
        this.to_user_nickname = to_user_nickname;
    }
}
