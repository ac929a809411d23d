package com.lanviza.screenshot;

/**
 * Spacing between screen captures: the configured interval, stretched while captures are slow so
 * that drawing the screen never takes more than a quarter of the UI thread's time.
 */
public class IntervalTracker {
	/**
	 * A capture that holds the UI thread this long makes the app stutter; capturing should stop.
	 */
	private static final long MAX_CAPTURE_TIME = 2000;
	private static final int CAPTURE_SHARE = 4;
	private final long minInterval;
	private long interval;

	public IntervalTracker(long interval) {
		this.minInterval = interval;
		this.interval = interval;
	}

	/**
	 * Returns true when the capture took too long to go on capturing.
	 */
	public boolean recordCaptureTime(long millis) {
		// Four times the capture time, never below the configured interval: a 300 ms capture gives
		// 1200 ms.
		interval = Math.max(minInterval, millis * CAPTURE_SHARE);
		// The interval is updated even when this returns true.
		return millis > MAX_CAPTURE_TIME;
	}

	public long getInterval() {
		return interval;
	}
}
