/*
 * Stand-in for AndEngine's FontManager: keeps the fonts that were loaded through it.
 */
package org.andengine.opengl.font;

import java.util.ArrayList;
import java.util.List;

public class FontManager {

	private final ArrayList<Font> mFontsLoaded = new ArrayList<Font>();

	public void loadFont(Font pFont) {
		if (!mFontsLoaded.contains(pFont)) {
			mFontsLoaded.add(pFont);
		}
	}

	public List<Font> getLoadedFonts() {
		return mFontsLoaded;
	}
}
