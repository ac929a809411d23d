package com.lanviza.actions;

import com.lanviza.lifecycle.Session;
import com.lanviza.lifecycle.SessionModule;

/**
 * A module of the session's actions part. The session registers it for the lifecycle calls, and it
 * keeps the default of each.
 */
public class ActionModule extends SessionModule {

    /**
     * Constructor
     * @param $controller the session that registers this module
     */
    public ActionModule(Session $controller) {
    }
}
