/*
 * Sends each session lifecycle event to every registered SessionModule listener. Each notify
 * method walks the list in registration order and calls the matching callback on every listener.
 * The list is a plain ArrayList with no locking, so registration and notification must happen on
 * one thread or under outside synchronization. An exception from a listener stops the walk and
 * reaches the caller, so later listeners miss that event.
 */
package com.lanviza.views;

import android.app.Activity;
import android.content.Context;

import com.lanviza.lifecycle.SessionModule;
import com.lanviza.screenshot.DeviceState;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ListenerDispatcher {

    /**
     * A raw list. addListener adds only SessionModule instances, and the casts in the notify
     * methods depend on the list holding nothing else.
     */
    ArrayList listeners = new ArrayList();

    /**
     * Null is ignored. A listener added twice is called twice for each event.
     */
    public void addListener(SessionModule listener) {

        if (listener != null) {
            listeners.add(listener);
        }

    }

    /**
     * Calling addListener from inside a callback changes the list while it is being iterated, and
     * the iterator then throws ConcurrentModificationException.
     */
    public void notifyContextReady(Context context) {

        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {

            SessionModule listener = (SessionModule) iterator.next();
            listener.onContextReady(context);

        }

    }

    public void notifyJsonEvent(Context context, JSONObject jsonObject) {

        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {

            SessionModule listener = (SessionModule) iterator.next();
            listener.onSessionData(context, jsonObject);

        }

    }

    public void notifyCrash(Context context, DeviceState deviceState) {

        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {

            SessionModule listener = (SessionModule) iterator.next();
            listener.onCrash(context, deviceState);

        }

    }

    /**
     * The closed event is delivered through the listeners' onContextPaused callback.
     */
    public void notifyContextClosed(Context context) {

        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {

            SessionModule listener = (SessionModule) iterator.next();
            listener.onContextPaused(context);

        }

    }

    public void notifyActivity(Activity activity) {

        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {

            SessionModule listener = (SessionModule) iterator.next();
            listener.onActivityChanged(activity);

        }

    }

    public void notifyError(Throwable t) {

        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {

            SessionModule listener = (SessionModule) iterator.next();
            listener.onError(t);

        }

    }

    public void notifyFile(File file) {

        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {

            SessionModule listener = (SessionModule) iterator.next();
            listener.onFile(file);

        }

    }

    public void notifyStop() {

        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {

            SessionModule listener = (SessionModule) iterator.next();
            listener.onStop();

        }

    }

    public void notifyReset() {

        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {

            SessionModule listener = (SessionModule) iterator.next();
            listener.onReset();

        }

    }

}
