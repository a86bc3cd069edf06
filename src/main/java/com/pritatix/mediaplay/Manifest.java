/*
 * Declares the app's JPush message permission name as a constant.
 */
package com.pritatix.mediaplay;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.pritatix.mediaplay.permission.JPUSH_MESSAGE";

    }
}
