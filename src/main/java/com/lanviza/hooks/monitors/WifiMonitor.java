package com.lanviza.hooks.monitors;

import android.net.wifi.WifiInfo;

import com.lanviza.network.client.NetworkUtils;
import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the wifi network name and its signal (RSSI, in dBm) from the current connection info,
 * or from the one it was given when there is none.
 */
public class WifiMonitor extends ChangeMonitor {

    private final WifiInfo wifiInfo;

    /**
     * Constructor
     * @param $logger the session's event queue
     * @param $wifiInfo the wifi connection info to sample
     */
    public WifiMonitor(EventLogger $logger, WifiInfo $wifiInfo) {
        // Event type 14 carries the wifi state.
        super($logger, 14);
        wifiInfo = $wifiInfo;
    }

    @Override
    public void update() {
        // Null before NetworkUtils.init. The info given at construction is then used.
        WifiInfo info = NetworkUtils.getWifiInfo();
        if (info == null) {
            info = wifiInfo;
        }
        Map values = new HashMap(2);
        values.put("ssid", info.getSSID());
        // RSSI is an int in dBm, so it is boxed as Integer.
        values.put("rssi", info.getRssi());
        logIfChanged(values);
    }
}
