/*
 * Read-only charge record with its creation time and total fee, both kept as unparsed strings.
 */
package com.pritatix.mediaplay.mode;

public class ChargeLog {

    private String create_time;
    private String total_fee;

    public String getCreate_time() {
        return create_time;
    }

    public String getTotal_fee() {
        return total_fee;
    }
}
