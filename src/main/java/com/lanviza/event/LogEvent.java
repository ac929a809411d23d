package com.lanviza.event;

import com.lanviza.capture.data.PropertyMap;

public class LogEvent extends CaptureEvent {

    private static final String TAG = "tag";
    private static final String LEVEL = "level";
    private static final String TEXT = "text";

    /**
     * Creates a new log event.
     *
     * @param timestamp The timestamp for the event
     * @param level     The log level
     * @param tag       The log tag
     * @param text      The log message
     */
    public LogEvent(double timestamp, String level, String tag, String text) {
        super(1);
        PropertyMap props = new PropertyMap();
        // Level, tag and text go into the map exactly as given, including null.
        props.put(LEVEL, level);
        props.put(TAG, tag);
        props.put(TEXT, text);
        _setProperties(props);
        // The timestamp is set after the properties, so the event keeps the caller's time.
        _setTimestamp(timestamp);
    }

}
