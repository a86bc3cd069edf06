/*
 * A row of tabs whose children must be TextViews; it draws a small downward triangle under the
 * selected tab and darkens that tab's text. Clicks set selectedPosition and request a redraw, and
 * drawChild paints each child based on it. The triangle path is rebuilt in onSizeChanged from the
 * width and the child count.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatix.mediaplay.R;

public class HomeViewPagerIndicator extends LinearLayout {
    private static final float RATIO_TRIANGLE_WIDTH = 1 / 6F;

    private final int marginBottom;
    private int selectedPosition = 0;

    private Path mPath;
    private Paint mPaint = new Paint();

    private TabClickListener listener;

    public HomeViewPagerIndicator(Context context) {
        this(context, null);
    }

    public HomeViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
        mPaint.setStyle(Paint.Style.FILL);
        float density = context.getResources().getDisplayMetrics().density;
        // 3dp rounded to pixels; a density of 3 gives 9.
        marginBottom = (int) ((density * 3) + 0.5F);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With width 1080 and 3 children, the tab width is 270 and the triangle is 45 wide and 22
        // high. The tip is at the origin and the base is above it, so after the translate in
        // drawChild the triangle points down with its tip marginBottom above the bottom edge.
        int mTabWidth = w / (getChildCount() + 1);
        int mTriangleWidth = (int) (mTabWidth * RATIO_TRIANGLE_WIDTH);
        int mTriangleHeight = mTriangleWidth / 2;
        mPath = new Path();
        mPath.moveTo(0, 0);
        mPath.lineTo(mTriangleWidth / 2, -mTriangleHeight);
        mPath.lineTo(-mTriangleWidth / 2, -mTriangleHeight);
        mPath.close();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        ((TextView) child).setTextColor(ContextCompat.getColor(getContext(), R.color.share_tip_background_color));
        if (selectedPosition == indexOfChild(child)) {
            canvas.save();
            canvas.translate(child.getLeft() + child.getWidth() / 2, getHeight() - marginBottom);
            canvas.drawPath(mPath, mPaint);
            canvas.restore();
            ((TextView) child).setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Listeners are attached only to children that exist at inflation. Each click index equals
        // the child index that drawChild compares with selectedPosition.
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedPosition = position;
                    invalidate();
                    if (listener != null)
                        listener.onTabClick(position);
                }
            });
        }
    }

    public void setTabClickListener(TabClickListener listener) {
        this.listener = listener;
    }

    public interface TabClickListener {
        void onTabClick(int position);
    }
}
