/*
 * Gift catalog entry with id, name, coin price, image and thumbnail URLs, time, combo and
 * full-screen flag, all kept as strings with getters only.
 */
package com.pritatix.mediaplay.mode;

public class GiftListMode {

    private String gift_id;
    private String name;
    private String mm_coins;
    private String pic_url;
    private String thumb_url;
    private String time;
    private String combo;
    private String is_fullscreen;

    public String getGift_id() {
        return gift_id;
    }

    public String getName() {
        return name;
    }

    public String getMm_coins() {
        return mm_coins;
    }

    public String getPic_url() {
        return pic_url;
    }

    public String getThumb_url() {
        return thumb_url;
    }

    public String getTime() {
        return time;
    }

    public String getCombo() {
        return combo;
    }

    /**
     * Returns the raw string, not a boolean; callers interpret it themselves.
     */
    public String is_fullscreen() {
        return is_fullscreen;
    }
}
