/*
 * Clears the image cache through ImageTools whenever a broadcast arrives, whatever the intent's
 * action or extras.
 */
package com.pritatix.mediaplay.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritatix.mediaplay.utils.ImageTools;

public class AlarmReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
       ImageTools.ClearCache(context);
    }
}
