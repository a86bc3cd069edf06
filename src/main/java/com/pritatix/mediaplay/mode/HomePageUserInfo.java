/*
 * Serializable profile summary with avatar, nickname, follower, following and like counts, balance
 * and a following flag, all as strings. Only followers and is_following can change after creation.
 */
package com.pritatix.mediaplay.mode;

import android.text.TextUtils;

import java.io.Serializable;

public class HomePageUserInfo implements Serializable {

    private String avatar_url;
    private String nickname;
    private String followers;
    private String followings;
    private String likes;
    private String balance;
    private String is_following;

    public String getAvatar_url() {
        return avatar_url;
    }

    public boolean hasAvatar() {
        // False for a null or empty avatar_url, true for any other text.
        return !TextUtils.isEmpty(avatar_url);
    }

    public String getNickname() {
        return nickname;
    }

    public String getFollowers() {
        return followers;
    }

    public void setFollowers(String followers) {
        this.followers = followers;
    }

    public String getFollowings() {
        return followings;
    }

    public String getLikes() {
        return likes;
    }

    public String getBalance() {
        return balance;
    }

    /**
     * Raw flag string; nothing here turns it into a boolean.
     */
    public String getIs_following() {
        return is_following;
    }

    public void setIs_following(String is_following) {
        this.is_following = is_following;
    }
}
