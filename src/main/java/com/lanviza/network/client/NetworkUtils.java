package com.lanviza.network.client;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The device's network state, from the managers handed in at session start.
 */
public class NetworkUtils {

    /**
     * Null until init, and shared by the whole process.
     */
    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;

    public static void init(ConnectivityManager connectivity, WifiManager wifi) {
        connectivityManager = connectivity;
        wifiManager = wifi;
    }

    /**
     * True before init, so nothing is held back while the state is unknown.
     */
    public static boolean isNetworkAvailable() {
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Unlike isNetworkAvailable, this is false before init.
     */
    public static boolean isWifiOn() {
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static WifiInfo getWifiInfo() {
        // Null before init.
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }
}
