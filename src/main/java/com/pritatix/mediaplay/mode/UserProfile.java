/*
 * Read-only profile values: avatar URL, nickname, gender, age, email and phone. All are strings,
 * including age, so any numeric use must parse it. A field never filled returns null.
 */
package com.pritatix.mediaplay.mode;

public class UserProfile {

    private String avatar_url;
    private String nickname;
    private String gender;
    private String age;
    private String email;
    private String phone;

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getNickname() {
        return nickname;
    }

    public String getGender() {
        return gender;
    }

    public String getAge() {
        return age;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
