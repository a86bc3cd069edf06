/*
 * Carries one activity id, set by the constructor and read back through getActivityId.
 */
package com.pritatix.mediaplay.event;

public class StreamFinishedEvent {
    private String activityId;
    public StreamFinishedEvent(String activityId){
        this.activityId = activityId;
    }

    public String getActivityId() {
        return activityId;
    }
}
