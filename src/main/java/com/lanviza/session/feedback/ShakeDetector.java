package com.lanviza.session.feedback;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;
import java.util.List;

public class ShakeDetector implements SensorEventListener {

	public interface ShakeListener {

		/**
		 * Called after a quick shake of the device.
		 */
		void onShake();
	}

	/**
	 * Minimum movement force to consider for shaking.
	 */
	public static final int SENSITIVITY_LOW = 11;
	public static final int SENSITIVITY_MEDIUM = 13;
	public static final int SENSITIVITY_HIGH = 15;

	private static final int DEFAULT_SENSITIVITY = SENSITIVITY_MEDIUM;
	private ShakeListener listener;
	private final SampleWindow window = new SampleWindow();
	private int threshold = DEFAULT_SENSITIVITY;

	public void setListener(ShakeListener listener) {
		this.listener = listener;
	}

	/**
	 * The window is cleared after a shake, so one shake fires the listener once and the next must
	 * fill a new window.
	 */
	public void onSensorChanged(SensorEvent sensorEvent) {
		boolean aboveThreshold = this.exceedsThreshold(sensorEvent);
		long eventTimeNs = sensorEvent.timestamp;
		this.window.add(eventTimeNs, aboveThreshold);
		if (this.window.isShaking()) {
			this.window.clear();
			if (this.listener != null) {
				this.listener.onShake();
			}
		}
	}

	private boolean exceedsThreshold(SensorEvent sensorEvent) {
		final float x = sensorEvent.values[0];
		final float y = sensorEvent.values[1];
		final float z = sensorEvent.values[2];
		// Squares are compared so no square root is needed; with the default of 13, the sum must
		// go above 169.
		double squaredAcc = x * x + y * y + z * z;
		return squaredAcc > (threshold * threshold);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Do nothing.
	}

	// recycles queue's nodes to avoid creating objects for samples
	static class SamplePool {

		private Sample head;

		Sample obtain() {
			Sample available = head;
			if (available == null) {
				available = new Sample();
			} else {
				head = available.next;
			}
			return available;
		}

		/**
		 * Keeps released samples in a linked list so that obtain() can use them again.
		 */
		void release(Sample returned) {
			returned.next = head;
			head = returned;
		}
	}

	static class Sample {

		/**
		 * SensorEvent.timestamp in nanoseconds
		 */
		long timestampNs;
		/**
		 * True when the sample magnitude was above the threshold
		 */
		boolean aboveThreshold;
		/**
		 * Next sample in queue
		 */
		Sample next;
	}

	/**
	 * Sliding window over recent accelerometer samples
	 */
	static class SampleWindow {

		private static final long WINDOW_NS = 500000000L;
		private static final long MIN_SPAN_NS = 250000000L;
		private static final int MIN_SAMPLES = 4;

		private Sample oldest;
		private Sample newest;
		private int count;
		private int shakeCount;

		private final SamplePool pool = new SamplePool();

		void add(long timestampNs, boolean aboveThreshold) {
			// drop samples older than 500 ms
			this.evictOlderThan(timestampNs - WINDOW_NS);
			Sample node = this.pool.obtain();
			node.timestampNs = timestampNs;
			node.aboveThreshold = aboveThreshold;
			node.next = null;
			if (this.newest != null) {
				this.newest.next = node;
			}
			this.newest = node;
			if (this.oldest == null) {
				this.oldest = node;
			}
			this.count++;
			if (aboveThreshold) {
				this.shakeCount++;
			}
		}

		void clear() {
			while (this.oldest != null) {
				Sample next = oldest.next;
				this.pool.release(oldest);
				this.oldest = next;
			}
			this.newest = null;
			this.count = 0;
			this.shakeCount = 0;
		}

		void evictOlderThan(long evictBeforeNs) {
			// At least MIN_SAMPLES (4) samples are always kept, even when they are older than the
			// window. The difference is used instead of comparing timestamps directly, so the test
			// stays right even if the clock values overflow.
			while (this.count >= MIN_SAMPLES
				&& this.oldest != null
				&& evictBeforeNs - this.oldest.timestampNs > 0) {
				Sample sample = this.oldest;
				if (sample.aboveThreshold) {
					this.shakeCount--;
				}
				this.count--;
				this.oldest = sample.next;
				// The last sample has been evicted, so both ends of the list are cleared.
				if (this.oldest == null) {
					this.newest = null;
				}
				this.pool.release(sample);
			}
		}

		List toList() {
			List result = new ArrayList();
			Sample ptr = this.oldest;
			while (ptr != null) {
				result.add(ptr);
				ptr = ptr.next;
			}
			return result;
		}

		/**
		 * Whether window should trigger on shake
		 */
		boolean isShaking() {

			// Needs a span of at least 250 ms. count/2 + count/4 is about three quarters; for
			// count 8 it is 4 + 2 = 6.
			if (this.newest != null && this.oldest != null) {
				long spanNs = (this.newest.timestampNs - this.oldest.timestampNs);
				// shake duration is at least as long as defined span
				// if at least three quarters of the samples were above the threshold,
				// accept this as shake
				return spanNs >= MIN_SPAN_NS && this.shakeCount >= (this.count >> 1) + (this.count >> 2);
			}

			return false;
		}
	}
}
