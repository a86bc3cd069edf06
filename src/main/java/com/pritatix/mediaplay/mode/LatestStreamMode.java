/*
 * Holds only an avatar URL string, read through its getter.
 */
package com.pritatix.mediaplay.mode;

public class LatestStreamMode {

    private String avatar_url;

    public String getAvatar_url() {
        return avatar_url;
    }
}
