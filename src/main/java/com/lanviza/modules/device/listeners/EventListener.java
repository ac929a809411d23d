package com.lanviza.modules.device.listeners;

/**
 * A hook that the device ListenerDispatcher updates on each tick of the session timer.
 */
public interface EventListener {

    /**
     * Samples the hook's source, and logs an event when the sampled value changed.
     */
    void update();
}
