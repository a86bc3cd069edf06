/*
 * Serializable holder of an int c and strings u, n and p. The accessors store and return values
 * unchanged, and Serializable lets the object be carried in an Intent or Bundle.
 */
package com.pritatix.mediaplay.mode;

import java.io.Serializable;

public class ChatContentMode implements Serializable {

    private int c;
    private String u;
    private String n;
    private String p;

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public void setU(String u) {
        this.u = u;
    }

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }
}
