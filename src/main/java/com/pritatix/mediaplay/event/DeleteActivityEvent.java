/*
 * Immutable value object carrying one activity id, set in the constructor and exposed by a getter.
 */
package com.pritatix.mediaplay.event;

public class DeleteActivityEvent {
    private final String activityId;

    public DeleteActivityEvent(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityId() {
        return activityId;
    }
}
