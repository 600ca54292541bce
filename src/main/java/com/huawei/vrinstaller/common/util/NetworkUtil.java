/*
 * Answers three connectivity questions from Android system services: whether any network is
 * active, whether Wi-Fi is usable, and whether the device is on mobile data. The mobile answer is
 * not queried directly; it is derived from the other two. Every check returns false on a null
 * context or a missing service instead of throwing.
 */
package com.huawei.vrinstaller.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Network Util
 */
public class NetworkUtil {
    private static final String TAG = "VRInstaller_NetworkUtil";

    /**
     * Number of signal levels passed to calculateSignalLevel, which then returns 0 through 4; only
     * levels 1 to 4 count as usable Wi-Fi.
     */
    private static final int WIFI_MAX_STRENGTH = 5;

    private NetworkUtil() {
    }

    /**
     * Check whether mobile network is connected.
     * @param context Context.
     * @return mobile network connection status.
     */
    public static boolean isMobileConnected(Context context) {
        if (null == context) {
            Log.w(TAG, "context is null");
            return false;
        }

        // Mobile is inferred by elimination: any active network while isWifiConnected reports
        // false. A Wi-Fi signal at level 0 with an active network is therefore treated as mobile.
        boolean ret = isNetworkConnected(context) && (!isWifiConnected(context));
        if (ret) {
            Log.i(TAG, "mobile data available");
        }
        return ret;
    }

    /**
     * Check whether network is connected.
     * @param context Context.
     * @return network connection status.
     */
    public static boolean isNetworkConnected(Context context) {
        if (null == context) {
            Log.w(TAG, "context is null");
            return false;
        }

        ConnectivityManager connManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connManager) {
            Log.w(TAG, "connManager is null");
            return false;
        }

        NetworkInfo network = connManager.getActiveNetworkInfo();
        // A null active network means there is no default network; otherwise isAvailable alone
        // decides the result.
        if (null != network && network.isAvailable()) {
            Log.i(TAG, "network available");
            return true;
        }
        return false;
    }

    /**
     * Check whether wifi is connected.
     * @param context Context.
     * @return wifi connection status.
     */
    public static boolean isWifiConnected(Context context) {
        boolean ret = false;
        if (null == context) {
            Log.w(TAG, "context is null");
            return ret;
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (null == wifiManager) {
            Log.w(TAG, "wifiManager is null");
            return ret;
        }

        int wifiState = wifiManager.getWifiState();
        // Wi-Fi that is disabled, enabling or disabling is rejected before any connection info is
        // read.
        if (WifiManager.WIFI_STATE_ENABLED != wifiState) {
            Log.w(TAG, "wifi not available");
            return ret;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (null == wifiInfo) {
            Log.w(TAG, "wifiInfo is null");
            return ret;
        }

        // An RSSI in the weakest of the five bands yields level 0, so false; any stronger band
        // yields 1 to 4, so true.
        ret = WifiManager.calculateSignalLevel(
            wifiInfo.getRssi(), WIFI_MAX_STRENGTH) > 0;
        Log.i(TAG, "is wifi available = " + ret);
        return ret;
    }
}
