/*
 * Shows a full-screen popup with three buttons that animate in when it is shown and animate out
 * before it closes, then reports which button was chosen. showAtLocation clears the choice and the
 * exit guard and starts the enter animations. A button tap, or a finger-down anywhere on the
 * background, starts the exit animations once. The end of the stream button's exit animation
 * dismisses the window, and dismiss passes the stored button view id, or 0 when no button was
 * tapped, to ThreeButtonsListener.
 */
package com.pritatix.mediaplay.popupwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;

import com.pritatix.mediaplay.R;

public class ButtonsPopupWindow extends PopupWindow implements View.OnClickListener{

    private ThreeButtonsListener listener;

    /**
     * View id of the tapped button; it stays 0 when the popup is closed by touching the
     * background.
     */
    private int selectedBtn;

    private Button photoBtn;

    private Button gifBtn;

    private Button streamBtn;

    /**
     * Guards the exit animations so that repeated taps during the exit start them only once; it is
     * set back to true each time the popup is shown.
     */
    private boolean canStartAnim = true;

    private Animation photoEnterAnim;

    private Animation gifEnterAnim;

    private Animation streamEnterAnim;

    private Animation firstExistAnim;

    private Animation secondExistAnim;

    private Animation thirdExistAnim;

    public ButtonsPopupWindow(Context context, ThreeButtonsListener listener) {
        super(context);
        this.listener = listener;
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View otherView = inflater.inflate(R.layout.item_camera_select, null);
        otherView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only finger-down starts the exit; returning true consumes the whole gesture so
                // nothing under the popup receives it.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    startExistAnim();
                }
                return true;
            }
        });
        photoBtn = (Button) otherView.findViewById(R.id.btn_goto_camera);
        photoBtn.setOnClickListener(this);
        gifBtn = (Button) otherView.findViewById(R.id.btn_camera_gif);
        gifBtn.setOnClickListener(this);
        streamBtn = (Button) otherView.findViewById(R.id.btn_camera_live);
        streamBtn.setOnClickListener(this);
        // The gif button plays the "first" enter resource, photo the "second" and stream the
        // "third", the same order in which the exit animations are started.
        photoEnterAnim = AnimationUtils.loadAnimation(context, R.anim.three_button_enter_second);
        gifEnterAnim = AnimationUtils.loadAnimation(context, R.anim.three_button_enter_first);
        streamEnterAnim = AnimationUtils.loadAnimation(context, R.anim.three_button_enter_third);
        firstExistAnim = AnimationUtils.loadAnimation(context, R.anim.three_button_exist_first);
        secondExistAnim = AnimationUtils.loadAnimation(context, R.anim.three_button_exist_second);
        thirdExistAnim = AnimationUtils.loadAnimation(context, R.anim.three_button_exist_third);
        // Only the stream button's exit animation has a listener, so its end alone decides when
        // the popup closes; the other two exit animations are cut off if they run longer.
        thirdExistAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting defers dismiss until the animation callback has returned, instead of
                // tearing the window down from inside it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        setContentView(otherView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ColorDrawable dw = new ColorDrawable(ContextCompat.getColor(context, R.color.main_window_background));
        setBackgroundDrawable(dw);
    }

    /**
     * Every dismissal, whether from the animation or from any other caller, reports selectedBtn to
     * the listener, so the listener must treat 0 as no choice.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        listener.onButtonClick(selectedBtn);
    }

    /**
     * Public, so callers can close the popup with the same exit animation; it does nothing after
     * its first call until the popup is shown again.
     */
    public void startExistAnim(){
        if(canStartAnim){
            canStartAnim = false;
            gifBtn.startAnimation(firstExistAnim);
            photoBtn.startAnimation(secondExistAnim);
            streamBtn.startAnimation(thirdExistAnim);
        }
    }

    @Override
    public void onClick(View v) {
        // The id is stored before the exit starts so that dismiss, run at the end of the
        // animation, reports this button.
        selectedBtn = v.getId();
        startExistAnim();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Resets the last choice and the guard so that a reused popup behaves like a fresh one.
        selectedBtn = 0;
        canStartAnim = true;
        gifBtn.startAnimation(gifEnterAnim);
        photoBtn.startAnimation(photoEnterAnim);
        streamBtn.startAnimation(streamEnterAnim);
    }

    public interface ThreeButtonsListener{
        void onButtonClick(int selectedBtn);
    }
}
