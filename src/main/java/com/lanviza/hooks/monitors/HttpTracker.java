package com.lanviza.hooks.monitors;

import android.os.Process;

import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the CPU time this process used since the previous tick, as a percentage of one core.
 */
public class HttpTracker extends ChangeMonitor {

    /**
     * Set when the hook is built, so the first tick measures from construction.
     */
    private long lastCpuMillis = Process.getElapsedCpuTime();
    private long lastWallNanos = System.nanoTime();

    /**
     * Constructor
     * @param $logger the session's event queue
     */
    public HttpTracker(EventLogger $logger) {
        // Event type 6 carries the CPU usage.
        super($logger, 6);
    }

    @Override
    public void update() {
        long cpuMillis = Process.getElapsedCpuTime();
        long wallNanos = System.nanoTime();
        // Two close ticks can read the same nanoTime, so the divisor is kept above 0.
        long usage = (cpuMillis - lastCpuMillis) * 100000000L / Math.max(1L, wallNanos - lastWallNanos);
        // Both readings move on each tick, so each sample covers only the time since the previous
        // tick.
        lastCpuMillis = cpuMillis;
        lastWallNanos = wallNanos;

        Map values = new HashMap(1);
        values.put("usage", usage);
        logIfChanged(values);
    }
}
