/*
 * Builds the two paused-state dialogs from the same live_common_dialog layout, sized to the
 * profile_picture_width dimension and centred horizontally. Each one starts the frame animation on
 * the master image and chooses which text views to show. The dialog is returned unshown, so the
 * caller decides when to call show().
 */
package com.pritatix.mediaplay.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatix.mediaplay.R;

public class DialogTools {


    /**
     * 显示主播暂停状态
     * */
    public static Dialog showDialog(Context mContext){
        Dialog dialog = new Dialog(mContext, R.style.CustomDialog);
        // getDimension returns pixels as a float and the cast truncates, so 120.7 px becomes 120.
        int width = (int) mContext.getResources().getDimension(R.dimen.profile_picture_width);
        // The window size and the content layout params below use this same width.
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        View v = LayoutInflater.from(mContext).inflate(R.layout.live_common_dialog, null);
        ImageView master = (ImageView)v.findViewById(R.id.master);
        // The master image's drawable must be an AnimationDrawable in the layout or this cast
        // throws ClassCastException; start() runs the frames even before the dialog appears.
        AnimationDrawable drawable = (AnimationDrawable) master.getDrawable();
        drawable.start();
        TextView tv = (TextView)v.findViewById(R.id.t3);
        tv.setText(R.string.live_error_anchor);

        dialog.getWindow().setContentView(v, params);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;

    }



    /**
     * 点播播放暂停状态显示
     * */
    public static Dialog showVideoDialog(Context mContext){
        Dialog dialog = new Dialog(mContext,R.style.CustomDialog);
        int width = (int) mContext.getResources().getDimension(R.dimen.profile_picture_width);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Unlike showDialog, this hides t3 and reveals t1 and t2, keeping whatever text the layout
        // gives them.
        View v = LayoutInflater.from(mContext).inflate(R.layout.live_common_dialog, null);
        ((TextView)v.findViewById(R.id.t3)).setVisibility(View.GONE);
        ((TextView)v.findViewById(R.id.t1)).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.t2)).setVisibility(View.VISIBLE);
        ImageView master = (ImageView)v.findViewById(R.id.master);
        AnimationDrawable drawable = (AnimationDrawable) master.getDrawable();
        drawable.start();
        // Puts the view into the dialog's window with the centred params, as showDialog does, so
        // both dialogs share one size and position rule.
        dialog.getWindow().setContentView(v, params);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;

    }

}
