/*
 * Builds a plain Dialog with the CustomDialog style and the common_dialog layout, and makes sure
 * the dialog is gone once the fragment is destroyed.
 */
package com.pritatix.mediaplay.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.pritatix.mediaplay.R;

/**
 * The loading dialog shown while signing in (BasicActivity.showLoginDialog).
 */
public class LoadTipsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        dialog.setContentView(R.layout.common_dialog);
        // Taps outside the dialog leave it open.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * BasicActivity.hideLoginDialog calls this directly, so it closes a dialog still showing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Dialog dialog = getDialog();
        // getDialog is null if onCreateDialog never ran, and a dialog that is already hidden is
        // left alone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
