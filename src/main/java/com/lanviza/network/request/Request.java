package com.lanviza.network.request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named values of one call to the service, sent as a form.
 */
public class Request {

    /**
     * Keeps insertion order. Putting a key again replaces its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    /**
     * A null value is left out of the form.
     */
    public Request put(String key, Object value) {
        if (value != null) {
            params.put(key, String.valueOf(value));
        }
        // Returns itself so that puts can be chained.
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
