package com.lanviza.hooks.monitors;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the active network: whether it is connected and its ConnectivityManager type (TYPE_WIFI,
 * TYPE_MOBILE...), or -1 when there is no active network.
 */
public class ConnectivityTracker extends ChangeMonitor {

    private final ConnectivityManager connectivityManager;

    /**
     * Constructor
     * @param $logger the session's event queue
     * @param $connectivityManager the source of the active network
     */
    public ConnectivityTracker(EventLogger $logger, ConnectivityManager $connectivityManager) {
        // Event type 29 carries the connectivity state.
        super($logger, 29);
        connectivityManager = $connectivityManager;
    }

    /**
     * Both keys are always present, so a lost network differs from any connected sample.
     */
    @Override
    public void update() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        Map values = new HashMap(2);
        // A null from getActiveNetworkInfo (no active network) gives false here.
        values.put("connected", info != null && info.isConnected());
        // Both branches box to Integer, so -1 compares in the same way as a real type.
        values.put("type", info == null ? -1 : info.getType());
        logIfChanged(values);
    }
}
