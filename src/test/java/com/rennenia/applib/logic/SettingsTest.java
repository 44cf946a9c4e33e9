/*
 * Robolectric tests of three static Settings helpers, all run on the test Application: a per-tag
 * counting trigger, the online check driven through the shadowed ConnectivityManager, and the
 * ad-blocked flag.
 */
package com.rennenia.applib.logic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** applib's Settings rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void countingTriggerFiresOnEveryNthCallPerTag() {
		StringBuilder a = new StringBuilder(), b = new StringBuilder();
		// Calls for tags A and B alternate, so each tag must keep its own count: A with 3 fires on
		// calls 3 and 6, B with 2 on calls 2, 4 and 6.
		for (int i = 0; i < 6; i++) {
			a.append(Settings.countingTrigger(app, "A", 3) ? 'T' : 'f');
			b.append(Settings.countingTrigger(app, "B", 2) ? 'T' : 'f');
		}
		assertEquals("ffTffT", a.toString());
		assertEquals("fTfTfT", b.toString());
		// With a period of 1, every call fires, including the first.
		assertTrue(Settings.countingTrigger(app, "C", 1));
		assertTrue(Settings.countingTrigger(app, "C", 1));
	}

	@Test
	public void onlineOnlyWithConnectedNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		// The test expects Robolectric's default active network to count as online.
		assertTrue(Settings.isOnline(app));
		// A network that exists but is still connecting must count as offline.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		assertFalse(Settings.isOnline(app));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Settings.isOnline(app));
	}

	@Test
	public void adBlockedFlagIsOneForEveryContext() {
		Activity screen = Robolectric.buildActivity(Activity.class).create().get();
		assertFalse(Settings.isAdBlocked(app));
		// Set through an Activity, then read through the Application, so both contexts share one
		// flag.
		Settings.setAdBlocked(screen, true);
		assertTrue(Settings.isAdBlocked(app));
		Settings.setAdBlocked(app, false);
		assertFalse(Settings.isAdBlocked(screen));
	}
}
