package com.lanviza.hooks.monitors;

import com.lanviza.lifecycle.Session;
import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples where the user is in the app: the session's current screen.
 */
public class LocationTracker extends ChangeMonitor {

    private final Session session;

    /**
     * Constructor
     * @param $logger the session's event queue
     * @param $session the session to read the screen from
     */
    public LocationTracker(EventLogger $logger, Session $session) {
        // Event type 31 carries the screen the user is on.
        super($logger, 31);
        session = $session;
    }

    /**
     * The screen is read from the session on each tick, so a screen change shows on the next tick.
     * A null name is kept as a value.
     */
    @Override
    public void update() {
        Map values = new HashMap(1);
        values.put("screen", session.getScreenName());
        logIfChanged(values);
    }
}
