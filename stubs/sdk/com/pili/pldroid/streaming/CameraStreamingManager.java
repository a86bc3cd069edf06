// Stand-in for the Pili streaming SDK (a device: camera and RTMP push); written from this app's calls, drives the same callbacks, shows nothing.
package com.pili.pldroid.streaming;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.pili.pldroid.streaming.widget.AspectFrameLayout;

import java.util.List;

public class CameraStreamingManager {

    // State codes passed to StreamingStateListener.onStateChanged.
    private static final int READY = 1;
    private static final int CONNECTING = 2;
    private static final int STREAMING = 3;
    private static final int SHUTDOWN = 4;

    private static final int MAX_ZOOM = 30;

    public enum EncodingType {
        SW_VIDEO_WITH_SW_AUDIO_CODEC,
        HW_VIDEO_WITH_HW_AUDIO_CODEC,
        SW_VIDEO_CODEC
    }

    public interface StreamingStateListener {
        void onStateChanged(int state, Object extra);

        boolean onStateHandled(int state, Object extra);
    }

    public interface StreamingSessionListener {
        boolean onRecordAudioFailedHandled(int err);

        boolean onRestartStreamingHandled(int err);

        Camera.Size onPreviewSizeSelected(List<Camera.Size> list);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private EncodingType mEncodingType;
    private StreamingProfile mProfile;
    private volatile StreamingStateListener mStateListener;
    private CameraStreamingSetting.VIDEO_FILTER_TYPE mFilterType;
    private boolean mPrepared;
    private boolean mReady;
    private boolean mStreaming;

    public CameraStreamingManager(Context context, AspectFrameLayout afl, GLSurfaceView view,
                                  EncodingType encodingType) {
        mEncodingType = encodingType;
    }

    public void prepare(CameraStreamingSetting cameraSetting, MicrophoneStreamingSetting microphoneSetting,
                        StreamingProfile profile) {
        mProfile = profile;
        mPrepared = true;
    }

    public void setStreamingProfile(StreamingProfile profile) {
        mProfile = profile;
    }

    public void notifyProfileChanged(StreamingProfile profile) {
        mProfile = profile;
    }

    public void setStreamingStateListener(StreamingStateListener listener) {
        mStateListener = listener;
    }

    /**
     * This listener, and the preview, surface-texture and stream-status callbacks below, are
     * dropped, so the app never hears from them, unlike the Pili SDK.
     */
    public void setStreamingSessionListener(StreamingSessionListener listener) {
    }

    public void setStreamingPreviewCallback(StreamingPreviewCallback callback) {
    }

    public void setSurfaceTextureCallback(SurfaceTextureCallback callback) {
    }

    public void setStreamStatusCallback(StreamStatusCallback callback) {
    }

    public void setNativeLoggingEnabled(boolean enabled) {
    }

    /** Opens the camera; reports READY once prepared. */
    public synchronized void resume() {
        if (!mPrepared) return;
        mReady = true;
        postState(READY);
    }

    public synchronized void pause() {
        stopStreaming();
        mReady = false;
    }

    public synchronized void destroy() {
        mReady = false;
        mStreaming = false;
        mStateListener = null;
        mMainHandler.removeCallbacksAndMessages(null);
    }

    /** Starts the push when the camera is ready and the profile has a stream: CONNECTING, then STREAMING. */
    public synchronized boolean startStreaming() {
        if (!mReady || mProfile == null || !mProfile.hasStream()) return false;
        if (mStreaming) return true;
        mStreaming = true;
        postState(CONNECTING);
        // These two states are posted back to back with no connection made, unlike the Pili SDK,
        // which reports STREAMING once the RTMP push is up.
        postState(STREAMING);
        return true;
    }

    public synchronized boolean stopStreaming() {
        if (!mStreaming) return false;
        mStreaming = false;
        postState(SHUTDOWN);
        return true;
    }

    /**
     * Empty, so the camera never changes, unlike the Pili SDK.
     */
    public void switchCamera() {
    }

    /**
     * Fixed here, and setZoomValue does nothing; the Pili SDK reads zoom from the opened camera.
     */
    public boolean isZoomSupported() {
        return true;
    }

    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    public void setZoomValue(int zoom) {
    }

    public void doSingleTapUp(int x, int y) {
    }

    public void updateEncodingType(EncodingType encodingType) {
        mEncodingType = encodingType;
    }

    public void setVideoFilterType(CameraStreamingSetting.VIDEO_FILTER_TYPE type) {
        mFilterType = type;
    }

    private void postState(final int state) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                StreamingStateListener listener = mStateListener;
                if (listener != null) listener.onStateChanged(state, null);
            }
        });
    }
}
