// Stand-in for the Pili player's old VideoView (a renderer: plain FrameLayout); written from this app's calls, drives the same callbacks on the main thread, shows nothing.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.IMediaController;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoView extends FrameLayout {

    private static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    private static final int MEDIA_ERROR_UNKNOWN = -10000;
    private static final int EXTRA_CODE_INVALID_URI = -2;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final IMediaPlayer mMediaPlayer = new IMediaPlayer() {
    };
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private String mPath;
    private boolean mPrepared;
    private boolean mPlaying;
    private long mPosition;
    private long mStartedAt;

    /** Opens mPath after its prepare time: an error for an empty path, else prepared, playing and rendering started. */
    private final Runnable mOpen = new Runnable() {
        @Override
        public void run() {
            if (TextUtils.isEmpty(mPath)) {
                if (mOnErrorListener != null)
                    mOnErrorListener.onError(mMediaPlayer, MEDIA_ERROR_UNKNOWN, EXTRA_CODE_INVALID_URI);
                return;
            }
            mPrepared = true;
            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(mMediaPlayer);
            start();
            if (mOnInfoListener != null)
                mOnInfoListener.onInfo(mMediaPlayer, MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
    };

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the controller; the real VideoView attaches it for playback controls.
     */
    public void setMediaController(IMediaController controller) {
    }

    /**
     * Drops the options, so codec settings have no effect, unlike the real player.
     */
    public void setAVOptions(AVOptions options) {
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /** For tests only: the feed being played ends (its broadcaster stopped), so playback completes. */
    public void endFeedForTest() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlaying) {
                    pause();
                    if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(mMediaPlayer);
                }
            }
        });
    }

    /**
     * Drops the listener, so no size change is ever reported, unlike the real VideoView.
     */
    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
    }

    /**
     * No media is loaded: after a fixed 300 ms on the main looper the path counts as opened, where
     * the real player prepares it from its source.
     */
    public void setVideoPath(String path) {
        mMainHandler.removeCallbacks(mOpen);
        mPath = path;
        mPrepared = false;
        mPlaying = false;
        mPosition = 0;
        mMainHandler.postDelayed(mOpen, 300);
    }

    public void start() {
        if (mPrepared && !mPlaying) {
            mPlaying = true;
            mStartedAt = SystemClock.uptimeMillis();
        }
    }

    public void pause() {
        if (mPlaying) {
            mPosition = getCurrentPosition();
            mPlaying = false;
        }
    }

    public void stopPlayback() {
        mMainHandler.removeCallbacks(mOpen);
        mPath = null;
        mPrepared = false;
        mPlaying = false;
        mPosition = 0;
    }

    public void seekTo(long msec) {
        mPosition = msec;
        mStartedAt = SystemClock.uptimeMillis();
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public long getCurrentPosition() {
        return mPlaying ? mPosition + SystemClock.uptimeMillis() - mStartedAt : mPosition;
    }
}
