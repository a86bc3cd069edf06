/*
 * Decides for each touch gesture whether it is a horizontal drag. Once it is, the layout stops
 * intercepting for the rest of the gesture, so the child keeps the events. Otherwise
 * SwipeRefreshLayout's own interception, and with it the pull to refresh, runs as usual.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A SwipeRefreshLayout that leaves horizontal drags to its content (the banner pager in a list
 * header), so only a vertical pull starts a refresh.
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * The distance in pixels a finger must move before it counts as a drag.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean horizontal;

    public MySwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Each new gesture starts undecided.
                horizontal = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // The gesture is marked horizontal once it passes the slop and moves more across
                // than down. With a slop of 16, a move of 20 across and 10 down is horizontal; 20
                // across and 30 down goes to the parent class. After that the gesture stays
                // horizontal.
                if (horizontal || (dx > touchSlop && dx > Math.abs(ev.getY() - downY))) {
                    horizontal = true;
                    // Not intercepting leaves the move with the child.
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
