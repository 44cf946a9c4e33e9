/*
 * Provides a base Activity that wraps a subclass's layout in a shared container and adds startup
 * splash and dialogs, banner and interstitial ads, an ad-removal purchase, game sign-in,
 * background sound and analytics. The onCreate overloads store a local feature bitmask from the
 * subclass and read a server bitmask from preferences. Each capability runs only when its bits
 * pass isFeatureEnabled or the server-bit checks. The splash logic decides when appLibOnCreate,
 * the front dialog and checkA4UandRecom run, using one Handler whose pending callbacks onDestroy
 * removes. Subclasses call setContentView after onCreate, because content is inflated into
 * activityContent and that step starts banner setup.
 */
package com.rennenia.applib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.billing.BillingHelper;
import com.rennenia.applib.dialog.A4UDialog;
import com.rennenia.applib.fa4u.FA4UDataLoader;
import com.rennenia.applib.fa4u.FrontApp4YouDialog;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.AppsForYouConfig;
import com.rennenia.applib.logic.BillingConfig;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.ActionReport;
import com.rennenia.applib.recom.RecomUpdater;
import com.rennenia.games.basegameutils.GameHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusOneButton;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnIapBindListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.PurchaseVo;
import com.vendimob.adsdk.AdDisplay;
import com.vendimob.adsdk.SetAdSize;
import com.vendimob.adsdk.splashscreen.VendimobError;
import com.vendimob.adsdk.splashscreen.VendimobSplashScreen;
import com.vendimob.adsdk.splashscreen.VendimobSplashScreenListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BaseActivity extends Activity {
	protected static final String TAG = "Applib BaseActivity ";
	private static final String A4U_LAST_UPDATE_TIME = "a4uUptime";
	/**
	 * Default minimum gap in milliseconds between server updates in checkA4UandRecom, used when
	 * preferences hold no "UpdateDelay" value.
	 */
	private static final long DEFAULT_A4U_UPDATE_DELAY = 8640000L;
	/**
	 * Client masks handed to GameHelper through setRequestedClients; CLIENT_ALL sets the four low
	 * bits.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	public static final int CLIENT_ALL = 15;

	/**
	 * Local feature bits tested by isFeatureEnabled, which needs every bit of a mask to be set;
	 * FEATURE_REMOVE_ADS_ALERT is 0x0C, so testing it is true only when both 0x04 (FEATURE_IAP)
	 * and 0x08 are on.
	 */
	protected final static int FEATURE_GOOGLE_PLUS = 0x02;
	protected final static int FEATURE_IAP = 0x04;
	protected final static int FEATURE_RATE_US_ALERT = 0x10;
	protected final static int FEATURE_REMOVE_ADS_ALERT = 0x0C;
	protected final static int FEATURE_A4U_ALERT = 0x20;
	protected final static int FEATURE_INIT_ADBANNER = 0x01;
	protected final static int FEATURE_SERVER_UPDATE_A4U = 0x40;
	protected final static int FEATURE_AUTOMATIC_RECOM = 0x80;
	protected final static int FEATURE_SHOW_EXA_SPLASH = 0x100;
	protected final static int FEATURE_FRONT_A4U_ALERT = 0x200;
	/**
	 * Every bit set except 0x80, so passing this mask leaves FEATURE_AUTOMATIC_RECOM off.
	 */
	protected final static int FEATURE_ALL_FEATURES_ENABLED = 0xFFFFFF7F;

	/**
	 * Counter key passed to Settings.countingTrigger by the interstitial overloads that take no
	 * tag.
	 */
	private static final String INTERSTITIAL_TAG = "APPLIB_INTERSTITIAL_TRIGGER";

	/**
	 * Server bits, read from preference "Feat" into server_features; most checks pair one of these
	 * with a local feature bit, so both must be on.
	 */
	protected final static int SERVER_SETTING_FEATURE_AUTO_RECOM = 0x01;
	protected final static int SERVER_SETTING_FEATURE_A4U = 0x02;
	protected final static int SERVER_SETTING_FEATURE_FA4U = 0x04;
	protected final static int SERVER_SETTING_FEATURE_SPLASH = 0x08;
	protected final static int SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT = 0x10;
	protected final static int SERVER_SETTING_FEATURE_RATE_US_ALERT = 0x20;

	protected boolean debug;

	private ImageView exa;
	/**
	 * Vendimob banner size, computed once by getVMAdSize and then reused.
	 */
	private SetAdSize VMBanneSize;
	/**
	 * Registered in appLibOnCreate and unregistered in onDestroy; stays null if appLibOnCreate
	 * never ran.
	 */
	private BaseActivityReceiver receiver;
	private BillingHelper billing_helper;
	/**
	 * Progress dialog shown while the Google Play billing helper asks for a synchronous
	 * connection.
	 */
	private ProgressDialog pDialog;
	/**
	 * Optional subclass listener that receives every AdMob banner event, plus a failure callback
	 * when the banner is skipped offline.
	 */
	private AdListener adListener;

	/**
	 * Set by the AdMob banner callbacks; decides what a tap on the fallback image does.
	 */
	private boolean ads_loaded;
	/**
	 * Interstitial timeout in milliseconds, overwritten by each interstitial request and read by
	 * that request's load callbacks.
	 */
	private long def_timeout = 10000; // 10 SEC
	private long ads_start_time = 0;

	/**
	 * When true, onPause, onStop and onDestroy stop background sound; actions that open dialogs or
	 * other screens set it to false so music keeps playing, and later lifecycle steps reset it to
	 * true.
	 */
	protected boolean stop_sound = true;
	/**
	 * False while the splash runs, so onBackPressed ignores presses until the content becomes
	 * visible.
	 */
	protected boolean back_enabled = true;
	protected boolean has_focus = true;
	/**
	 * One-shot flag that onPostResume consumes to run checkA4UandRecom once.
	 */
	protected boolean a4u_on_post_resume = false;

	private AppLibTracker tracker;

	private int default_server_features;
	private int features = FEATURE_INIT_ADBANNER;
	private SharedPreferences prefs;
	/**
	 * Set once an interstitial attempt ends by showing, failing or timing out, so the timeout
	 * runnable does not report a failure for an attempt that already ended.
	 */
	protected boolean interstitial_done = false;

	private InterstitialAd interstitial;
	/**
	 * Full-screen loader dialog created by showLoader and cleared by hideLoader.
	 */
	private Dialog pdialog;
	private VendimobSplashScreen vendimobSplashScreen;
	/**
	 * Created in onCreate; all delayed splash steps go through it so that onDestroy can cancel
	 * them together.
	 */
	private Handler handler;

	/**
	 * Main entry for subclasses: stores both masks, reads server bits, then builds the splash
	 * container. A launcher start with the splash enabled animates the splash, delays
	 * appLibOnCreate by 600 ms (front dialog) or 300 ms, and reveals the content at 3700 ms. Other
	 * starts show the content at once. Example: with splash and front dialog both on, the dialog
	 * data loads at 600 ms, the dialog is shown at 3000 ms, and the content is visible with back
	 * enabled at 3700 ms.
	 */
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState, int enabled_features, int clients, int server_features_default) {
		super.onCreate(savedInstanceState);
		back_enabled = false;
		features = enabled_features;
		default_server_features = server_features_default;
		handler = new Handler();
		// Must come before the splash decisions, because isSplashScreenEnabled and
		// isFA4UOnStartupEnabled test server_features.
		server_features = getPrefs().getInt("Feat", default_server_features);

		setRequestedClients(clients);
		config = AppLibConfig.getInstance(getApplicationContext());

		// Calls the superclass directly, because this class's setContentView overloads inflate
		// into activityContent, which is looked up only after this layout exists.
		super.setContentView(R.layout.splash_exa);
		activityContent = findViewById(R.id.applib_activity_content);
		// Only a start with the launcher category can get the splash sequence; any other start
		// shows the content at once and defers the check to onPostResume.
		if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
			if (isSplashScreenEnabled()) {
				if (isFA4UOnStartupEnabled()) {
					AlphaAnimation anim1 = new AlphaAnimation(0f, 1f);
					anim1.setDuration(300);
					anim1.setFillAfter(true);
					findViewById(R.id.splash_image).startAnimation(anim1);
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Loads dialog data without forcing display; the 3000 ms call to
							// showFrontApps4YouDialog shows whatever has loaded by then, or just
							// reveals the content if nothing has.
							loadFrontApps4YouDialog(false);
							appLibOnCreate();
						}
					}, 600);
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							showFrontApps4YouDialog();
						}
					}, 3000);
				} else {
					AnimationSet anim1 = (AnimationSet) AnimationUtils.loadAnimation(getApplicationContext(),
							R.anim.splash_animation);
					anim1.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// With no front dialog, the update and recommendation check runs once
							// the splash animation ends.
							checkA4UandRecom();
						}
					});
					findViewById(R.id.splash_image).startAnimation(anim1);
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							appLibOnCreate();
						}
					}, 300);
				}
				// A fixed 3700 ms reveal covers both splash branches; back presses are ignored
				// until it runs.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						activityContent.setVisibility(View.VISIBLE);
						back_enabled = true;
					}
				}, 3700);
			} else {
				// Without the splash, the front dialog is shown as soon as its data loads;
				// otherwise the check waits for onPostResume.
				if (isFA4UOnStartupEnabled()) {
					loadFrontApps4YouDialog(true);
				} else {
					a4u_on_post_resume = true;
				}
				activityContent.setVisibility(View.VISIBLE);
				appLibOnCreate();
				back_enabled = true;
			}
		} else {
			activityContent.setVisibility(View.VISIBLE);
			appLibOnCreate();
			back_enabled = true;
			a4u_on_post_resume = true;
		}
	}

	/**
	 * Colors the shared container from the splash_exa layout that holds both the splash and the
	 * subclass content.
	 */
	@SuppressWarnings("deprecation")
	protected void setContainerBackground(int color) {
		findViewById(R.id.applib_main_container).setBackgroundColor(color);
	}

	/**
	 * Passes the current default_server_features, which is 0 on a fresh instance, so server
	 * features default to all off until "Feat" is stored.
	 */
	protected void onCreate(Bundle savedInstanceState, int enebled_features, int clients) {
		onCreate(savedInstanceState, enebled_features, clients, default_server_features);
	}

	/**
	 * Deferred setup, run after the splash delay or immediately: stores the sound ID, sets up
	 * GameHelper for activities that implement its listener, initializes billing and registers the
	 * broadcast receiver. Each run registers a new receiver, and onDestroy unregisters only the
	 * latest one.
	 */
	private void appLibOnCreate() {
		if (this instanceof IBackgroundSoundActivity) {
			Settings.setSoundId(((IBackgroundSoundActivity) this).getBackgroundSoundID());
		}
		stop_sound = true;
		if (this instanceof GameHelper.GameHelperListener) {
			if (mGameHelper == null)
				getGameHelper();

			// Connects on start only if the last onStop recorded a signed-in state under
			// "GooglePlusLoggedIN".
			mGameHelper.setConnectOnStart(getSharedPreferences("APPLIB_PREFS", MODE_PRIVATE).getBoolean("GooglePlusLoggedIN",
					false));

			mGameHelper.setup((GameHelper.GameHelperListener) this);
		}

		if (isFeatureEnabled(FEATURE_IAP)) {
			initBilling();
		}

		// BaseActivityReceiver maps these three actions to finish, buyAdblock and finish.
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST");
		filter.addAction("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK");
		filter.addAction("com.rennenia.applib.activity.AlertActivity.A4UCLOSING");

		receiver = new BaseActivityReceiver();
		registerReceiver(receiver, filter);
	}

	protected void onCreate(Bundle savedInstanceState, int enebled_features) {
		onCreate(savedInstanceState, enebled_features, CLIENT_GAMES);
	}

	/**
	 * Plain Activity entry: banner feature only, games client only.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, FEATURE_INIT_ADBANNER, CLIENT_GAMES);
	}

	/**
	 * Container inside splash_exa that receives subclass layouts; it stays hidden until the splash
	 * timing makes it visible.
	 */
	private View activityContent;

	/**
	 * Inflates the subclass layout into activityContent instead of replacing the window, which
	 * keeps the splash and ad views around it, then runs the banner setup.
	 */
	@Override
	public void setContentView(int layoutResID) {
		ViewGroup cont = (ViewGroup) activityContent;
		getLayoutInflater().inflate(layoutResID, cont, true);
		onPostSetContentView();
	}

	@Override
	public void setContentView(View view) {
		((ViewGroup) activityContent).addView(view);
		onPostSetContentView();
	}

	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
		((ViewGroup) activityContent).addView(view, params);
		onPostSetContentView();
	}

	/**
	 * Banner setup must follow setContentView because it looks up ad views in the combined layout.
	 * Offline, it reports failure code 8960 to the subclass listener and hides or shows the
	 * fallback image instead of requesting an ad.
	 */
	protected void onPostSetContentView() {
		if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
			if (isOnline()) {
				initAdBanner();
			} else {
				if (adListener != null) {
					adListener.onAdFailedToLoad(8960);
				}

				exa = (ImageView) findViewById(R.id.ad_image_exa);
				if (isAdBlocked() || hideBannerOffline())
					exa.setVisibility(View.GONE);
				else if (getAppType() > 0) {
					exa.setImageResource(getBannerResID());
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		stop_sound = true;
		super.onRestart();
	}

	/**
	 * Binds billing on each start (onStop unbinds it), starts GameHelper and analytics, and reads
	 * the server bits again so a "Feat" value written since onCreate takes effect.
	 */
	@Override
	protected void onStart() {
		if (isFeatureEnabled(FEATURE_IAP)) {
			bindBillingService();
		}
		if (mGameHelper != null)
			mGameHelper.onStart(this);

		stop_sound = true;
		if (Settings.isAnalyticsOn(this, true)) {
			tracker = AppLibTracker.getInstance(this);
			tracker.activityStart(this);
		}
		super.onStart();
		server_features = getPrefs().getInt("Feat", default_server_features);

		// An ActionReport is sent on every start while auto recommendations are enabled and the
		// device is online.
		if (isAutoRecomEnabled() && isOnline()) {
			new ActionReport(this).send();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFeatureEnabled(FEATURE_GOOGLE_PLUS)) {
			// run() is called directly rather than start(), so the Handler is created on the
			// calling thread and the search runs there 1000 ms later.
			new Thread(new Runnable() {

				@Override
				public void run() {

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (!searchForGooglePlus(getWindow().getDecorView(), Settings
									.isGooglePlayServicesAvailable(BaseActivity.this))) {
								AppLibConfig.logWarn("Google PlusOneButton not found in layout");
							}

						}
					}, 1000);

				}
			}).run();
		}
		if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
			onResumeForBanner();
		}
		// Sound restarts here only if the window has focus; otherwise onWindowFocusChanged
		// restarts it when focus returns.
		if (has_focus && !Settings.isMute(this)) {
			if (this instanceof IBackgroundSoundActivity) {
				Settings.startSoundBGIfIsON(this, ((IBackgroundSoundActivity) this).getBackgroundSoundID());
			}
		}
		// Reset so the next pause stops sound unless some action clears the flag again.
		stop_sound = true;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (a4u_on_post_resume) {
			a4u_on_post_resume = false;
			checkA4UandRecom();
		}
	}

	/**
	 * Loaded in onCreate. The getters below fall back to resource or literal defaults while it is
	 * null, except getBillingConfig and getAppsForYouConfig, which need it set.
	 */
	private AppLibConfig config;
	protected GameHelper mGameHelper;
	protected boolean showRemoveAds = false;
	/**
	 * Created by initSamsungAppsBilling, which runs only for app type 1.
	 */
	private SamsungIapHelper mIapHelper = null;

	/**
	 * Depth-first search of the view tree for a RelativeLayout with id googleplusonehelperlayout;
	 * returns true if at least one is found. Without Play services, it shows a plain button that
	 * opens getDummyGooglePlusViewLink or the offline alert. With them, it reuses a PlusOneButton
	 * at child index 1 or appends a new one, then initializes it on the UI thread.
	 */
	protected boolean searchForGooglePlus(View view, boolean google_play_services_available) {
		boolean out = false;
		if (view.getId() == R.id.googleplusonehelperlayout && view instanceof RelativeLayout) {
			RelativeLayout rl = (RelativeLayout) view;
			if (!google_play_services_available) {
				Button plus = (Button) view.findViewById(R.id.plusOne);
				plus.setVisibility(View.VISIBLE);
				if (isOnline()) {
					plus.setBackgroundResource(R.drawable.plus_one_normal);
				} else {
					plus.setBackgroundResource(R.drawable.plus_one_gray);
				}

				plus.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isOnline()) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getDummyGooglePlusViewLink()));
							startActivity(browserIntent);
						} else {
							showAlertOffline();
						}
					}
				});

			} else {
				PlusOneButton plus;
				if (rl.getChildCount() > 1 && rl.getChildAt(1) instanceof PlusOneButton) {
					plus = (PlusOneButton) rl.getChildAt(1);

				} else {
					plus = new PlusOneButton(this);
					rl.addView(plus);
				}
				if (plus != null) {
					runOnUiThread(new InitGooglePlus(plus));
				}
			}
			out = true;
		} else if (view instanceof ViewGroup) {
			ViewGroup gr = (ViewGroup) view;
			int cnt = gr.getChildCount();
			for (int i = 0; i < cnt; i++) {
				// The search continues after a match, so every helper layout in the tree is set
				// up.
				if (searchForGooglePlus(gr.getChildAt(i), google_play_services_available))
					out = true;
			}
		}
		return out;
	}

	protected String getDummyGooglePlusViewLink() {
		return getString(R.string.applib_exa_gplink);
	}

	/**
	 * Pauses an AdMob banner (a Vendimob banner is refreshed instead), then stops sound unless an
	 * action cleared stop_sound.
	 */
	@Override
	protected void onPause() {
		if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
			onPauseForBanner();
		}

		if (stop_sound) {
			Settings.stopSoundBG();
			logDebug("onStop - Sound");
		}
		super.onPause();
	}

	/**
	 * Unbinds billing and saves the sign-in state that the next appLibOnCreate uses to decide
	 * whether GameHelper connects on start.
	 */
	@Override
	protected void onStop() {
		if (isFeatureEnabled(FEATURE_IAP)) {
			unbindBillingService();
		}
		if (stop_sound) {
			Settings.stopSoundBG();
			logDebug("onStop - Sound");
		}
		if (mGameHelper != null) {
			SharedPreferences.Editor edit = getSharedPreferences("APPLIB_PREFS", MODE_PRIVATE).edit();
			edit.putBoolean("GooglePlusLoggedIN", mGameHelper.isSignedIn());
			edit.apply();
			mGameHelper.onStop();
		}

		// tracker is set only if analytics was on at some start, so this event is sent only when
		// analytics has since been turned off.
		if (tracker != null && !Settings.isAnalyticsOn(this, true)) {
			tracker.send("ui_action", "AnalyticsOFF", "TurnedOFF", 0L);
		}

		super.onStop();
	}

	/**
	 * Removes every pending splash callback first, so none runs against a destroyed activity; the
	 * receiver is null if the splash delay never reached appLibOnCreate.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		if (receiver != null)
			unregisterReceiver(receiver);
		if (stop_sound)
			Settings.stopSoundBG();
		if (vendimobSplashScreen != null)
			vendimobSplashScreen.close();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		has_focus = hasFocus;
		if (has_focus && !Settings.isMute(this)) {
			if (this instanceof IBackgroundSoundActivity) {
				Settings.startSoundBGIfIsON(getApplicationContext(), ((IBackgroundSoundActivity) this)
						.getBackgroundSoundID());
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Forwards results to GameHelper, and to the Google Play billing helper only for app type 0;
	 * results with null data are not passed to billing.
	 */
	@Override
	protected void onActivityResult(int request, int response, Intent data) {
		super.onActivityResult(request, response, data);
		if (mGameHelper != null)
			mGameHelper.onActivityResult(request, response, data);
		if (getAppType() == 0) {
			if (billing_helper != null && data != null) {
				billing_helper.handleActivityResult(request, response, data);
			}
		}
	}

	/**
	 * Ignored while back_enabled is false. Otherwise the rate-us alert comes first when it is
	 * allowed, then the A4U dialog whose close button finishes the activity, and otherwise the
	 * default back action.
	 */
	@Override
	public void onBackPressed() {
		if (back_enabled) {
			if (isRateUsAlertEnabled() && Settings.showRateAlert(getApplicationContext())) {
				// Keeps music playing while the rating alert is up.
				stop_sound = false;
				Settings.rateUs(this, getMarketLink(), getAppIconID());
			} else if (isA4UOnStartupEnabled()) {
				new A4UDialog(this) {
					@Override
					public void onCloseButton() {
						BaseActivity.this.finish();
					}
				}.show();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Returns whether the alert was shown; only the server bit is checked, not a local feature
	 * bit.
	 */
	protected boolean showRemoveAdsAlert() {
		if (isRemoveAdsAlertEnabled()) {
			stop_sound = false;
			Settings.removeAds(this);
			return true;
		}

		return false;
	}

	/**
	 * Dialog produced by FA4UDataLoader; null when offline, before loading finishes, or after it
	 * has been shown.
	 */
	private FrontApp4YouDialog fa4udialog = null;

	/**
	 * Loads the front dialog data asynchronously; when the loader reports the dialog ready for
	 * display it is shown at once, otherwise it waits in fa4udialog for showFrontApps4YouDialog.
	 */
	private void loadFrontApps4YouDialog(final boolean display) {
		if (isOnline()) {
			new FA4UDataLoader(this, display) {

				@Override
				public void onDialogLoaded(FrontApp4YouDialog dialog, boolean dialogReadyForDisplay) {
					fa4udialog = dialog;
					if (dialogReadyForDisplay) {
						showFrontApps4YouDialog();
					}
				}
			}.execute();
		} else {
			fa4udialog = null;
		}
	}

	/**
	 * If the dialog has loaded, shows it and runs checkA4UandRecom when it is dismissed; otherwise
	 * reveals the content, hides the splash image and runs the check at once.
	 */
	private void showFrontApps4YouDialog() {
		if (fa4udialog != null) {
			fa4udialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					View v = findViewById(R.id.splash_image);
					if (v != null) {
						v.clearAnimation();
						v.setVisibility(View.GONE);
						checkA4UandRecom();
					}
				}
			});
			if (!isFinishing()) {
				fa4udialog.show();
				// Cleared after showing, so a later call takes the else branch and only reveals
				// the content.
				fa4udialog = null;
			}
			View v = findViewById(R.id.splash_image);
			if (v != null) {
				v.clearAnimation();
				((ImageView) v).setImageDrawable(null);
			}
		} else {
			activityContent.setVisibility(View.VISIBLE);
			View v = findViewById(R.id.splash_image);
			if (v != null) {
				v.clearAnimation();
				v.setVisibility(View.GONE);
			}
			checkA4UandRecom();
		}
	}

	/**
	 * After 500 ms, starts the A4U server update when the feature is on, the app type is below 2,
	 * the device is online and more than "UpdateDelay" ms have passed since the stored time. It
	 * then starts recommendation generation when that is due. Example: last update 9,000,000 ms
	 * ago with the default 8,640,000 means the update starts and the stored time is reset to now.
	 */
	private void checkA4UandRecom() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isFeatureEnabled(FEATURE_SERVER_UPDATE_A4U)) {
					if (getAppType() < 2) {
						long lastUp = Settings.getPrefs(BaseActivity.this).getLong(A4U_LAST_UPDATE_TIME, 0);

						long diff = System.currentTimeMillis() - lastUp;
						if (diff > getPrefs().getLong("UpdateDelay", DEFAULT_A4U_UPDATE_DELAY)) {
							if (isOnline()) {
								updateA4U();
								// The time is stored only when the device is online here, so an
								// offline attempt is retried on the next check.
								SharedPreferences.Editor e = Settings.getPrefs(BaseActivity.this).edit();
								e.putLong(A4U_LAST_UPDATE_TIME, System.currentTimeMillis());
								e.apply();
							}
						}

					}
				}
				if (isAutoRecomEnabled() && isOnline()) {
					if (shouldGenerateRecom()) {
						generateRecom();
					}
				}
			}
		}, 500);
	}

	/**
	 * Starts A4UDownloader with the app type as extra "APP_TYPE"; returns false and starts nothing
	 * when offline.
	 */
	protected boolean updateA4U() {
		if (Settings.isOnline(BaseActivity.this)) {
			startService(new Intent(BaseActivity.this, A4UDownloader.class).putExtra("APP_TYPE", getAppType()));
			return true;
		}
		return false;
	}

	/**
	 * Needs both the local and the server bit: features with 0x80 and server bits with 0x01 give
	 * true; server bits 0 give false.
	 */
	protected final boolean isAutoRecomEnabled() {
		return isFeatureEnabled(FEATURE_AUTOMATIC_RECOM) && (server_features & SERVER_SETTING_FEATURE_AUTO_RECOM) == SERVER_SETTING_FEATURE_AUTO_RECOM;
	}

	protected final boolean isSplashScreenEnabled() {
		return isFeatureEnabled(FEATURE_SHOW_EXA_SPLASH) && (server_features & SERVER_SETTING_FEATURE_SPLASH) == SERVER_SETTING_FEATURE_SPLASH;
	}

	private final boolean isFA4UOnStartupEnabled() {
		return isFeatureEnabled(FEATURE_FRONT_A4U_ALERT) && isFA4UEnabled();
	}

	private int server_features;

	private final boolean isFA4UEnabled() {
		return (server_features & SERVER_SETTING_FEATURE_FA4U) == SERVER_SETTING_FEATURE_FA4U;
	}

	private final boolean isA4UOnStartupEnabled() {
		return isFeatureEnabled(FEATURE_A4U_ALERT) && isA4UEnabled();
	}

	protected final boolean isA4UEnabled() {
		return (server_features & SERVER_SETTING_FEATURE_A4U) == SERVER_SETTING_FEATURE_A4U;
	}

	protected final boolean isRemoveAdsAlertEnabled() {
		return (server_features & SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT) == SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT;
	}

	protected final boolean isRateUsAlertEnabled() {
		return isFeatureEnabled(FEATURE_RATE_US_ALERT) && (server_features & SERVER_SETTING_FEATURE_RATE_US_ALERT) == SERVER_SETTING_FEATURE_RATE_US_ALERT;
	}

	/**
	 * Changes affect only later checks; the splash decisions in onCreate have already run.
	 */
	protected void enableFeature(int feature) {
		features |= feature;
	}

	protected void disableFeature(int feature) {
		features &= ~feature;
	}

	/**
	 * True only when every bit of the mask is set: features 0x03 tested with 0x02 gives true,
	 * tested with 0x0C gives false.
	 */
	protected boolean isFeatureEnabled(int feature) {
		return (features & feature) == feature;
	}

	/**
	 * 0 selects Google Play billing and 1 Samsung billing; values of 2 or more skip billing and
	 * the A4U update.
	 */
	protected byte getAppType() {
		return config == null ? (byte) 0 : config.getAppType();
	}

	protected boolean hideBannerOffline() {
		return false;
	}

	protected int getAppIconID() {
		return config == null ? R.drawable.ic_launcher : config.getAppIconID();
	}

	protected int getBannerResID() {
		return config == null ? R.drawable.banner : config.getBannerResID();
	}

	/**
	 * The fallback provider tag "AM" is anything other than "VM", so the AdMob path is used.
	 */
	protected AdProvider getBannerProvider() {
		return config == null ? new AdProvider("AM", "BN", "0", def_timeout) : config.getBannerProvider();
	}

	protected AdProvider getInterstitialProvider() {
		return config == null ? new AdProvider("AM", "IN", "0", def_timeout) : config.getInterstitialProvider();
	}

	protected String getMarketUri() {
		return config == null ? getString(R.string.applib_exa_marketlink) : config.getMarketUri();
	}

	protected String appName() {
		return config == null ? "SampleApps" : config.appName();
	}

	protected String getGooglePlayLink() {
		return config == null ? "nolink" : config.getGooglePlayLink();
	}

	protected String getSamsungAppsLink() {
		return config == null ? "nolink" : config.getSamsungAppsLink();
	}

	protected String getWindowsPhoneLink() {
		return config == null ? "nolink" : config.getWindowsPhoneLink();
	}

	protected String getAppStoreLink() {
		return config == null ? "nolink" : config.getAppStoreLink();
	}

	protected String getGooglePlusLink() {
		return config == null ? getString(R.string.applib_exa_gplink) : config.getGooglePlusLink();
	}

	protected String getMarketLink() {
		return config == null ? getString(R.string.applib_exa_marketlink) : config.getMarketLink();
	}

	/**
	 * Empty IDs make purchaseSamsung skip the payment.
	 */
	protected String getSamsungAdblockGroupID() {
		return config == null ? "" : config.getSamsungAdblockGroupID();
	}

	protected String getSamsungAdblockItemID() {
		return config == null ? "" : config.getSamsungAdblockItemID();
	}

	public BillingConfig getBillingConfig() {
		return config.getBillingConfig();
	}

	protected AppsForYouConfig getAppsForYouConfig() {
		return config.getAppsForYouConfig();
	}

	protected void setDebug(boolean debug) {
		this.debug = debug;
		if (config != null)
			config.setDebug(debug);
	}

	protected boolean isSamsungApp() {
		return config != null ? config.isSamsungApp() : false;
	}

	protected boolean isAmazonApp() {
		return config != null ? config.isAmazonApp() : false;
	}

	protected void logDebug(String msg) {
		if (debug) {
			Log.d(TAG, msg);
		}
	}

	protected static void logWarn(String msg) {
		Log.w(TAG, "AppLib Warning: " + msg);
	}

	/**
	 * Called from appLibOnCreate only when FEATURE_IAP is enabled.
	 */
	protected void initBilling() {
		switch (getAppType()) {
		case 0:
			initGooglePlayBilling();
			break;
		case 1:
			initSamsungAppsBilling();
			break;
		default:
			break;
		}
	}

	/**
	 * Binds only when online, so an offline start leaves billing unbound until a later onStart;
	 * unbinding happens regardless.
	 */
	protected void bindBillingService() {
		if (isOnline()) {
			switch (getAppType()) {
			case 0:
				bindGooglePlayIAP();
				break;
			case 1:
				bindSamsungIAP();
				break;
			default:
				break;
			}
		}
	}

	protected void unbindBillingService() {
		switch (getAppType()) {
		case 0:
			unbindGooglePlayIAP();
			break;
		case 1:
			unbindSamsungIAP();
			break;
		default:
			break;
		}
	}

	/**
	 * Offline gives the offline alert; an existing ad-block purchase gives an informational
	 * dialog; otherwise the store-specific purchase starts. Reached directly or through the
	 * BUY_ADBLOCK broadcast.
	 */
	protected void buyAdblock() {
		if (!isOnline())
			showAlertOffline();
		else if (Settings.isAdBlocked(this.getApplicationContext())) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.applib_billing_already_purchased_title);
			alertDialog.setMessage(getResources().getString(R.string.applib_billing_already_purchased_message));
			alertDialog.show();
		} else {
			switch (getAppType()) {
			case 0:
				purchaseGoogle();
				break;
			case 1:
				purchaseSamsung();
				break;
			default:
				break;
			}

		}
	}

	/**
	 * A synchronous connection request shows a non-cancelable progress dialog and binds, or
	 * cancels the dialog and shows the offline alert; finishing the connection dismisses it. A
	 * purchase-state change for the ad-block SKU stores the flag and rebuilds the banner.
	 */
	private void initGooglePlayBilling() {
		billing_helper = new BillingHelper(this, getBillingConfig(), new BillingHelper.BillingListener() {

			@Override
			public void onRequestSynchronousConnection() {
				pDialog = new ProgressDialog(BaseActivity.this);
				pDialog.setMessage(getString(R.string.applib_alert_connecting_title));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
				if (isOnline())
					billing_helper.bindService();
				else {
					pDialog.cancel();
					showAlertOffline();
				}
			}

			@Override
			public void onPurchaseStateChange(String sku, boolean isPurchased) {
				if (sku.equals(getBillingConfig().getAdBlockSKU())) {
					Settings.setAdBlocked(getApplicationContext(), isPurchased);
					initAdBanner();
				}
			}

			@Override
			public void onFinishSynchronousConnection(boolean isOK) {
				if (pDialog != null)
					pDialog.dismiss();
			}
		});
	}

	private void bindGooglePlayIAP() {
		if (billing_helper != null) {
			billing_helper.bindService();
		}
	}

	private void unbindGooglePlayIAP() {
		if (billing_helper != null) {
			billing_helper.unbindService();
		}
	}

	private void purchaseGoogle() {
		if (billing_helper != null) {
			billing_helper.flagEndAsync();
			billing_helper.launchPurchaseFlow();
		}
	}

	private void initSamsungAppsBilling() {
		mIapHelper = SamsungIapHelper.getInstance(this, 0);
	}

	/**
	 * After binding, restores an earlier ad-block purchase: queries inbox items 1 to 15 of the
	 * configured group from a fixed start date to today, and marks ads blocked if any item matches
	 * the configured item ID. The restored flag is set only on error code 0, so a failed query is
	 * retried on the next bind.
	 */
	private void bindSamsungIAP() {
		if (mIapHelper != null) {
			mIapHelper.bindIapService(new OnIapBindListener() {
				@Override
				public void onBindIapFinished(int result) {
					if (!Settings.arePurchasesRestored(getApplicationContext())) {
						String START_DATE = "20130101";

						String GROUP_ID = getSamsungAdblockGroupID();

						Date d = new Date();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
						String today = sdf.format(d);

						mIapHelper.getItemInboxList(GROUP_ID, 1, 15, START_DATE, today, new OnGetInboxListener() {
							@Override
							public void onGetItemInbox(ErrorVo _errorVO, ArrayList<InboxVo> _inboxList) {
								String ITEM_ID = getSamsungAdblockItemID();
								if (_errorVO.getErrorCode() == 0) {
									for (InboxVo vo : _inboxList) {
										if (vo.getItemId().equals(ITEM_ID)) {
											Settings.setAdBlocked(getApplicationContext(), true);
											initAdBanner();
										}
									}
									Settings.setPurchasesRestored(getApplicationContext(), true);
								}
							}
						});
					}
				}
			});
		}
	}

	private void unbindSamsungIAP() {
		if (mIapHelper != null) {
			mIapHelper.dispose();
		}
	}

	/**
	 * Payment starts only if both IDs are non-empty; error code 0 sets the ad-block flag and
	 * rebuilds the banner.
	 */
	private void purchaseSamsung() {
		if (mIapHelper != null) {
			String GROUP_ID = getSamsungAdblockGroupID();
			String ITEM_ID = getSamsungAdblockItemID();
			Log.d("DUMP", "buying: \n" + " groupID:" + GROUP_ID + " \n" + "ItemID:" + ITEM_ID);
			if (!GROUP_ID.equals("") && !ITEM_ID.equals(""))
				mIapHelper.startPayment(GROUP_ID, ITEM_ID, true, new OnPaymentListener() {

					@Override
					public void onPayment(ErrorVo _errorVO, PurchaseVo _purchaseVO) {
						if (_errorVO.getErrorCode() == 0) {
							Settings.setAdBlocked(getApplicationContext(), true);
							initAdBanner();
						}
					}
				});
		}
	}

	/**
	 * Must run before getGameHelper creates the helper, since the mask is read only at creation;
	 * onCreate calls it first.
	 */
	protected void setRequestedClients(int clients) {
		mRequestedClients = clients;
	}

	/**
	 * Creates the helper once, on first call, with the requested clients and the current debug
	 * flag; returns null for activities that do not implement the listener.
	 */
	public GameHelper getGameHelper() {
		if (!(this instanceof GameHelper.GameHelperListener)) {
			logWarn("This Class is not implementing GameHelperListener the method getGameHelper will always return null");
			return null;
		}

		if (this.mGameHelper == null) {
			mGameHelper = new GameHelper(this, mRequestedClients);
			mGameHelper.enableDebugLog(debug);
		}

		return mGameHelper;
	}

	protected int mRequestedClients = CLIENT_GAMES;

	protected GoogleApiClient getApiClient() {
		return mGameHelper == null ? null : mGameHelper.getApiClient();
	}

	protected boolean isSignedIn() {
		return mGameHelper == null ? false : mGameHelper.isSignedIn();
	}

	protected void beginUserInitiatedSignIn() {
		if (mGameHelper != null)
			mGameHelper.beginUserInitiatedSignIn();
	}

	protected void signOut() {
		if (mGameHelper != null)
			mGameHelper.signOut();
	}

	/**
	 * Does nothing when no GameHelper exists.
	 */
	protected void showAlert(String message) {

		if (mGameHelper != null)
			mGameHelper.makeSimpleDialog(message).show();
	}

	protected void showAlert(String title, String message) {
		logDebug(title + " " + message);
		if (mGameHelper != null)
			mGameHelper.makeSimpleDialog(title, message).show();
	}

	/**
	 * Initializes a PlusOneButton with the configured link and request code 0; searchForGooglePlus
	 * posts it through runOnUiThread.
	 */
	protected class InitGooglePlus implements Runnable {
		PlusOneButton plus;

		public InitGooglePlus(PlusOneButton plus) {
			super();
			this.plus = plus;
		}

		@Override
		public void run() {
			if (plus != null)
				plus.initialize(getGooglePlusLink(), 0);
		}

	}

	protected void enableDebugLog(boolean enabled) {
		debug = enabled;
		if (mGameHelper != null)
			mGameHelper.enableDebugLog(enabled);
	}

	/**
	 * @deprecated Use {@link #enableDebugLog(boolean)} instead
	 */
	@Deprecated
	protected void enableDebugLog(boolean enabled, String tag) {
		Log.w(TAG, "BaseGameActivity.enabledDebugLog(bool,String) is deprecated. Use enableDebugLog(boolean)");
		enableDebugLog(enabled);
	}

	protected String getInvitationId() {
		return mGameHelper == null ? "" : mGameHelper.getInvitationId();
	}

	protected void reconnectClient() {
		if (mGameHelper != null) {
			mGameHelper.reconnectClient();
		}
	}

	protected boolean hasSignInError() {
		return mGameHelper == null ? false : mGameHelper.hasSignInError();
	}

	protected GameHelper.SignInFailureReason getSignInError() {
		return mGameHelper == null ? null : mGameHelper.getSignInError();
	}

	/**
	 * Example: last generation 90,000,000 ms ago against the default 86,400,000 gives true. A
	 * missing timestamp reads as 0, so the first check passes.
	 */
	private boolean shouldGenerateRecom() {
		if (isAutoRecomEnabled()) {
			long now = System.currentTimeMillis();
			long last_generation = getPrefs().getLong("LAST_RECOM_GENERATION", 0);
			long delay = now - last_generation;

			return delay > getAutoRecomTimeut();
		}
		return false;
	}

	/**
	 * 86,400,000 ms (24 hours) unless "AutoRecomTimeout" is stored.
	 */
	private long getAutoRecomTimeut() {
		return getPrefs().getLong("AutoRecomTimeout", 86400000L);
	}

	/**
	 * Stores the time with commit before starting RecomUpdater, so the next shouldGenerateRecom
	 * sees it at once.
	 */
	private void generateRecom() {
		getPrefs().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
		startService(new Intent(this, RecomUpdater.class));
	}

	/**
	 * Caches the Settings preferences on first use.
	 */
	protected SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = Settings.getPrefs(getApplicationContext());
		}
		return prefs;
	}

	/**
	 * FINISH_REQUEST and A4UCLOSING both finish the activity; BUY_ADBLOCK starts the purchase; it
	 * is registered only for these three actions.
	 */
	public class BaseActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST"))
				finish();
			else if (intent.getAction().equals("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK"))
				buyAdblock();
			else if (intent.getAction().equals("com.rennenia.applib.activity.AlertActivity.A4UCLOSING"))
				finish();
		}
	}

	/**
	 * Rebuilds the banner for the current provider and is called after setContentView and after
	 * every purchase change. When ads are blocked, it removes the banner and hides the fallback
	 * image.
	 */
	private void initAdBanner() {
		if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_view_layout);
			exa = (ImageView) findViewById(R.id.ad_image_exa);
			if (!isAdBlocked()) {
				AdProvider prov = getBannerProvider();
				if (rl != null) {
					// Example: provider "VM" with an AdView present clears the container and adds
					// a Vendimob banner; "VM" with an AdDisplay already present leaves it as it
					// is.
					if (prov.prov.equals("VM")) {
						if (rl.getChildCount() > 0) {
							if (rl.getChildAt(0) instanceof AdView) {
								rl.removeAllViews();
								addVendimobBanner(rl, prov.pubid);
							}
						} else
							addVendimobBanner(rl, prov.pubid);
					} else {
						if (rl.getChildCount() > 0) {
							if (rl.getChildAt(0) instanceof AdDisplay) {
								rl.removeAllViews();
								addAdmobBanner(rl, prov.pubid);
							}
						} else {
							addAdmobBanner(rl, prov.pubid);
						}
					}
				}
				if (exa != null) {
					// Until an AdMob banner loads, a tap opens the market URI or shows the offline
					// alert; after a load, a tap only shows the offline alert when offline.
					exa.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!ads_loaded) {
								if (!Settings.isOnline(getApplicationContext()))
									Settings.showAlertOffline(BaseActivity.this);
								else {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(getMarketUri()));
									startActivity(intent);
								}
							} else {
								if (!Settings.isOnline(getApplicationContext())) {
									stop_sound = false;
									Settings.showAlertOffline(BaseActivity.this);
								}
							}
						}
					});
				}
			} else {
				if (rl.getChildCount() > 0)
					rl.removeAllViews();
				exa.setVisibility(View.GONE);
			}
			// Runs after both branches: hideBannerOffline subclasses hide the image, and app types
			// above 0 show their own banner resource.
			if (hideBannerOffline())
				exa.setVisibility(View.GONE);
			else if (getAppType() > 0) {
				exa.setImageResource(getBannerResID());
			}
		}
	}

	/**
	 * Set it before setContentView to receive the offline failure as well as the banner events
	 * forwarded by addAdmobBanner.
	 */
	protected void setAdMobBannerListener(AdListener listener) {
		adListener = listener;
	}

	/**
	 * A smart banner whose load hides the fallback image and sets ads_loaded, and whose failure
	 * shows the image unless hideBannerOffline; each event is forwarded to adListener if set.
	 * Exceptions from building or loading the request are caught, leaving the fallback image in
	 * place.
	 */
	private void addAdmobBanner(RelativeLayout container, String pubid) {
		AdView ad = new AdView(BaseActivity.this);
		ad.setAdUnitId(pubid);
		ad.setAdSize(AdSize.SMART_BANNER);
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				ads_loaded = true;
				if (exa != null)
					exa.setVisibility(View.GONE);
				super.onAdLoaded();
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				ads_loaded = false;
				logWarn("FAILED TO LOAD ADS: " + errorCode);
				if (exa != null && !hideBannerOffline())
					exa.setVisibility(View.VISIBLE);
				super.onAdFailedToLoad(errorCode);
				if (adListener != null) {
					adListener.onAdFailedToLoad(errorCode);
				}

			}

			@Override
			public void onAdOpened() {
				if (adListener != null) {
					adListener.onAdOpened();
				}
				super.onAdOpened();
			}

			@Override
			public void onAdClosed() {
				if (adListener != null) {
					adListener.onAdClosed();
				}
				super.onAdClosed();
			}

			@Override
			public void onAdLeftApplication() {
				if (adListener != null) {
					adListener.onAdLeftApplication();
				}
				super.onAdLeftApplication();
			}

		});
		container.addView(ad);

		try {
			AdRequest re = new AdRequest.Builder().build();
			ad.loadAd(re);
		} catch (Exception e) {
		}
	}

	private void addVendimobBanner(RelativeLayout container, String pubid) {
		AdDisplay ad = new AdDisplay(BaseActivity.this, pubid, getVMAdSize());
		container.addView(ad);
	}

	/**
	 * Full screen width in pixels by 90 dp in pixels; for example density 2.0 on a 1080-pixel wide
	 * screen gives 1080 by 180.
	 */
	private SetAdSize getVMAdSize() {

		if (VMBanneSize == null) {

			Display display = getWindowManager().getDefaultDisplay();
			final int SIZE_90 = 90;

			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);

			float density = getResources().getDisplayMetrics().density;
			int height = (int) (SIZE_90 * density);
			int screenwidth = outMetrics.widthPixels;
			VMBanneSize = new SetAdSize(screenwidth, height);
		}
		return VMBanneSize;
	}

	/**
	 * Checks only the first child, since initAdBanner keeps a single banner in the container.
	 */
	private void onResumeForBanner() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_view_layout);

		if (rl.getChildCount() > 0) {
			if (rl.getChildAt(0) instanceof AdDisplay) {
				((AdDisplay) rl.getChildAt(0)).refreshAd();
			} else if (rl.getChildAt(0) instanceof AdView) {
				((AdView) rl.getChildAt(0)).resume();
			}
		}
	}

	private void onPauseForBanner() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_view_layout);

		if (rl.getChildCount() > 0) {
			if (rl.getChildAt(0) instanceof AdDisplay) {
				((AdDisplay) rl.getChildAt(0)).refreshAd();
			} else if (rl.getChildAt(0) instanceof AdView) {
				((AdView) rl.getChildAt(0)).pause();
			}
		}
	}

	/**
	 * Shows an interstitial only when Settings.countingTrigger returns true for the default tag
	 * and the given count.
	 */
	protected boolean interstitial(int impressionsToTrigger, boolean showLoader) {
		return interstitial(impressionsToTrigger, INTERSTITIAL_TAG, showLoader);
	}

	/**
	 * Counted variant with the default tag and a custom timeout instead of def_timeout.
	 */
	protected boolean interstitial(int impressionsToTrigger, boolean showLoader, long timeout) {
		if (Settings.countingTrigger(getApplicationContext(), INTERSTITIAL_TAG, impressionsToTrigger)) {
			return interstitial(showLoader, null, timeout);
		}
		return false;
	}

	protected boolean interstitial(int impressionsToTrigger) {
		return interstitial(impressionsToTrigger, INTERSTITIAL_TAG, false);
	}

	protected boolean interstitial(int impressionsToTrigger, String trigerTag) {
		return interstitial(impressionsToTrigger, trigerTag, false);
	}

	protected boolean interstitial(int impressionsToTrigger, String trigerTag, boolean showLoader) {
		if (Settings.countingTrigger(getApplicationContext(), trigerTag, impressionsToTrigger)) {
			return interstitial(showLoader);
		}
		return false;
	}

	protected boolean interstitial(boolean showLoader) {
		return interstitial(showLoader, null, def_timeout);
	}

	/**
	 * Counted variant with a custom tag and listener, using the current def_timeout.
	 */
	protected boolean interstitial(int impressionsToTrigger, boolean showLoader, String trigerTag, AdListener listener) {
		if (Settings.countingTrigger(getApplicationContext(), trigerTag, impressionsToTrigger)) {
			return interstitial(showLoader, listener, def_timeout);
		}
		return false;
	}

	protected boolean interstitial(int impressionsToTrigger, boolean showLoader, AdListener listener) {
		return interstitial(impressionsToTrigger, showLoader, INTERSTITIAL_TAG, listener);
	}

	/**
	 * Returns false and does nothing if ads are blocked or the device is offline. Otherwise it
	 * schedules the timeout runnable, optionally shows the loader, records the start time and
	 * requests an ad from the configured provider. Example: timeout 10000 and a load at 4000 ms
	 * means the ad shows and onAdLoaded fires; at 10000 the runnable only hides the loader,
	 * because interstitial_done is set.
	 */
	protected boolean interstitial(final boolean showLoader, final AdListener listener, final long timeout) {
		if (!Settings.isAdBlocked(getApplicationContext()) && isOnline()) {
			// Shared state: a new request changes the limit that the callbacks of a request still
			// pending compare against.
			def_timeout = timeout;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					hideLoader();
					if (listener != null && !interstitial_done) {
						listener.onAdFailedToLoad(7864);
					}
					interstitial_done = true;
				}
			}, timeout);
			if (showLoader)
				showLoader();
			ads_start_time = System.currentTimeMillis();
			interstitial_done = false;
			// Posted, so the provider request starts on a later message-loop turn, after the
			// timeout is scheduled and interstitial_done is reset.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					AdProvider prov = getInterstitialProvider();
					if (prov.prov.equals("VM")) {
						onVendimobInerstitial(prov.pubid, listener);
					} else {
						onAdMobInterstitial(prov.pubid, listener);
					}
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * A load before the timeout shows the splash screen and reports success; a later load reports
	 * code 7864 unless already done. Errors within the timeout report code 5555; later errors are
	 * ignored, leaving the report to the timeout runnable.
	 */
	private void onVendimobInerstitial(String providerid, final AdListener listener) {
		vendimobSplashScreen = new VendimobSplashScreen(this, providerid, new VendimobSplashScreenListener() {
			@Override
			public void onLoadRequestComplete(VendimobSplashScreen splashScreen) {
				if (System.currentTimeMillis() - ads_start_time < def_timeout) {
					interstitial_done = true;
					splashScreen.show();
					if (listener != null) {
						listener.onAdLoaded();
					}
					hideLoader();
				} else {
					Log.w("Ads Failed", "timeout: " + def_timeout);
					if (listener != null && !interstitial_done) {
						listener.onAdFailedToLoad(7864);
					}
					interstitial_done = true;
					hideLoader();
				}
			}

			@Override
			public void onLoadRequestError(VendimobSplashScreen splashScreen, VendimobError vendimobError) {
				if (System.currentTimeMillis() - ads_start_time < def_timeout) {
					interstitial_done = true;
					logWarn("Interstitial Failed To Load ErrocCode:" + vendimobError.name());
					if (listener != null) {
						listener.onAdFailedToLoad(5555);
					}
					hideLoader();
				}
			}
		}, false, false, false);
		vendimobSplashScreen.requestAd();
	}

	/**
	 * Same timing rules as the Vendimob path; a late load reports code 7864 without hiding the
	 * loader, which the timeout runnable hides. Closing or leaving the ad is forwarded and hides
	 * the loader.
	 */
	private void onAdMobInterstitial(String provider, final AdListener listener) {
		interstitial = new InterstitialAd(BaseActivity.this);
		interstitial.setAdUnitId(provider);
		AdRequest adRequest = new AdRequest.Builder().build();

		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (System.currentTimeMillis() - ads_start_time < def_timeout) {
					interstitial_done = true;
					interstitial.show();
					if (listener != null) {
						listener.onAdLoaded();
					}
					hideLoader();
				} else {
					Log.w("Ads Failed", "timeout: " + def_timeout);
					if (listener != null && !interstitial_done)
						listener.onAdFailedToLoad(7864);
					interstitial_done = true;
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				if (System.currentTimeMillis() - ads_start_time < def_timeout) {
					interstitial_done = true;
					logWarn("Interstitial Failed To Load ErrocCode:" + errorCode);
					if (listener != null) {
						listener.onAdFailedToLoad(errorCode);
					}
					hideLoader();
				}
			}

			@Override
			public void onAdLeftApplication() {
				logWarn("Interstitial Left Application");
				if (listener != null) {
					listener.onAdLeftApplication();
				}
				hideLoader();
			}

			@Override
			public void onAdClosed() {
				logWarn("Interstitial Closed");
				if (listener != null) {
					listener.onAdClosed();
				}
				hideLoader();
			}
		});
		interstitial.loadAd(adRequest);
	}

	protected boolean interstitial() {
		return interstitial(false);
	}

	protected void otherApps() {
		if (Settings.isOnline(getApplicationContext())) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getMarketUri()));
			try {
				startActivity(intent);
			} catch (Exception e) {
				String msg = "" + e.getMessage();
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setMessage(msg.contains("samsungapps") ? getString(R.string.other_apps_failed_samsung) : msg
						.contains("amzn://") ? getString(R.string.other_apps_failed_amazon)
						: getString(R.string.other_apps_failed_gplay));
				b.setTitle(R.string.other_apps_failed_title);
				b.setNeutralButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				b.setCancelable(false);
				b.show();
			}
		} else {
			Settings.showAlertOffline(this);
		}
	}

	protected boolean isAdBlocked() {
		return Settings.isAdBlocked(getApplicationContext());
	}

	protected void share() {
		// Keeps music playing while the share flow runs.
		stop_sound = false;
		String appName = appName();
		String GPlink = getGooglePlayLink();
		String SAlink = getSamsungAppsLink();
		String ASlink = getAppStoreLink();
		String WPlink = getWindowsPhoneLink();
		Settings.shareAll(this, appName, GPlink, SAlink, ASlink, WPlink);
	}

	protected void fblike() {
		if (isOnline()) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.applib_exa_fblink)));
			startActivity(browserIntent);
		} else {
			stop_sound = false;
			showAlertOffline();
		}
	}

	protected boolean isOnline() {
		return Settings.isOnline(getApplicationContext());
	}

	protected void showAlertOffline() {
		stop_sound = false;
		Settings.showAlertOffline(this);
	}

	/**
	 * Transparent, full-screen, non-cancelable dialog; each call creates a new one and replaces
	 * pdialog, so hideLoader dismisses only the latest.
	 */
	@SuppressWarnings("deprecation")
	protected void showLoader() {
		pdialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		pdialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		pdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pdialog.setCancelable(false);
		pdialog.setContentView(R.layout.loader_layout);
		pdialog.show();
	}

	/**
	 * Clears pdialog, so repeated calls do nothing after the first; exceptions from dismiss are
	 * ignored.
	 */
	protected void hideLoader() {
		if (pdialog != null) {
			if (pdialog.isShowing()) {
				try {
					pdialog.dismiss();
				} catch (Exception e) {
				}
			}
			pdialog = null;
		}
	}

}
