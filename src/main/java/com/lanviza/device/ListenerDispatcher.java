package com.lanviza.device;

import com.lanviza.modules.device.listeners.EventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.TimerTask;

/**
 * This class keeps references to event listeners.<br/>
 * Each time this timer task runs, it updates all listeners that were added to it.
 */
public class ListenerDispatcher extends TimerTask {

    /** controls the run() method */
    private volatile boolean paused = false;

    /** the current list of event listeners  */
    private final List listeners;

    /**
     * constructor
     */
    public ListenerDispatcher() {
        // Add, remove and clear each lock the list.
        listeners = Collections.synchronizedList(new ArrayList());
    }

    /**
     * Adds new listener.
     *
     * @param $listener the listener to add
     */
    public void addListener(EventListener $listener) {
        listeners.add($listener);
    }

    /**
     * removes and existing event listener
     * @param $listener the listener to remove
     */
    public void removeListener(EventListener $listener) {
        // Removes the first listener equal to the argument. A listener that is not present is
        // ignored.
        listeners.remove($listener);
    }

    /**
     * Clears all listeners.
     */
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Prevent run from executing logic
     */
    public void pause() {
        this.paused = true;
    }

    /**
     * Resume run after a pause
     */
    public void resume() {
        this.paused = false;
    }

    /**
     * This method is periodically executed in order to update listeners.
     */
    @Override
    public void run() {

        // While paused, timer runs do nothing, and listeners stay registered.
        if (paused) {
            return;
        }

        // Iterating needs the list's lock, so adds and removes wait until this run is done.
        synchronized (listeners) {
            ListIterator iterator = listeners.listIterator();
            while (iterator.hasNext()) {
                EventListener listener = (EventListener) iterator.next();
                // Listeners are called in insertion order. An exception from update() ends this
                // run and skips the listeners after it.
                listener.update();
            }
        }
    }
}
