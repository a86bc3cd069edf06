/*
 * Base support-library Fragment that gives subclasses a lazily built loading dialog and
 * null-checked toast helpers. showDialog builds the dialog once from the common_dialog layout and
 * reuses it, and hideDialog dismisses it if it exists. Both catch the window exceptions thrown
 * when the host window is gone. The showFragmentMessage overloads forward text or a string
 * resource to ToastUtils only while the fragment is attached to an activity.
 */
package com.pritatix.mediaplay.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.utils.ToastUtils;

public class BaseFragment extends Fragment {

    /**
     * Null until the first showDialog call and reused after that, so calling hideDialog before any
     * show does nothing.
     */
    protected Dialog mProgressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only delegates to Fragment and adds no view of its own.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void showDialog() {
        if (mProgressDialog == null) {
            // Requires the fragment to be attached, since the dialog is built on getActivity().
            mProgressDialog = new Dialog(getActivity(), R.style.CustomDialog);
            mProgressDialog.setCanceledOnTouchOutside(true);
            // The profile_picture_width dimension is converted to pixels and truncated to int. It
            // sets the width of both the window and the content view's layout params.
            int width = (int) getResources().getDimension(R.dimen.profile_picture_width);
            mProgressDialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            LayoutInflater inflate = LayoutInflater.from(getActivity());
            View loginView = inflate.inflate(R.layout.common_dialog, null);
            mProgressDialog.getWindow().setContentView(loginView, layoutParams);
        }
        try {
            mProgressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e("BadTokenException", "Catch WindowManager.BadTokenException on BasicFragment. By KT");
        }
    }

    public void hideDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgument", "ProgressDialog not attached to window manager. By KT");
            }
        }
    }

    public void showFragmentMessage(String messageStr){

        // Null or empty text is dropped with a log entry instead of a toast.
        if (this.getActivity() != null && !TextUtils.isEmpty(messageStr)){
            ToastUtils.getInstance(this.getActivity()).showToast(messageStr);
        }else {
            Log.e("Fragment Toast","getActivity() equal null or message isEmpty");
        }

    }

    public void showFragmentMessage(int messageRes){

        // This overload checks only attachment and passes the resource id through unchecked.
        if (this.getActivity() != null){
            ToastUtils.getInstance(this.getActivity()).showToast(messageRes);
        }else {
            Log.e("Fragment Toast","getActivity() equal null or message isEmpty");
        }

    }
}
