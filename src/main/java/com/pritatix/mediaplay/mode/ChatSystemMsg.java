/*
 * Serializable holder of strings u, n and p, with getters and no setters in this class.
 */
package com.pritatix.mediaplay.mode;

import java.io.Serializable;

public class ChatSystemMsg implements Serializable {

    private String u;
    private String n;
    private String p;

    public String getU() {
        return u;
    }

    public String getN() {
        return n;
    }

    public String getP() {
        return p;
    }
}
