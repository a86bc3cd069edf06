/*
 * Factories that wrap a given view in a full-width, content-height PopupWindow with preset focus,
 * outside-touch and animation settings. None of them shows the window, so the caller positions and
 * shows it.
 */
package com.pritatix.mediaplay.utils;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.pritatix.mediaplay.R;

public class PopupWindowUtils {


    public static PopupWindow showCloseWindow(View layout) {
        // The fourth constructor argument makes the window focusable; outside touches are then
        // switched off, so touching outside does not close it.
        PopupWindow popWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popWindow.setOutsideTouchable(false);
        popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popWindow.setAnimationStyle(R.style.take_photo_anim);
        return popWindow;
    }

    public static PopupWindow showTipsPopWindow(View view) {
        PopupWindow tipsPopWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipsPopWindow.setFocusable(true);
        // An empty BitmapDrawable gives the window a background, which lets outside touches
        // dismiss it.
        tipsPopWindow.setBackgroundDrawable(new BitmapDrawable());
        tipsPopWindow.setAnimationStyle(R.style.take_photo_anim_averse);
        tipsPopWindow.setOutsideTouchable(true);
        return tipsPopWindow;
    }

    /**
     * Same settings as showTipsPopWindow, giving video screens their own entry point.
     */
    public static PopupWindow showVideoTipsWindow(View view) {
        PopupWindow tipsPopWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipsPopWindow.setFocusable(true);
        tipsPopWindow.setBackgroundDrawable(new BitmapDrawable());
        tipsPopWindow.setAnimationStyle(R.style.take_photo_anim_averse);
        tipsPopWindow.setOutsideTouchable(true);
        return tipsPopWindow;
    }


    /**
     * video use
     * */
    public static PopupWindow showVideoPopupWindow(View layout) {
        // Same as showCloseWindow except that outside touches are allowed.
        PopupWindow popWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popWindow.setOutsideTouchable(true);
        popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popWindow.setAnimationStyle(R.style.take_photo_anim);
        return popWindow;
    }

}
