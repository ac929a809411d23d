package com.lanviza.event;

import com.lanviza.capture.data.PropertyMap;
import com.lanviza.views.JsonConverter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded event: a type, a timestamp in seconds since the session started and the values
 * that describe it.
 */
public class CaptureEvent {

    /**
     * Shared by all events; until setSessionStart is called it is the time the class was loaded.
     */
    private static long sessionStart = System.currentTimeMillis();

    private final int type;
    /**
     * Fixed when the event is made, in seconds; e.g. 2 500 ms after the start gives 2.5.
     */
    private double timestamp = (System.currentTimeMillis() - sessionStart) / 1000.0;
    private PropertyMap properties = new PropertyMap();

    public static void setSessionStart(long millis) {
        sessionStart = millis;
    }

    public CaptureEvent(int type) {
        this.type = type;
    }

    public CaptureEvent(int type, Map values) {
        this(type);
        if (values != null) {
            // Copied into this event's map, so the caller's map is not kept.
            properties.putAll(values);
        }
    }

    protected void _setProperties(PropertyMap properties) {
        // Takes the given map itself rather than a copy.
        this.properties = properties;
    }

    public void _setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("timestamp", timestamp);
        json.put("values", JsonConverter.mapToJsonObject(properties));
        return json;
    }

    @Override
    public String toString() {
        return "CaptureEvent(type=" + type + ", timestamp=" + timestamp + ", values=" + properties + ")";
    }
}
