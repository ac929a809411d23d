package com.lanviza;

import java.util.HashMap;
import java.util.Map;

/**
 * The metadata an app passes to begin, such as enableCrashReporter or enableFeedbackForm.
 */
public class SessionMetadata {

    private Map metadata = new HashMap();

    /**
     * A null map clears what an earlier begin set.
     */
    public void setMetadata(Map metadata) {
        // Copies the map, so later changes by the caller don't reach this object.
        this.metadata = metadata == null ? new HashMap() : new HashMap(metadata);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = metadata.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Anything not Boolean goes through String.valueOf, so only text equal to "true", ignoring
        // case, gives true; 1 or "yes" gives false.
        return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(String.valueOf(value));
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = metadata.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }
}
