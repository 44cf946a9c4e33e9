/*
 * Base for the level scenes: subclasses supply resume, release and a three-axis bubble update,
 * while calibrate() raises a flag the next update consumes.
 */
package com.melvidex.MizanLma.scene;

import org.andengine.entity.scene.Scene;

public abstract class MyScene extends Scene 
{
	private static final int TEXT_UPDATE_DELAY = 200;

	protected final float ANG_50_4 	= 0.87964594f;
	protected final float ANG_90 	= 1.5707964f;
	protected final float ANG_180 	= 3.1415927f;
	protected final float ANG_270 	= 4.712389f;
	protected final float ANG_360 	= 6.2831855f;

	private long lastUpdate = 0;
	protected boolean calibration;

	public abstract void resumeScene();

	public abstract void releaseScene();
	
	public abstract void updateBubble(double x, double y, double z);


	public void calibrate() {
		calibration = true;
	}

	
	/**
	 * Returns true at most once per 200 ms; the first call is always true because lastUpdate
	 * starts at 0.
	 */
	protected boolean updateText() {
		if (System.currentTimeMillis() - lastUpdate > TEXT_UPDATE_DELAY) {
			lastUpdate = System.currentTimeMillis();
			return true;
		}
		return false;
	}
}
