/*
 * Repeating timer on a caller-supplied Handler. Starting posts a runnable after the delay. Each
 * run calls the listener, then posts itself again with the current delay while isRunning holds.
 * Stopping clears the flag and removes any pending post. Calling start while already running only
 * changes the delay, which applies from the next post.
 */
package com.pritatix.mediaplay.ui.pushflow.helper;

import android.os.Handler;

import com.pritatix.mediaplay.api.utils.Logger;

public class DelayHandlerHelper {

    private Logger logger = new Logger(getClass().getSimpleName());

    private MyDelayRunnable myDelayRunnable;
    private Handler handler;

    /**
     * Default interval, 5 * 1000 = 5000 ms.
     */
    private final long DELAY_TIME_LOADER_DATES = 5 * 1000;
    private long delayTimes = DELAY_TIME_LOADER_DATES;
    private boolean isRunning = false;

    private OnDelayHandlerNotifyListener listener;

    public DelayHandlerHelper(Handler handler) {
        this.handler = handler;
    }

    public void startDelayNotify() {
        startDelayNotify(DELAY_TIME_LOADER_DATES);
    }

    public void startDelayNotify(long delayTimes) {
        setDelayTimes(delayTimes);
        // A second start while running adds no second runnable; for example, a call with 2000 only
        // takes effect at the next repost.
        if(!isRunning) {
            logger.i(" ---------------------- Start Delay Notify ------------------------ ");
            if(null == myDelayRunnable) {
                myDelayRunnable = new MyDelayRunnable();
            }
            isRunning = true;
            handler.postDelayed(myDelayRunnable, delayTimes);
        }
    }

    public void stopDelayNotify() {
        // The flag is cleared first, so a run that reads it afterwards does not post again.
        isRunning = false;
        logger.i(" ---------------------- Stop Delay Notify ------------------------ ");
        if(null != myDelayRunnable) {
            handler.removeCallbacks(myDelayRunnable);
        }
    }

    public long getDelayTimes() {
        return delayTimes;
    }

    public void setDelayTimes(long delayTimes) {
        this.delayTimes = delayTimes;
    }

    public interface OnDelayHandlerNotifyListener {
        void delayHandlerNotify();
    }

    public void setOnDelayHandlerNotifyListener(OnDelayHandlerNotifyListener listener) {
        this.listener = listener;
    }

    private class MyDelayRunnable implements Runnable{
        @Override
        public void run() {
            if(listener != null) {
                listener.delayHandlerNotify();
            }
            logger.i(" ---------------------- Runnable Delay Notify : " + isRunning + " ------------------------ ");
            // Reads delayTimes at each repost, so setDelayTimes takes effect from the next post.
            if(isRunning) {
                handler.postDelayed(myDelayRunnable, delayTimes);
            }
        }
    }
}
