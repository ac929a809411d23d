package com.lanviza.screenshot;

import android.graphics.Rect;
import android.view.View;

/**
 * An ad view found on screen, with its ad network and its bounds in screen coordinates.
 */
public class AdSpot {
	/**
	 * The ad view itself, kept together with its network and its bounds in screen coordinates.
	 */
	private final View view;
	private final String network;
	private final Rect bounds;

	public AdSpot(View view, String network, Rect bounds) {
		this.view = view;
		this.network = network;
		this.bounds = bounds;
	}

	public View getView() {
		return view;
	}

	public String getNetwork() {
		return network;
	}

	public Rect getBounds() {
		return bounds;
	}
}
