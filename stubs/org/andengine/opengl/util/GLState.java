/*
 * Stand-in for AndEngine's GLState: the GL state handed to a renderer listener. With no GL it
 * holds nothing.
 */
package org.andengine.opengl.util;

public class GLState {
}
