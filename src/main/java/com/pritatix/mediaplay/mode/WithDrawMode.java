/*
 * Plain data holder for account cash figures, a user id and a binding flag. All values are strings
 * with getters and setters, and only the binding flag is interpreted, through isWechat_bind.
 */
package com.pritatix.mediaplay.mode;

import android.text.TextUtils;

public class WithDrawMode {
    private String mm_piao;
    private String today_drawable_cash;
    private String total_drawable_cash;
    private String total_withdrawed_cash;
    private String user_id;

    public String getMm_piao() {
        return mm_piao;
    }

    public void setMm_piao(String mm_piao) {
        this.mm_piao = mm_piao;
    }

    public String getToday_drawable_cash() {
        return today_drawable_cash;
    }

    public void setToday_drawable_cash(String today_drawable_cash) {
        this.today_drawable_cash = today_drawable_cash;
    }

    public String getTotal_drawable_cash() {
        return total_drawable_cash;
    }

    public void setTotal_drawable_cash(String total_drawable_cash) {
        this.total_drawable_cash = total_drawable_cash;
    }

    public String getTotal_withdrawed_cash() {
        return total_withdrawed_cash;
    }

    public void setTotal_withdrawed_cash(String total_withdrawed_cash) {
        this.total_withdrawed_cash = total_withdrawed_cash;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    /**
     * Returns true only when the stored text is exactly "1". Null, "0", "true" or any other text
     * gives false, because TextUtils.equals compares null-safely.
     */
    public boolean isWechat_bind() {
        return TextUtils.equals(wechat_bind, "1");
    }

    public void setWechat_bind(String wechat_bind) {
        this.wechat_bind = wechat_bind;
    }

    /**
     * Raw binding flag as text, read only through isWechat_bind.
     */
    private String wechat_bind;
}
