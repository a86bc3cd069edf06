/*
 * Serializable holder of strings u, p and f, with getters and no setters.
 */
package com.pritatix.mediaplay.mode;

import java.io.Serializable;

public class LiveLikeMode implements Serializable {

    private String u;
    private String p;
    private String f;

    public String getU() {
        return u;
    }

    public String getP() {
        return p;
    }

    public String getF() {
        return f;
    }
}
