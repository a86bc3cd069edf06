/*
 * Read-only holder of seven string values, one getter per letter-named field. The class has no
 * constructor or setter that assigns them, so each getter returns null unless something outside
 * the class fills the field.
 */
package com.pritatix.mediaplay.mode;

public class ReceiverGiftMode {

    private String c;
    private String g;
    private String cc;
    private String n;
    private String p;
    private String t;
    private String f;

    public String getC() {
        return c;
    }

    public String getG() {
        return g;
    }

    public String getCc() {
        return cc;
    }

    public String getN() {
        return n;
    }

    public String getP() {
        return p;
    }

    public String getT() {
        return t;
    }

    public String getF() {
        return f;
    }
}
