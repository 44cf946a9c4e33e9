/*
 * Stand-in for AndEngine's HorizontalAlign: how a text's lines align.
 */
package org.andengine.util;

public enum HorizontalAlign {
	LEFT, CENTER, RIGHT
}
