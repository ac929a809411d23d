package com.lanviza.capture.data;

import java.util.HashMap;

/**
 * The values an event carries, by name.
 */
public class PropertyMap extends HashMap<String, Object> {
}
