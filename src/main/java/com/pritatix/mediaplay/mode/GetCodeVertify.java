/*
 * Result holding only a user id string, read through its getter.
 */
package com.pritatix.mediaplay.mode;

public class GetCodeVertify {

    private String user_id;

    public String getUser_id() {
        return user_id;
    }
}
