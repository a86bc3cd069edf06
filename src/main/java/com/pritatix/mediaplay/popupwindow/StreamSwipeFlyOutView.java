/*
 * Shows a full-screen, focusable popup with a stream-swipe hint. A delayed handler message closes
 * it after 5.5 seconds, and its button closes it at once. Dismissing cancels the pending close and
 * tells FlyOutManager the hint is no longer needed. It then clears the handler and context, so a
 * repeated dismiss skips that cleanup.
 */
package com.pritatix.mediaplay.popupwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.utils.FlyOutManager;

public class StreamSwipeFlyOutView extends PopupWindow {

    private Context context;


    public StreamSwipeFlyOutView(Context context) {
        super(context);
        this.context = context;
        initView();
        // The handler field initializer has already run by this point, so the handler is non-null
        // here. The 111 code is never read; any message closes the popup.
        handler.sendEmptyMessageDelayed(111,5500);
    }

    /**
     * Bound to the looper of the thread that builds the popup. Every message it receives calls
     * dismiss, whatever its what value.
     */
    private Handler handler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            dismiss();
        }
    };

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.fly_out_view_stream_swipe, null);

        rootView.findViewById(R.id.got_stream_swipe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        initWindow(rootView);
    }

    private void initWindow(View contentView) {
        //设置布局
        this.setContentView(contentView);
        //设置布局大小
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        //点击返回键和触摸窗口以外的地方，窗口消失
        this.setFocusable(true);
        //设置动画
        this.setAnimationStyle(R.style.fly_exist_to_bottom);
        //设置背景
        ColorDrawable bg = new ColorDrawable(ContextCompat.getColor(context, R.color.share_tip_background_color));
        this.setBackgroundDrawable(bg);

        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (handler != null) {
            // Drops the pending auto-close so it cannot fire after a manual dismiss.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (context != null) {
            // Clearing the flag here covers both the timeout and the button, since both go through
            // dismiss.
            FlyOutManager.getInstance(context).setNeedStreamSwipe(false);
            context = null;
        }
    }
}
