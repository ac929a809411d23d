package com.lanviza.hooks.monitors;

import android.app.ActivityManager;

import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the importance the system gives this app's process (foreground, visible, service,
 * cached...), as in ActivityManager.RunningAppProcessInfo.
 */
public class AppStateTracker extends ChangeMonitor {

    /**
     * Constructor
     * @param $logger the session's event queue
     */
    public AppStateTracker(EventLogger $logger) {
        // Event type 30 carries the process importance.
        super($logger, 30);
    }

    /**
     * The static getMyMemoryState fills the info of this app's own process, so no manager is
     * needed.
     */
    @Override
    public void update() {
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);

        Map values = new HashMap(1);
        // An int, boxed as Integer, so a change of importance level logs one event.
        values.put("importance", state.importance);
        logIfChanged(values);
    }
}
