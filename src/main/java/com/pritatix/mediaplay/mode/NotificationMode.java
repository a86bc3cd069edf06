/*
 * Notification entry with a type string, the related activity's id, cover and description, sender
 * and receiver ids and nicknames, and a following flag.
 */
package com.pritatix.mediaplay.mode;

import android.text.TextUtils;

public class NotificationMode {

    private String type;
    private String activity_id;
    private String activity_cover_url;
    private String description;
    private String from_user_id;
    private String from_user_nickname;
    private String to_user_id;
    private String to_user_nickname;
    private String is_following;

    public String getType() {
        return type;
    }

    public String getActivity_id() {
        return activity_id;
    }

    public String getActivity_cover_url() {
        return activity_cover_url;
    }

    public String getDescription() {
        return description;
    }

    public String getFrom_user_id() {
        return from_user_id;
    }

    public String getFrom_user_nickname() {
        return from_user_nickname;
    }

    public String getTo_user_id() {
        return to_user_id;
    }

    public String getTo_user_nickname() {
        return to_user_nickname;
    }

    public boolean isFollowing() {
        // True only for the exact text true; null or any other value gives false.
        return TextUtils.equals(is_following, "true");
    }

    public void setIs_following(String is_following) {
        // Stores the raw string, so the text true is needed for isFollowing to report true.
        this.is_following = is_following;
    }
}
