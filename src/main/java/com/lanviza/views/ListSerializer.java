package com.lanviza.views;

import java.util.List;

import org.json.JSONArray;

/**
 * Writes a list of strings as one JSON array text, for a single request field.
 */
public class ListSerializer {

    public static String serialize(List<String> items) {
        // An empty list gives "[]", not an empty string.
        return new JSONArray(items).toString();
    }
}
