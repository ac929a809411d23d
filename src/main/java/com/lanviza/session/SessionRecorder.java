/*
 * Holds the state of one recording session: the session id, the endpoint client and the named
 * timer, all set by start, plus the recording flag, session URL and latest screen image. start
 * must run before getClient or getTimer return anything but null. captureBitmap turns whichever
 * image source is set into a Bitmap, with a Frame taking precedence over a plain screenshot.
 */
package com.lanviza.session;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.screenshot.Frame;
import com.lanviza.network.client.ClientFactory;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.views.BitmapUtils;

import java.util.Timer;

public class SessionRecorder {

	/**
	 * Fixed once when the class loads, so every caller in the process sees the same value.
	 */
	public static final String ANONYMOUS_ID = "anonymous-" + System.currentTimeMillis();

	private String sessionId = null;
	private boolean enabled = false;
	private boolean recording = true;
	private EndpointClient client;

	private Timer timer;

	private Bitmap screenshot;
	private Frame frame;
	private String sessionUrl;

	public void start(String sessionId, ClientFactory clientFactory, String serverEndpoint) {
		this.sessionId = sessionId;

		String endpoint = serverEndpoint;
		if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
			endpoint = "http://" + endpoint + "/services/";
		}

		Log.d(LogTags.TAG, "Using " + endpoint + " as our endpoint for events");
		client = clientFactory.create(endpoint);

		// Each start makes a new timer, replacing any earlier one held here.
		timer = new Timer("lanviza-recorder");
	}

	public String getSessionId() {
		return sessionId;
	}

	public EndpointClient getClient() {
		return client;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public String getSessionUrl() {
		return sessionUrl;
	}

	public void setSessionUrl(String sessionUrl) {
		this.sessionUrl = sessionUrl;
	}

	public Timer getTimer() {
		return timer;
	}

	public Bitmap captureBitmap() {
		if (frame != null) {
			// The converted ARGB pixels are stored back into the frame, and the bitmap is then
			// built from that array at the frame's own size.
			frame.pixels = BitmapUtils.toArgb(frame.getRawPixels(), frame.getWidth(), frame.getHeight());
			return Bitmap.createBitmap(frame.pixels, frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
		} else if (screenshot != null) {
			// Bitmap.createBitmap(Bitmap) returns an immutable bitmap from the source.
			return Bitmap.createBitmap(screenshot);
		}
		// Neither a frame nor a screenshot has been set.
		return null;
	}

	public SessionRecorder setScreenshot(Bitmap screenshot) {
		this.screenshot = screenshot;
		// Returns this so calls can be chained.
		return this;
	}

	public void setFrame(Frame frame) {
		this.frame = frame;
	}
}
