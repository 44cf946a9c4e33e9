/*
 * Stand-in for AndEngine's IRendererListener: told when the render surface exists and its size.
 */
package org.andengine.opengl.view;

import org.andengine.opengl.util.GLState;

public interface IRendererListener {

	public void onSurfaceCreated(GLState pGLState);

	public void onSurfaceChanged(GLState pGLState, int pWidth, int pHeight);
}
