/*
 * Stream entry with id, type, viewer, comment and like counts, cover, description, and the host's
 * avatar, nickname and user id, all as strings; likes and liked can be updated in place.
 */
package com.pritatix.mediaplay.mode;

import android.text.TextUtils;

public class HostStreamMode {

    private String activity_id;
    private String activity_type;
    private String all_viewer;
    private String avatar_url;
    private String comments;
    private String cover_url;
    private String description;
    private String likes;
    private String liked;
    private String nickname;
    private String user_id;

    public String getActivity_id() {
        return activity_id;
    }

    public String getActivity_type() {
        return activity_type;
    }

    public String getAll_viewer() {
        return all_viewer;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getComments() {
        return comments;
    }

    public String getCover_url() {
        return cover_url;
    }

    public String getDescription() {
        return description;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public boolean isLiked() {
        // True only for the exact lowercase text true; null, TRUE or 1 give false.
        return TextUtils.equals(liked, "true");
    }

    /**
     * Stores the raw string, so isLiked returns true only after the text true is passed in.
     */
    public void setLiked(String liked) {
        this.liked = liked;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUser_id() {
        return user_id;
    }
}
