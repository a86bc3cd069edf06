/*
 * Read-only values for one live stream: its playback URL, description, activity id, owner's user
 * id and nickname. All are strings and are null when not filled.
 */
package com.pritatix.mediaplay.mode;

public class WatchStreamMode {

    private String live_url;
    private String description;
    private String activity_id;
    private String user_id;
    private String nickname;

    public String getLive_url() {
        return live_url;
    }

    public String getDescription() {
        return description;
    }

    public String getActivity_id() {
        return activity_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getNickname() {
        return nickname;
    }
}
