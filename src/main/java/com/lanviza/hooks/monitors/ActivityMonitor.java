package com.lanviza.hooks.monitors;

import android.app.ActivityManager;

import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the device's memory: available and total bytes.
 */
public class ActivityMonitor extends ChangeMonitor {

    /**
     * Kept for the session, and asked again on every tick.
     */
    private final ActivityManager activityManager;

    /**
     * Constructor
     * @param $logger the session's event queue
     * @param $activityManager the source of memory info
     */
    public ActivityMonitor(EventLogger $logger, ActivityManager $activityManager) {
        // Event type 8 carries the memory state.
        super($logger, 8);
        activityManager = $activityManager;
    }

    @Override
    public void update() {
        // A new MemoryInfo and a new map each tick, because ChangeMonitor keeps the last map
        // itself for comparing.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        Map values = new HashMap(2);
        // Both are longs, boxed as Long, so any change in available bytes logs an event.
        values.put("available", memoryInfo.availMem);
        values.put("total", memoryInfo.totalMem);
        logIfChanged(values);
    }
}
