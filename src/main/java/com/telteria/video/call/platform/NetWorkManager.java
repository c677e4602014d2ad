/*
 * Maps the active connection to a short name, using its connectivity type and, for mobile data,
 * the radio subtype.
 */
package com.telteria.video.call.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Names the active network for the "device" report.
 */
public class NetWorkManager {

    /**
     * One of "none", "wifi", "ethernet", "2g", "3g", "4g", "5g" or "unknown".
     */
    public static String getNetWorkType(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, hence the null check.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            case ConnectivityManager.TYPE_MOBILE:
                // Only some subtypes are named; any other, e.g. NETWORK_TYPE_UMTS or an unknown
                // subtype, falls to the default and gives "3g".
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "2g";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "4g";
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return "5g";
                    default:
                        return "3g";
                }
            // Other connection types, such as TYPE_BLUETOOTH or TYPE_VPN, give "unknown".
            default:
                return "unknown";
        }
    }
}
