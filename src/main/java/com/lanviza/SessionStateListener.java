package com.lanviza;

/**
 * Told when a session has started.
 */
public interface SessionStateListener {

    /**
     * Gets the URL of the session that has started.
     */
    void onSessionStarted(String sessionUrl);
}
