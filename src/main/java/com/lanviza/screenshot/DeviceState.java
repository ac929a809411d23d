package com.lanviza.screenshot;

import android.graphics.Bitmap;

import com.lanviza.views.ViewNode;

/**
 * One synchronous snapshot of the screen: the screenshot and the view tree it was taken with.
 */
public class DeviceState {
	/**
	 * The screenshot and view tree are taken together; replacing one alone breaks their pairing.
	 */
	private final Bitmap screenshot;
	private final ViewNode viewTree;

	public DeviceState(Bitmap screenshot, ViewNode viewTree) {
		this.screenshot = screenshot;
		this.viewTree = viewTree;
	}

	public Bitmap getScreenshot() {
		return screenshot;
	}
}
