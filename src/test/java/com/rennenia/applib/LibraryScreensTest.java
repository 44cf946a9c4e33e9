/*
 * Builds small activities on applib's base classes, as another app would, and checks what the base
 * supplies. It covers the content frame with an AdMob banner, share and remove-ads actions,
 * interstitials and their failure callback, and an AndEngine game loop that runs only while
 * resumed. It also covers game-services sign-in that lasts across starts and looping background
 * music tied to window focus and the mute setting. Each test begins with Device.prepare and
 * launches through start(). button turns a Runnable into a clickable Button for several screens.
 */
package com.rennenia.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.google.android.gms.ads.AdView;
import com.melvidex.MizanLma.activity.Device;
import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.applib.activity.BaseFragmentActivity;
import com.rennenia.applib.activity.IBackgroundSoundActivity;
import com.rennenia.applib.andengine.activity.SimpleBaseGameActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.games.basegameutils.GameHelper;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.view.RenderSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** applib's screens as another app builds on them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

	/** The music's id; the app has no raw resource, and the host's player never reads it. */
	private static final int MUSIC = 0x7f0e0001;

	/**
	 * Content is a row of two buttons, Share at index 0 and Remove ads at index 1, wired to the
	 * base's share and buyAdblock.
	 */
	public static class Plain extends BaseActivity {
		@Override
		protected void onCreate(Bundle b) {
			// Features are bit flags joined with OR: banner plus in-app purchases.
			super.onCreate(b, FEATURE_INIT_ADBANNER | FEATURE_IAP);
			LinearLayout menu = new LinearLayout(this);
			menu.addView(button(this, "Share", this::share));
			menu.addView(button(this, "Remove ads", this::buyAdblock));
			setContentView(menu);
		}

		/**
		 * Reuses AdsTest's listener so failures are recorded the same way.
		 */
		final AdsTest.Failures failures = new AdsTest.Failures();

		boolean ad(long timeout) {
			return interstitial(false, failures, timeout);
		}
	}

	/**
	 * Shows the about-us layout; its version label opens other apps, and onCreate already requests
	 * an interstitial.
	 */
	public static class Fragments extends BaseFragmentActivity {
		@Override
		protected void onCreate(Bundle b) {
			super.onCreate(b, FEATURE_INIT_ADBANNER);
			setContentView(com.melvidex.MizanLma.R.layout.alert_aboutus);
			findViewById(R.id.about_us_ver).setOnClickListener(v -> otherApps());
			interstitial(1);
		}
	}

	/**
	 * Fixed portrait 480x800 camera. onCreateResources sets loaded, and the scene counts its
	 * updates only when loaded was set before it.
	 */
	public static class Game extends SimpleBaseGameActivity {
		boolean loaded;
		int updates;
		Scene scene;

		@Override
		public EngineOptions onCreateEngineOptions() {
			return new EngineOptions(true, ScreenOrientation.PORTRAIT_FIXED, new RatioResolutionPolicy(480, 800),
					new Camera(0, 0, 480, 800));
		}

		@Override
		protected void onCreateResources() {
			loaded = true;
		}

		@Override
		protected Scene onCreateScene() {
			scene = new Scene();
			// The scene runs only with the resources made before it.
			if (loaded)
				scene.registerUpdateHandler(s -> updates++);
			return scene;
		}
	}

	/**
	 * Asks for the games client; one button toggles sign-in, and its label follows isSignedIn.
	 */
	public static class Signed extends BaseActivity implements GameHelper.GameHelperListener {
		Button button;

		@Override
		protected void onCreate(Bundle b) {
			super.onCreate(b, FEATURE_INIT_ADBANNER, CLIENT_GAMES);
			button = button(this, "Sign in", () -> {
				if (isSignedIn()) {
					// Signing out refreshes the label at once; a sign-in attempt refreshes it
					// later through onSignInSucceeded or onSignInFailed.
					signOut();
					show();
				} else
					beginUserInitiatedSignIn();
			});
			setContentView(button);
		}

		void show() {
			button.setText(isSignedIn() ? "Sign out" : "Sign in");
		}

		@Override
		public void onSignInSucceeded() {
			show();
		}

		@Override
		public void onSignInFailed() {
			show();
		}
	}

	/**
	 * The base plays the sound id returned by getBackgroundSoundID; the test registers media for
	 * that resource URI.
	 */
	public static class Music extends BaseActivity implements IBackgroundSoundActivity {
		@Override
		protected void onCreate(Bundle b) {
			super.onCreate(b, FEATURE_INIT_ADBANNER);
			setContentView(button(this, "Share", this::share));
		}

		@Override
		public int getBackgroundSoundID() {
			return MUSIC;
		}
	}

	/**
	 * Each click runs act on the main thread.
	 */
	static Button button(Context c, String text, Runnable act) {
		Button b = new Button(c);
		b.setText(text);
		b.setOnClickListener(v -> act.run());
		return b;
	}

	private static <T extends Activity> ActivityController<T> start(Class<T> c) {
		// setup() takes the activity through create, start, post-create, resume and visible.
		return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)).setup();
	}

	/** The content sits in applib's frame, shown, above a loaded AdMob banner. */
	private static void assertFrame(Activity a, View content) {
		View frame = a.findViewById(R.id.applib_activity_content);
		// The content's direct parent must be applib's frame, not some other wrapper.
		assertSame(frame, content.getParent());
		assertEquals(View.VISIBLE, frame.getVisibility());
		assertTrue(((ViewGroup) a.findViewById(R.id.ad_view_layout)).getChildAt(0) instanceof AdView);
		assertEquals(View.GONE, a.findViewById(R.id.ad_image_exa).getVisibility());
	}

	@Before
	public void prepare() throws Exception {
		Device.prepare();
	}

	@Test
	public void plainScreenHasTheFrameBannerShareAndRemoveAds() {
		Plain a = start(Plain.class).get();
		// The frame's first child is the menu row Plain set as content.
		ViewGroup menu = (ViewGroup) ((ViewGroup) a.findViewById(R.id.applib_activity_content)).getChildAt(0);
		assertFrame(a, menu);
		menu.getChildAt(0).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the share intent; its text is the app name, a newline, then the store
		// link.
		String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertEquals("Mizan Lma\n" + a.getString(R.string.applib_google_play_link), text);
		menu.getChildAt(1).performClick();
		// Exactly one buy request, for the SKU from the base's billing config.
		assertEquals(Arrays.asList(a.getBillingConfig().getAdBlockSKU()), StoreBillingService.getBuyRequests());
	}

	@Test
	public void plainScreenInterstitialFailureReachesTheCallerOnce() {
		Plain a = start(Plain.class).get();
		// Same check as in AdsTest on a plain base activity: offline before the ad loads, one
		// failure (2) even after the 10000 ms timeout passes.
		assertTrue(a.ad(10000));
		Device.offline();
		Device.idle(11000);
		assertEquals(Arrays.asList(2), a.failures.errors);
	}

	@Test
	public void fragmentScreenHasTheFrameBannerInterstitialAndOtherApps() {
		Fragments a = start(Fragments.class).get();
		View label = a.findViewById(R.id.about_us_ver);
		// The label's parent is the layout root placed in the frame.
		assertFrame(a, (View) label.getParent());
		// The interstitial requested in onCreate is already showing when setup returns.
		Dialog ad = ShadowDialog.getLatestDialog();
		assertEquals("Ad", ((TextView) ad.findViewById(android.R.id.message)).getText().toString());
		ad.dismiss();
		label.performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(a.getString(R.string.applib_exa_marketlink), store.getDataString());
	}

	@Test
	public void simpleGameRunsItsSceneWhileResumed() {
		ActivityController<Game> c = start(Game.class);
		Game g = c.get();
		// The content is the RenderSurfaceView, whose engine holds the scene built in
		// onCreateScene.
		RenderSurfaceView view = (RenderSurfaceView) ((ViewGroup) g.findViewById(R.id.applib_activity_content)).getChildAt(0);
		assertSame(g.scene, view.getEngine().getScene());
		Device.idle(1000);
		// One idle second gives 60 updates; a paused second adds none, so it stays 60, and a
		// resumed second brings it to 120.
		assertEquals(60, g.updates);
		c.pause();
		Device.idle(1000);
		assertEquals(60, g.updates);
		c.resume();
		Device.idle(1000);
		assertEquals(120, g.updates);
	}

	@Test
	public void gameServicesSignInOutAndStayAcrossStarts() {
		ActivityController<Signed> c = start(Signed.class);
		Signed a = c.get();
		assertEquals("Sign in", a.button.getText().toString());
		// The sign-in started by this click has finished, through the listener, before the label
		// is read.
		a.button.performClick();
		assertEquals("Sign out", a.button.getText().toString());
		assertTrue(a.getGameHelper().isSignedIn());
		// The next start signs in by itself, until the user signs out.
		c.pause().stop().destroy();
		c = start(Signed.class);
		a = c.get();
		assertEquals("Sign out", a.button.getText().toString());
		a.button.performClick();
		assertEquals("Sign in", a.button.getText().toString());
		assertFalse(a.getGameHelper().isSignedIn());
		c.pause().stop().destroy();
		// After the user signed out, a fresh start stays signed out.
		a = start(Signed.class).get();
		assertFalse(a.getGameHelper().isSignedIn());
	}

	@Test
	public void backgroundMusicLoopsWhileFocusedAndNotMuted() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer created, in order, so each restart of the music shows as a new
		// entry.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		// Registers 60000 ms of media for the resource URI built from the package and MUSIC, so
		// the shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.melvidex.MizanLma/" + MUSIC),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActivityController<Music> c = start(Music.class);
		MediaPlayer p = players.get(0);
		// Playing and looping right after setup.
		assertTrue(p.isPlaying() && p.isLooping());
		// Sharing keeps the music; leaving stops it.
		((ViewGroup) c.get().findViewById(R.id.applib_activity_content)).getChildAt(0).performClick();
		// Clicking Share, the frame's only child, starts the chooser; the pause and resume around
		// it keep the same player playing.
		c.pause().resume();
		assertTrue(p.isPlaying());
		c.pause();
		// A plain pause releases the player: its state is END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
		// Back without focus it stays silent; with focus it plays again.
		c.windowFocusChanged(false).resume();
		// Resumed after losing focus, no new player is created.
		assertEquals(1, players.size());
		c.windowFocusChanged(true);
		// Regaining focus creates a second player, which plays.
		assertTrue(players.get(1).isPlaying());
		// Muted, it stays silent.
		Settings.getPrefs(c.get()).edit().putBoolean("APPLIB_MUTE", true).commit();
		c.pause().resume().windowFocusChanged(true);
		// Still two players: the muted resume and focus create none, and the second was released
		// by the pause.
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
	}
}
