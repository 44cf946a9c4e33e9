/*
 * Reads the accelerometer, smooths and reorients each reading, turns it into two tilt angles and
 * passes them to whichever measurement scene is active. onCreate derives a virtual camera space
 * 800 units wide from the screen's aspect ratio. The engine callbacks then load every texture and
 * the font, and build the scene whose id was last stored in preferences. Button handlers cycle
 * scenes, flip between the two horizontal variants, calibrate and lock. mPhysicsWorld and mScene
 * are replaced together on every scene switch, and the sensor callback reads both, skipping events
 * while either is null or the lock is on.
 */
package com.melvidex.MizanLma.activity;

import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Button;

import com.melvidex.MizanLma.R;
import com.melvidex.MizanLma.scene.DoubleMeasure;
import com.melvidex.MizanLma.scene.HorizontalInvSingleMeasure;
import com.melvidex.MizanLma.scene.HorizontalSingleMeasure;
import com.melvidex.MizanLma.scene.MyScene;
import com.melvidex.MizanLma.scene.SingleMeasure;
import com.melvidex.MizanLma.utils.MyTimerOperator;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.IGameInterface;
import org.andengine.util.color.Color;

public class MainActivity extends BubbleParentActivity implements SensorEventListener {

	/**
	 * Preference key under which nextScene stores the scene id; onCreateScene reads it back so the
	 * app reopens on the last cycled scene.
	 */
	private static final String LAST_SELECTED_SCENE = "LAST_SCENE";
	
	/**
	 * These ids are persisted as ints, so renumbering them changes which scene a stored preference
	 * maps to.
	 */
	private static final int SCENE_SINGLE_VERTICAL = 0;
	private static final int SCENE_SINGLE_HORIZONTAL = 1;
	private static final int SCENE_SINGLE_HORIZONTAL_INV = 2;
	private static final int SCENE_DOUBLE = 3;
	
	/**
	 * Fixture definition with density, elasticity and friction all zero.
	 */
	public static final FixtureDef FIXTURE_DEF = PhysicsFactory.createFixtureDef(0, 0, 0);
	
	private int sceneID = SCENE_SINGLE_VERTICAL;	

	/**
	 * Camera-space dimensions set in onCreate, not pixel sizes.
	 */
	private int width, height, centerX, centerY;
	private float aspect;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	
	/**
	 * Read once in onCreate and used as a row index into axisSwap, so it must stay within the
	 * Surface.ROTATION_* range 0..3.
	 */
	private int displayRotation = Surface.ROTATION_0;
	/**
	 * Filter state carried between sensor events; starting at zero means the first readings are
	 * pulled halfway from zero.
	 */
	private float[] vals ={0,0,0};
	
	/**
	 * While true, onSensorChanged ignores readings and the scene stays released.
	 */
	public boolean locked = false;
	
	Button b;
	
	// fonts
	public Font mFont;

	//Physics
	public PhysicsWorld mPhysicsWorld;
	
	// bubble
	public TextureRegion bubble1Region;
	private BitmapTextureAtlas bubble1Texture;
	
	public TextureRegion barRegion;
	private BitmapTextureAtlas barTexture;
	
	public TextureRegion bar2Region;
	private BitmapTextureAtlas bar2Texture;
	
	public TextureRegion glassRegion;
	private BitmapTextureAtlas glassTexture;
	
	public TextureRegion bigCircleTextureRegionBack;
	private BitmapTextureAtlas bigCircleTextureBack;
	
	public TextureRegion bigCircleTextureRegionFront;
	private BitmapTextureAtlas bigCircleTextureFront;
	
	public TextureRegion smallCircleTextureRegion;
	private BitmapTextureAtlas smallCircleTexture;
	
	//<NAPISY>///////
	private BitmapTextureAtlas a_aTex;
	public TextureRegion a_aReg;
	
	
	private BitmapTextureAtlas a_bTex;
	public TextureRegion a_bReg;
	
	private BitmapTextureAtlas a_cTex;
	public TextureRegion a_cReg;
	
	private BitmapTextureAtlas a_dTex;
	public TextureRegion a_dReg;
	
	private BitmapTextureAtlas lockTex;
	public TiledTextureRegion lockReg;
	public String degree;
	///</NAPISY>///////
	
	public TextureRegion calReg;
	private BitmapTextureAtlas calTex;
	
	private Camera mCamera;
	private BitmapTextureAtlas mBackgroundTexture;
	public TextureRegion mBackgroundTextureRegion;
	
	MyScene mScene;
	
	private MyTimerOperator timer;
	
	public boolean needToRemapOrientationMatrix;
	private int rotation;
	
	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		// super.onCreate is called last because the engine asks for its options during it, and
		// those options read width and height, which must already be set here.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int bannerHeight = getResources().getDimensionPixelSize(R.dimen.banner_size);
		// Usable height over width, excluding the banner; e.g. a 1080x1920 screen with a 150 px
		// banner gives 1770/1080 ≈ 1.639.
		aspect = (float) (dm.heightPixels - bannerHeight) / (float) dm.widthPixels;
		
		// Width is fixed at 800 units and height follows the aspect; the example above gives
		// height 1311 and center (400, 655).
		width = 800;
		height = (int) (aspect * width);
		centerX = width /2;
		centerY = height /2;
		
		degree = getString(R.string.degree);
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation is captured only here; the engine is locked to portrait, so later changes are
		// not picked up.
		displayRotation = display.getRotation();
		
		super.onCreate(pSavedInstanceState);
	}

	@Override
	public EngineOptions onCreateEngineOptions() {
		// RatioResolutionPolicy keeps the camera's width:height ratio on screen and letterboxes
		// the rest.
		this.mCamera = new Camera(0, 0, getWidth(), getHeight());

		EngineOptions eo = new EngineOptions(false,
				ScreenOrientation.PORTRAIT_FIXED, new RatioResolutionPolicy(
						getWidth(), getHeight()), this.mCamera);
		
		return eo;
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		this.onResumeGame();
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops sensor callbacks while paused; onResume registers the listener again.
		mSensorManager.unregisterListener(this);
		if(timer != null){
			timer.pause();
		}
	}

	@Override
	public void onCreateResources(
			IGameInterface.OnCreateResourcesCallback pOnCreateResourcesCallback) {
		
		// Each atlas is sized to hold one asset placed at 0,0, and load() makes it usable for
		// drawing.
		this.mBackgroundTexture = new BitmapTextureAtlas(
				this.getTextureManager(), 853, 1280,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.mBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory
				.createFromAsset(this.mBackgroundTexture, this,
						"gfx/bg.jpg", 0, 0);
		
		this.mBackgroundTexture.load();
		
		bubble1Texture = new BitmapTextureAtlas( this.getTextureManager(), 167, 92, 
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		bubble1Region = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				this.bubble1Texture, this, "gfx/kropla1.png", 0, 0);
		this.bubble1Texture.load();
		
		glassTexture = new BitmapTextureAtlas( this.getTextureManager(), 5, 156, 
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		glassRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				this.glassTexture, this, "gfx/poz.png", 0, 0);
		this.glassTexture.load();
		
		barTexture = new BitmapTextureAtlas( this.getTextureManager(), 15, 171, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		barRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(barTexture, this, "gfx/poz01.png", 0, 0);
		barTexture.load();
		
		bar2Texture = new BitmapTextureAtlas( this.getTextureManager(), 5, 156, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		bar2Region = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.bar2Texture, this, "gfx/poz02.png", 0, 0);
		this.bar2Texture.load();
		
		bigCircleTextureBack = new BitmapTextureAtlas( this.getTextureManager(), 600, 600, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		bigCircleTextureRegionBack = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				this.bigCircleTextureBack, this, "gfx/kolko_back.png", 0, 0);
		this.bigCircleTextureBack.load();
		
		bigCircleTextureFront = new BitmapTextureAtlas( this.getTextureManager(), 600, 600, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		bigCircleTextureRegionFront = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				this.bigCircleTextureFront, this, "gfx/kolko_front.png", 0, 0);
		this.bigCircleTextureFront.load();
		
		smallCircleTexture = new BitmapTextureAtlas( this.getTextureManager(), 100, 100, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		smallCircleTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.smallCircleTexture, this, "gfx/kolko_male.png", 0, 0);
		this.smallCircleTexture.load();
		
		a_aTex = new BitmapTextureAtlas( this.getTextureManager(), 123, 123, 
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		a_aReg = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				this.a_aTex, this, "gfx/a_a.png", 0, 0);
		this.a_aTex.load();
		
		a_bTex = new BitmapTextureAtlas( this.getTextureManager(), 123, 123, 
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		a_bReg = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				this.a_bTex, this, "gfx/a_b.png", 0, 0);
		this.a_bTex.load();
		
		a_cTex = new BitmapTextureAtlas( this.getTextureManager(), 123, 123, 
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		a_cReg = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				this.a_cTex, this, "gfx/a_c.png", 0, 0);
		this.a_cTex.load();
		
		a_dTex = new BitmapTextureAtlas( this.getTextureManager(), 123, 123, 
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		a_dReg = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				this.a_dTex, this, "gfx/a_d.png", 0, 0);
		this.a_dTex.load();

		lockTex = new BitmapTextureAtlas( this.getTextureManager(), 246, 123, 
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// The atlas is cut into 2 columns and 1 row, giving two 123x123 tiles in a 246-wide
		// texture.
		lockReg = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(
				this.lockTex, this, "gfx/lock.png", 0, 0,2 , 1);
		this.lockTex.load();
		
		calTex = new BitmapTextureAtlas( this.getTextureManager(), 123, 123, 
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		calReg = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				this.calTex, this, "gfx/kalibracja.png", 0, 0);
		this.calTex.load();
		
		// 256x256 font atlas with the bold default typeface at size 48, antialiased, drawn in
		// white.
		this.mFont = FontFactory.create(this.getFontManager(),
				this.getTextureManager(), 256, 256,
				Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 48, true,
				Color.WHITE_ARGB_PACKED_INT);
		this.mFont.load();
		
		// Signals the engine that resources are ready, which leads on to onCreateScene.
		pOnCreateResourcesCallback.onCreateResourcesFinished();

	}

	@Override
	public void onCreateScene(IGameInterface.OnCreateSceneCallback pOnCreateSceneCallback) {
		
		// Zero-gravity world with body sleeping disabled.
		mPhysicsWorld = new PhysicsWorld(new Vector2(0, 0), false);

		// Falls back to the vertical scene when no id has been stored yet.
		sceneID = getPrefs().getInt(LAST_SELECTED_SCENE, SCENE_SINGLE_VERTICAL);

		switch (sceneID) {
		case SCENE_SINGLE_VERTICAL:
			mScene = new SingleMeasure(this);
			break;
		case SCENE_SINGLE_HORIZONTAL:
			mScene = new HorizontalSingleMeasure(this);
			break;
		case SCENE_SINGLE_HORIZONTAL_INV:
			mScene = new HorizontalInvSingleMeasure(this);
			break;
		case SCENE_DOUBLE:
			mScene = new DoubleMeasure(this);
			break;
		default:
			break;
		}

		pOnCreateSceneCallback.onCreateSceneFinished(mScene);
	}

	@Override
	public void onPopulateScene(Scene pScene,
			IGameInterface.OnPopulateSceneCallback pOnPopulateSceneCallback) {

		// Completes at once; no entities are added at this stage.
		pOnPopulateSceneCallback.onPopulateSceneFinished();

	}
	
	@Override
	public void onResumeGame(){
		super.onResumeGame();
	}
	
	@Override
	public void onPauseGame(){
		super.onPauseGame();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/**
	 * Switches only between the two horizontal variants: from SCENE_SINGLE_HORIZONTAL it goes to
	 * the inverted one, and from any other id to SCENE_SINGLE_HORIZONTAL. The new id is not
	 * written to preferences.
	 */
	public void rotateHorizontalScene(){
		// The old scene is released, then the physics world is replaced with an empty one, so the
		// new scene starts without the old world's forces or connectors. mScene stays null in
		// between, which makes onSensorChanged skip events.
		mScene.releaseScene();

		mPhysicsWorld.clearForces();
		mPhysicsWorld.clearPhysicsConnectors();
		mPhysicsWorld = new PhysicsWorld(new Vector2(0, 0), false);
		mScene = null;

		hideSecondGooglePlus();
		if (sceneID == SCENE_SINGLE_HORIZONTAL) {
			sceneID = SCENE_SINGLE_HORIZONTAL_INV;
			mScene = new HorizontalInvSingleMeasure(this);
		}
		else {
			sceneID = SCENE_SINGLE_HORIZONTAL;
			mScene = new HorizontalSingleMeasure(this);
		}
		mEngine.setScene(mScene);
	}
	
	/**
	 * Cycles vertical → horizontal → double → vertical; the inverted horizontal scene also goes to
	 * double. The vertical id falls into the default branch.
	 */
	private void nextScene(){
		mScene.releaseScene();

		mPhysicsWorld.clearForces();
		mPhysicsWorld.clearPhysicsConnectors();
		mPhysicsWorld = new PhysicsWorld(new Vector2(0, 0), false);
		mScene = null;

		switch(sceneID){
		case SCENE_SINGLE_HORIZONTAL:
		case SCENE_SINGLE_HORIZONTAL_INV:
			sceneID = SCENE_DOUBLE;
			mScene = new DoubleMeasure(this);
			showSecondGooglePlus();
			break;
		case SCENE_DOUBLE:
			sceneID = SCENE_SINGLE_VERTICAL;
			mScene = new SingleMeasure(this);
			showSecondGooglePlus();
			break;
		default:
			sceneID = SCENE_SINGLE_HORIZONTAL;
			mScene = new HorizontalSingleMeasure(this);
			hideSecondGooglePlus();
			break;
		}
		
		mEngine.setScene(mScene);
		// Stores the new id so that onCreateScene restores this scene next time.
		getPrefs().edit().putInt(LAST_SELECTED_SCENE, sceneID).commit();

	}
	
	/**
	 * Each row is {sign for x, sign for y, source index for x, source index for y}, indexed by
	 * displayRotation. For example, the ROTATION_0 row gives x = raw[0] and y = -raw[1], and the
	 * ROTATION_90 row gives x = -raw[1] and y = -raw[0].
	 */
	private final int[][] axisSwap = {
			  { 1,  -1,  0, 1},     // ROTATION_0
			  {-1,  -1,  1, 0},     // ROTATION_90
			  {-1,   1,  0, 1},     // ROTATION_180
			  { 1,   1,  1, 0}}; // ROTATION_270
	
			/**
			 * Applies the same axis mapping as adjustOrientation using a local copy of the table;
			 * z passes through unchanged.
			 */
			public float[] adjustAccelOrientation(float[] eventValues) {
			  final int _DATA_X = 0;
			  final int _DATA_Y = 1;
			  final int _DATA_Z = 2;
			  float[] values = new float[3];
			  int[][] axisSwap = {
					  { 1,  -1,  0, 1},     // ROTATION_0
					  {-1,  -1,  1, 0},     // ROTATION_90
					  {-1,   1,  0, 1},     // ROTATION_180
					  { 1,   1,  1, 0}};
			  // ROTATION_270
			  int[] as = axisSwap[displayRotation];
			  values[_DATA_X] =  as[0] * eventValues[as[2]];
			  values[_DATA_Y] =  as[1] * eventValues[as[3]];
			  values[_DATA_Z] = eventValues[_DATA_Z];
		return values;
			}

		float[] acc = {0,0,0};
		float accNorm = 0;
		/**
		 * With alpha 0.5 each reading moves the output halfway toward the input; e.g. output 2 and
		 * input 4 give 3.
		 */
		private final float LOW_PASS_ALPHA = 0.5f;
		
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(mPhysicsWorld != null && mScene != null && !locked){
			
			// The event's array is cloned so the filter state never shares the buffer the sensor
			// framework hands in.
			vals = lowPass( event.values.clone(), vals, LOW_PASS_ALPHA );
			acc = adjustOrientation(vals);
			
			// Each angle is asin of an axis component over the vector length, in radians. Lying
			// flat, about (0, 0, 9.81) gives 0 for both; x = 4.9 with length 9.81 gives asin(0.5)
			// ≈ 0.524 rad, i.e. 30°.
			accNorm = norm(acc);
			float theta = (float) Math.asin(acc[0] / accNorm );
			float fi = (float) Math.asin(acc[1] / accNorm );
			mScene.updateBubble(theta, fi, 0);
		}
	}
	
	 /**
	   * lowPass is a method used to smooth incoming sensor data.
	   *
	   * @param inputToLowPass  This is the latest measurement to be added to the series of
	   *                                        measurements
	   * @param output             This is the resulting filtered measurement
	   * @param alpha                   This is the responsiveness of the filter
	   * 
	   * @return This is the data returned after being smoothed
	   */
	private float[] lowPass( float[] inputToLowPass, float[] output, float alpha ) {
	  // Exponential moving average computed in place: output is overwritten and returned, or, when
	  // null, the raw input is returned unfiltered. The loop runs over the input's length, so
	  // output must be at least that long.
	  if ( output != null ){
	    for ( int i=0; i<inputToLowPass.length; i++ ) {
	      output[i] = output[i] + alpha * (inputToLowPass[i] - output[i]);
	    }
	    return output;
	  }
	  else {
	    return inputToLowPass;
	  }
	}
	
	/**
	 * Remaps x and y from device axes to screen axes using the axisSwap row for the current
	 * rotation; z is copied unchanged.
	 */
	private float[] adjustOrientation( float[] rawInputMatrix ){
	    float[] valuesArray = new float[3];
	    int[] axisAdjustmentArray = axisSwap[displayRotation];
	    
	    valuesArray[0] = axisAdjustmentArray[0] * rawInputMatrix[ axisAdjustmentArray[2] ];
	    valuesArray[1] = axisAdjustmentArray[1] * rawInputMatrix[ axisAdjustmentArray[3] ];
	    valuesArray[2] = rawInputMatrix[2];
	    
	    return valuesArray;
	}
	
    /**
     * Euclidean length of the first three components.
     */
    private float norm(float[] v){
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }
    
    public void onSwichButtonPressed(){
   		nextScene();
    }
    
    public void onCalibrateButtonPressed(){
		// Calibration itself is delegated to the current scene; values persist through
		// onSaveCalibration.
		mScene.calibrate();
    }
    
    public void onLockButtonPressed(){
    	// Locking releases the scene and unlocking resumes it, while the flag also gates sensor
    	// updates.
    	locked = !locked;
		if(locked)
			mScene.releaseScene();
		else{
			mScene.resumeScene();
		}
    }
    public void onSaveCalibration(String tag, float val){
    	// Stores the value under the caller's tag, committing synchronously.
    	getPrefs().edit().putFloat(tag, val).commit();
    }
    
    public float getSavedCalibration(String tag){
    	// Returns 0 for a tag that was never saved.
    	return getPrefs().getFloat(tag, 0);
    }

	/**
	 * Camera-space width, as set in onCreate.
	 */
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	public int getCenterX(){
		return centerX;
	}
	
	public int getCenterY(){
		return centerY;
	}

	public float getAspect() {
		return aspect;
	}
	
}
