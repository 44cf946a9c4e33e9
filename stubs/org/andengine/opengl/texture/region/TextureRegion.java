/*
 * Stand-in for AndEngine's TextureRegion: a part of a texture atlas. Its size is the size that
 * sprites made from it take; setTextureWidth/Height change it for the sprites made afterwards.
 */
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;

public class TextureRegion {

	private final BitmapTextureAtlas mTexture;
	private final float mTextureX;
	private final float mTextureY;
	private float mTextureWidth;
	private float mTextureHeight;

	public TextureRegion(BitmapTextureAtlas pTexture, float pTextureX, float pTextureY, float pTextureWidth, float pTextureHeight) {
		mTexture = pTexture;
		mTextureX = pTextureX;
		mTextureY = pTextureY;
		mTextureWidth = pTextureWidth;
		mTextureHeight = pTextureHeight;
	}

	public BitmapTextureAtlas getTexture() {
		return mTexture;
	}

	public float getTextureX() {
		return mTextureX;
	}

	public float getTextureY() {
		return mTextureY;
	}

	public float getWidth() {
		return mTextureWidth;
	}

	public float getHeight() {
		return mTextureHeight;
	}

	public void setTextureWidth(float pTextureWidth) {
		mTextureWidth = pTextureWidth;
	}

	public void setTextureHeight(float pTextureHeight) {
		mTextureHeight = pTextureHeight;
	}
}
