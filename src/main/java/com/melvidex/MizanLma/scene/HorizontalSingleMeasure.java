/*
 * Builds a level scene whose vial is drawn turned by -90 degrees so the bubble travels vertically,
 * and moves that bubble from the device's y tilt through a Box2D circle body in the activity's
 * shared physics world. Construction lays out the sprites, static walls and buttons, links the
 * bubble sprite to its body and loads the saved calibration. Each sensor reading goes to
 * updateBubble(x, y, z), which either asks the activity to rotate the scene once x passes the
 * threshold or steers the body toward a tilt-derived target and, when updateText allows, rewrites
 * the angle label. The physics world only advances while it is registered as this scene's update
 * handler.
 */
package com.melvidex.MizanLma.scene;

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

public class HorizontalSingleMeasure extends MyScene {

	private Sprite bubble1_sprite;
	private Body bubbleBody;
	private MainActivity main;
	private Text angle;
	/**
	 * Tilt in degrees treated as zero, loaded from and saved under HORIZONTAL_CALIB_Y.
	 */
	private double calibY;
	private TiledSprite lockButton;
	private Text angleLabel;
	double tiltY;
	
	public HorizontalSingleMeasure(MainActivity main) {
		this.main = main;
		initScene();
	}

	private void initScene() {
		// Background
		Sprite background = new Sprite(0, 0, main.mBackgroundTextureRegion, main.getVertexBufferObjectManager());
		this.setBackground(new SpriteBackground(background));

		// These shared regions are resized before any sprite uses them, since a sprite takes its
		// size from the region when it is built; the glass spans the screen height because it is
		// turned upright below.
		main.glassRegion.setTextureHeight(150);
		main.glassRegion.setTextureWidth(main.getHeight());
		
		main.bar2Region.setTextureWidth(10);
		
		Sprite vialBG = new Sprite(main.getCenterX() -78, main.getHeight(), main.glassRegion, main.getVertexBufferObjectManager());
		vialBG.setScale(1);
		// Rotating about the top-left corner makes each given position the pivot, so the
		// coordinates here are chosen for the rotated layout.
		vialBG.setRotationCenter(0, 0);
		vialBG.setRotation(-90);
		
		Sprite[] vialparts = {
				bubble1_sprite 		= new Sprite(15 + 312, main.getCenterY() - 45 + 129, main.bubble1Region, main.getVertexBufferObjectManager()),
				// topbar
				new Sprite(main.getCenterX() - 86, main.getHeight(), main.barRegion, main.getVertexBufferObjectManager()),
				// bottombar
				new Sprite(main.getCenterX() - 86, 15, main.barRegion, main.getVertexBufferObjectManager()),
				// Right bar
				new Sprite(main.getCenterX() - 78, main.getCenterY() - 78 + 233, main.bar2Region, main.getVertexBufferObjectManager()), // 155
				// Left bar
				new Sprite(main.getCenterX() -78, main.getCenterY() - 140, main.bar2Region, main.getVertexBufferObjectManager()),
				};

		
		attachChild(vialBG);
		for (Sprite s : vialparts) {
			s.setRotationCenter(0, 0);
			s.setRotation(-90);
			attachChild(s);
		}

		createWalls();
		createButtons();

		/* create physical bubble. We create only one bubble */
		bubbleBody = PhysicsFactory.createCircleBody(main.mPhysicsWorld, main.getCenterX() + 10, main.getCenterY() + 130, 20, BodyDef.BodyType.DynamicBody,MainActivity.FIXTURE_DEF);
		// The connector copies the body's position onto the bubble sprite but not its rotation, so
		// the bubble image stays upright.
		main.mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(bubble1_sprite, bubbleBody, true, false));

		// While locked, the world is not stepped and the bubble stays put; resumeScene registers
		// it without checking the lock.
		if(!main.locked)
			registerUpdateHandler(main.mPhysicsWorld);
		
		calibY = main.getSavedCalibration( "HORIZONTAL_CALIB_Y" );
		
	}

	private void createWalls() {
		VertexBufferObjectManager vertexBufferObjectManager = main.getVertexBufferObjectManager();
		// Zero density, elasticity and friction: the walls only stop the bubble.
		final FixtureDef wallFixtureDef = PhysicsFactory.createFixtureDef(0, 0f, 0f);
		Rectangle[] wall = {
				// Top Bound
				new Rectangle(main.getCenterX() -78 - 8, main.getHeight() +150, 180, 15, vertexBufferObjectManager),
				// Bottom Bound
				new Rectangle(main.getCenterX() -78 - 8, 90, 180, 15, vertexBufferObjectManager),
				// Left Bound
				new Rectangle(main.getCenterX() -78, 0, 1, main.getHeight(), vertexBufferObjectManager),
				// Right Bound
				new Rectangle(main.getCenterX() -78, 0, 2, main.getHeight(), vertexBufferObjectManager),
				};

		// Each rectangle only gives its shape to a static body and is never attached, so the walls
		// are not drawn.
		for (Rectangle r : wall) {
			PhysicsFactory.createBoxBody(main.mPhysicsWorld, r, BodyDef.BodyType.StaticBody, wallFixtureDef);
		}
	}
	
	
	public void updateBubble(double y) {

		// The angle arrives in radians.
		tiltY = Math.toDegrees(y) ;
		
		// A calibrate() request is consumed once: the current raw tilt becomes the new zero and is
		// saved, so this reading itself shows as 0.
		if (calibration) {
			calibY = tiltY;
			calibration = false;
			main.onSaveCalibration( "HORIZONTAL_CALIB_Y", (float) calibY);
		}

		tiltY -= calibY;
		
		// Maps the calibrated tilt linearly onto a pixel target around getCenterY() + 130; with a
		// centre of 240 that base is 370, so +10 degrees gives 10/40*370+370 = 462.5 and -40
		// degrees gives 0.
		double destinationY =  tiltY/ 40 * ( main.getCenterY() + 130 ) + (main.getCenterY() + 130) ;
		
		// Box2D works in metres; multiplying by 32 gives pixels, matching AndEngine's default
		// pixel-to-metre ratio.
		double posY = bubbleBody.getWorldCenter().y * 32;

		// Speed is proportional to the remaining distance, so the bubble eases in: 100 pixels away
		// gives 10, and it slows as it closes.
		float velocityY = (float) (destinationY - posY) / 10;

		// The x speed is zeroed on every reading, so the bubble only slides along the vial.
		bubbleBody.setLinearVelocity(0, velocityY);

		// The body is steered on every reading, but the label changes at most once per 200 ms.
		if (!updateText())
			return;

		// Truncates toward zero to one decimal: 12.36 becomes 12.3 and -3.47 becomes -3.4.
		double fixedAngleY = ((int) (tiltY * 10)) / 10.0D;

		String out = "";
		
		// Pads to a fixed width: -3.4 prints as -03.4 and 5.2 as two spaces then 05.2, each
		// followed by main.degree.
		if (fixedAngleY < 0) {
			out += "-";
			if (fixedAngleY > -10)
				out += "0";
			out += -fixedAngleY + main.degree;
		} else {
			out += "  ";
			if (fixedAngleY < 10)
				out += "0";
			out += fixedAngleY + main.degree;
		}

		angle.setText(out);
	}

	public void createButtons() {
		angleLabel = new Text(main.getCenterX() + 145, main.getCenterY() + 90, main.mFont, "Y: ", main.getVertexBufferObjectManager());
		// The placeholder's length sets how many characters this Text can hold for later setText
		// calls.
		angle = new Text(main.getCenterX() + 105,  main.getCenterY() - 65, main.mFont, "-00.00" + main.degree, new TextOptions(HorizontalAlign.RIGHT), main.getVertexBufferObjectManager());
		
		Sprite[] switchButton = {
				new ButtonSprite(main.getWidth() - 133, main.getHeight() - 160, main.a_dReg, main.getVertexBufferObjectManager()) {
				public boolean onAreaTouched(org.andengine.input.touch.TouchEvent pTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
					// Each button acts only on release and still passes the event to ButtonSprite
					// for its own touch handling.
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
			}, 
			lockButton = new TiledSprite(main.getWidth() - 150, main.getCenterY() - 62, main.lockReg , main.getVertexBufferObjectManager()) {
				public boolean onAreaTouched(org.andengine.input.touch.TouchEvent pTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
					if (pTouchEvent.isActionUp()) {
						main.onLockButtonPressed();
						// Reads main.locked after the activity has handled the press: tile 0 when
						// locked, 1 when not.
						lockButton.setCurrentTileIndex(main.locked ? 0 : 1);
					}
					return super.onAreaTouched(pTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
				}
			}
		};
		
		// Unlike the vial parts, the lock button turns about its centre, so it keeps its place as
		// it rotates.
		lockButton.setRotationCenter(lockButton.getWidth() / 2, lockButton.getHeight() / 2);
		lockButton.setRotation(270);
		lockButton.setCurrentTileIndex(main.locked ? 0 : 1);
		
		for (Sprite b : switchButton) {
			attachChild(b);
			registerTouchArea(b);
		}
		angle.setRotationCenter(0, 0);
		angle.setRotation(270);
		
		angleLabel.setRotationCenter(0, 0);
		angleLabel.setRotation(270);
		
		attachChild(angle);
		attachChild(angleLabel);
	}

	@Override
	public void resumeScene() {
		// Registering the shared world as an update handler is what steps it each frame;
		// releaseScene removes it again.
		registerUpdateHandler(main.mPhysicsWorld);
	}

	@Override
	public void releaseScene() {
		unregisterUpdateHandler(main.mPhysicsWorld);
	}

	@Override
	public void updateBubble(double x, double y, double z) {
		// tilted past about 10 degrees: switch to the rotated scene
		if(x > 0.174532925)
		{
			// Past the threshold the activity takes over and y is not used for this reading.
			main.rotateHorizontalScene();
		}
		else
		{
			updateBubble(y);
		}
	}
}
