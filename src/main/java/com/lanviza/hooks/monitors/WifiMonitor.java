package com.lanviza.hooks.monitors;

import android.net.wifi.WifiInfo;

import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the wifi network name and its signal (RSSI, in dBm) from the connection info it was
 * given.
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
        Map values = new HashMap(2);
        values.put("ssid", wifiInfo.getSSID());
        values.put("rssi", wifiInfo.getRssi());
        logIfChanged(values);
    }
}
