/*
 * Builds its view in code when first created. It shows an optional centred title, then a centred
 * message, then a right-aligned row with an optional cancel button before the confirm button. Both
 * buttons use this dialog as their click listener. A click closes the dialog and passes the
 * button's id to the listener, if one is set.
 */
package com.pritatix.mediaplay.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatix.mediaplay.R;

/**
 * A message with an optional title and a confirm button (id R.id.dialog_confirm), plus a cancel
 * button (id android.R.id.button2) when showCancel is true. Either button closes it and reports
 * its id to the listener.
 */
public class PromptDialog extends Dialog implements View.OnClickListener {
    private final String message;
    private final String title;
    private final boolean showCancel;
    /**
     * Optional; with none set, a button only closes the dialog.
     */
    private PromptDialogListener listener;

    public PromptDialog(Context context, String message, boolean showCancel) {
        this(context, message, null, showCancel);
    }

    public PromptDialog(Context context, String message, String title, boolean showCancel) {
        super(context);
        this.message = message;
        this.title = title;
        this.showCancel = showCancel;
    }

    public void setPromptDialogListener(PromptDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform title bar is dropped before content is set; Android requires this order,
        // and the title is drawn as a TextView instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        // 16 dp in pixels, for example 32 at density 2; it sets the outer padding and half of it
        // spaces the message.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is half, since the buttons add their own spacing.
        root.setPadding(pad, pad, pad, pad / 2);
        // A null or empty title adds no title view.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setGravity(Gravity.CENTER);
            root.addView(titleView);
        }
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(messageView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        if (showCancel) {
            // The cancel button is added first, so it sits to the left of confirm at the row's
            // end.
            buttons.addView(newButton(android.R.id.button2, android.R.string.cancel));
        }
        buttons.addView(newButton(R.id.dialog_confirm, android.R.string.ok));
        root.addView(buttons);
        setContentView(root);
    }

    private Button newButton(int id, int textId) {
        Button button = new Button(getContext());
        // The id is what the listener receives, so it must tell the two buttons apart.
        button.setId(id);
        button.setText(textId);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before the listener runs, for either button.
        dismiss();
        if (listener != null) {
            listener.onPromptDialogClick(v.getId());
        }
    }

    public interface PromptDialogListener {
        void onPromptDialogClick(int viewId);
    }
}
