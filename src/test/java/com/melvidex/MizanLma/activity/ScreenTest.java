/*
 * Robolectric tests of MainActivity's screen around the level scene. They cover the help dialog on
 * start, the side menu's items and footer, share, other apps, about, the Facebook and +1 links,
 * and the back-press flow through the rate-us and apps-for-you dialogs. Each test first stores a
 * Feat value and the help box's choice through launch, then starts the activity with
 * Device.launch. Drawer helpers draw frames so the slide has finished before an item is read or
 * clicked. Offline cases call Device.offline and expect a "No connection" alert.
 */
package com.melvidex.MizanLma.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melvidex.MizanLma.R;
import com.melvidex.MizanLma.utils.DialogHelp;
import com.rennenia.applib.dialog.A4UDialog;
import com.rennenia.applib.logic.Settings;
import com.google.android.gms.plus.PlusOneButton;

import org.andengine.entity.sprite.Sprite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The level screen's dialogs, side menu, links, +1 and back. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * The store link that the share text must end with.
	 */
	private static final String GP_LINK = "https://play.google.com/store/apps/details?id=com.melvidex.MizanLma";

	@Test
	public void helpShowsOnStartUntilTickedAndFromMenuWithoutBox() throws Exception {
		// Passing false for noHelp leaves the box unticked, so the help dialog shows on start.
		launch(0, false);
		DialogHelp d = (DialogHelp) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		CheckBox box = (CheckBox) d.findViewById(R.id.not_show_check);
		assertEquals(View.VISIBLE, box.getVisibility());
		// Ticking the box and pressing OK stores the choice that the next launch reads.
		box.performClick();
		d.findViewById(R.id.buttonOK).performClick();
		assertFalse(d.isShowing());

		// Relaunching without Device.prepare keeps the stored preferences. The loop then checks
		// that no DialogHelp other than the first one was shown.
		MainActivity a = Device.launch().get();
		for (Dialog x : ShadowDialog.getShownDialogs())
			assertTrue(x == d || !(x instanceof DialogHelp));
		// Item 0 is Help, because menu skips the header row.
		menu(a, 0);
		DialogHelp m = (DialogHelp) ShadowDialog.getLatestDialog();
		assertTrue(m.isShowing());
		// When help is opened from the menu, its box is hidden.
		assertEquals(View.GONE, m.findViewById(R.id.not_show_check).getVisibility());
		m.findViewById(R.id.buttonOK).performClick();
		// The box's state (unticked, hidden) is not written: the earlier choice stays.
		assertTrue(Settings.getPrefs(a).getBoolean(DialogHelp.DO_NOT_SHOW_TAG, false));
	}

	@Test
	public void sideMenuHoldsItemsAndBackClosesItFirst() throws Exception {
		MainActivity a = start(0);
		ListView lv = (ListView) a.findViewById(R.id.listview_drawer);
		DrawerLayout dl = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		a.findViewById(R.id.menu_button).performClick();
		frames(a);
		assertTrue(dl.isDrawerOpen(lv));
		// The header row "Mizan Lma" is the list's first child, and the menu items follow it.
		String[] items = { "Mizan Lma", "Help", "Share", "Other apps", "Remove ads", "About us" };
		for (int i = 0; i < items.length; i++)
			assertEquals(items[i], ((TextView) lv.getChildAt(i)).getText().toString());
		// The footer with the Facebook and +1 buttons is the child right after the last item.
		View footer = lv.getChildAt(items.length);
		assertNotNull(footer.findViewById(R.id.button_facebook));
		assertNotNull(footer.findViewById(R.id.googleplusonehelperlayout));

		// The first back only closes the drawer; the second finishes the activity.
		a.onBackPressed();
		frames(a);
		assertFalse(dl.isDrawerOpen(lv));
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void shareOffersNameAndStoreLink() throws Exception {
		MainActivity a = start(0);
		menu(a, 1);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share goes through a chooser, which wraps the SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Mizan Lma\n" + GP_LINK, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void otherAppsOpensStoreElseFailureDialogOrOfflineAlert() throws Exception {
		MainActivity a = start(0);
		// Item 2 is "Other apps". It opens the publisher's search in the store.
		menu(a, 2);
		assertEquals("market://search?q=pub:Melvidex", shadowOf(a).getNextStartedActivity().getDataString());

		// With this set, Robolectric fails to start an intent that no activity resolves, and the
		// app must then show its failure dialog.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu(a, 2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Other apps", shadowOf(d).getTitle().toString());
		assertEquals("Google Play could not be opened.", shadowOf(d).getMessage().toString());

		Device.offline();
		menu(a, 2);
		// Passing the failure dialog makes sure the offline alert is a new one.
		assertOfflineAlert(d);
	}

	@Test
	public void aboutUsShowsVersions() throws Exception {
		MainActivity a = start(0);
		// Item 4 is "About us", the sixth list row after the header, "Remove ads" having no index
		// in menu's comment.
		menu(a, 4);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Version 1.0.5", ((TextView) d.findViewById(R.id.about_us_ver)).getText().toString());
	}

	@Test
	public void facebookOpensPageOrOfflineAlert() throws Exception {
		MainActivity a = start(0);
		footer(a, R.id.button_facebook).performClick();
		assertEquals("https://www.facebook.com/Melvidex", shadowOf(a).getNextStartedActivity().getDataString());
		Device.offline();
		footer(a, R.id.button_facebook).performClick();
		// Null means any latest alert is accepted, as long as it is showing and titled "No
		// connection".
		assertOfflineAlert(null);
	}

	@Test
	public void plusOneWithPlayServicesAndSecondBoxByScene() throws Exception {
		// Installing a package named com.google.android.gms makes the activity use PlusOneButton
		// views, which carry the market.android.com link.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		MainActivity a = start(0);
		String link = "https://market.android.com/details?id=com.melvidex.MizanLma";
		assertEquals(link, ((PlusOneButton) a.findViewById(R.id.plusbutton)).getUrl());
		ViewGroup helper = (ViewGroup) footer(a, R.id.googleplusonehelperlayout);
		// Child 1 of the footer's helper layout is the second PlusOneButton.
		assertEquals(link, ((PlusOneButton) helper.getChildAt(1)).getUrl());

		View box = a.findViewById(R.id.googleplusboxlayout);
		assertEquals(View.VISIBLE, box.getVisibility());
		// The box is visible in the vertical and two-axis scenes and hidden in the horizontal one,
		// which the first switch reaches.
		switchScene(a);
		assertEquals(View.INVISIBLE, box.getVisibility());
		switchScene(a);
		assertEquals(View.VISIBLE, box.getVisibility());
	}

	@Test
	public void plainPlusOneOpensLinkOrGreyWithOfflineAlert() throws Exception {
		// Without the Play services package, the footer shows the plain +1 view.
		ActivityController<MainActivity> c = launch(0, true);
		MainActivity a = c.get();
		View plus = footer(a, R.id.plusOne);
		assertEquals(View.VISIBLE, plus.getVisibility());
		assertEquals(R.drawable.plus_one_normal, shadowOf(plus.getBackground()).getCreatedFromResId());
		plus.performClick();
		assertEquals("https://plus.google.com/+Melvidex", shadowOf(a).getNextStartedActivity().getDataString());

		Device.offline();
		// Pausing and resuming makes the activity check the connection again. Idling 1100 ms lets
		// the grey background be applied.
		c.pause().resume();
		Device.idle(1100);
		assertEquals(R.drawable.plus_one_gray, shadowOf(plus.getBackground()).getCreatedFromResId());
		plus.performClick();
		assertOfflineAlert(null);
		// While offline, a click shows only the alert and starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void backAsksRateUsUntilRatedThenOffersAppsForYou() throws Exception {
		// Feat 32 = rate-us alert, 2 = apps-for-you dialog.
		MainActivity a = start(32 | 2);
		a.onBackPressed();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate us", shadowOf(rate).getTitle().toString());
		// The negative button still finishes the screen. The prompt returns on the next launch,
		// because the app has not been rated.
		rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Device.idle(100);
		assertTrue(a.isFinishing());

		a = Device.launch().get();
		a.onBackPressed();
		rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate us", shadowOf(rate).getTitle().toString());
		// The positive button opens the app's store page and finishes the screen.
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle(100);
		assertEquals("market://details?id=com.melvidex.MizanLma", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(a.isFinishing());

		a = Device.launch().get();
		a.onBackPressed();
		// Once rated, no new rate-us alert appears. Back shows apps-for-you instead and leaves the
		// activity running.
		assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
		A4UDialog d = (A4UDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void backShowsAppsForYouWhoseCloseEndsTheScreen() throws Exception {
		MainActivity a = start(2);
		a.onBackPressed();
		A4UDialog d = (A4UDialog) ShadowDialog.getLatestDialog();
		ViewGroup list = (ViewGroup) d.findViewById(com.rennenia.applib.R.id.applib_a4u_list);
		// The list holds three rows, and the first is "Compass".
		assertEquals(3, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("Compass", ((TextView) row.findViewById(com.rennenia.applib.R.id.applib_a4u_name)).getText().toString());
		// A row opens its store page, but the screen stays open.
		row.performClick();
		assertEquals("market://details?id=com.melvidex.compass", shadowOf(a).getNextStartedActivity().getDataString());
		assertFalse(a.isFinishing());
		// Only the close button ends the screen, after the dialog is dismissed.
		d.findViewById(com.rennenia.applib.R.id.applib_a4u_close).performClick();
		Device.idle(100);
		assertFalse(d.isShowing());
		assertTrue(a.isFinishing());
	}

	private static MainActivity start(int feat) throws Exception {
		// Starts with the help box ticked, so no help dialog covers the screen.
		return launch(feat, true).get();
	}

	/** A start with the server's Feat stored by an earlier sync and the help box's choice. */
	private static ActivityController<MainActivity> launch(int feat, boolean noHelp) throws Exception {
		// Device.prepare runs first, because it resets applib's singletons. Preferences written
		// after it are then the ones the launch reads.
		Device.prepare();
		Settings.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("Feat", feat)
				.putBoolean(DialogHelp.DO_NOT_SHOW_TAG, noHelp).commit();
		return Device.launch();
	}

	private static void assertOfflineAlert(AlertDialog before) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Checks that the alert is a new one, not the earlier dialog still counted as the latest.
		assertNotSame(before, d);
		assertTrue(d.isShowing());
		assertEquals("No connection", shadowOf(d).getTitle().toString());
	}

	/** The device drawing frames: runs the views' animations (the drawer's slide). */
	private static void frames(MainActivity a) {
		View v = a.getWindow().getDecorView();
		// The canvas is sized from the decor view, so the window must already be laid out.
		Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		// Thirty frames 20 ms apart give 600 ms for the drawer's slide.
		for (int i = 0; i < 30; i++) {
			Device.idle(20);
			v.draw(c);
		}
	}

	/** Opens the side menu by its button and taps an item (0 = Help ... 4 = About us). */
	private static void menu(MainActivity a, int item) {
		a.findViewById(R.id.menu_button).performClick();
		frames(a);
		((ListView) a.findViewById(R.id.listview_drawer)).getChildAt(item + 1).performClick();
		Device.idle(100);
	}

	private static View footer(MainActivity a, int id) {
		// Opens the drawer first, because the footer views are looked up in the drawer's list.
		a.findViewById(R.id.menu_button).performClick();
		frames(a);
		return a.findViewById(R.id.listview_drawer).findViewById(id);
	}

	private static void switchScene(MainActivity a) {
		// Touch area 0 is the scene's switch button.
		Device.tap(a, (Sprite) a.mScene.getTouchAreas().get(0));
	}
}
