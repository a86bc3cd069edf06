/*
 * Plain data holder for one priced entry: an id, a freerate, a coin amount and a price, all
 * strings with matching getters and setters, stored without parsing.
 */
package com.pritatix.mediaplay.mode;

public class PriceMode {

    private String id;
    private String freerate;
    private String mm_coins;
    private String price;

    public String getFreerate() {
        return freerate;
    }

    public void setFreerate(String freerate) {
        this.freerate = freerate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMm_coins() {
        return mm_coins;
    }

    public void setMm_coins(String mm_coins) {
        this.mm_coins = mm_coins;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
