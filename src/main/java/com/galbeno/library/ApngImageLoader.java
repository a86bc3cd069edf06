/*
 * Each time a file is shown, decodes it on the calling thread, puts the result in the ImageView
 * and applies the play settings from ApngConfig. The loader keeps no per-image state, so one
 * shared instance serves every view.
 */
package com.galbeno.library;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Shows APNG (or PNG) files from local paths or file:// uris in ImageViews as ApngDrawables.
 */
public class ApngImageLoader {
    private static final String TAG = "ApngImageLoader";
    /**
     * Created on the first getInstance call; the method is synchronized so that concurrent first
     * calls build only one instance.
     */
    private static ApngImageLoader instance;

    public static synchronized ApngImageLoader getInstance() {
        if (instance == null) {
            instance = new ApngImageLoader();
        }
        return instance;
    }

    /** Nothing to set up: files are decoded when they are shown, and nothing is cached. */
    public void init(Context context) {
    }

    /** Shows the first frame without playing. */
    public void displayImage(String uri, ImageView imageView) {
        displayApng(uri, imageView, new ApngConfig(0, false, null));
    }

    /**
     * Shows the file and, if config.autoPlay, plays it config.numPlays times. A file that cannot be
     * read clears the view and reports the end of play at once.
     */
    public void displayApng(String uri, ImageView imageView, ApngConfig config) {
        // The drawable being replaced is stopped first, so it no longer posts frame advances.
        ApngDrawable old = ApngDrawable.getFromView(imageView);
        if (old != null) {
            old.stop();
        }
        String path = uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
        ApngDrawable drawable = null;
        try {
            drawable = ApngDrawable.fromFile(new File(path));
        } catch (IOException e) {
            Log.w(TAG, "cannot show " + uri, e);
        }
        // Set even when null, so a failed load clears the earlier image.
        imageView.setImageDrawable(drawable);
        if (drawable == null) {
            if (config.listener != null) {
                config.listener.playLoop(0, false);
            }
            return;
        }
        // The play count and listener are set before start, so the first run already sees them.
        drawable.setNumPlays(config.numPlays);
        drawable.setOnPlayLoopListener(config.listener);
        if (config.autoPlay) {
            drawable.start();
        }
    }

    public static class ApngConfig {
        final int numPlays;
        final boolean autoPlay;
        final ApngDrawable.OnPlayLoopListener listener;

        public ApngConfig(int numPlays, boolean autoPlay, ApngDrawable.OnPlayLoopListener listener) {
            this.numPlays = numPlays;
            this.autoPlay = autoPlay;
            this.listener = listener;
        }
    }
}
