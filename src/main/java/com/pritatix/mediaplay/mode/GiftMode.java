/*
 * Holds a header URL, user name and gift name as read-only strings.
 */
package com.pritatix.mediaplay.mode;

public class GiftMode {

    private String headerUrl;
    private String userName;
    private String giftName;

    public String getHeaderUrl() {
        return headerUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getGiftName() {
        return giftName;
    }
}
