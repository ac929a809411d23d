package com.lanviza.session;

import com.lanviza.upload.EventLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Queue of methods invoked on the host app, sent to the event logger.
 */
public class EventQueue {
	
	/**
	 * Names already sent; send() checks this first, so a name reaches the logger at most once.
	 */
	private final HashSet sentMethods = new HashSet();
	// methods reported before a logger was set; it also guards the logger and sentMethods
	private final HashSet pendingMethods = new HashSet();
	
	private EventLogger logger;
	
	public EventQueue() { }
	
	public void setLogger(EventLogger logger) {
		// The logger is set and the pending set drained under one lock, so a reportMethod call
		// waits and then goes straight to send().
		synchronized (pendingMethods) {
			this.logger = logger;
			if (pendingMethods.size() > 0) {
				Iterator it = pendingMethods.iterator();
				while (it.hasNext()) {
					String m = (String) it.next();
					send(m);
				}
				// Names that were already sent are skipped by send() but are still cleared here.
				pendingMethods.clear();
			}
		}
	}
	
	/**
	 * Sends a method to the logger, or keeps it pending while no logger is set.
	 * If method was already reported, it is not sent again.
	 */
	void reportMethod(String name) {
		// While no logger is set, names are buffered and flushed by setLogger.
		synchronized (pendingMethods) {
			if (logger == null) {
				pendingMethods.add(name);
			} else {
				send(name);
			}
		}
	}
	
	/**
	 * Sends a method to the logger unless it was already sent.
	 */
	private void send(String name) {
		if (sentMethods.contains(name)) {
			return;
		}
		// Event type 27 with tag "method"; the name is added to sentMethods only after addEvent
		// returns.
		logger.addEventWithData(27, "method", name);
		sentMethods.add(name);
	}

	/**
	 * Returns the set of all methods sent
	 */
	Set getSentMethods() {
		return Collections.unmodifiableSet(sentMethods);
	}

	/**
	 * Returns the set of methods waiting for a logger.
	 */
	Set getPendingMethods() {
		return Collections.unmodifiableSet(pendingMethods);
	}

}
