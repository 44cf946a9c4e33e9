/*
 * Stand-in for AndEngine's ScreenOrientation: the orientation an engine asks for.
 */
package org.andengine.engine.options;

public enum ScreenOrientation {
	PORTRAIT_FIXED
}
