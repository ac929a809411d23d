package com.lanviza.hooks.monitors;

import android.net.TrafficStats;
import android.os.Process;

import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the network traffic of this app. The SDK's own uploads, reported through
 * {@link #record(long, long)}, are taken out, so only the app's traffic is logged.
 */
public class SensorTracker extends ChangeMonitor {

    /** bytes the SDK itself received and sent */
    private long ownReceived = 0;
    /**
     * Grows only through record, and is taken off the totals in update.
     */
    private long ownSent = 0;

    /**
     * Constructor
     * @param $logger the session's event queue
     */
    public SensorTracker(EventLogger $logger) {
        // Event type 12 carries the app's traffic totals in bytes.
        super($logger, 12);
    }

    /**
     * Accounts traffic of the SDK itself, such as an uploaded screenshot.
     * @param received bytes received
     * @param sent bytes sent
     */
    public synchronized void record(long received, long sent) {
        ownReceived += received;
        ownSent += sent;
    }

    @Override
    public synchronized void update() {
        int uid = Process.myUid();
        Map values = new HashMap(2);
        // The uid totals are cumulative. For example, 10000 bytes received with 4000 recorded by
        // the SDK logs 6000.
        values.put("received", TrafficStats.getUidRxBytes(uid) - ownReceived);
        values.put("sent", TrafficStats.getUidTxBytes(uid) - ownSent);
        logIfChanged(values);
    }
}
