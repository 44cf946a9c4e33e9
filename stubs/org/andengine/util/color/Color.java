/*
 * Stand-in for AndEngine's Color: only the packed white that the font is made with.
 */
package org.andengine.util.color;

public class Color {

	public static final int WHITE_ARGB_PACKED_INT = 0xFFFFFFFF;

	/**
	 * Private here, unlike AndEngine's Color, whose constructors are public.
	 */
	private Color() {
	}
}
