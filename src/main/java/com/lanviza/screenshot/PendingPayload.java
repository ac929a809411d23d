package com.lanviza.screenshot;

import com.lanviza.network.request.Callback;

import java.util.Map;

/**
 * An encoded screenshot with its upload headers and callback, kept so a failed upload can be sent
 * again unchanged.
 */
public class PendingPayload {
	/**
	 * The map and array are stored as given, so later changes to them reach a resend.
	 */
	public final Map headers;
	public final byte[] data;
	public final Callback callback;

	public PendingPayload(Map headers, byte[] data, Callback callback) {
		this.headers = headers;
		this.data = data;
		this.callback = callback;
	}
}
