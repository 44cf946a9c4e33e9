package com.melvidex.MizanLma.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.StoreBillingService;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.andengine.entity.sprite.Sprite;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import publisher.PublisherServer;

/**
 * The device's part for tests and the start launcher: the publisher's servers on this machine,
 * the store app's billing service, an accelerometer, the launcher's intent and the host running
 * the services that the app starts.
 */
public class Device {

	public static void prepare() throws Exception {
		// Each test is a fresh process: applib's singletons start empty, the store owns nothing.
		for (Class<?> c : new Class<?>[] { AppLibConfig.class, AppLibTracker.class, GoogleAnalytics.class })
			for (Field f : c.getDeclaredFields())
				if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
		StoreBillingService.clear();
		PublisherServer.ensureRunning();
		PublisherServer.clearReports();
		Application app = RuntimeEnvironment.getApplication();
		// Any bind with this intent gets the billing service's binder in this process.
		Intent billing = new Intent(StoreBillingService.BIND_ACTION).setPackage(StoreBillingService.STORE_PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName(StoreBillingService.STORE_PACKAGE, StoreBillingService.class.getName()),
				new StoreBillingService().onBind(billing));
		SensorManager sm = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
		// Added only when missing, so calling prepare twice does not add a second accelerometer.
		if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
			shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** Starts MainActivity as the launcher does and lets the splash time pass. */
	public static ActivityController<MainActivity> launch() {
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
		// 4000 ms of main looper time.
		idle(4000);
		return c;
	}

	/** The device loses its network. */
	public static void offline() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	public static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Runs each service the app started, as the host would, on this thread. */
	public static int runStartedServices() throws Exception {
		int n = 0;
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// An intent without a component has no class to build; it is skipped and not counted.
			if (i.getComponent() == null)
				continue;
			@SuppressWarnings("unchecked")
			Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(i.getComponent().getClassName());
			ServiceController<? extends IntentService> c = Robolectric.buildService(cls, i).create();
			// onHandleIntent is protected, so it is called by reflection, on this thread instead
			// of the service's worker thread.
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(c.get(), i);
			c.destroy();
			// The loop runs until the queue is empty, so services started by a handled one run
			// too.
			n++;
		}
		return n;
	}

	/** Waits for work on background threads (AsyncTasks) until the condition holds. */
	public static boolean await(Callable<Boolean> done) throws Exception {
		// Up to 100 rounds of 50 ms real time plus 50 ms looper time, about 5 s; after that the
		// last check's result is returned, not an error.
		for (int i = 0; i < 100; i++) {
			if (done.call())
				return true;
			Thread.sleep(50);
			idle(50);
		}
		return done.call();
	}

	/**
	 * Holds the device still at one accelerometer reading (m/s²) for a second of engine time: a
	 * reading every 200 ms, as SENSOR_DELAY_NORMAL gives. The last comes more than 200 ms of real
	 * time after the one before it, so the scene's text shows it.
	 */
	public static void tilt(Activity a, float x, float y, float z) throws InterruptedException {
		SensorManager sm = (SensorManager) a.getSystemService(Activity.SENSOR_SERVICE);
		for (int i = 0; i < 5; i++) {
			// Only the fifth reading waits, so the earlier four come quickly.
			if (i == 4)
				Thread.sleep(210);
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] { x, y, z }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
			idle(200);
		}
	}

	/** A finger's tap on the render view over the middle of a scene sprite. */
	public static void tap(MainActivity a, Sprite s) {
		View v = a.findViewById(a.getRenderSurfaceViewID());
		// Scales scene coordinates to view pixels: a width of 800 on a view 1600 wide gives 2. An
		// unlaid view (size 0) falls back to 1.
		float sx = v.getWidth() > 0 ? v.getWidth() / (float) a.getWidth() : 1;
		float sy = v.getHeight() > 0 ? v.getHeight() / (float) a.getHeight() : 1;
		float x = (s.getX() + s.getWidth() / 2) * sx, y = (s.getY() + s.getHeight() / 2) * sy;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms later at the same point, so it is a tap and not a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}
}
