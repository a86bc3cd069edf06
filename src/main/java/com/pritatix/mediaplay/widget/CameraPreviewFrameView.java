/*
 * OpenGL surface used for camera preview that turns touch into two callbacks. Every touch event
 * first goes to a scale detector, and a tap detector sees events only while no pinch is in
 * progress. A pinch adjusts a zoom value kept in this view, clamped to 0..1, and a tap forwards
 * the event. The listener can be null, in which case gestures are still tracked but nothing is
 * reported.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The camera preview surface; it reports a single tap (focus) and a pinch as a zoom value
 * between 0 and 1.
 */
public class CameraPreviewFrameView extends GLSurfaceView {
    private Listener listener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Starts at 0 and persists for the view's life. It is not re-read from the camera.
     */
    private float zoom;

    public CameraPreviewFrameView(Context context) {
        super(context);
        init(context);
    }

    public CameraPreviewFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Without a listener a tap is reported as not handled.
                return listener != null && listener.onSingleTapUp(e);
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the last event. Example: zoom 0.2 with factor
                // 1.1 becomes 0.3; factor 0.5 would give -0.3, clamped to 0.
                zoom = Math.max(0f, Math.min(1f, zoom + detector.getScaleFactor() - 1f));
                if (listener != null) {
                    listener.onZoomValueChanged(zoom);
                }
                // Returning true consumes the step, so the next factor is measured from this
                // event.
                return true;
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Taps are ignored during a pinch, so lifting fingers after zooming does not also trigger
        // focus.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Always true so the view keeps receiving the rest of each gesture after the down event.
        return true;
    }

    public interface Listener {
        /**
         * Its return value becomes the tap detector's handled result.
         */
        boolean onSingleTapUp(MotionEvent e);

        /**
         * The return value is ignored by this view.
         */
        boolean onZoomValueChanged(float factor);
    }
}
