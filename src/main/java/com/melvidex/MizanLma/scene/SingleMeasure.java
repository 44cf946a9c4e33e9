/*
 * Builds the level scene with a horizontal vial across the screen and moves its bubble from the
 * device's x tilt through a Box2D circle body in the activity's shared physics world. Construction
 * lays out the sprites, invisible static walls and three buttons, links the bubble sprite to its
 * body and loads the saved calibration. Each sensor reading goes to updateBubble, which steers the
 * body toward a tilt-derived target and, when updateText allows, rewrites the label; y and z are
 * not used. The bubble only moves while the physics world is registered as this scene's update
 * handler.
 */
package com.melvidex.MizanLma.scene;

import android.util.Log;

import com.melvidex.MizanLma.activity.MainActivity;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;

public class SingleMeasure extends MyScene {


	private Sprite bubble1_sprite;
	private Body bubbleBody;
	private MainActivity main;
	private Text angle;
	/**
	 * Tilt in degrees treated as zero, loaded from and saved under SINGLE_MEASURE_CAL_X.
	 */
	private double calibX;
	private TiledSprite lockButton;

	public SingleMeasure(MainActivity main) {
		this.main = main;
		initScene();
	}


	private void initScene() {
		// Background
		Sprite background = new Sprite(0, 0, main.mBackgroundTextureRegion, main.getVertexBufferObjectManager());
		this.setBackground(new SpriteBackground(background));

		// HorizontalSingleMeasure gives the same region the screen height as its width, so the
		// width is set again here before the glass sprite takes its size from it.
		main.glassRegion.setTextureHeight(150);
		main.glassRegion.setTextureWidth(main.getWidth());
		
		main.bar2Region.setTextureWidth(10);

		Sprite vialBG = new Sprite(0, main.getCenterY() - 78, main.glassRegion, main.getVertexBufferObjectManager());
		vialBG.setScale(1);

		Sprite[] vialparts = {
				bubble1_sprite 		= new Sprite(main.getCenterX() - 84, main.getCenterY() - 45 - 30, main.bubble1Region, main.getVertexBufferObjectManager()),
				// topbar		
				new Sprite(0, main.getCenterY() - 86, main.barRegion, main.getVertexBufferObjectManager()),
				// bottombar
				new Sprite(main.getWidth() - 15, main.getCenterY() - 86, main.barRegion, main.getVertexBufferObjectManager()),
				// Right bar
				new Sprite(main.getCenterX() - 78 - 77, main.getCenterY() - 78, main.bar2Region, main.getVertexBufferObjectManager()), // 155
				// Left bar
				new Sprite(main.getCenterX() + 140, main.getCenterY() - 78, main.bar2Region, main.getVertexBufferObjectManager()),
				};

		attachChild(vialBG);
		for (Sprite s : vialparts) {
			attachChild(s);
		}

		createWalls();
		createButtons();
		

		/* create physical bubble. We create only one bubble */
		bubbleBody = PhysicsFactory.createCircleBody(main.mPhysicsWorld, main.getCenterX() - 84, main.getCenterY() - 45, 44, BodyDef.BodyType.DynamicBody,MainActivity.FIXTURE_DEF);
		// Only the body's position is copied to the sprite; its rotation is left alone.
		main.mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(bubble1_sprite, bubbleBody, true, false));

		// A locked scene starts without stepping the world, so the bubble stays put until
		// resumeScene registers it.
		if(!main.locked)
			registerUpdateHandler(main.mPhysicsWorld);
		
		calibX = main.getSavedCalibration( "SINGLE_MEASURE_CAL_X" );
		
	}

	private void createWalls() {
		VertexBufferObjectManager vertexBufferObjectManager = main.getVertexBufferObjectManager();
		// Static walls with zero density, elasticity and friction.
		final FixtureDef wallFixtureDef = PhysicsFactory.createFixtureDef(0, 0f, 0f);

		// The rectangles only shape the static bodies and are never attached, so the walls are not
		// drawn; the end bounds are 15 pixel blocks at each screen edge.
		Rectangle[] wall = {
				// Left Bound
				new Rectangle(0, main.getCenterY() - 86, 15, 180, vertexBufferObjectManager),
				// Right Bound
				new Rectangle(main.getWidth() - 15, main.getCenterY() - 86, 15, 180, vertexBufferObjectManager),
				// Top Bound
				new Rectangle(0, main.getCenterY() - 78, 853, 1, vertexBufferObjectManager),
				// Bottom Bound
				new Rectangle(0, main.getCenterY() + 15, 853, 2, vertexBufferObjectManager),
				};

		for (Rectangle r : wall) {
			PhysicsFactory.createBoxBody(main.mPhysicsWorld, r, BodyDef.BodyType.StaticBody, wallFixtureDef);
		}
	}

	@Override
	public void updateBubble(double x, double y, double z) {
		// Radians to degrees, then calibration: the first reading after calibrate() becomes the
		// zero and is saved.
		double tiltX = Math.toDegrees(x); 
		if (calibration) {
			calibX = tiltX; 
			calibration = false;
			main.onSaveCalibration( "SINGLE_MEASURE_CAL_X", (float) calibX);
		}

		tiltX -= calibX; 
		// Linear map around the screen centre: with a centre of 400, +10 degrees targets
		// 10/40*400+400 = 500, -40 targets 0 and +40 targets 800.
		double destinationX =  tiltX/ 40 * ( main.getCenterX() ) + (main.getCenterX()) ;
		// Metres to pixels at 32 per metre, AndEngine's default ratio.
		double posX = bubbleBody.getWorldCenter().x * 32;

		// A tenth of the remaining distance, so the bubble slows as it closes in; the y speed is
		// always set to 0.
		float velocityX = (float) (destinationX - posX) / 10;

		bubbleBody.setLinearVelocity(velocityX, 0);

		if (!updateText())
			return;

		// Cut to one decimal toward zero: -3.47 gives -3.4, formatted as X:-03.4, and 5.26 gives
		// X: then two spaces and 05.2, each followed by main.degree.
		double fixedAngleX = ((int) (tiltX * 10)) / 10.0D;

		
		String out = "X:";
		
		if (fixedAngleX < 0) {
			out += "-";
			if (fixedAngleX > -10)
				out += "0";
			out += -fixedAngleX + main.degree;
		} else {
			out += "  ";
			if (fixedAngleX < 10)
				out += "0";
			out += fixedAngleX + main.degree;
		}
		// Text of 11 or more characters is only logged with its value, and the label keeps its
		// last text.
		if (out.length() < 11)
			angle.setText(out);
		else
			Log.i("Angle", fixedAngleX + " ==> " + out);
	}

	public void createButtons() {
		// The initial string also fixes how many characters this Text can hold for later setText
		// calls.
		angle = new Text(330, 750, main.mFont,"X: - 00:00" + main.degree, new TextOptions(HorizontalAlign.LEFT), main.getVertexBufferObjectManager());
		Sprite[] switchButton = {
				new ButtonSprite(main.getWidth() - 133, main.getHeight() - 160, main.a_bReg, main.getVertexBufferObjectManager()) {
					public boolean onAreaTouched(org.andengine.input.touch.TouchEvent pTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
						// Buttons act on release; the super call keeps ButtonSprite's own touch
						// handling.
						if (pTouchEvent.isActionUp()) {
							main.onSwichButtonPressed();
						}
						return super.onAreaTouched(pTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
					}
				}, new ButtonSprite(10, main.getHeight() - 160, main.calReg, main.getVertexBufferObjectManager()) {
					public boolean onAreaTouched(org.andengine.input.touch.TouchEvent pTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
						if (pTouchEvent.isActionUp()) {
							main.onCalibrateButtonPressed();
						}
						return super.onAreaTouched(pTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
					}
				}, lockButton = new TiledSprite(main.getCenterX() - 62, main.getHeight() - 160, main.lockReg, main.getVertexBufferObjectManager()) {
					public boolean onAreaTouched(org.andengine.input.touch.TouchEvent pTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
						if (pTouchEvent.isActionUp()) {
							main.onLockButtonPressed();
							// The tile shows main.locked as the activity left it: 0 when locked, 1
							// when not.
							lockButton.setCurrentTileIndex(main.locked ? 0 : 1);
						}
						return super.onAreaTouched(pTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
					}
				}
		};
		
		// Starts the tile in step with the current lock state.
		lockButton.setCurrentTileIndex(main.locked ? 0 : 1);
		
		for (Sprite b : switchButton) {
			attachChild(b);
			registerTouchArea(b);
		}
		attachChild(angle);
	}

	@Override
	public void resumeScene() {
		// Registering the shared world lets this scene step it each frame; releaseScene removes it
		// again.
		registerUpdateHandler(main.mPhysicsWorld);
	}

	@Override
	public void releaseScene() {
		unregisterUpdateHandler(main.mPhysicsWorld);
	}
}
