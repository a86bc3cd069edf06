/*
 * A ListView with the over-scroll effect turned off; it has only the attribute constructor, so it
 * is created from a layout.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class MyListView extends ListView {

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setOverScrollMode(View.OVER_SCROLL_NEVER);//取消过度滚动效果
        }
    }
}
