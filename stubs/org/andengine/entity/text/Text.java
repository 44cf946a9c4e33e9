/*
 * Stand-in for AndEngine's Text: an entity that keeps its font, options and the text it shows. No
 * glyphs are drawn.
 */
package org.andengine.entity.text;

import org.andengine.entity.Entity;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;

public class Text extends Entity {

	private final Font mFont;
	private final TextOptions mTextOptions;
	private CharSequence mText;

	public Text(float pX, float pY, Font pFont, CharSequence pText, VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, pFont, pText, new TextOptions(HorizontalAlign.LEFT), pVertexBufferObjectManager);
	}

	public Text(float pX, float pY, Font pFont, CharSequence pText, TextOptions pTextOptions,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY);
		mFont = pFont;
		mText = pText;
		mTextOptions = pTextOptions;
	}

	public Font getFont() {
		return mFont;
	}

	public TextOptions getTextOptions() {
		return mTextOptions;
	}

	public CharSequence getText() {
		return mText;
	}

	/**
	 * This stub keeps text of any length, unlike AndEngine's Text, which throws
	 * OutOfCharactersException when the new text exceeds its character capacity.
	 */
	public void setText(CharSequence pText) {
		mText = pText;
	}
}
