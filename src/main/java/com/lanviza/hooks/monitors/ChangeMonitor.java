package com.lanviza.hooks.monitors;

import com.lanviza.event.CaptureEvent;
import com.lanviza.modules.device.listeners.EventListener;
import com.lanviza.upload.EventLogger;

import java.util.Map;

/**
 * A hook that logs its sample, as an event of its type, only when the sample differs from the
 * last one it logged.
 */
public abstract class ChangeMonitor implements EventListener {

    /**
     * A hook logs into this queue only the samples that differ from the last one.
     */
    private final EventLogger logger;
    private final int type;
    private Map last;

    protected ChangeMonitor(EventLogger $logger, int $type) {
        logger = $logger;
        type = $type;
    }

    /**
     * The first call always logs, since last starts as null and equals(null) is false. The map is
     * kept and logged as it is, so each call needs a new map that is not changed afterwards.
     * Entries compare by boxed type: Long 5 is not equal to Integer 5.
     */
    protected void logIfChanged(Map values) {
        if (!values.equals(last)) {
            last = values;
            logger.addEvent(new CaptureEvent(type, values));
        }
    }
}
