/*
 * Wraps an AlertDialog that lists the given strings under a title and passes the tapped item's
 * index to an optional listener. The dialog is built once in the constructor, and show displays
 * it.
 */
package com.pritatix.mediaplay.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A titled list of choices; a tap closes it and reports the index of the item in items.
 */
public class ListDialog {
    private final AlertDialog dialog;

    public ListDialog(Context context, String title, String[] items, final ListDialogListener listener) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The listener may be null; the tap still closes the dialog, and which is
                        // the index into items.
                        if (listener != null) {
                            listener.ListItemClick(which);
                        }
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    public interface ListDialogListener {
        void ListItemClick(int position);
    }
}
