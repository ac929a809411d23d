package com.lanviza.hooks.monitors;

import android.app.ActivityManager;

import com.lanviza.event.CaptureEvent;
import com.lanviza.modules.device.listeners.EventListener;
import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the importance the system gives this app's process (foreground, visible, service,
 * cached...), as in ActivityManager.RunningAppProcessInfo.
 */
public class AppStateTracker implements EventListener {

    private final EventLogger logger;
    private Map last;

    /**
     * Constructor
     * @param $logger the session's event queue
     */
    public AppStateTracker(EventLogger $logger) {
        logger = $logger;
    }

    @Override
    public void update() {
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);

        Map values = new HashMap(1);
        values.put("importance", state.importance);
        if (!values.equals(last)) {
            last = values;
            // Event type 30 carries the process importance.
            logger.addEvent(new CaptureEvent(30, values));
        }
    }
}
