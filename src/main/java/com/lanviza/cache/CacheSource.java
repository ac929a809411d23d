package com.lanviza.cache;

import android.content.Context;

import com.lanviza.lifecycle.SessionModule;

import org.json.JSONObject;

/**
 * Tells whether metrics are collected: from the start of a session until it stops.
 */
public class CacheSource extends SessionModule {

    private boolean enabled = false;

    @Override
    public void onSessionData(Context context, JSONObject sessionData) {
        // Any session data turns metrics on; only reset turns them off.
        enabled = true;
    }

    /**
     * @param context the app's context
     * @return true while a session runs
     */
    public boolean isEnabled(Context context) {
        // The context is not used; the answer is the flag alone.
        return enabled;
    }

    /**
     * Called when the session stops.
     */
    public void reset() {
        enabled = false;
    }
}
