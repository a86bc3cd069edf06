/*
 * Read-only holder of three strings: an image, a title and a URL. Each is returned as stored, or
 * null if never filled.
 */
package com.pritatix.mediaplay.mode;

public class SplashMode {

    private String img;
    private String title;
    private String url;

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
