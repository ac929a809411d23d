package com.lanviza.screenshot;

/**
 * A frame as read from a GL framebuffer: rows bottom-up with RGBA bytes; pixels holds it once
 * converted to ARGB.
 */
public class Frame {
	/**
	 * Starts null; the constructor sets only the raw frame, so check it before use.
	 */
	public int[] pixels;
	private final int[] rawPixels;
	private final int width;
	private final int height;

	public Frame(int[] rawPixels, int width, int height) {
		this.rawPixels = rawPixels;
		this.width = width;
		this.height = height;
	}

	public int[] getRawPixels() {
		return rawPixels;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
