/*
 * Groups the library's static helpers around one private preferences file, reached through
 * getPrefs from any Context, so every screen reads the same flags and counters. The alert buttons
 * do not buy or close anything themselves; they send broadcast intents and leave the reaction to
 * whatever receives them. Background music lives in static fields shared across screens: one
 * MediaPlayer at a time, remembered together with the sound it plays, so a new screen asking for
 * the same sound keeps it playing.
 */
package com.rennenia.applib.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.rennenia.applib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers of the library: one preferences file for every Context, the device's state, the
 * library's alerts (offline, rate us, remove ads), sharing, and the background music.
 */
public final class Settings {

	/**
	 * Every getter and setter goes through this one file name, so changing it loses every stored
	 * flag and trigger count.
	 */
	private static final String PREFS_NAME = "applib_settings";

	private static final String AD_BLOCKED_TAG = "APPLIB_AD_BLOCKED";
	private static final String PURCHASES_RESTORED_TAG = "APPLIB_PURCHASES_RESTORED";
	private static final String ANALYTICS_TAG = "APPLIB_ANALYTICS_ON";
	private static final String MUTE_TAG = "APPLIB_MUTE";
	private static final String RATED_TAG = "APPLIB_RATED";
	/**
	 * Each trigger tag gets its own counter key; tag "INTER" is stored under
	 * "APPLIB_TRIGGER_INTER".
	 */
	private static final String TRIGGER_TAG_PREFIX = "APPLIB_TRIGGER_";

	private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
	private static final String NO_LINK = "nolink";

	private static final String FINISH_REQUEST = "com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST";
	private static final String BUY_ADBLOCK = "com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK";

	/**
	 * player is the single live MediaPlayer or null, playerSoundId is the resource it was made
	 * from, and soundId is the last requested resource.
	 */
	private static MediaPlayer player;
	private static int playerSoundId;
	private static int soundId;

	private Settings() {
	}

	// ---------------------------------------------------------------- preferences

	public static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isAdBlocked(Context ctx) {
		return getPrefs(ctx).getBoolean(AD_BLOCKED_TAG, false);
	}

	public static void setAdBlocked(Context ctx, boolean blocked) {
		getPrefs(ctx).edit().putBoolean(AD_BLOCKED_TAG, blocked).commit();
	}

	public static boolean arePurchasesRestored(Context ctx) {
		return getPrefs(ctx).getBoolean(PURCHASES_RESTORED_TAG, false);
	}

	public static void setPurchasesRestored(Context ctx, boolean restored) {
		getPrefs(ctx).edit().putBoolean(PURCHASES_RESTORED_TAG, restored).commit();
	}

	public static boolean isAnalyticsOn(Context ctx, boolean defaultValue) {
		return getPrefs(ctx).getBoolean(ANALYTICS_TAG, defaultValue);
	}

	public static boolean isMute(Context ctx) {
		return getPrefs(ctx).getBoolean(MUTE_TAG, false);
	}

	/**
	 * Counts the calls with this tag; true on every count-th call (the counter then starts again).
	 */
	public static boolean countingTrigger(Context ctx, String triggerTag, int count) {
		SharedPreferences prefs = getPrefs(ctx);
		// With count 3, the first two calls store 1 and 2 and return false. The third call reaches
		// 3, returns true and stores 0. A count of 1 or less fires on every call.
		int n = prefs.getInt(TRIGGER_TAG_PREFIX + triggerTag, 0) + 1;
		boolean fire = n >= count;
		prefs.edit().putInt(TRIGGER_TAG_PREFIX + triggerTag, fire ? 0 : n).commit();
		return fire;
	}

	// ---------------------------------------------------------------- device

	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isGooglePlayServicesAvailable(Context ctx) {
		try {
			// This only checks that the Play services package is installed, not its version. A
			// missing package throws NameNotFoundException, which gives false.
			ctx.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static List<ApplicationInfo> getInstalledPackages(Context ctx, int flags) {
		List<ApplicationInfo> apps = null;
		try {
			// A RuntimeException from the package manager is swallowed, so callers get a non-null
			// list that is empty on failure.
			apps = ctx.getPackageManager().getInstalledApplications(flags);
		} catch (RuntimeException e) {
		}
		return apps != null ? apps : new ArrayList<ApplicationInfo>();
	}

	// ---------------------------------------------------------------- alerts

	public static void showAlertOffline(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.applib_dlg_offline_title)
				.setMessage(R.string.applib_dlg_offline_message)
				.setPositiveButton(R.string.applib_dlg_ok, null)
				.show();
	}

	/** The rate-us alert is due until the user has rated the app. */
	public static boolean showRateAlert(Context ctx) {
		// This stays true until the Rate button of rateUs stores the rated flag.
		return !getPrefs(ctx).getBoolean(RATED_TAG, false);
	}

	/**
	 * Asks for a rating. Rate opens the market link and marks the app rated; either button then
	 * asks the screen to finish.
	 */
	public static void rateUs(final Activity activity, final String marketLink, int appIconResId) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity)
				.setTitle(R.string.applib_dlg_rate_title)
				.setMessage(R.string.applib_dlg_rate_message)
				.setPositiveButton(R.string.applib_dlg_rate_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is stored before the market is opened, so it stays set even if
						// starting the link's activity throws.
						getPrefs(activity).edit().putBoolean(RATED_TAG, true).commit();
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink)));
						// Both buttons send the same finish request; closing the screen is left to
						// whatever receives it.
						activity.sendBroadcast(new Intent(FINISH_REQUEST));
					}
				})
				.setNegativeButton(R.string.applib_dlg_rate_later, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.sendBroadcast(new Intent(FINISH_REQUEST));
					}
				});
		// Only a positive resource id sets an icon; 0 leaves the alert without one.
		if (appIconResId > 0) {
			b.setIcon(appIconResId);
		}
		b.show();
	}

	/** Offers the ad-free purchase; Buy asks the screen to buy it. */
	public static void removeAds(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.applib_dlg_remove_ads_title)
				.setMessage(R.string.applib_dlg_remove_ads_message)
				.setPositiveButton(R.string.applib_dlg_remove_ads_buy, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.sendBroadcast(new Intent(BUY_ADBLOCK));
					}
				})
				.setNegativeButton(R.string.applib_dlg_cancel, null)
				.show();
	}

	/** Shares the app's name and each of its store links that is set. */
	public static void shareAll(Activity activity, String appName, String googlePlayLink, String samsungAppsLink,
			String appStoreLink, String windowsPhoneLink) {
		StringBuilder text = new StringBuilder(appName);
		for (String link : new String[] { googlePlayLink, samsungAppsLink, appStoreLink, windowsPhoneLink }) {
			// Null links and the NO_LINK marker are skipped. If the name is "Game" and only a
			// Google Play link is set, the shared text is "Game" with that link on the next line.
			if (link != null && !link.equals(NO_LINK)) {
				text.append('\n').append(link);
			}
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, appName);
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		activity.startActivity(Intent.createChooser(send, activity.getString(R.string.applib_dlg_share_title)));
	}

	// ---------------------------------------------------------------- background music

	public static void setSoundId(int soundResId) {
		soundId = soundResId;
	}

	/** Starts the looping music unless muted; does nothing while it already plays. */
	public static void startSoundBGIfIsON(Context ctx, int soundResId) {
		// When muted, the requested id is not stored at all, so soundId keeps the previous
		// request.
		if (isMute(ctx)) {
			return;
		}
		soundId = soundResId;
		// The same sound that is already playing is left running, so screens sharing one track do
		// not restart it.
		if (player != null && playerSoundId == soundId && player.isPlaying()) {
			return;
		}
		stopSoundBG();
		// The application context keeps the static player from holding an Activity. create returns
		// null when the resource cannot be played, which leaves player null.
		player = MediaPlayer.create(ctx.getApplicationContext(), soundId);
		if (player != null) {
			playerSoundId = soundId;
			player.setLooping(true);
			player.start();
		}
	}

	/** Stops and releases the music; safe when nothing plays. */
	public static void stopSoundBG() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
	}

}
