/*
 * Holds a balance and a combo id, both kept as strings and only read.
 */
package com.pritatix.mediaplay.mode;

public class SendGiftMode {

    private String balance;
    private String combo_id;

    public String getBalance() {
        return balance;
    }

    public String getCombo_id() {
        return combo_id;
    }
}
