/*
 * Shows a single-axis tube level laid along the screen's vertical direction. The glass, bars and
 * bubble sprites are each rotated 90 degrees about their top-left corner, and a small Box2D circle
 * moves between two static walls. Each three-axis reading first checks x; below the threshold it
 * hands control to main to rotate the scene. Otherwise the y angle, minus a saved calibration
 * offset, sets the bubble's vertical velocity and the text readout. Physics only steps while the
 * world is registered as this scene's update handler.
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
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;

public class HorizontalInvSingleMeasure extends MyScene {

    // bubble params
    private Body bubbleBody;
    private Sprite bubble1_sprite;

    // text display
    private Text angle;
    private Text angleLabel;

    // lock button
    private TiledSprite lockButton;

    private MainActivity main;

    /**
     * Latest tilt in degrees with the calibration offset already subtracted, overwritten on each
     * reading.
     */
    double tiltY;
    /**
     * Calibration offset in degrees; it is saved to preferences narrowed to float.
     */
    private double calibY;

    public HorizontalInvSingleMeasure(MainActivity mainActivity) {
        main = mainActivity;
        initScene();
    }

    private void initScene() {
        // Add background
        Sprite background = new Sprite(0, 0, main.mBackgroundTextureRegion, main.getVertexBufferObjectManager());
        setBackground(new SpriteBackground(background));

        // Levels
        main.glassRegion.setTextureHeight(150);
        main.glassRegion.setTextureWidth(main.getHeight());
        main.bar2Region.setTextureWidth(10);
        Sprite glass = new Sprite(main.getCenterX()+78, 0, main.glassRegion, main.getVertexBufferObjectManager());
        glass.setScale(1f);
        glass.setRotationCenter(0, 0);
        glass.setRotation(90);

        Sprite[] els = new Sprite[] {
            bubble1_sprite = new Sprite(main.getCenterX()+76, main.getCenterY()-41, main.bubble1Region, main.getVertexBufferObjectManager()),
            new Sprite(main.getCenterX()+86, main.getHeight()-15, main.barRegion, main.getVertexBufferObjectManager()),
            new Sprite(main.getCenterX()+86, 0, main.barRegion, main.getVertexBufferObjectManager()),
            new Sprite(main.getCenterX()+78, main.getCenterY()+140, main.bar2Region, main.getVertexBufferObjectManager()),
            new Sprite(main.getCenterX()+78, main.getCenterY()-155, main.bar2Region, main.getVertexBufferObjectManager())
        };
        
        this.attachChild(glass);
        // attach the level element to the scene
        for (Sprite s : els) {
            // Each element gets the same top-left pivot and rotation as the glass, so their given
            // coordinates line up with it after rotation.
            s.setRotationCenter(0, 0);
            s.setRotation(90);
            this.attachChild(s);
        }

        // Add Walls
        createWalls();

        // add UI buttons
        createButtons();

        // Bubble body (circle)
        bubbleBody = PhysicsFactory.createCircleBody(main.mPhysicsWorld, main.getCenterX() + 160, main.getCenterY() - 47, 20, BodyDef.BodyType.DynamicBody, MainActivity.FIXTURE_DEF);
        
        // keep the bubble sprite in sync with its body
        main.mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(bubble1_sprite, bubbleBody, true, false));

        // if we didn't lock the screen, start update handling
        if (!main.locked)
            this.registerUpdateHandler(main.mPhysicsWorld);

        calibY = main.getSavedCalibration("HORIZONTAL_INV_CALIB_Y");

    }
    
    /**
     * Adds two static bars, 5 pixels thick and as wide as the screen: one at y = -70 and one just
     * below the screen at y = height. The bubble is only pushed vertically, so these bars are the
     * stops for its travel. The fixture gives the walls zero density, elasticity and friction.
     */
    private void createWalls() {
        final VertexBufferObjectManager vertexBufferObjectManager = main.getVertexBufferObjectManager();
        final FixtureDef wallFixtureDef = PhysicsFactory.createFixtureDef(0, 0, 0);
        final Rectangle[] wall = new Rectangle[] {
            new Rectangle(0, -70, main.getWidth(), 5, vertexBufferObjectManager),
            new Rectangle(0, main.getHeight(), main.getWidth(), 5, vertexBufferObjectManager)
        };

        for(Rectangle r: wall) {
        	PhysicsFactory.createBoxBody(main.mPhysicsWorld, r, BodyDef.BodyType.StaticBody, wallFixtureDef);
        }
    }    
    
    

    
    /**
     * Uses the angle unrounded. The target is scaled from the base (centerY-41): 40 degrees
     * doubles it and -40 degrees gives 0. With centerY 640 the base is 599, so 10 degrees targets
     * 599 + 0.25*599 = 748.75. Only the y velocity is set, to the remaining distance divided by
     * 10; the x velocity is forced to 0 on each reading.
     */
    public void updateBubble(double y){
    	
        // angle conversion        
        tiltY = Math.toDegrees(y);
        
        // calibration
        if(calibration) {
            calibY = tiltY;
            calibration = false;        // end calibration
            main.onSaveCalibration("HORIZONTAL_INV_CALIB_Y", (float)calibY);
        }
        
        tiltY   -= calibY;
        
        // update physics        
        double destY = (main.getCenterY() - 41) + (tiltY / 40.0) * (main.getCenterY() - 41);
        // Multiplying by 32 converts the body's position from meters to pixels so it can be
        // compared with destY.
        double posY = bubbleBody.getWorldCenter().y * 32.0F;
        bubbleBody.setLinearVelocity(0, (float)(destY - posY) / 10);
        
        // update text
        if(updateText()) {
        	// Truncates toward zero at 0.1 degree, then pads. For example, -3.47 gives -3.4 and
        	// prints as "-03.4", while 12.0 prints as two spaces then "12.0", each followed by
        	// main.degree.
        	double angleV = (int) (tiltY*10) / 10.0;            
            String out="";
            if(angleV < 0) {
            	out+="-";
            	if(angleV > -10) out+="0";
            	out += (-angleV) + main.degree;
            } else {
            	out+="  ";
            	if(angleV < 10) out+="0";
            	out += (angleV) + main.degree;
            }    
            angle.setText(out);
        }
    }
  
    public void createButtons() {
        // text
        angleLabel = new Text(main.getCenterX()-150, main.getCenterY()-100, main.mFont, "Y: ", main.getVertexBufferObjectManager());
        // The initial string sets this Text's capacity at six characters plus main.degree, which
        // covers the padded output built in updateBubble.
        angle = new Text(main.getCenterX()-195, main.getCenterY(), main.mFont, "-00.00"+ main.degree, new TextOptions(HorizontalAlign.RIGHT), main.getVertexBufferObjectManager());

        Sprite[] buttons = new Sprite[] {

                // switch button
                new ButtonSprite(main.getWidth() - 133, main.getHeight() - 160, main.a_dReg, main.getVertexBufferObjectManager()) {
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
                lockButton = new TiledSprite(10, main.getCenterY() - 62, main.lockReg, main.getVertexBufferObjectManager()) {
                    @Override
                    public boolean onAreaTouched(final TouchEvent pTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
                        if (pTouchEvent.isActionUp()) {
                            main.onLockButtonPressed();
                            // update UI indices
                            lockButton.setCurrentTileIndex(main.locked ? 0 : 1);
                        }
                        return super.onAreaTouched(pTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
                    }
                }
        };

        // The lock button turns about its own center, so it stays where it was placed, unlike the
        // level sprites pivoted at their corner.
        lockButton.setRotationCenter(lockButton.getWidth()/2, lockButton.getHeight()/2);
        lockButton.setRotation(90);

        // init the current lock button index
        lockButton.setCurrentTileIndex(main.locked ? 0 : 1);

        // register buttons
        for (Sprite b : buttons) {
            this.attachChild(b);
            this.registerTouchArea(b);
        }

        // register texts, rotating axes
        angle.setRotation(90);
        angleLabel.setRotation(90);
        this.attachChild(angle);
        this.attachChild(angleLabel);

    }

    @Override
    public void resumeScene() {
        // Restarts physics stepping. releaseScene removes the same handler, which stops the bubble
        // moving while the scene is inactive.
        this.registerUpdateHandler(main.mPhysicsWorld);
    }

    @Override
    public void releaseScene() {
        this.unregisterUpdateHandler(main.mPhysicsWorld);
    }

	/**
	 * When x is below the threshold, the y reading is not applied for that call and control goes
	 * to main.rotateHorizontalScene instead.
	 */
	@Override
	public void updateBubble(double x, double y, double z) {
		// about -10 degrees in radians
		if(x < -0.174532925) {
			main.rotateHorizontalScene();
		} else {
			updateBubble(y);
		}		
	}
}
