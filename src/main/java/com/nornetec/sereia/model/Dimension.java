package com.nornetec.sereia.model;

/**
 * Width and height of a display in pixels.
 */
public final class Dimension {
	private final int width;
	private final int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
