/*
 * Creates AlertDialog instances and builders themed with THEME_HOLO_LIGHT on API 14 and above and
 * with the platform default theme below that. The constructors are private, so the two static
 * create methods are the only way to obtain either type.
 */
package com.pritatix.mediaplay.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

public class LightAlertDialog extends AlertDialog {

    public static AlertDialog create(Context context) {
        // For example, SDK_INT 21 selects the Holo light constructor, while SDK_INT 10 falls back
        // to the single-argument constructor.
        return Build.VERSION.SDK_INT >= 14 ?
                new LightAlertDialog(context, AlertDialog.THEME_HOLO_LIGHT) :
                new LightAlertDialog(context);
    }

    private LightAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    private LightAlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends AlertDialog.Builder {

        /**
         * The builder applies the same API-level check, so dialogs built through it match those
         * from LightAlertDialog.create.
         */
        public static Builder create(Context context) {
            return Build.VERSION.SDK_INT >= 14 ?
                    new Builder(context, AlertDialog.THEME_HOLO_LIGHT) :
                    new Builder(context);
        }

        private Builder(Context context) {
            super(context);
        }

        private Builder(Context context, int theme) {
            super(context, theme);
        }
    }
}
