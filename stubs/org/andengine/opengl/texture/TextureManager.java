/*
 * Stand-in for AndEngine's TextureManager: keeps the textures that were loaded through it.
 */
package org.andengine.opengl.texture;

import java.util.ArrayList;
import java.util.List;

import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;

public class TextureManager {

	private final ArrayList<BitmapTextureAtlas> mTexturesLoaded = new ArrayList<BitmapTextureAtlas>();

	public void loadTexture(BitmapTextureAtlas pTexture) {
		if (!mTexturesLoaded.contains(pTexture)) {
			mTexturesLoaded.add(pTexture);
		}
	}

	public List<BitmapTextureAtlas> getLoadedTextures() {
		return mTexturesLoaded;
	}
}
