/*
 * One user row in a list: id, avatar, nickname, follower count and follow state, all as strings.
 * Only the follower count and the follow flag can be changed, so a list can update a row in place
 * after a follow action.
 */
package com.pritatix.mediaplay.mode;

import android.text.TextUtils;

public class UserListMode {

    private String user_id;
    private String avatar_url;
    private String nickname;
    private String followers;
    private String is_following;

    public String getUser_id() {
        return user_id;
    }

    public String getAvatar_url() {
        return avatar_url;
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

    /**
     * Null-safe exact match: only "true" means followed. Null or any other text reads as not
     * followed.
     */
    public boolean isFollowed() {
        return TextUtils.equals(is_following, "true");
    }

    /**
     * Pass "true" or "false". isFollowed reads anything else as false.
     */
    public void setIs_following(String is_following) {
        this.is_following = is_following;
    }
}
