// Stand-in for the Flurry analytics SDK; written from this app's calls: records nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    public static void setUserId(String userId) {
    }

    public static void setAge(int age) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    /**
     * Drops the event; Flurry would record it.
     */
    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
