/*
 * Relays messages, each an integer type plus an optional Bundle, to registered listeners through a
 * local in-process broadcast. Callers register a MessageReceiver with addReceiver. sendReceiver
 * packs the type and bundle into an Intent and broadcasts it only while at least one listener is
 * registered. A single static MessageObserverReceiver registers itself for the action and, on each
 * broadcast, hands the type and bundle to every listener in the shared list. That receiver is
 * built during static initialisation, so MediaPlayer.getContext() must return a usable context
 * before any member of this class is first touched.
 */
package com.pritatix.mediaplay.api.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pritatix.mediaplay.MediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReceiverUtils {
    private static Logger logger = new Logger("ReceiverUtils");
    private static final String RECEIVER_ACTION = "com.pritatix.mediaplay.action.receiver";
    private static final String ACTION_TYPE_NAME = "ReceiverTypeName";
    private static final String ACTION_BUNDLE = "bundle";
    /**
     * Built once when the class loads, and its constructor registers it with
     * LocalBroadcastManager, so listeners need no further setup.
     */
    private static MessageObserverReceiver broadCast = new MessageObserverReceiver();
    /**
     * The synchronized wrapper guards single add, remove and size calls. Duplicates are kept, so a
     * listener added twice gets each message twice, and remove drops one copy.
     */
    private static List<MessageReceiver> receiverList = Collections.synchronizedList(new ArrayList<MessageReceiver>());
    public static final int WEB_SOCKET_TEXT_MSG = 1;


    /**
     * Deliver receiver
     * @param receiverType
     * @param data
     */
    public static void sendReceiver(int receiverType, Bundle data) {

        logger.i("SendReceiver List start : " + receiverList.size());
        // With no listener registered the broadcast is skipped, so the message is dropped rather
        // than queued.
        if (!receiverList.isEmpty()) {
            logger.i("SendReceiver : " + receiverType);
            Intent intent = new Intent(RECEIVER_ACTION);
            intent.putExtra(ACTION_TYPE_NAME, receiverType);
            intent.putExtra(ACTION_BUNDLE, data);
            // sendBroadcast is asynchronous, so listeners run later on the main thread, not inside
            // this call.
            LocalBroadcastManager.getInstance(MediaPlayer.getContext()).sendBroadcast(intent);
        } else {
            logger.i("SendReceiver List is Null : " + receiverList.size());
        }

    }

    public static void addReceiver(MessageReceiver messageReceiver) {
        receiverList.add(messageReceiver);
        logger.i(" --- addReceiver --- " + receiverList.size());
    }

    public static void removeReceiver(MessageReceiver messageReceiver) {
        receiverList.remove(messageReceiver);
        logger.i(" --- removeReceiver --- " + receiverList.size());
    }

    public interface MessageReceiver {
        void onMessage(int actionType, Bundle data);
    }

    /**
     * Description  : Observer pattern observer
     *
     */
    static class MessageObserverReceiver extends BroadcastReceiver {

        public MessageObserverReceiver() {
            LocalBroadcastManager.getInstance(MediaPlayer.getContext()).registerReceiver(this, new IntentFilter(RECEIVER_ACTION));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing type extra reads as 0, and a missing bundle reads as null and is passed on
            // as is.
            int actionType = intent.getIntExtra(ACTION_TYPE_NAME, 0);
            Bundle data = intent.getBundleExtra(ACTION_BUNDLE);

            for (MessageReceiver observer : receiverList) {
                observer.onMessage(actionType, data);
            }
        }
    }
}
