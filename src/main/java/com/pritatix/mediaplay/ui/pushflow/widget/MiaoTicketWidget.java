/*
 * Shows one line of text in a small inflated layout and skips redundant updates by remembering the
 * last text it set.
 */
package com.pritatix.mediaplay.ui.pushflow.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.ui.base.BaseRelativeGroup;

public class MiaoTicketWidget extends BaseRelativeGroup {

    private TextView tv;

    /**
     * Holds the last text passed to setText; updateContentTv compares against it to skip repeats.
     */
    private String value = "";

    public MiaoTicketWidget(Context context) {
        super(context);
    }

    public MiaoTicketWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiaoTicketWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setContentView(LayoutInflater inflater) {
        inflater.inflate(R.layout.widget_miao_ticket_view, this);
    }

    @Override
    protected void initBaseRelative() {
        tv = (TextView) findViewById(R.id.tv);
    }

    public void updateContentTv(String content) {
        // TextUtils.equals treats two nulls as equal. For example, calling updateContentTv("12")
        // twice calls setText only once.
        if (!TextUtils.equals(value, content)) {
            tv.setText(content);
            value = content;
        }
    }

}
