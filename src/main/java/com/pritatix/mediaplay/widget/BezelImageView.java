/*
 * Image view that erases everything outside a shape. onSizeChanged builds an inverted path from
 * addShape inside the padding. onDraw draws the picture into an offscreen layer and clears that
 * path over it, leaving only the shape's pixels. Subclasses change the shape by overriding
 * addShape.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.pritatix.mediaplay.ui.widget.image.NetImageView;

/**
 * A NetImageView whose picture is masked to the circle (oval) inside its padding.
 */
public class BezelImageView extends NetImageView {
    /**
     * The CLEAR mode makes drawing with this paint erase pixels rather than paint them.
     */
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final RectF bounds = new RectF();

    public BezelImageView(Context context) {
        super(context);
        init();
    }

    public BezelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BezelImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /** Adds the visible shape to the path; the rest of the view is cleared. */
    protected void addShape(Path path, RectF rect) {
        // Fills the whole padded rect, so a non-square view gives an ellipse rather than a circle.
        path.addOval(rect, Path.Direction.CW);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 100x100 view with padding 10 on every side gives an oval from 10 to 90 on
        // both axes.
        bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        maskPath.reset();
        addShape(maskPath, bounds);
        // The inverse fill covers everything outside the oval, so drawing this path erases the
        // corners.
        maskPath.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first layout the size is zero and the path has not been built.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The offscreen layer confines CLEAR to the picture just drawn. Without it, the corners
        // would punch holes through whatever lies beneath the view.
        int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        canvas.drawPath(maskPath, maskPaint);
        // Composites the masked layer back onto the canvas.
        canvas.restoreToCount(count);
    }
}
