/*
 * Recommended user with id, avatar, nickname, follower count and a photo array.
 */
package com.pritatix.mediaplay.mode;

public class MyRecommendationMode {

    private String user_id;
    private String avatar_url;
    private String nickname;
    private String followers;
    private String[] photos;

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

    public String[] getPhotos() {
        // Returns the stored array itself, so changes made by a caller show up here; it may be
        // null.
        return photos;
    }
}
