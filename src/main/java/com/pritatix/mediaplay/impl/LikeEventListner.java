/*
 * Single-method callback a caller implements to be told of a favor click.
 */
package com.pritatix.mediaplay.impl;

public interface LikeEventListner {
    void favorClick();
}
