/*
 * One activity entry as a serializable bean. Counts, flags and times stay as the strings they
 * arrive in, except category, which is an int. Setters exist only for the fields that screens
 * change in place after loading: likes, liked, comments, nickname, avatar, user id and the last
 * comment.
 */
package com.pritatix.mediaplay.mode;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Being Serializable lets an instance travel in an Intent or Bundle. Every non-transient field
 * must be serializable too.
 */
public class UserActivities implements Serializable {

    private String activity_id;
    private String activity_type;
    private String all_viewer;
    private String avatar_url;
    /**
     * An int, so it reads 0 when never filled, not null.
     */
    private int category;
    private String comments;
    private String cover_url;
    private String description;
    private String likes;
    /**
     * Kept as text. Only the exact value "true" counts as liked.
     */
    private String liked;
    private String nickname;
    private String time;
    private String user_id;
    /**
     * If this is non-null, serializing the activity needs CommentItemMode to be Serializable as
     * well, or writing it throws NotSerializableException.
     */
    private CommentItemMode last_comment;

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

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public int getCategory() {
        return category;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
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

    /**
     * Stored as given with no numeric check, so a display built from it must cope with non-numeric
     * text.
     */
    public void setLikes(String likes) {
        this.likes = likes;
    }

    /**
     * TextUtils.equals is null-safe and case-sensitive: "true" gives true, while null, "True" or
     * "1" give false.
     */
    public boolean isLiked() {
        return TextUtils.equals(liked, "true");
    }

    /**
     * Callers must pass "true" or "false" as text. Any other value reads back as not liked.
     */
    public void setLiked(String liked) {
        this.liked = liked;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTime() {
        return time;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public CommentItemMode getLast_comment() {
        return last_comment;
    }

    public void setLast_comment(CommentItemMode last_comment) {
        this.last_comment = last_comment;
    }
}
