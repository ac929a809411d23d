package com.lanviza.hooks.monitors;

import android.app.ActivityManager;

import com.lanviza.event.CaptureEvent;
import com.lanviza.modules.device.listeners.EventListener;
import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the device's memory: available and total bytes.
 */
public class ActivityMonitor implements EventListener {

    private final EventLogger logger;
    private final ActivityManager activityManager;
    private Map last;

    /**
     * Constructor
     * @param $logger the session's event queue
     * @param $activityManager the source of memory info
     */
    public ActivityMonitor(EventLogger $logger, ActivityManager $activityManager) {
        logger = $logger;
        activityManager = $activityManager;
    }

    @Override
    public void update() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        Map values = new HashMap(2);
        values.put("available", memoryInfo.availMem);
        values.put("total", memoryInfo.totalMem);
        if (!values.equals(last)) {
            last = values;
            // Event type 8 carries the memory state.
            logger.addEvent(new CaptureEvent(8, values));
        }
    }
}
