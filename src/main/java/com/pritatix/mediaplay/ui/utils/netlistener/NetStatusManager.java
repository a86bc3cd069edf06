/*
 * Watches connectivity broadcasts and reduces each change to one of four NetworkEnum values for a
 * single listener. registerNetStatus registers a NetStatusReceiver on the stored context and
 * unregisterNetStatus removes it, so the two calls must be paired. Each broadcast after the first
 * is classified in onReceive from the active network and passed to the listener set through
 * setOnNetworkStatusListener.
 */
package com.pritatix.mediaplay.ui.utils.netlistener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pritatix.mediaplay.api.utils.Logger;

public class NetStatusManager {

    private NetStatusReceiver netStatusReceiver;

    private Context context;

    private Logger logger = new Logger(getClass().getSimpleName());

    // 为了过滤第一次注册网络广播的回调方法
    private boolean isFirstStart = false;

    public enum NetworkEnum {
        // 无网络
        NETWORK_NO,
        // WIFI连接
        NETWORK_WIFI,
        // 移动网络
        NETWORK_MOBILE,
        // 其他正在连接网络
        NETWORK_OTHER,
    }

    private OnNetworkStatusListener listener;

    public interface OnNetworkStatusListener {
        void networkStatus(NetworkEnum networkEnum);
    }

    public NetStatusManager(Context context) {
        this.context = context;
        // The flag is set to true only here, so just the first broadcast this manager ever
        // receives is skipped. Registering again after unregistering does not skip another one.
        isFirstStart = true;
    }

    public void registerNetStatus() {
        // Each call replaces the field with a new receiver, so only the most recent receiver can
        // be unregistered later.
        netStatusReceiver = new NetStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(netStatusReceiver, filter);
    }

    public void unregisterNetStatus() {
        // Requires registerNetStatus to have run first; otherwise the field is still null.
        context.unregisterReceiver(netStatusReceiver);
    }

    private class NetStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering for this action delivers the current state at once, and that delivery is
            // not a change. It is consumed here, so the listener hears only later changes.
            if (isFirstStart) {
                isFirstStart = false;
                return;
            }
            // Stays false unless a connected network is found, which routes a null or disconnected
            // network to NETWORK_NO below.
            boolean success = false;
            // 获得网络连接服务
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = connManager.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnected()) {
                success = true;
                // Wifi and mobile get their own values, and the other listed types collapse to
                // NETWORK_OTHER. A connected type not listed here, such as TYPE_MOBILE_MMS, sets
                // success but makes no callback at all.
                switch (netInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:// wifi
                        logger.test_i("网络状态：", " TYPE_WIFI ");
                        if (listener != null) {
                            listener.networkStatus(NetworkEnum.NETWORK_WIFI);
                        }
                        break;
                    case ConnectivityManager.TYPE_MOBILE:// mobile
                        logger.test_i("网络状态：", " TYPE_MOBILE ");
                        if (listener != null) {
                            listener.networkStatus(NetworkEnum.NETWORK_MOBILE);
                        }
                        break;
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                        logger.test_i("网络状态：", " TYPE_MOBILE_DUN ");
                        if (listener != null) {
                            listener.networkStatus(NetworkEnum.NETWORK_OTHER);
                        }
                        break;
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        logger.test_i("网络状态：", " TYPE_BLUETOOTH ");
                        if (listener != null) {
                            listener.networkStatus(NetworkEnum.NETWORK_OTHER);
                        }
                        break;
                    case ConnectivityManager.TYPE_DUMMY:
                        logger.test_i("网络状态：", " TYPE_DUMMY ");
                        if (listener != null) {
                            listener.networkStatus(NetworkEnum.NETWORK_OTHER);
                        }
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        logger.test_i("网络状态：", " TYPE_ETHERNET ");
                        if (listener != null) {
                            listener.networkStatus(NetworkEnum.NETWORK_OTHER);
                        }
                        break;
                    case ConnectivityManager.TYPE_VPN:
                        logger.test_i("网络状态：", " TYPE_VPN ");
                        if (listener != null) {
                            listener.networkStatus(NetworkEnum.NETWORK_OTHER);
                        }
                        break;
                    case ConnectivityManager.TYPE_WIMAX:
                        logger.test_i("网络状态：", " TYPE_WIMAX ");
                        if (listener != null) {
                            listener.networkStatus(NetworkEnum.NETWORK_OTHER);
                        }
                        break;
                }

            }
            // Reached for a null active network or one that is not connected. With no listener
            // set, the change is only logged.
            if (!success) {
                logger.test_i("网络状态：", " 无网络可用！！ ");
                if (listener != null) {
                    listener.networkStatus(NetworkEnum.NETWORK_NO);
                }
            }
        }

    }

    /**
     * Only one listener is held: a later call replaces the earlier one, and passing null turns
     * callbacks off.
     */
    public void setOnNetworkStatusListener(OnNetworkStatusListener listener) {
        this.listener = listener;
    }

}
