/*
 * Status string and playback URL, both read-only.
 */
package com.pritatix.mediaplay.mode;

public class LiveStatusMode {

    private String status;
    private String playback_url;

    public String getStatus() {
        return status;
    }

    public String getPlayback_url() {
        return playback_url;
    }
}
