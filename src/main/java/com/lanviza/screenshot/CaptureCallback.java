package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.views.ViewNode;

import java.util.List;
import java.util.Set;

/**
 * Receives what a CaptureEngine produces.
 */
public interface CaptureCallback {

	/**
	 * One drawn frame of the visible windows; the bitmap is null when nothing could be drawn, and
	 * the tree, the text set and the ads (AdSpot) are null when not asked for.
	 */
	void onFrame(Bitmap bitmap, ViewNode viewNodes, Set textOnScreen, List ads);

	/**
	 * Offered the holder of each visible SurfaceView when surface capture is on; the holder
	 * returned, if any, is copied into the frame.
	 */
	SurfaceHolder onSurface(SurfaceHolder holder);

	/**
	 * A frame read as raw GL pixels, with the milliseconds the read took.
	 */
	void onRawFrame(Frame frame, long lastScreenshotTime);
}
