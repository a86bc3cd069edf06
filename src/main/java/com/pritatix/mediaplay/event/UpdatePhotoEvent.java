/*
 * Immutable holder for one UserActivities object, given to the constructor and returned unchanged
 * by getPhotoMsg.
 */
package com.pritatix.mediaplay.event;

import com.pritatix.mediaplay.mode.UserActivities;

public class UpdatePhotoEvent {
    private final UserActivities photoMsg;

    public UpdatePhotoEvent(UserActivities photoMsg) {
        this.photoMsg = photoMsg;
    }

    public UserActivities getPhotoMsg() {
        return photoMsg;
    }

}
