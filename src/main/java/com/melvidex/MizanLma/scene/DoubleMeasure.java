/*
 * Shows a two-axis circular bubble level. A Box2D circle body is fenced in by an invisible ring of
 * static edge segments, and its sprite follows the body through a physics connector that copies
 * position but not rotation. Each updateBubble call turns two tilt angles in radians into degrees
 * and subtracts the stored calibration offsets. It then steers the body toward a target point by
 * setting its velocity, and rewrites the X and Y readouts. The world only steps while it is
 * registered as this scene's update handler, which initScene does only when main is not locked,
 * and which resumeScene and releaseScene switch on and off later.
 */
package com.melvidex.MizanLma.scene;

import com.melvidex.MizanLma.activity.MainActivity;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import java.util.ArrayList;

import org.andengine.entity.primitive.Line;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.input.touch.TouchEvent;
import org.andengine.util.HorizontalAlign;

public class DoubleMeasure extends MyScene {

    /**
     * Radius in pixels of the edge ring. createButtons also uses it to place both readouts 40
     * pixels below the ring.
     */
    public static final int RADIUS = 280;

    // bubble params
    private Body bubble_body;
    private Sprite bubble_sprite;

    // text display
    private Text angleX;
    private Text angleY;

    // lock button
    private TiledSprite lockButton;

    private MainActivity main;

    /**
     * Zero-point offsets in degrees. They are loaded from saved preferences when the scene is
     * built, and replaced whenever updateBubble takes a calibration reading.
     */
    private float calibX;
    private float calibY;

    public DoubleMeasure(MainActivity mainActivity) {
        main = mainActivity;
        initScene();
    }

    private void initScene() {

        // Add background
        Sprite background = new Sprite(0, 0, main.mBackgroundTextureRegion, main.getVertexBufferObjectManager());
        setBackground(new SpriteBackground(background));

        // Levels element array (back, bubble, front)
        Sprite[] els = new Sprite[] {
                new Sprite(main.getCenterX() - 300, main.getCenterY() - 302, main.bigCircleTextureRegionBack,
                        main.getVertexBufferObjectManager()),
                bubble_sprite = new Sprite(main.getCenterX() - 50, main.getCenterY(), main.smallCircleTextureRegion,
                        main.getVertexBufferObjectManager()),
                new Sprite(main.getCenterX() - 300, main.getCenterY() - 302, main.bigCircleTextureRegionFront,
                        main.getVertexBufferObjectManager())
        };
        // attach the level element to the scene
        for (Sprite s : els) {
            // Children attach in array order and later children draw on top, so the bubble appears
            // between the back and front ring images.
            this.attachChild(s);
        }

        // Bubble body (circle)
        bubble_body = PhysicsFactory.createCircleBody(main.mPhysicsWorld, main.getCenterX(), main.getCenterY(), 50f,
                BodyDef.BodyType.DynamicBody, MainActivity.FIXTURE_DEF);

        // keep the bubble sprite in sync with its body
        main.mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(bubble_sprite, bubble_body, true, false));

        // if we didn't lock the screen, start update handling
        if (!main.locked)
            this.registerUpdateHandler(main.mPhysicsWorld);

        // create the list of physics edges around the center circle
        createLinesBasedOnCircle(main.mPhysicsWorld, main.getCenterX(), main.getCenterY(), RADIUS, 1, MainActivity.FIXTURE_DEF);

        // add buttons
        createButtons();

        // load calib params from preferences
        calibX = main.getSavedCalibration("DOUBLE_CALIB_X");
        calibY = main.getSavedCalibration("DOUBLE_CALIB_Y");

    }

    /**
     * Approximates a circle with straight static edges. Each pass computes one chord of the first
     * quadrant, from the previous point to the point at pDegreeInterval*i degrees, and mirrors it
     * into the other three quadrants, giving 360/pDegreeInterval edges. With interval 1 and radius
     * 280, the first pass has i=89 and joins (cx, cy+280) to about (cx+4.89, cy+279.96); the last
     * pass ends at angle 0, (cx+280, cy). A bubble body of radius 50 can therefore move its center
     * at most 230 pixels from the middle.
     */
    private Shape[] createLinesBasedOnCircle(PhysicsWorld pPhysicsWorld, float pCenterX, float pCenterY, float pRadius, int pDegreeInterval, FixtureDef pFixtureDef) {
        // Rejects intervals that do not divide 90 evenly, so each quadrant gets whole steps. An
        // interval of 0 throws ArithmeticException from the modulus itself.
        if (90 % pDegreeInterval != 0) {
            throw new IllegalArgumentException("Degree interval incorrect, 90 modulus pDegreeInterval must be zero!");
        }

        ArrayList<Shape> lines = new ArrayList<Shape>(360/pDegreeInterval);

        // The first chord starts at the top of the circle, at 90 degrees.
        float xVecOne = 0;
        float yVecOne = pRadius;
        float xVecTwo;
        float yVecTwo;
        Line lineQ1, lineQ2, lineQ3, lineQ4;

        int i = 90/pDegreeInterval;
        // i counts down from 90/interval-1 to 0, so the end angles run from just below 90 down to
        // 0.
        while (--i >= 0) {
            xVecTwo = (float) Math.cos((float) Math.toRadians(pDegreeInterval * i)) * pRadius;
            yVecTwo = (float) Math.sin((float) Math.toRadians(pDegreeInterval * i)) * pRadius;

            lineQ1 = new Line(pCenterX + xVecOne, pCenterY + yVecOne, pCenterX + xVecTwo, pCenterY + yVecTwo, main.getVertexBufferObjectManager());
            // Negating x mirrors the chord across the vertical axis; negating both coordinates
            // (Q3) or only y (Q4) mirrors it into the remaining quadrants.
            lineQ2 = new Line(pCenterX - xVecOne, pCenterY + yVecOne, pCenterX - xVecTwo, pCenterY + yVecTwo, main.getVertexBufferObjectManager());
            lineQ3 = new Line(pCenterX - xVecOne, pCenterY - yVecOne, pCenterX - xVecTwo, pCenterY - yVecTwo, main.getVertexBufferObjectManager());
            lineQ4 = new Line(pCenterX + xVecOne, pCenterY - yVecOne, pCenterX + xVecTwo, pCenterY - yVecTwo, main.getVertexBufferObjectManager());

            // Only these static Box2D bodies take part in collisions; the Line shapes themselves
            // are not attached to the scene here.
            PhysicsFactory.createLineBody(pPhysicsWorld, lineQ1, pFixtureDef);
            PhysicsFactory.createLineBody(pPhysicsWorld, lineQ2, pFixtureDef);
            PhysicsFactory.createLineBody(pPhysicsWorld, lineQ3, pFixtureDef);
            PhysicsFactory.createLineBody(pPhysicsWorld, lineQ4, pFixtureDef);

            // edge lines stay invisible
            lineQ1.setAlpha(0);
            lineQ2.setAlpha(0);
            lineQ3.setAlpha(0);
            lineQ4.setAlpha(0);

            lines.add(lineQ1);
            lines.add(lineQ2);
            lines.add(lineQ3);
            lines.add(lineQ4);

            // The end of this chord becomes the start of the next, so consecutive chords share
            // endpoints and the ring has no gaps.
            xVecOne = xVecTwo;
            yVecOne = yVecTwo;
        }

        Shape[] linesArray = new Shape[lines.size()];
        return lines.toArray(linesArray);
    }

    /**
     * Builds the two readouts and three touch buttons. Each button acts only on touch release and
     * then still passes the event on to the ButtonSprite or TiledSprite handling.
     */
    public void createButtons() {
        // text
        angleX = new Text(200, main.getCenterY()+ RADIUS +40, main.mFont, "X: -00.0"+ main.degree, new TextOptions(HorizontalAlign.CENTER), main.getVertexBufferObjectManager());
        angleY = new Text(440, main.getCenterY()+ RADIUS +40, main.mFont, "Y: -00.0"+ main.degree, new TextOptions(HorizontalAlign.CENTER), main.getVertexBufferObjectManager());

        Sprite[] buttons = new Sprite[] {

                // switch button
                new ButtonSprite(main.getWidth() - 133, main.getHeight() - 160, main.a_aReg, main.getVertexBufferObjectManager()) {
                    @Override
                    public boolean onAreaTouched(final TouchEvent pTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
                        if (pTouchEvent.isActionUp()) {
                            main.onSwichButtonPressed();
                        }
                        return super.onAreaTouched(pTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
                    }
                },

                // calibrate button
                new ButtonSprite(10, main.getHeight() - 160, main.calReg, main.getVertexBufferObjectManager()) {
                    @Override
                    public boolean onAreaTouched(final TouchEvent pTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
                        if (pTouchEvent.isActionUp()) {
                            main.onCalibrateButtonPressed();
                        }
                        return super.onAreaTouched(pTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
                    }
                },

                // lock button
                lockButton = new TiledSprite(main.getCenterX() - 62, main.getHeight() - 160, main.lockReg, main.getVertexBufferObjectManager()) {
                    @Override
                    public boolean onAreaTouched(final TouchEvent pTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
                        // After main toggles its lock flag, the tile is refreshed: tile 0 shows
                        // the locked state and tile 1 the unlocked one.
                        if (pTouchEvent.isActionUp()) {
                            main.onLockButtonPressed();
                            // update UI indices
                            lockButton.setCurrentTileIndex(main.locked ? 0 : 1);
                        }
                        return super.onAreaTouched(pTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
                    }
                }
        };

        // init the current lock button index
        lockButton.setCurrentTileIndex(main.locked ? 0 : 1);

        // register buttons
        for (Sprite b : buttons) {
            this.attachChild(b);
            // Buttons must be registered as touch areas as well as attached, or their
            // onAreaTouched is never called.
            this.registerTouchArea(b);
        }

        // register texts, no rotation needed for this view
        this.attachChild(angleX);
        this.attachChild(angleY);

    }
    

    /**
     * Rounds each angle to 0.1 degree: 0.1 radians is 5.729... degrees, and round(57.29)/10 gives
     * 5.7. The offset from center is scaled so 30 degrees maps to 270 pixels, so 5.7 degrees
     * targets 51.3 pixels right of center. Velocity is the remaining distance divided by 15. With
     * the body at the center it is set to 3.42, and it shrinks as the bubble closes in.
     */
    public void updateBubble(double x, double y){
                
        // angle conversion
        float tiltX = Math.round(Math.toDegrees(x) * 10) / 10.0F;
        float tiltY = Math.round(Math.toDegrees(y) * 10) / 10.0F;

        // calibration
        if(calibration) {
            calibX = tiltX;
            calibY = tiltY;
            calibration = false;        // end calibration
            main.onSaveCalibration("DOUBLE_CALIB_X", calibX);
            main.onSaveCalibration("DOUBLE_CALIB_Y", calibY);
        }
        
        tiltX   -= calibX;
        tiltY   -= calibY;                        
        // update physics      
        float destX = main.getCenterX()+(tiltX/ 30.0F)*270.0F;
        float destY = main.getCenterY()+(tiltY/ 30.0F)*270.0F;
        // Box2D positions are in meters; multiplying by 32 converts them back to the pixel space
        // of destX and destY.
        float posX = bubble_body.getWorldCenter().x * 32.0F;
        float posY = bubble_body.getWorldCenter().y * 32.0F;
        bubble_body.setLinearVelocity((destX - posX) / 15, (destY - posY) / 15);

        // update text
        if(updateText()) {
        	// The cast to int truncates toward zero, so -12.34 becomes -12.3. This local shadows
        	// the angleX field, which is why the Text is reached through this.angleX below.
        	double angleX = (int) (tiltX*10) / 10.0;
            double angleY = (int) (tiltY*10) / 10.0;

            String outX = "X:", outY = "Y:";
            // Pads to a fixed width: negatives get a minus sign, positives two spaces, and
            // magnitudes under 10 a leading zero. So 5.7 prints as "X:  05.7" and -3.2 as
            // "X:-03.2", each followed by main.degree.
            if(angleX < 0) {
            	outX+="-";
            	if(angleX > -10) outX+="0";
            	outX += (-angleX) + main.degree;
            } else {
            	outX+="  ";
            	if(angleX < 10) outX+="0";
            	outX += (angleX) + main.degree;
            }
            if(angleY < 0) {
            	outY+="-";
            	if(angleY > -10) outY+="0";
            	outY += (-angleY) + main.degree;
            } else {
            	outY+="  ";
            	if(angleY < 10) outY+="0";
            	outY += (angleY) + main.degree;            	
            }

            this.angleX.setText(outX);
            this.angleY.setText(outY);
        }


    }

    @Override
    public void resumeScene() {
        // Restarts physics stepping for this scene. releaseScene removes the same handler, which
        // stops the bubble moving while the scene is away.
        this.registerUpdateHandler(main.mPhysicsWorld);
    }

    @Override
    public void releaseScene() {
        this.unregisterUpdateHandler(main.mPhysicsWorld);
    }

	/**
	 * Three-axis entry point; z plays no part in this two-axis view.
	 */
	@Override
	public void updateBubble(double x, double y, double z) {
		updateBubble(x, y);
	}
}
