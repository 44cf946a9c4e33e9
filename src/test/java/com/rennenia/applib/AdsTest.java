/*
 * Tests applib's ads through the real MainActivity. It covers the remove-ads purchase and what a
 * bought, offline or unverified purchase does to the banner, which banner and interstitial
 * provider is chosen by country and the stored ad list, when an interstitial appears, and what
 * reaches analytics. Each test begins with Device.prepare. Most drive the app through start(),
 * which destroys the previous activity held in last, relaunches and closes the help dialog. Dialog
 * contents are read through ShadowDialog, and an interstitial is recognised by its message "Ad".
 */
package com.rennenia.applib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.melvidex.MizanLma.activity.Device;
import com.melvidex.MizanLma.activity.MainActivity;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.billing.BillingHelper;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.Settings;
import com.vendimob.adsdk.AdDisplay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Remove ads, banner, interstitial and analytics on the level screen. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controller of the latest start; start() destroys it before relaunching, so only one
	 * MainActivity is alive at a time in those tests.
	 */
	private ActivityController<MainActivity> last;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
	}

	@Test
	public void removeAdsReachesThePurchaseFlowAndAdsStay() {
		MainActivity a = start();
		// Exactly one buy request, for the adblock SKU, is expected after this click.
		menu(a, "Remove ads");
		// the store's unpaid answer leaves the ads in place
		assertEquals(Arrays.asList(app.getString(R.string.applib_app_adblock)), StoreBillingService.getBuyRequests());
		assertFalse(Settings.isAdBlocked(a));
		assertTrue(banner(a).getChildAt(0) instanceof AdView);
	}

	@Test
	public void boughtAdsAndOfflineRemoveAds() {
		// Marked owned before any start, so the first start already sees the purchase.
		StoreBillingService.addOwnedItem(app.getString(R.string.applib_app_adblock));
		start();
		MainActivity a = start(); // the second start would show an interstitial
		// With the purchase, the banner slot stays empty and the publisher image stays hidden as
		// well.
		assertEquals(0, banner(a).getChildCount());
		assertEquals(View.GONE, a.findViewById(R.id.ad_image_exa).getVisibility());
		assertEquals(0, adsShown());
		menu(a, "Remove ads");
		// Buying an owned item again gives the already-purchased message instead of a new store
		// request.
		assertEquals(a.getString(R.string.applib_billing_already_purchased_message), message());
		Device.offline();
		menu(a, "Remove ads");
		assertEquals(a.getString(R.string.applib_dlg_offline_message), message());
		// Neither attempt added to the store's buy requests: owned, then offline.
		assertTrue(StoreBillingService.getBuyRequests().isEmpty());
	}

	@Test
	public void bannerByCatalogAndCountryWithThePublisherImage() throws Exception {
		// Sets the network country ISO on the telephony shadow; the provider choice reads it.
		country("pl");
		MainActivity a = start();
		AdView ad = (AdView) banner(a).getChildAt(0);
		// No ad list is stored yet, so AdMob serves the app's own unit id.
		assertEquals(a.getString(R.string.applib_admob_unit_id), ad.getAdUnitId());
		View exa = a.findViewById(R.id.ad_image_exa);
		assertEquals(View.GONE, exa.getVisibility());
		ad.getAdListener().onAdFailedToLoad(2); // AdMob has no ad
		assertEquals(View.VISIBLE, exa.getVisibility());
		// The publisher image, shown in the banner's place, opens the market link.
		exa.performClick();
		assertEquals(a.getString(R.string.applib_exa_marketlink), shadowOf(a).getNextStartedActivity().getDataString());
		// the sync's image downloads run at once: none outlives the test, nor delays the next start's front-app loader
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Device.runStartedServices(); // the catalog sync stores its ad list
		// The old activity is destroyed before the relaunch, which then picks up the list the sync
		// stored.
		last.pause().stop().destroy();
		a = Device.launch().get(); // Poland: the catalog lists a Vendimob banner
		// The relaunch in this country fills the slot with the VM provider's AdDisplay, using the
		// publisher id from the synced list.
		assertEquals("vm-melvidex-banner-0001", ((AdDisplay) banner(a).getChildAt(0)).getPublisherId());
	}

	@Test
	public void interstitialOnEverySecondStartAfterHelp() {
		start();
		assertEquals(0, adsShown());
		last.pause().stop().destroy();
		// Second start without closing help: no interstitial while the help dialog is open;
		// closeHelp then brings the "Ad" dialog.
		last = Device.launch();
		assertEquals(0, adsShown());
		closeHelp();
		assertEquals("Ad", message());
		List<Dialog> d = ShadowDialog.getShownDialogs();
		// The dialog shown just before the ad is its loader: already dismissed by now, with a
		// ProgressBar as the first child of its content.
		Dialog loader = d.get(d.size() - 2);
		assertFalse(loader.isShowing());
		ViewGroup v = (ViewGroup) ((ViewGroup) loader.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(v.getChildAt(0) instanceof ProgressBar);
	}

	@Test
	public void offlineThePublisherImageAndNoInterstitial() {
		// Offline before both starts: no banner view, the publisher image in its place, and no
		// interstitial even on the second start.
		Device.offline();
		start();
		MainActivity a = start();
		assertEquals(0, banner(a).getChildCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ad_image_exa).getVisibility());
		assertEquals(0, adsShown());
	}

	@Test
	public void analyticsScreenViewsAndEvents() {
		ActivityController<MainActivity> c = Device.launch();
		c.pause().stop().restart().resume();
		// Turned off between the two restarts. The first launch and the first restart each give
		// one screen view; after this only the AnalyticsOFF event is expected, so each tracker
		// holds three hits.
		Settings.getPrefs(app).edit().putBoolean("APPLIB_ANALYTICS_ON", false).commit();
		c.pause().stop().restart().resume();
		// Two trackers in creation order, the app's tracking id then the global one, and both
		// receive the same hits.
		List<Tracker> t = GoogleAnalytics.getInstance(app).getTrackers();
		assertEquals(2, t.size());
		assertEquals(app.getString(R.string.ga_trackingId), t.get(0).getTrackingId());
		assertEquals(app.getString(R.string.global_tracker), t.get(1).getTrackingId());
		for (Tracker k : t) {
			List<Map<String, String>> h = k.getHits();
			assertEquals(3, h.size());
			// &t, &cd, &ec and &ea are the Measurement Protocol keys for hit type, screen name,
			// event category and event action.
			for (int i = 0; i < 2; i++)
				assertEquals("screenview MainActivity", h.get(i).get("&t") + " " + h.get(i).get("&cd"));
			assertEquals("ui_action AnalyticsOFF", h.get(2).get("&ec") + " " + h.get(2).get("&ea"));
		}
	}

	@Test
	public void adProviderByCountryAndList() throws Exception {
		country("pl");
		AppLibConfig c = AppLibConfig.getInstance(app);
		// in is a well-formed AdMob unit id; the banner id inserted below is not.
		String bn = app.getString(R.string.applib_admob_unit_id), in = "ca-app-pub-1234567890123456/1234567890";
		assertEquals(bn, c.getBannerProvider().pubid); // no list: the app's own unit
		// Each ad() call adds one row to the ad list table that AppLibConfig reads.
		ad("AM", "BA", "ca-app-pub-1234/1");
		ad("AM", "IN", in);
		assertEquals(bn, c.getBannerProvider().pubid); // a malformed AdMob unit is not taken
		assertEquals(in, c.getInterstitialProvider().pubid); // Poland without Vendimob: AdMob
		ad("VM", "IN", "vm");
		assertEquals("vm", c.getInterstitialProvider().pubid);
		Device.prepare(); // another country: AdMob before Vendimob
		country("de");
		// With both AdMob and VM interstitials listed, "de" gets AdMob where "pl" got VM.
		assertEquals(in, AppLibConfig.getInstance(app).getInterstitialProvider().pubid);
	}

	@Test
	public void unverifiedPurchaseIsRefused() {
		MainActivity a = start();
		String sku = a.getString(R.string.applib_app_adblock);
		// A purchase result for the adblock SKU, delivered with the billing request code, whose
		// signature the test expects to be refused.
		shadowOf(a).callOnActivityResult(BillingHelper.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\"}").putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
		assertFalse(Settings.isAdBlocked(a));
		assertTrue(banner(a).getChildAt(0) instanceof AdView);
	}

	/** A caller's interstitial listener: the failures it hears. */
	static class Failures extends AdListener {
		/**
		 * Every failure code in arrival order; the tests compare it with a one-element list, so a
		 * second delivery would show.
		 */
		final List<Integer> errors = new ArrayList<Integer>();

		@Override
		public void onAdFailedToLoad(int e) {
			errors.add(e);
		}
	}

	/** A screen asking for an interstitial with the given timeout. */
	public static class Screen extends MainActivity {
		final Failures failures = new Failures();

		/**
		 * The tests expect true once the app has idled after setup; failures, including a timeout,
		 * go to failures.
		 */
		boolean ad(long timeout) {
			return interstitial(false, failures, timeout);
		}
	}

	@Test
	public void interstitialTimeout() throws Exception {
		Screen s = Robolectric.buildActivity(Screen.class).setup().get();
		// Lets startup work finish before the interstitial is requested.
		Device.idle(1000);
		// Ads already shown; the late ad must not raise this.
		int n = adsShown();
		assertTrue(s.ad(1));
		Thread.sleep(20); // the ad arrives after the timeout
		Device.idle(100);
		// Exactly one failure, code 7864, and the ad that arrives afterwards is not shown.
		assertEquals(Arrays.asList(7864), s.failures.errors);
		assertEquals(n, adsShown());
	}

	@Test
	public void interstitialFailureReachesTheCallerOnce() {
		Screen s = Robolectric.buildActivity(Screen.class).setup().get();
		Device.idle(1000);
		assertTrue(s.ad(10000));
		Device.offline(); // the network drops before the ad loads
		// 11000 ms of idle also passes the 10000 ms timeout, yet only the network failure (2)
		// arrives, with no second entry for the timeout.
		Device.idle(11000);
		assertEquals(Arrays.asList(2), s.failures.errors);
	}

	private void ad(String prov, String type, String id) {
		A4UDatabase.insert(app, "Advertisments", new AdProvider(prov, type, id, 10000).getContentValues());
	}

	private MainActivity start() {
		// Destroys the previous start first so its dialogs and lifecycle do not overlap the new
		// one.
		if (last != null)
			last.pause().stop().destroy();
		last = Device.launch();
		closeHelp();
		return last.get();
	}

	private static void closeHelp() {
		// Assumes the latest dialog is the help dialog with an OK button; the 500 ms idle lets
		// what follows help, such as an interstitial, appear.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		Device.idle(500);
	}

	private void country(String iso) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(iso);
	}

	private static void menu(MainActivity a, String row) {
		// Opens the drawer, clicks every laid-out row whose text matches exactly, then idles so
		// the dialogs and store requests the click triggers appear.
		a.findViewById(R.id.menu_button).performClick();
		Device.idle(500);
		ListView l = (ListView) a.findViewById(R.id.listview_drawer);
		for (int i = 0; i < l.getChildCount(); i++)
			if (l.getChildAt(i) instanceof TextView && row.equals(((TextView) l.getChildAt(i)).getText().toString()))
				l.getChildAt(i).performClick();
		Device.idle(500);
	}

	private static ViewGroup banner(MainActivity a) {
		return (ViewGroup) a.findViewById(R.id.ad_view_layout);
	}

	private static String text(Dialog d) {
		View v = d.findViewById(android.R.id.message);
		// Null for dialogs without a TextView as android.R.id.message.
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	private static String message() {
		// Expects a dialog to exist; returns null once the latest one is dismissed.
		Dialog d = ShadowDialog.getLatestDialog();
		return d.isShowing() ? text(d) : null;
	}

	private static int adsShown() {
		int n = 0;
		// Counts every dialog shown in this run, dismissed or not, so interstitials from several
		// starts add up.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if ("Ad".equals(text(d)))
				n++;
		return n;
	}
}
