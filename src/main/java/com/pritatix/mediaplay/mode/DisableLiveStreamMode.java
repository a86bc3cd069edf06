/*
 * Plain data holder with getters and setters for an activity id, a like count and a total viewer
 * count, all kept as strings, so callers parse any numbers themselves.
 */
package com.pritatix.mediaplay.mode;

public class DisableLiveStreamMode {

    private String activity_id ;

    private String likes;

    private String total_viewer_count;

    public String getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(String activity_id) {
        this.activity_id = activity_id;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public String getTotal_viewer_count() {
        return total_viewer_count;
    }

    public void setTotal_viewer_count(String total_viewer_count) {
        this.total_viewer_count = total_viewer_count;
    }
}
