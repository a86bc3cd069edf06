/*
 * Read-only holder of partner id, prepay id, nonce string, timestamp and signature, all as
 * strings. The timestamp stays text, so any numeric use must parse it.
 */
package com.pritatix.mediaplay.mode;

public class WeChatPayInfo {

    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    private String sign;

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }
}
