/*
 * Stand-in for AndEngine's ButtonSprite: a sprite used as a button; the code reacts to it by
 * overriding onAreaTouched.
 */
package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class ButtonSprite extends Sprite {

	/**
	 * Touches answer false here, unlike AndEngine's ButtonSprite, which takes them.
	 */
	public ButtonSprite(float pX, float pY, TextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTextureRegion, pVertexBufferObjectManager);
	}
}
