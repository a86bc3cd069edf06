/*
 * Serializable holder of strings u, n and a; in this class only a has a setter.
 */
package com.pritatix.mediaplay.mode;

import java.io.Serializable;

public class ChatPersonMode implements Serializable {

    private String u;
    private String n;
    private String a;

    public String getU() {
        return u;
    }

    public String getN() {
        return n;
    }

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }
}
