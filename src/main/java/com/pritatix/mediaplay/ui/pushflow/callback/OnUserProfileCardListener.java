/*
 * Single-method callback contract that passes one user id string to whoever implements it.
 */
package com.pritatix.mediaplay.ui.pushflow.callback;

public interface OnUserProfileCardListener {

    void userProfileCard(String userId);
}
