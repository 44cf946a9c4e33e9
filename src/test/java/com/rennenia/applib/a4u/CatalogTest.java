/*
 * Tests the catalog sync against PublisherServer and everything that reads its results. These are
 * feature flags and update delay in preferences, the ad list, apps with icons and translations,
 * and the front-app dialog at launch. They also include the apps-for-you dialog on back,
 * recommendation ranking and its report, and the install check an alarm runs after a store link
 * opens. A sync here is a launch closed at once followed by Device.runStartedServices, with the
 * method preference set first. AsyncTasks run inline, so downloads, loaders and reports finish
 * before the next assertion; one test queues them instead to see what waits for the background.
 */
package com.rennenia.applib.a4u;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.melvidex.MizanLma.activity.Device;
import com.melvidex.MizanLma.activity.MainActivity;
import com.rennenia.applib.R;
import com.rennenia.applib.fa4u.FrontApp4You;
import com.rennenia.applib.fa4u.FrontApp4YouDialog;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.ActionReport;
import com.rennenia.applib.recom.RecomUpdater;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import publisher.PublisherServer;

/**
 * The catalog sync and what rests on it (front app, apps-for-you dialog, recommendations, install
 * check), against the publisher's server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences the library reads; tests set method, APPLIB_RATED and a4uUptime here
	 * before acting.
	 */
	private final SharedPreferences prefs = Settings.getPrefs(app);

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		// AsyncTasks (images, front-app loader, reports) run at once: no race with the splash's timers
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void startSyncsCatalog() throws Exception {
		sync(0);
		// Both values come from the server's answer; 3600000 ms is one hour.
		assertEquals(63, prefs.getInt("Feat", 0));
		assertEquals(3600000, prefs.getLong("UpdateDelay", 0));
		AdProvider[] banners = A4UDatabase.getBannerProviders(app);
		// Banner providers are stored in the order AM, then VM.
		assertEquals("AM", banners[0].prov);
		assertEquals("VM", banners[1].prov);
		// App 7 in en_US has its name, market link and downloaded icon stored.
		App4You metronome = A4UDatabase.getApp(app, 7, (byte) 0, "en_US");
		assertEquals("Metronome", metronome.getName());
		assertEquals("market://details?id=com.melvidex.Metronome", metronome.getLink());
		assertNotNull(metronome.getIcon());
		// Front app 4101 has its link and its downloaded image.
		FrontApp4You front = A4UDatabase.getFrontApp4You(app, 4101);
		assertEquals("market://details?id=com.melvidex.SoundMeter", front.getLink());
		assertNotNull(front.getImage());
	}

	@Test
	public void frontAppAtLaunchOpensStore() throws Exception {
		sync(0);
		MainActivity a = Device.launch().get();
		Dialog d = ShadowDialog.getLatestDialog();
		// After a sync, the launch's latest dialog is the front-app dialog, already showing with
		// its image.
		assertTrue(d instanceof FrontApp4YouDialog && d.isShowing());
		ImageView image = (ImageView) d.findViewById(R.id.applib_fa4u_image);
		assertNotNull(image.getDrawable());
		// The click opens the store link, closes the dialog and schedules the install-check alarm.
		image.performClick();
		assertEquals("market://details?id=com.melvidex.Compass", shadowOf(a).getNextStartedActivity().getDataString());
		assertFalse(d.isShowing());
		assertNotNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void backListsSyncedApps() throws Exception {
		sync(5); // too few apps installed to profile: no recommendation, the catalog's own list
		MainActivity a = Device.launch().get();
		Dialog d = appsForYou(a);
		// Catalog order; names() adds a comma after every entry, the last included.
		assertEquals("Flashlight,Ruler,Protractor,Metronome,Stopwatch,Chess Clock,Barometer,Guitar Tuner,Magnifier,", names(d));
		ViewGroup row = (ViewGroup) ((ViewGroup) d.findViewById(R.id.applib_a4u_list)).getChildAt(0);
		assertEquals("The brightest light of your phone in one tap.", text(row, R.id.applib_a4u_desc));
		assertNotNull(((ImageView) row.findViewById(R.id.applib_a4u_icon)).getDrawable());
		row.performClick();
		assertEquals("market://details?id=com.melvidex.Flashlight", shadowOf(a).getNextStartedActivity().getDataString());
		assertNotNull(alarms().peekNextScheduledAlarm());
		d.findViewById(R.id.applib_a4u_close).performClick();
		// Closing this dialog finishes the activity, as leaving with back does.
		assertTrue(a.isFinishing());
	}

	@Test
	public void recommendationsRankAppsByInstalledOnes() throws Exception {
		// install gives firstInstallTime 1000, 1001, ..., so argument order is install order.
		install("com.example.camera", "com.example.weather", "com.example.music", "com.example.notes", "com.example.calculator");
		sync(9); // the 5 latest installed apps make the profile
		// The stored ranking is compared as one whole string.
		assertEquals("00c00d00700b003004005002006001009008", prefs.getString("APPSFORYOULIST", ""));
		// The first recommendation report names method 9 and ranks app 12 first.
		JSONObject report = new JSONObject(PublisherServer.recomReports().get(0)).getJSONObject("report");
		assertEquals(9, report.getInt("Method"));
		assertEquals(12, report.getJSONArray("AppsRanks").getJSONObject(0).getInt("AppId"));
		// the dialog follows the ranking (front apps have no icon here: they are left out)
		assertEquals("Guitar Tuner,Magnifier,Metronome,Barometer,Flashlight,Ruler,Protractor,Stopwatch,",
				names(appsForYou(Device.launch().get())));
	}

	@Test
	public void installCheckReportsInstallByAlarm() throws Exception {
		sync(0);
		Device.launch();
		ShadowDialog.getLatestDialog().findViewById(R.id.applib_fa4u_image).performClick();
		// Measured from now, so 170000 to 180000 ms leaves room for time spent since the alarm was
		// set.
		long delay = alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertTrue(delay > 170000 && delay <= 180000); // checked 3 minutes later
		install("com.melvidex.Compass");
		List<Runnable> background = new ArrayList<Runnable>();
		// From here AsyncTasks are queued instead of run, to separate the receiver's main-thread
		// work from its background send.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		fireAlarm();
		// The analytics event is recorded on the main thread when the alarm fires.
		assertTrue(sent("FrontApps4You", "installed", "com.melvidex.Compass"));
		assertTrue(PublisherServer.actionReports().isEmpty()); // the receiver sends nothing on the main thread
		background.forEach(Runnable::run);
		// Running the queued tasks sends the INSTALLED report, and the pending report is then gone
		// from the database.
		assertTrue(PublisherServer.actionReports().get(0).contains("\"Action\":\"INSTALLED\",\"Package\":\"com.melvidex.Compass\""));
		assertNull(A4UDatabase.getActionReport(app));
	}

	@Test
	public void recommendationAverageLeavesOutInstalledApps() throws Exception {
		install("com.example.camera", "com.example.weather", "com.example.music", "com.example.notes", "com.melvidex.GuitarTuner");
		sync(9);
		JSONObject report = new JSONObject(PublisherServer.recomReports().get(0)).getJSONObject("report");
		JSONArray ranks = report.getJSONArray("AppsRanks");
		double sum = 0;
		for (int i = 0; i < ranks.length(); i++) {
			assertNotEquals(12, ranks.getJSONObject(i).getInt("AppId")); // installed: not recommended
			sum += ranks.getJSONObject(i).getDouble("Rank");
		}
		// AvgRelev equals the mean of the Rank values sent, within 1e-4.
		assertEquals(sum / ranks.length(), report.getDouble("AvgRelev"), 1e-4);
	}

	@Test
	public void randomRecommendationWithoutCatalogConcepts() throws Exception {
		prefs.edit().putInt("method", 0).commit();
		PublisherServer.stop(); // the recommendation table stays empty
		try {
			app.startService(new Intent(app, RecomUpdater.class));
			// RecomUpdater runs first and then the catalog sync, so two services ran.
			assertEquals(2, Device.runStartedServices()); // then the catalog sync
		} finally {
			PublisherServer.ensureRunning();
		}
		// With no concepts to rank by, the stored list stays empty.
		assertEquals("", prefs.getString("APPSFORYOULIST", ""));
	}

	@Test
	public void installCheckAlreadyInstalledOrNever() throws Exception {
		sync(5);
		install("com.melvidex.Ruler");
		MainActivity a = Device.launch().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.applib_fa4u_image).performClick();
		// Compass is not installed at the first check, so another alarm is scheduled.
		fireAlarm(); // not yet: a second check later
		assertNotNull(alarms().peekNextScheduledAlarm());
		fireAlarm();
		assertTrue(sent("FrontApps4You", "not installed", "com.melvidex.Compass"));
		((ViewGroup) appsForYou(a).findViewById(R.id.applib_a4u_list)).getChildAt(1).performClick();
		// The list's second row is Ruler, in the order shown in backListsSyncedApps. Being
		// installed, its click reports already installed and sets no alarm, so with both front-app
		// checks done none is left.
		assertTrue(sent("Apps4You", "already installed", "com.melvidex.Ruler"));
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void actionReportsWaitForServer() throws Exception {
		sync(0);
		Device.launch();
		ShadowDialog.getLatestDialog().findViewById(R.id.applib_fa4u_image).performClick();
		install("com.melvidex.Compass");
		PublisherServer.stop();
		try {
			fireAlarm();
			// With the server down, the report stays stored in the database until a later send.
			assertEquals("com.melvidex.Compass", A4UDatabase.getActionReport(app)[0].packa);
		} finally {
			PublisherServer.ensureRunning();
		}
		new ActionReport(app).send();
		// The later send delivers the stored report and clears it.
		assertTrue(PublisherServer.actionReports().get(0).contains("com.melvidex.Compass"));
		assertNull(A4UDatabase.getActionReport(app));
	}

	@Test
	public void upToDateCatalogChangesNothing() throws Exception {
		sync(0);
		File icon = new File(app.getDir("apps4u", Context.MODE_PRIVATE), "pic3");
		// A marker mtime: if the icon were downloaded again, it would change.
		icon.setLastModified(1000);
		startClosingFrontApp();
		assertEquals(0, Device.runStartedServices()); // within the update delay
		// an hour later
		prefs.edit().putLong("a4uUptime", System.currentTimeMillis() - 3600001).commit();
		startClosingFrontApp();
		assertEquals(1, Device.runStartedServices()); // the server answers type 0 to every app
		// The icon was not rewritten and the stored flags and names are unchanged.
		assertEquals(1000, icon.lastModified());
		assertEquals(63, prefs.getInt("Feat", 0));
		assertEquals("Flashlight", A4UDatabase.getApp(app, 3, (byte) 0, "en").getName());
	}

	@Test
	public void serverDownStoresNothing() throws Exception {
		PublisherServer.stop();
		try {
			MainActivity a = Device.launch().get();
			assertEquals(1, Device.runStartedServices());
			// A failed sync does not close the app.
			assertFalse(a.isFinishing());
		} finally {
			PublisherServer.ensureRunning();
		}
		// Nothing was written: no flags, no ad list, app 1 at version 0, no image files.
		assertFalse(prefs.contains("Feat"));
		assertNull(A4UDatabase.getBannerProviders(app));
		assertEquals(0, A4UDatabase.getAppVersion(app, 1));
		assertEquals(0, app.getDir("apps4u", Context.MODE_PRIVATE).list().length);
	}

	@Test
	public void translationsFallBackToEnglish() throws Exception {
		sync(5);
		// The same list id gives another order for PL than for DE.
		assertArrayEquals(new int[] { 13, 12, 11, 10, 8, 7, 6, 4, 3 }, A4UDatabase.getApps4Ulist(app, 1, "PL"));
		assertArrayEquals(new int[] { 3, 4, 6, 7, 8, 10, 11, 12, 13 }, A4UDatabase.getApps4Ulist(app, 1, "DE"));
		// Polish name for pl_PL; de_DE has no translation and falls back to English.
		assertEquals("K\u0105tomierz", A4UDatabase.getApp(app, 6, (byte) 0, "pl_PL").getName());
		assertEquals("Protractor", A4UDatabase.getApp(app, 6, (byte) 0, "de_DE").getName());
		assertArrayEquals(new int[] { 9, 5, 2 }, A4UDatabase.getApps4Ulist(app, 4097, "PL"));
	}

	/** A start online, and the services it started run as the host would. */
	private void sync(int method) throws Exception {
		// The method is stored before the launch so the started services read it.
		prefs.edit().putInt("method", method).commit();
		// Launching is what starts the services; the activity is closed at once so no dialog
		// remains.
		Device.launch().pause().stop().destroy();
		Device.runStartedServices();
	}

	/** A start with the synced front app, closed by the user. */
	private void startClosingFrontApp() {
		// Assumes a front app was synced, so the latest dialog is the front-app dialog; the 600 ms
		// idle lets the close finish.
		Device.launch();
		ShadowDialog.getLatestDialog().findViewById(R.id.applib_fa4u_close).performClick();
		Device.idle(600);
	}

	/** Back, once the user has rated the app: the apps-for-you dialog. */
	private Dialog appsForYou(MainActivity a) {
		// Any front-app dialog still showing is closed first so back reaches the activity.
		Dialog front = ShadowDialog.getLatestDialog();
		if (front != null && front.isShowing())
			front.findViewById(R.id.applib_fa4u_close).performClick();
		// With APPLIB_RATED set, back is expected to bring up the apps-for-you dialog.
		prefs.edit().putBoolean("APPLIB_RATED", true).commit();
		a.onBackPressed();
		return ShadowDialog.getLatestDialog();
	}

	private static String names(Dialog d) {
		ViewGroup list = (ViewGroup) d.findViewById(R.id.applib_a4u_list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			sb.append(text(list.getChildAt(i), R.id.applib_a4u_name)).append(',');
		return sb.toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private boolean sent(String category, String action, String label) {
		// True if any tracker recorded an event with this category (&ec), action (&ea) and label
		// (&el).
		for (Tracker t : GoogleAnalytics.getInstance(app).getTrackers())
			for (Map<String, String> hit : t.getHits())
				if (category.equals(hit.get("&ec")) && action.equals(hit.get("&ea")) && label.equals(hit.get("&el")))
					return true;
		return false;
	}

	private void fireAlarm() {
		// Fires the earliest scheduled alarm, then idles 100 ms so the receiver's main-thread work
		// runs.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		Device.idle(100);
	}

	private void install(String... packages) {
		for (int i = 0; i < packages.length; i++) {
			PackageInfo p = new PackageInfo();
			p.packageName = packages[i];
			// Later arguments count as installed later.
			p.firstInstallTime = 1000 + i;
			shadowOf(app.getPackageManager()).installPackage(p);
		}
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}
}
