/*
 * Robolectric tests that drive MainActivity's level scenes. Each test prepares the device and
 * launches the activity. It then feeds accelerometer readings through Device.tilt or the
 * single-reading helper and taps scene buttons through Device.tap. Results are read back from the
 * scene's Text children and from the bubble sprite's centre. restart destroys the activity and
 * launches it again, so a switched scene or a calibration must survive from one launch to the
 * next. The bubble is found by reflection, and the buttons are found by their index among the
 * scene's touch areas.
 */
package com.melvidex.MizanLma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.View;

import com.melvidex.MizanLma.scene.DoubleMeasure;
import com.melvidex.MizanLma.scene.HorizontalInvSingleMeasure;
import com.melvidex.MizanLma.scene.HorizontalSingleMeasure;
import com.melvidex.MizanLma.scene.SingleMeasure;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.entity.text.Text;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Field;

/** The level: the scenes driven by the accelerometer and the scene buttons. */
@RunWith(RobolectricTestRunner.class)
public class LevelTest {

	/**
	 * Indexes into mScene.getTouchAreas(), so they hold only while the scene registers its switch,
	 * calibrate and lock buttons in this order.
	 */
	private static final int SWITCH = 0, CALIBRATE = 1, LOCK = 2;

	private ActivityController<MainActivity> controller;
	private MainActivity a;

	@Before
	public void start() throws Exception {
		Device.prepare();
		controller = Device.launch();
		a = controller.get();
	}

	private void restart() {
		// Runs the whole teardown lifecycle, so anything the next launch shows must come from what
		// the activity stored, not from this instance.
		controller.pause().stop().destroy();
		controller = Device.launch();
		a = controller.get();
	}

	/**
	 * Joins the texts in child order with "|". For example, the horizontal scene yields "
	 * 29.5°|Y: " because its value Text comes before its label.
	 */
	private String texts() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.mScene.getChildCount(); i++) {
			Entity e = a.mScene.getChildByIndex(i);
			if (e instanceof Text)
				sb.append(sb.length() > 0 ? "|" : "").append(((Text) e).getText());
		}
		return sb.toString();
	}

	private Sprite bubble() throws Exception {
		// Takes the first declared field whose name starts with "bubble" and whose type is a
		// Sprite. This works for any scene class without naming its field.
		for (Field f : a.mScene.getClass().getDeclaredFields())
			if (f.getName().startsWith("bubble") && Sprite.class.isAssignableFrom(f.getType())) {
				f.setAccessible(true);
				return (Sprite) f.get(a.mScene);
			}
		// Reached when the current scene declares no such field.
		throw new AssertionError("no bubble");
	}

	private float[] centre() throws Exception {
		Sprite b = bubble();
		// The centre is in scene coordinates, the same space that Device.tap maps onto the render
		// view.
		return new float[] { b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2 };
	}

	private Sprite button(int i) {
		// The cast requires each touch area to be a Sprite. The lock button is additionally cast
		// to TiledSprite by the tests.
		return (Sprite) a.mScene.getTouchAreas().get(i);
	}

	/** A single reading, more than 200 ms of real time after the last shown one. */
	private void reading(float x, float y, float z) throws InterruptedException {
		// Unlike Device.tilt, this sends only one event, so it waits past 200 ms first; otherwise
		// the scene's text would not show the reading.
		Thread.sleep(210);
		SensorManager sm = (SensorManager) a.getSystemService(MainActivity.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, z }).build());
		// Gives the engine 200 ms to apply the reading to the bubble and the text.
		Device.idle(200);
	}

	@Test
	public void launcherOpensTheVerticalLevelInApplibsFrame() {
		assertTrue(a.mScene instanceof SingleMeasure);
		assertEquals(View.VISIBLE, a.findViewById(com.rennenia.applib.R.id.applib_activity_content).getVisibility());
		assertTrue(a.findViewById(com.melvidex.MizanLma.R.id.menu_button).isShown());
		// Sizes come from the images in assets/gfx; the lock image holds two tiles.
		assertEquals(167, a.bubble1Region.getWidth(), 0);
		assertEquals(123, a.lockReg.getTileWidth(), 0);
		assertEquals(48, a.mFont.getSize(), 0);
	}

	@Test
	public void tiltMovesTheSingleAxisBubbleAndReading() throws Exception {
		// A reading of 4.9 and 8.5 m/s² is gravity tilted by about 30°, since atan(4.9/8.5) ≈ 30°.
		Device.tilt(a, 4.9f, 0, 8.5f);
		assertEquals("X:  29.9°", texts());
		// 30° is three quarters of the way from the centre (400) to the right end.
		assertEquals(699, centre()[0], 10);
	}

	@Test
	public void landscapeNaturalDisplayTakesTheTiltFromTheOtherAxis() throws Exception {
		// On a device whose natural orientation is landscape, portrait is a 90° display rotation.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		restart();
		// With the display rotated 90°, a y of -4.9 must produce the same X reading that x = 4.9
		// gives on a portrait-natural device.
		Device.tilt(a, 0, -4.9f, 8.5f);
		assertEquals("X:  29.9°", texts());
	}

	@Test
	public void horizontalLevelsFollowYAndSwapPastTenDegrees() throws Exception {
		Device.tap(a, button(SWITCH));
		assertTrue(a.mScene instanceof HorizontalSingleMeasure);
		float y = centre()[1];
		// A tilt mostly along y keeps the horizontal scene and moves the bubble down by more than
		// 100.
		Device.tilt(a, 1.5f, -4.9f, 8.5f);
		assertTrue(a.mScene instanceof HorizontalSingleMeasure);
		assertEquals("  29.5°|Y: ", texts());
		assertTrue(centre()[1] > y + 100);
		// An x tilt of about 30° swaps to the inverted horizontal scene, and the opposite tilt
		// swaps back.
		Device.tilt(a, 4.9f, 0, 8.5f);
		assertTrue(a.mScene instanceof HorizontalInvSingleMeasure);
		Device.tilt(a, -4.9f, 0, 8.5f);
		assertTrue(a.mScene instanceof HorizontalSingleMeasure);
		// A level reading followed by +30° leaves the inverted scene showing, so the next tap
		// starts from it.
		Device.tilt(a, 0, 0, 9.81f);
		Device.tilt(a, 4.9f, 0, 8.5f);
		// The inverted horizontal level also goes on to the two-axis one.
		Device.tap(a, button(SWITCH));
		assertTrue(a.mScene instanceof DoubleMeasure);
	}

	@Test
	public void twoAxisBubbleFollowsBothTilts() throws Exception {
		Device.tap(a, button(SWITCH));
		Device.tap(a, button(SWITCH));
		assertTrue(a.mScene instanceof DoubleMeasure);
		float[] c = centre();
		// The expected texts match atan(3/√(4²+8.2²)) ≈ 18.2° and atan(4/√(3²+8.2²)) ≈ 24.6°. A
		// positive y shows as a negative Y and moves the bubble up.
		Device.tilt(a, 3, 4, 8.2f);
		assertEquals("X:  18.2°|Y:-24.6°", texts());
		assertTrue(centre()[0] > c[0] + 100 && centre()[1] < c[1] - 100);
	}

	@Test
	public void switchCyclesTheScenesAndTheChoiceIsRestored() {
		// Three taps from the vertical level go through the horizontal and the two-axis scenes and
		// back, so the cycle has three scenes.
		Device.tap(a, button(SWITCH));
		Device.tap(a, button(SWITCH));
		Device.tap(a, button(SWITCH));
		assertTrue(a.mScene instanceof SingleMeasure);
		Device.tap(a, button(SWITCH));
		assertTrue(a.mScene instanceof HorizontalSingleMeasure);
		restart();
		assertTrue(a.mScene instanceof HorizontalSingleMeasure);
	}

	@Test
	public void calibrationMakesTheNextReadingZeroAndIsRestored() throws Exception {
		Device.tilt(a, 4.9f, 0, 8.5f);
		// Calibrating while the reading is +30° makes that tilt the new zero.
		Device.tap(a, button(CALIBRATE));
		Device.tilt(a, 4.9f, 0, 8.5f);
		assertEquals("X:  00.0°", texts());
		restart();
		Device.tilt(a, 4.9f, 0, 8.5f);
		assertEquals("X:  00.0°", texts());
	}

	@Test
	public void lockFreezesBubbleAndReadingUntilTappedAgain() throws Exception {
		Device.tilt(a, 4.9f, 0, 8.5f);
		Device.tap(a, button(LOCK));
		// Tile 0 is shown while locked, and tile 1 once unlocked.
		assertEquals(0, ((TiledSprite) button(LOCK)).getCurrentTileIndex());
		float x = centre()[0];
		Device.tilt(a, -4.9f, 0, 8.5f);
		assertEquals("X:  29.9°", texts());
		// A zero tolerance means the bubble must not move at all while locked.
		assertEquals(x, centre()[0], 0);
		Device.tap(a, button(LOCK));
		assertEquals(1, ((TiledSprite) button(LOCK)).getCurrentTileIndex());
		Device.tilt(a, -4.9f, 0, 8.5f);
		// Once unlocked, the -30° readings carry the bubble from about 699 to more than 300 left
		// of it.
		assertTrue(centre()[0] < x - 300);
	}

	@Test
	public void readingsAreLowPassFilteredAndFormatted() throws Exception {
		Device.tilt(a, 4.9f, 0, 8.5f);
		// Half of the new reading joins the filtered state: after +30°, one -30° reading is
		// about level.
		reading(-4.9f, 0, 8.5f);
		assertEquals("X:-00.5°", texts());
		// A tilt of -0.9 against 9.77 is about -5.3° (atan 0.9/9.77). The expected text shows the
		// filtered value, signed and padded to two integer digits.
		Device.tilt(a, -0.9f, 0, 9.77f);
		assertEquals("X:-05.1°", texts());
	}
}
