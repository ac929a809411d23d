/*
 * Base class whose hooks subclasses override as needed. ActivityProvider calls onBackground,
 * onContextReady, onScreenChanged, onActivityChanged and onContextPaused.
 */
package com.lanviza.lifecycle;

import android.app.Activity;
import android.content.Context;

import com.lanviza.screenshot.DeviceState;

import java.io.File;

import org.json.JSONObject;

// Receives session and lifecycle events; every callback does nothing by default.
public abstract class SessionModule {

    public void onBackground() {}

    public void onReset() {}

    public void onActivityChanged(Activity activity) {}


    public void onCrash(Context context, DeviceState deviceState) {}

    public void onStop() {}

    public void onSessionData(Context context, JSONObject sessionData) {}

    /**
     * ActivityProvider passes the resumed activity here only when it comes back after a background
     * report.
     */
    public void onContextReady(Context context) {}

    public void onFile(File file) {}

    /**
     * Receives the fully qualified class name of the newly resumed activity.
     */
    public void onScreenChanged(String screenName) {}

    public void onError(Throwable e) {}

    public void onContextPaused(Context context) {}

    public void onContextStopped(Context context) {}


}
