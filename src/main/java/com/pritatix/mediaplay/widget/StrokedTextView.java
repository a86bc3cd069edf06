/*
 * Draws its text twice in onDraw. The first pass strokes the glyph outlines in black at a
 * density-scaled width, and the second fills them with the view's own colours. The invalidate
 * override, guarded by drawing, ignores the redraw requests that the temporary colour changes
 * would cause.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws its text twice: first a dark outline, then the text colour over it.
 */
public class StrokedTextView extends TextView {
    private static final int STROKE_COLOR = Color.BLACK;
    private static final float STROKE_WIDTH_DP = 2;
    /**
     * True while onDraw has the stroke colour set, so the invalidate calls from setTextColor are
     * dropped.
     */
    private boolean drawing;

    public StrokedTextView(Context context) {
        super(context);
    }

    public StrokedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrokedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The full colour state list is saved first so the second pass can restore it, with its
        // state colours.
        ColorStateList textColors = getTextColors();
        TextPaint paint = getPaint();
        // Colour changes made while drawing must not schedule another draw.
        drawing = true;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 2 dp, for example 4 px at density 2; the stroke is centred on the outline, so half of it
        // lies outside the glyphs.
        paint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
        setTextColor(STROKE_COLOR);
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColors);
        // The flag is cleared once the real colours are back, before the fill pass draws over the
        // outline.
        drawing = false;
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        if (!drawing) {
            super.invalidate();
        }
    }
}
