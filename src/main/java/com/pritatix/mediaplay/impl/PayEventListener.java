/*
 * Single-method callback that receives a payment information string to act on.
 */
package com.pritatix.mediaplay.impl;

public interface PayEventListener {
    void doPay(String payInfo);
}
