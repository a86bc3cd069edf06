// Stand-in for the Bugly crash-report SDK; written from this app's calls: reports nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    public static void setUserId(String userId) {
    }

    public static void putUserData(Context context, String key, String value) {
    }
}
