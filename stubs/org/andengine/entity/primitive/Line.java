/*
 * Stand-in for AndEngine's Line: a shape from (x1, y1) to (x2, y2) in scene pixels; its position is
 * the first end.
 */
package org.andengine.entity.primitive;

import org.andengine.entity.shape.Shape;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Line extends Shape {

	private final float mX2;
	private final float mY2;

	public Line(float pX1, float pY1, float pX2, float pY2, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX1, pY1, 0, 0);
		mX2 = pX2;
		mY2 = pY2;
	}

	public float getX1() {
		return mX;
	}

	public float getY1() {
		return mY;
	}

	public float getX2() {
		return mX2;
	}

	public float getY2() {
		return mY2;
	}
}
