// Stand-in for the Vendimob SDK's SetAdSize: a banner size in pixels.
package com.vendimob.adsdk;

public class SetAdSize {

	private final int width;
	private final int height;

	public SetAdSize(int width, int height) {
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
