/*
 * Sign-in result holding the user id, avatar, nickname, following count and new-user flag, all as
 * strings.
 */
package com.pritatix.mediaplay.mode;

import android.text.TextUtils;

public class LoginUserInfo {

    private String user_id;
    private String avatar_url;
    private String nickname;
    private String followings;
    private String new_user;

    public String getUser_id() {
        return user_id;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getNickname() {
        return nickname;
    }

    public String getFollowings() {
        return followings;
    }

    public String getNew_user() {
        return new_user;
    }

    public void setNew_user(String new_user) {
        this.new_user = new_user;
    }

    public boolean isNewUser() {
        // True only when new_user is exactly 1; null, 0 or any other text gives false.
        return TextUtils.equals(new_user, "1");
    }

    public boolean hasAvatar() {
        // False for a null or empty avatar_url.
        return !TextUtils.isEmpty(avatar_url);
    }
}
