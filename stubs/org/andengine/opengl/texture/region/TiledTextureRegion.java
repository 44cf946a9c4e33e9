/*
 * Stand-in for AndEngine's TiledTextureRegion: a texture region split into columns x rows of equal
 * tiles; a tiled sprite takes the size of one tile.
 */
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;

public class TiledTextureRegion extends TextureRegion {

	private final int mTileColumns;
	private final int mTileRows;

	public TiledTextureRegion(BitmapTextureAtlas pTexture, float pTextureX, float pTextureY, float pTextureWidth,
			float pTextureHeight, int pTileColumns, int pTileRows) {
		super(pTexture, pTextureX, pTextureY, pTextureWidth, pTextureHeight);
		mTileColumns = pTileColumns;
		mTileRows = pTileRows;
	}

	public int getTileCount() {
		return mTileColumns * mTileRows;
	}

	public float getTileWidth() {
		return getWidth() / mTileColumns;
	}

	public float getTileHeight() {
		return getHeight() / mTileRows;
	}
}
