/*
 * Stand-in for AndEngine's BitmapTextureAtlas: a texture of the given size; load() marks it loaded
 * and hands it to its texture manager. No pixels are uploaded anywhere.
 */
package org.andengine.opengl.texture.atlas.bitmap;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;

public class BitmapTextureAtlas {

	private final TextureManager mTextureManager;
	private final int mWidth;
	private final int mHeight;
	private boolean mLoaded;

	public BitmapTextureAtlas(TextureManager pTextureManager, int pWidth, int pHeight, TextureOptions pTextureOptions) {
		mTextureManager = pTextureManager;
		mWidth = pWidth;
		mHeight = pHeight;
	}

	public void load() {
		mLoaded = true;
		mTextureManager.loadTexture(this);
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
