/*
 * Gives the image rounded corners by adding a rounded rectangle as the shape in BezelImageView's
 * addShape.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * A NetImageView with rounded corners.
 */
public class RoundAngleImageView extends BezelImageView {
    /**
     * The corner radius in dp, converted to pixels on each call.
     */
    private static final float RADIUS_DP = 6;

    public RoundAngleImageView(Context context) {
        super(context);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void addShape(Path path, RectF rect) {
        // For example, 6 dp at density 3 gives an 18 px radius.
        float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
        // The rounded rectangle fills the whole given rect, drawn clockwise.
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
    }
}
