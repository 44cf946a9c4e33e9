/*
 * Stand-in for AndEngine's Shape: an entity with a size that can be a touch area. A scene point is
 * turned into the shape's own pixels by undoing its position, its rotation about the rotation
 * centre and its scale about its middle; the point is inside when it falls within the size.
 * onAreaTouched answers false unless a subclass overrides it.
 */
package org.andengine.entity.shape;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.input.touch.TouchEvent;

public abstract class Shape extends Entity implements ITouchArea {

	protected float mWidth;
	protected float mHeight;

	public Shape(float pX, float pY, float pWidth, float pHeight) {
		super(pX, pY);
		mWidth = pWidth;
		mHeight = pHeight;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}

	@Override
	public boolean contains(float pX, float pY) {
		float[] local = convertSceneToLocalCoordinates(pX, pY);
		return local[0] >= 0 && local[0] <= mWidth && local[1] >= 0 && local[1] <= mHeight;
	}

	@Override
	public float[] convertSceneToLocalCoordinates(float pX, float pY) {
		float dx = pX - mX - getRotationCenterX();
		float dy = pY - mY - getRotationCenterY();
		double angle = Math.toRadians(-getRotation());
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		float x = dx * cos - dy * sin + getRotationCenterX();
		float y = dx * sin + dy * cos + getRotationCenterY();
		x = (x - mWidth / 2) / getScaleX() + mWidth / 2;
		y = (y - mHeight / 2) / getScaleY() + mHeight / 2;
		return new float[] { x, y };
	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		return false;
	}
}
