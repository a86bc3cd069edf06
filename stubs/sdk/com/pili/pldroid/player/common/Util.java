// Stand-in for the Pili player's common.Util; written from this app's calls.
package com.pili.pldroid.player.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;

public class Util {

    /** Screen size in pixels as (width, height) in the current orientation. */
    public static Pair<Integer, Integer> getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Pair<Integer, Integer>(dm.widthPixels, dm.heightPixels);
    }

    /** RTMP and HTTP-FLV addresses are live streams; others (HLS playback, files) are on demand. */
    public static boolean isLiveStreaming(String url) {
        if (url == null) return false;
        String u = url.toLowerCase();
        return u.startsWith("rtmp://") || u.endsWith(".flv") || u.contains(".flv?");
    }
}
