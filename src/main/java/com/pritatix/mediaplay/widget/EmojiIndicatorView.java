/*
 * Horizontal row of small round dots centred in the layout. init rebuilds one dot per page with
 * the first highlighted. playBy recolours and rescales two dots as the page changes, so callers
 * must pass the previous and new positions themselves; the view keeps no current index.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of page dots: init builds one dot per page, playBy moves the highlight.
 */
public class EmojiIndicatorView extends LinearLayout {
    private static final int COLOR_SELECTED = Color.WHITE;
    /**
     * White at 0x66 alpha, about 40% opaque, so inactive dots read as faded.
     */
    private static final int COLOR_NORMAL = 0x66FFFFFF;

    public EmojiIndicatorView(Context context) {
        super(context);
        setUp();
    }

    public EmojiIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public EmojiIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    private void setUp() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void init(int count) {
        // Removing old dots first lets init be called again when the page count changes.
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // Dots are 6 dp with 4 dp margins; at density 2.0 that is 12 px dots 8 px apart from each
        // edge.
        int size = (int) (6 * density);
        int margin = (int) (4 * density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            // The first dot starts highlighted, so the first playBy should use 0 as its start
            // position.
            dot.setBackgroundDrawable(newDot(i == 0 ? COLOR_SELECTED : COLOR_NORMAL));
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            addView(dot, lp);
        }
    }

    public void playBy(int startPosition, int nextPosition) {
        // Out-of-range positions are skipped, so playBy(-1, 0) just highlights dot 0.
        if (startPosition >= 0 && startPosition < getChildCount()) {
            View old = getChildAt(startPosition);
            old.setBackgroundDrawable(newDot(COLOR_NORMAL));
            // Over 200 ms the old dot shrinks back to normal size while the new one grows to 1.3
            // times.
            old.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        }
        if (nextPosition >= 0 && nextPosition < getChildCount()) {
            View next = getChildAt(nextPosition);
            next.setBackgroundDrawable(newDot(COLOR_SELECTED));
            next.animate().scaleX(1.3f).scaleY(1.3f).setDuration(200).start();
        }
    }

    /**
     * Each dot gets its own drawable, so changing one dot's paint colour cannot affect another.
     */
    private static ShapeDrawable newDot(int color) {
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(color);
        return dot;
    }
}
