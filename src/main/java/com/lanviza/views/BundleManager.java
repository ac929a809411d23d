/*
 * A single registry for the whole process that hands out integer handles for maps, so a map can be
 * looked up later by its id alone.
 */
package com.lanviza.views;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BundleManager {
    private final Map maps = Collections.synchronizedMap(new HashMap());
    private int nextId = 0;
    private static BundleManager instance = null;

    /**
     * Double-checked locking creates the single instance once, even when several threads call at
     * the same time.
     */
    public static BundleManager getInstance() {

        if (BundleManager.instance == null) {

            synchronized (BundleManager.class) {

                if (BundleManager.instance == null) {
                    BundleManager.instance = new BundleManager();
                }

            }

        }

        return BundleManager.instance;

    }

    /**
     * Ids start at 0, rise by one per call under the instance lock, and are not reused after
     * remove. The int key is boxed to the Integer that getMap and remove take, and getMap returns
     * null for an unknown or removed id.
     */
    public int register(Map map) {

        int id;

        synchronized (this) {
            id = this.nextId++;
        }

        maps.put(id, map);

        return id;

    }

    public Map getMap(Integer id) {
        return (Map) maps.get(id);
    }

    public void remove(Integer id) {
        maps.remove(id);
    }

    public int size() {
        return maps.size();
    }

}
