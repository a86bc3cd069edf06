/*
 * Reports the adapter position of the top child through a listener after each scroll, but only
 * when that position differs from the last one reported.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that reports, after a scroll, the first visible item when it changes.
 */
public class MyRecyclerView extends RecyclerView {
    private OnItemScrollChangeListener listener;
    /**
     * Starts at NO_POSITION, so the first scroll with a listener set reports the top item.
     */
    private int firstPosition = NO_POSITION;

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemScrollChangeListener(OnItemScrollChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Child 0 is the topmost laid-out child, which may be partly scrolled off screen.
        View first = getChildAt(0);
        if (listener != null && first != null) {
            // Scrolls made with no listener set do not update firstPosition. Scrolling from item 5
            // to item 6 reports once; further scrolling within item 6 reports nothing.
            int position = getChildAdapterPosition(first);
            if (position != firstPosition) {
                firstPosition = position;
                listener.onChange(first, position);
            }
        }
    }

    public interface OnItemScrollChangeListener {
        void onChange(View view, int position);
    }
}
