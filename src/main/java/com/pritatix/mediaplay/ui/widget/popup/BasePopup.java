/*
 * Base class for popups whose content a subclass inflates. The constructor asks setContextInflate
 * for the view, wraps it in a focusable, outside-touchable PopupWindow and then lets setPopupAttrs
 * adjust that window. The show methods anchor the window below a view or place it at a gravity
 * position. The remaining methods query, dismiss or relay dismissal of that one window.
 */
package com.pritatix.mediaplay.ui.widget.popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pritatix.mediaplay.R;

public abstract class BasePopup {

    private Activity context;
    private PopupWindow popupWindow;
    private View baseView;


    /**
     * 单纯对 activity 进行全部覆盖式显示
     */
    public BasePopup(Activity context) {
        this(context, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * setContextInflate and setPopupAttrs are called inside this constructor, before any subclass
     * field initializers or constructor body run, so they must not rely on subclass state.
     */
    public BasePopup(Activity context, int width, int height) {
        this.context = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        baseView = setContextInflate(layoutInflater);
        popupWindow = new PopupWindow(baseView, width, height);
        //点击外部获取焦点 不顶起pop
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // A non-null background, here fully transparent, is what lets the window close on outside
        // touches.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        setPopupAttrs(popupWindow);
    }

    public void showPopupDropView() {
        // The activity's current layout must contain a view with id app_base_id to serve as the
        // anchor.
        View view = context.findViewById(R.id.app_base_id);
        showPopupDropView(view);
    }

    public void showPopupDropView(View view) {
        if (popupWindow != null) {
            popupWindow.showAsDropDown(view);
        }
    }

    public void showPopupDropView(View view, int x, int y) {
        if (popupWindow != null) {
            popupWindow.showAsDropDown(view, x, y);
        }
    }

    /**
     * Uses showAtLocation, so x and y are offsets from the gravity edge of the window that view
     * belongs to, not from the view itself.
     */
    public void showPopupDropView(View view, int gravity, int x, int y) {
        if (popupWindow != null) {
            popupWindow.showAtLocation(view, gravity, x, y);
        }
    }

    public Activity getContext() {
        return context;
    }

    public View getView() {
        return baseView;
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Dismisses only while showing, so a second call does nothing.
     */
    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Wraps the listener in the platform's callback; it is invoked without a null check, so it
     * must be non-null.
     */
    public void setOnDismissListener(final OnDismissListener listener) {
        if (popupWindow != null) {
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    listener.onDismiss();
                }
            });
        }

    }

    public abstract View setContextInflate(LayoutInflater inflater);

    //设置 popWindow 属性
    public abstract void setPopupAttrs(PopupWindow popupWindow);

    protected String getResString(int resourcesId) {
        return getContext().getResources().getString(resourcesId, "");
    }

    protected int getResColor(int resourcesId) {
        return getContext().getResources().getColor(resourcesId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }
}
