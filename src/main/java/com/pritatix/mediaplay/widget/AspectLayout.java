/*
 * A RelativeLayout with no behaviour of its own. Its three constructors only pass through to the
 * parent, so all measuring and layout come from RelativeLayout.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Holder of the player's VideoView; the player sizes it to the screen through its LayoutParams.
 */
public class AspectLayout extends RelativeLayout {

    public AspectLayout(Context context) {
        super(context);
    }

    public AspectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
