/*
 * Stores a gift as a Realm record: its id, picture URL, a time kept as text, and a local file
 * path, each with a plain getter and setter.
 */
package com.pritatix.mediaplay.realm;

import io.realm.RealmObject;

public class GiftRealm extends RealmObject{
    private String gift_id;
    private String pic_url;
    private String time;
    private String local_path;

    public String getGift_id() {
        return gift_id;
    }

    public void setGift_id(String gift_id) {
        this.gift_id = gift_id;
    }

    public String getLocal_path() {
        return local_path;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    public String getPic_url() {
        return pic_url;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
