// Stand-in for the Pili player's PLVideoView (a renderer: plain FrameLayout); written from this app's calls, shows nothing.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pili.pldroid.player.PLMediaPlayer;

public class PLVideoView extends FrameLayout {

    public PLVideoView(Context context) {
        super(context);
    }

    public PLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayAspectRatio(int ratio) {
    }

    /**
     * Every listener setter here drops its listener, so no callback ever fires; the real
     * PLVideoView calls them during playback.
     */
    public void setOnPreparedListener(PLMediaPlayer.OnPreparedListener listener) {
    }

    public void setOnInfoListener(PLMediaPlayer.OnInfoListener listener) {
    }

    public void setOnVideoSizeChangedListener(PLMediaPlayer.OnVideoSizeChangedListener listener) {
    }

    public void setOnBufferingUpdateListener(PLMediaPlayer.OnBufferingUpdateListener listener) {
    }

    public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener listener) {
    }

    public void setOnSeekCompleteListener(PLMediaPlayer.OnSeekCompleteListener listener) {
    }

    public void setOnErrorListener(PLMediaPlayer.OnErrorListener listener) {
    }
}
