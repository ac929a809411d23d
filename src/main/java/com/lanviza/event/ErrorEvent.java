package com.lanviza.event;

import com.lanviza.capture.data.PropertyMap;

public class ErrorEvent extends CaptureEvent {

    /**
     * Creates a new error event.
     *
     * @param reason The reason
     */
    public ErrorEvent(int reason) {
        // ErrorEvent passes the same code 16 to the base class as SessionEvent.
        super(16);
        PropertyMap props = new PropertyMap();
        // The type value 16 matches the code passed to the superclass.
        props.put("type", 16);
        props.put("reason", reason);
        _setProperties(props);
    }

}
