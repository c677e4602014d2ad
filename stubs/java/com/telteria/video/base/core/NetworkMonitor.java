// Stands in for com.telteria.video.base.core.NetworkMonitor of the Telteria video base SDK (not served): tells observers when the type of the active network changes.
package com.telteria.video.base.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitor {
    private static final NetworkMonitor instance = new NetworkMonitor();
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private BroadcastReceiver receiver;
    private ConnectionType connectionType;

    public static NetworkMonitor getInstance() {
        return instance;
    }

    /**
     * The first observer starts watching connectivity broadcasts, once VideoContext holds a
     * context. Observers are called on the main thread.
     */
    public synchronized void addObserver(Observer observer) {
        observers.add(observer);
        final Context context = VideoContext.getInstance().getAndroidContext();
        if (receiver != null || context == null) {
            return;
        }
        connectionType = currentType(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ConnectionType type = currentType(context);
                if (type != connectionType) {
                    connectionType = type;
                    for (Observer o : observers) {
                        o.onConnectionTypeChanged(type);
                    }
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Null, or an observer not added, is ignored. */
    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    private static ConnectionType currentType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ConnectionType.CONNECTION_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.CONNECTION_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.CONNECTION_ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return ConnectionType.CONNECTION_2G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return ConnectionType.CONNECTION_4G;
                    default:
                        return ConnectionType.CONNECTION_3G;
                }
            default:
                return ConnectionType.CONNECTION_UNKNOWN;
        }
    }

    public enum ConnectionType {
        CONNECTION_UNKNOWN, CONNECTION_ETHERNET, CONNECTION_WIFI, CONNECTION_4G, CONNECTION_3G,
        CONNECTION_2G, CONNECTION_NONE
    }

    public interface Observer {
        void onConnectionTypeChanged(ConnectionType connectionType);
    }
}
