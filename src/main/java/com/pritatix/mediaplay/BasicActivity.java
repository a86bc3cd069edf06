/*
 * Base for the app's activities. It keeps a reference to the application object, and on each start
 * it tags Flurry and crash reports with the stored user id and nickname and opens a Flurry
 * session, which it ends on stop. It reports resume and pause to JPush and Umeng, and hands itself
 * to LeakCanary's RefWatcher on destroy. It also offers shared helpers for toasts, a lazily built
 * progress dialog, a tips dialog fragment and the soft keyboard. It registers as a click listener
 * type but handles no clicks itself, leaving that to subclasses.
 */
package com.pritatix.mediaplay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.flurry.android.FlurryAgent;
import com.pritatix.mediaplay.fragment.LoadTipsDialogFragment;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.ToastUtils;
import com.squareup.leakcanary.RefWatcher;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

public abstract class BasicActivity extends FragmentActivity implements View.OnClickListener {
    protected MediaPlayer mMediaPlayer;
    private Dialog mProgressDialog;
    protected LoadTipsDialogFragment dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the application object is this package's
        // MediaPlayer class, which onDestroy also relies on for getRefWatcher.
        mMediaPlayer = (MediaPlayer) getApplication();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so a user id saved after login reaches Flurry and the crash
        // reports the next time any screen becomes visible; empty or missing values are skipped.
        String customerId = ShareedPreferenceUtils.getUserId(this);
        if (!TextUtils.isEmpty(customerId)) {
            FlurryAgent.setUserId(customerId);
            CrashReport.setUserId(customerId);
        }
        String nickName = ShareedPreferenceUtils.getUserNickname(this);
        if (!TextUtils.isEmpty(nickName)) {
            CrashReport.putUserData(this, "nick_name", nickName);
        }
        // Paired with onEndSession in onStop, giving one Flurry session per visible period of the
        // activity.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        MobclickAgent.onPause(this);

    }

    public void showMsg(String msg) {
        ToastUtils.getInstance(this).showToast(msg);
    }

    public void showMsg(int resId) {
        ToastUtils.getInstance(this).showToast(resId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing is dismissed so its window does not outlive the activity; the
        // activity is then watched for leaks, since it should be collectable after this point.
        hideProgress();
        RefWatcher refWatcher = MediaPlayer.getRefWatcher(this);
        refWatcher.watch(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back always finishes the activity here, so a subclass that needs other behaviour,
            // such as AgreementActivity walking its WebView history, must handle the key before
            // calling super.
            case KeyEvent.KEYCODE_BACK:
                finish();            //退出
                return true;
        }
        // Other keys (volume and the rest) keep the system's handling.
        return super.onKeyDown(keyCode, event);
    }

    public void showLoginDialog() {
        // The fragment is created on the first call and reused on later ones.
        if (dialog == null) {
            dialog = new LoadTipsDialogFragment();
        }
        dialog.show(getFragmentManager(), "tips");
    }

    public void hideLoginDialog() {
        if (dialog != null) {
            dialog.onDestroy();
        }
    }

    public void showProgress() {
        // The dialog is built on first use and kept for the activity's life; the
        // profile_picture_width dimension sets the width of both the window and the content layout
        // params, while the height wraps the content.
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(this, R.style.CustomDialog);
            mProgressDialog.setCanceledOnTouchOutside(true);
            int dialogWidth = (int) getResources().getDimension(R.dimen.profile_picture_width);
            mProgressDialog.getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            View view = LayoutInflater.from(this).inflate(R.layout.common_dialog, null);
            mProgressDialog.getWindow().setContentView(view, params);
        }
        // show() can throw BadTokenException when the activity's window token is no longer valid;
        // here it is logged instead of crashing the app.
        try {
            mProgressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e("BadTokenException", "Catch WindowManager.BadTokenException on BasicActivity. By QX");
        }
    }

    public void hideProgress() {
        if (mProgressDialog != null) {
            // dismiss() can throw IllegalArgumentException when the dialog's window is not
            // attached; that is logged and ignored. Nothing happens if the dialog was never built.
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgument", "ProgressDialog not attached to window manager. By QX");
            }
        }
    }

    public void showSoftInput(View editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public void hideSoftInput(View editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // This uses the view's window token, so the view must be attached to a window for the
        // keyboard to close.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

}
