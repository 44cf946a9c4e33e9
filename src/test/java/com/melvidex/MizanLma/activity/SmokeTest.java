package com.melvidex.MizanLma.activity;

import android.content.Intent;
import com.melvidex.MizanLma.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setClassName("com.melvidex.MizanLma", "com.melvidex.MizanLma.activity.MainActivity");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		MainActivity a = c.get();
		System.out.println("SCENE " + a.mScene);
	}
}
