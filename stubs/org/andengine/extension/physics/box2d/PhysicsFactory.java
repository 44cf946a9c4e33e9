/*
 * Stand-in for AndEngine's Box2D extension PhysicsFactory: makes gdx-box2d fixtures and bodies from
 * scene pixels at 32 pixels per metre: a circle body centred on a point, a box body over a
 * Rectangle, an edge body along a Line.
 */
package org.andengine.extension.physics.box2d;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;

import org.andengine.entity.primitive.Line;
import org.andengine.entity.primitive.Rectangle;

public class PhysicsFactory {

	public static final float PIXEL_TO_METER_RATIO_DEFAULT = 32;

	private PhysicsFactory() {
	}

	public static FixtureDef createFixtureDef(float pDensity, float pElasticity, float pFriction) {
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.density = pDensity;
		fixtureDef.restitution = pElasticity;
		fixtureDef.friction = pFriction;
		return fixtureDef;
	}

	public static Body createCircleBody(PhysicsWorld pPhysicsWorld, float pCenterX, float pCenterY, float pRadius,
			BodyDef.BodyType pBodyType, FixtureDef pFixtureDef) {
		CircleShape circle = new CircleShape();
		circle.setRadius(pRadius / PIXEL_TO_METER_RATIO_DEFAULT);
		return createBody(pPhysicsWorld, pCenterX, pCenterY, pBodyType, circle, pFixtureDef);
	}

	/**
	 * The body gets no angle here; AndEngine's box body takes the rectangle's rotation.
	 */
	public static Body createBoxBody(PhysicsWorld pPhysicsWorld, Rectangle pRectangle, BodyDef.BodyType pBodyType,
			FixtureDef pFixtureDef) {
		float halfWidth = pRectangle.getWidth() / 2;
		float halfHeight = pRectangle.getHeight() / 2;
		PolygonShape box = new PolygonShape();
		box.setAsBox(halfWidth / PIXEL_TO_METER_RATIO_DEFAULT, halfHeight / PIXEL_TO_METER_RATIO_DEFAULT);
		return createBody(pPhysicsWorld, pRectangle.getX() + halfWidth, pRectangle.getY() + halfHeight, pBodyType,
				box, pFixtureDef);
	}

	public static Body createLineBody(PhysicsWorld pPhysicsWorld, Line pLine, FixtureDef pFixtureDef) {
		EdgeShape edge = new EdgeShape();
		edge.set(pLine.getX1() / PIXEL_TO_METER_RATIO_DEFAULT, pLine.getY1() / PIXEL_TO_METER_RATIO_DEFAULT,
				pLine.getX2() / PIXEL_TO_METER_RATIO_DEFAULT, pLine.getY2() / PIXEL_TO_METER_RATIO_DEFAULT);
		return createBody(pPhysicsWorld, 0, 0, BodyDef.BodyType.StaticBody, edge, pFixtureDef);
	}

	/**
	 * Makes the body at the given pixel position with one fixture of the given shape. The fixture
	 * definition may be shared, so its shape is set only for this call.
	 */
	private static Body createBody(PhysicsWorld pPhysicsWorld, float pX, float pY, BodyDef.BodyType pBodyType,
			Shape pShape, FixtureDef pFixtureDef) {
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = pBodyType;
		bodyDef.position.set(pX / PIXEL_TO_METER_RATIO_DEFAULT, pY / PIXEL_TO_METER_RATIO_DEFAULT);
		Body body = pPhysicsWorld.createBody(bodyDef);
		pFixtureDef.shape = pShape;
		body.createFixture(pFixtureDef);
		pFixtureDef.shape = null;
		pShape.dispose();
		return body;
	}
}
