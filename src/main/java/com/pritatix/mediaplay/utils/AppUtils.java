/*
 * Returns the installed package's version name, or the build's configured version name when the
 * package manager cannot find this package.
 */
package com.pritatix.mediaplay.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pritatix.mediaplay.BuildConfig;

public class AppUtils {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }
}
