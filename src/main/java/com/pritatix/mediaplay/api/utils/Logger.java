/*
 * Wraps android.util.Log with a tag fixed at construction, so each owner logs under its own name.
 */
package com.pritatix.mediaplay.api.utils;

import android.util.Log;

import com.pritatix.mediaplay.BuildConfig;

/**
 * Tagged log; i, e and test_i write only when BuildConfig.LOG_DEBUG is on, w always.
 */
public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void i(String msg) {
        if (BuildConfig.LOG_DEBUG) {
            // String.valueOf turns a null message into the text null before it reaches Log.
            Log.i(tag, String.valueOf(msg));
        }
    }

    public void e(String msg) {
        if (BuildConfig.LOG_DEBUG) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public void w(Throwable throwable) {
        // Not gated, so warnings with their stack traces appear in every build.
        Log.w(tag, throwable);
    }

    public void test_i(String label, String msg) {
        if (BuildConfig.LOG_DEBUG) {
            // Label and message are joined with no separator.
            Log.i(tag, label + msg);
        }
    }
}
