package com.lanviza.network;

import com.lanviza.lifecycle.Session;
import com.lanviza.lifecycle.SessionModule;

/**
 * A module of the session's network part. The session registers it for the lifecycle calls, and it
 * keeps the default of each.
 */
public class NetworkTracker extends SessionModule {

    /**
     * Constructor
     * @param $controller the session that registers this module
     */
    public NetworkTracker(Session $controller) {
    }
}
