/*
 * Serializable comment entry holding the commenter's avatar URL and nickname, the comment text and
 * its creation time; all are strings whose accessors store and return values unchanged.
 */
package com.pritatix.mediaplay.mode;

import java.io.Serializable;

public class CommentItemMode implements Serializable {

    private String avatar_url;
    private String nickname;
    private String comment;
    /**
     * Raw time string; nothing here parses or formats it.
     */
    private String create_time;

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }
}
