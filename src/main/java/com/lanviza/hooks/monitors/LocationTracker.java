package com.lanviza.hooks.monitors;

import com.lanviza.event.CaptureEvent;
import com.lanviza.lifecycle.Session;
import com.lanviza.modules.device.listeners.EventListener;
import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples where the user is in the app: the session's current screen.
 */
public class LocationTracker implements EventListener {

    private final EventLogger logger;
    private final Session session;
    private Map last;

    /**
     * Constructor
     * @param $logger the session's event queue
     * @param $session the session to read the screen from
     */
    public LocationTracker(EventLogger $logger, Session $session) {
        logger = $logger;
        session = $session;
    }

    @Override
    public void update() {
        Map values = new HashMap(1);
        values.put("screen", session.getScreenName());
        if (!values.equals(last)) {
            last = values;
            // Event type 31 carries the screen the user is on.
            logger.addEvent(new CaptureEvent(31, values));
        }
    }
}
