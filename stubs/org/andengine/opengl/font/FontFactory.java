/*
 * Stand-in for AndEngine's FontFactory: makes a Font from a typeface, size and colour. The glyph
 * atlas size and anti-aliasing only matter to a renderer, so they are not kept.
 */
package org.andengine.opengl.font;

import android.graphics.Typeface;

import org.andengine.opengl.texture.TextureManager;

public class FontFactory {

	private FontFactory() {
	}

	public static Font create(FontManager pFontManager, TextureManager pTextureManager, int pTextureWidth,
			int pTextureHeight, Typeface pTypeface, float pSize, boolean pAntiAlias, int pColorARGBPackedInt) {
		return new Font(pFontManager, pTypeface, pSize, pColorARGBPackedInt);
	}
}
