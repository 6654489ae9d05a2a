package com.britelix;

/**
 * A width and a height in pixels, used as thumbnail bounds. Equality is by identity: FileIconLoader
 * caches only for its own DEFAULT object.
 */
public class Size {
	private final int width;
	private final int height;

	/**
	 * No range check: zero or negative sizes are stored as given.
	 */
	public Size(int width, int height) {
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
