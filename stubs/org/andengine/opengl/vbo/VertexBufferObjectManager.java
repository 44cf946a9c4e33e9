/*
 * Stand-in for AndEngine's VertexBufferObjectManager: every entity is given one; with no GL there
 * are no buffers to keep.
 */
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
}
