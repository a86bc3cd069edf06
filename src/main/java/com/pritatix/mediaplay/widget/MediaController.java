/*
 * Holds the player controller's settings and the VideoView it is attached to.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;

import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.widget.VideoView;

/**
 * The player's controller settings: whether seeking forward is offered and whether the progress
 * bar is hidden (both off for live streams), and the VideoView it controls.
 */
public class MediaController implements IMediaController {
    private final Context context;
    private final boolean useFastForward;
    private final boolean disableProgressBar;
    /**
     * Stays null until setMediaPlayer is called; the two flags are fixed at construction.
     */
    private VideoView player;

    public MediaController(Context context, boolean useFastForward, boolean disableProgressBar) {
        this.context = context;
        this.useFastForward = useFastForward;
        this.disableProgressBar = disableProgressBar;
    }

    public void setMediaPlayer(VideoView player) {
        this.player = player;
    }
}
