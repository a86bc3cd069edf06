/*
 * Lazily created singleton that remembers an application context and the last toast. Each show
 * cancels the toast still on screen before making and showing a new short one.
 */
package com.pritatix.mediaplay.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts; a new toast replaces the one still showing.
 */
public class ToastUtils {

    private static ToastUtils instance;
    private Context context;
    private Toast toast;

    public static synchronized ToastUtils getInstance() {
        if (instance == null) {
            instance = new ToastUtils();
        }
        return instance;
    }

    public static synchronized ToastUtils getInstance(Context context) {
        ToastUtils utils = getInstance();
        // Storing the application context keeps the singleton from holding an activity.
        utils.context = context.getApplicationContext();
        return utils;
    }

    public void showToast(String msg) {
        // showToast(String) and showToast(int) need getInstance(Context) to have been called once;
        // otherwise context is null and these throw.
        showToast(context, msg);
    }

    public void showToast(int resId) {
        showToast(context, context.getString(resId));
    }

    public void showToast(Context context, String msg) {
        // Cancelling first stops quick successive messages from queuing one after another.
        if (toast != null) {
            toast.cancel();
        }
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
