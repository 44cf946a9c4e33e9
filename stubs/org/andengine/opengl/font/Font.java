/*
 * Stand-in for AndEngine's Font: keeps its typeface, size and colour; load() marks it loaded and
 * hands it to its font manager. No glyphs are drawn.
 */
package org.andengine.opengl.font;

import android.graphics.Typeface;

public class Font {

	private final FontManager mFontManager;
	private final Typeface mTypeface;
	private final float mSize;
	private final int mColorARGBPackedInt;
	private boolean mLoaded;

	public Font(FontManager pFontManager, Typeface pTypeface, float pSize, int pColorARGBPackedInt) {
		mFontManager = pFontManager;
		mTypeface = pTypeface;
		mSize = pSize;
		mColorARGBPackedInt = pColorARGBPackedInt;
	}

	public void load() {
		mLoaded = true;
		mFontManager.loadFont(this);
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public Typeface getTypeface() {
		return mTypeface;
	}

	public float getSize() {
		return mSize;
	}

	public int getColorARGBPackedInt() {
		return mColorARGBPackedInt;
	}
}
