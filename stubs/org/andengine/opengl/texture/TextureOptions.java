/*
 * Stand-in for AndEngine's TextureOptions: the filtering a texture is loaded with. Only the one
 * option the code names.
 */
package org.andengine.opengl.texture;

public class TextureOptions {

	public static final TextureOptions BILINEAR_PREMULTIPLYALPHA = new TextureOptions();

	private TextureOptions() {
	}
}
