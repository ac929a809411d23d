package com.lanviza.hooks.monitors;

import android.os.Process;

import com.lanviza.event.CaptureEvent;
import com.lanviza.modules.device.listeners.EventListener;
import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the CPU time this process used since the previous tick, as a percentage of one core.
 */
public class HttpTracker implements EventListener {

    private final EventLogger logger;

    private long lastCpuMillis = Process.getElapsedCpuTime();
    private long lastWallNanos = System.nanoTime();
    private Map last;

    /**
     * Constructor
     * @param $logger the session's event queue
     */
    public HttpTracker(EventLogger $logger) {
        logger = $logger;
    }

    @Override
    public void update() {
        long cpuMillis = Process.getElapsedCpuTime();
        long wallNanos = System.nanoTime();
        // Two close ticks can read the same nanoTime, so the divisor is kept above 0.
        long usage = (cpuMillis - lastCpuMillis) * 100000000L / Math.max(1L, wallNanos - lastWallNanos);
        lastCpuMillis = cpuMillis;
        lastWallNanos = wallNanos;

        Map values = new HashMap(1);
        values.put("usage", usage);
        if (!values.equals(last)) {
            last = values;
            // Event type 6 carries the CPU usage.
            logger.addEvent(new CaptureEvent(6, values));
        }
    }
}
