package com.pritatix.mediaplay.widget;

import android.app.Activity;

/**
 * The app's name for the SystemBarTint library's manager.
 */
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager {

    public SystemBarTintManager(Activity activity) {
        super(activity);
    }
}
