/*
 * Keeps two static flags that say whether a Wi-Fi network and a mobile network are connected,
 * refreshed on each broadcast this receiver gets. onReceive caches the ConnectivityManager on
 * first use and passes it to setNetStatus. setNetStatus reads both network types, updates the
 * flags and redraws the downloading list through DownloadingFragment.notifyDataSetChanged.
 */
package com.obvitix.updater.download.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetReceiver extends BroadcastReceiver {

    public static String TAG = "NetReceiver";
    /**
     * Fetched from the first context seen and reused for later broadcasts.
     */
    private static ConnectivityManager conMan = null;

    public static boolean isWifiConnected = false; // wifi
    /**
     * True for any connected mobile network, whatever its generation.
     */
    public static boolean is3GConnected = false; // 2g or 3g

    @Override
    public void onReceive(Context context, Intent intent) {
        if (conMan == null) {
            conMan = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        setNetStatus(conMan);

        Log.i(TAG, new StringBuilder(32).append("wifi:").append(isWifiConnected)
                .append(", 3g:").append(is3GConnected).toString());
    }

    public static void setNetStatus(ConnectivityManager conMan) {
        // a device may lack a wifi or mobile network, then no info is returned
        NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        isWifiConnected = wifiInfo != null
                && NetworkInfo.State.CONNECTED == wifiInfo.getState();
        is3GConnected = mobileInfo != null
                && NetworkInfo.State.CONNECTED == mobileInfo.getState();

        // Redraws the downloading rows once both flags are set; does nothing when no adapter
        // exists.
        DownloadingFragment.notifyDataSetChanged();
    }
}
