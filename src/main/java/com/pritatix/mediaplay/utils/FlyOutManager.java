/*
 * Keeps one process-wide holder of the default SharedPreferences and reads and writes a single
 * flag: whether stream swiping is wanted.
 */
package com.pritatix.mediaplay.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FlyOutManager {

    private static volatile FlyOutManager instance = null;

    private static final String STREAM_SWIPE = "stream_swipe";

    private final SharedPreferences sharedPreferences;

    private FlyOutManager(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Double-checked locking: the volatile field makes an instance published by one thread visible
     * to the others, and the lock stops two threads from creating it at once. Only the application
     * context is kept, so no activity is held after the first caller.
     */
    public static FlyOutManager getInstance(Context context) {
        if (null == instance) {
            synchronized (FlyOutManager.class) {
                if (null == instance) {
                    instance = new FlyOutManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 记录是否需要滑动事件
     * */
    public void setNeedStreamSwipe(boolean needStreamSwipe) {
        sharedPreferences.edit().putBoolean(STREAM_SWIPE, needStreamSwipe).apply();
    }

    /**
     * 返回是否需要滑动事件
     * */

    public boolean needStreamSwipe() {
        // Defaults to true until setNeedStreamSwipe stores false.
        return sharedPreferences.getBoolean(STREAM_SWIPE, true);
    }
}
