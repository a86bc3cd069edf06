/*
 * Receives broadcasts and does nothing with them, because onReceive is empty.
 */
package com.pritatix.mediaplay.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 消息总广播接收器
 */
public class MessageOverallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
