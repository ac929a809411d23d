package com.lanviza.cache;

import com.lanviza.lifecycle.Session;
import com.lanviza.lifecycle.SessionModule;

/**
 * A module of the session's cache part. The session registers it for the lifecycle calls, and it
 * keeps the default of each.
 */
public class CacheModule extends SessionModule {

    /**
     * Constructor
     * @param $controller the session that registers this module
     */
    public CacheModule(Session $controller) {
    }
}
