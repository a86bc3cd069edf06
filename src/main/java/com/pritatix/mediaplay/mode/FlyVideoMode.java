/*
 * Parcelable item with an activity id, cover URL, nickname and description, so it can travel in an
 * Intent or Bundle. writeToParcel writes the four strings, and the Parcel constructor reads them
 * back in the same order, so both lists must change together.
 */
package com.pritatix.mediaplay.mode;

import android.os.Parcel;
import android.os.Parcelable;

public class FlyVideoMode implements Parcelable {

    private String activity_id;
    private String cover_url;
    private String nick_name;
    private String description;

    public FlyVideoMode() {
    }

    protected FlyVideoMode(Parcel in) {
        activity_id = in.readString();
        cover_url = in.readString();
        nick_name = in.readString();
        description = in.readString();
    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel;
     * newArray lets typed arrays of the class be unparcelled.
     */
    public static final Creator<FlyVideoMode> CREATOR = new Creator<FlyVideoMode>() {
        @Override
        public FlyVideoMode createFromParcel(Parcel in) {
            return new FlyVideoMode(in);
        }

        @Override
        public FlyVideoMode[] newArray(int size) {
            return new FlyVideoMode[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reads in the Parcel constructor; writeString also
        // accepts null and returns it as null.
        dest.writeString(activity_id);
        dest.writeString(cover_url);
        dest.writeString(nick_name);
        dest.writeString(description);
    }

    public String getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(String activity_id) {
        this.activity_id = activity_id;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
