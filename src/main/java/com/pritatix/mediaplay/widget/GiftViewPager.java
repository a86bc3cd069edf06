/*
 * Sizes the pager to its tallest page unless its height is given exactly. A first measure pass
 * lets the pager set itself up. When the height mode is not EXACTLY, every child is re-measured at
 * the pager's inner width with unlimited height, and the pager is measured again at the tallest
 * height plus padding.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The gift pages; without an exact height it takes the height of its tallest page.
 */
public class GiftViewPager extends ViewPager {

    public GiftViewPager(Context context) {
        super(context);
    }

    public GiftViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass lets ViewPager add its pages; the second fixes the height to theirs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With an exact height the first pass stands; the wrap and unspecified cases continue
        // below.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int childWidth = MeasureSpec.makeMeasureSpec(
                    getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                // Unspecified height lets each page report its natural height.
                getChildAt(i).measure(childWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, getChildAt(i).getMeasuredHeight());
            }
            // With no pages, the height is just the vertical padding.
            height += getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                // An AT_MOST limit caps the result: a 600 px tallest page with 20 px padding under
                // a 500 px limit gives 500.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
