/*
 * Builds a capture event that passes 16 to its base class and stores property type 2.
 */
package com.lanviza.event;

import com.lanviza.capture.data.PropertyMap;

public class SessionEvent extends CaptureEvent {

    /**
     * Creates a new session event.
     */
    public SessionEvent() {
        super(16);
        PropertyMap props = new PropertyMap();
        props.put("type", 2);
        _setProperties(props);
    }

}
