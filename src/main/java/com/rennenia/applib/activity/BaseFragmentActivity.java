/*
 * Hosts a subclass's screen inside a shared splash layout and adds a launch splash, startup app
 * dialogs, a banner and interstitial ads, ad-removal billing, game sign-in and background sound
 * around it. Two bitmasks decide what runs: `features`, set by the subclass through the onCreate
 * overloads, and `server_features`, read from the preference "Feat", and most checks need a bit
 * from both. The app type from the config picks the billing backend, where 0 and 1 each have a
 * store path and other values skip billing. A subclass must call one of the onCreate overloads
 * before setContentView, because its layout is inflated into the container that onCreate looks up.
 * Delayed steps run on the `handler` field, whose pending callbacks are removed in onDestroy.
 */
package com.rennenia.applib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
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

public class BaseFragmentActivity extends FragmentActivity {

	/**
	 * Preference key holding the time of the last A4U update request; checkA4UandRecom compares
	 * the time elapsed since then with "UpdateDelay".
	 */
	private static final String A4U_LAST_UPDATE_TIME ="a4uUptime";
	/**
	 * Local feature bits, combined in `features`. isFeatureEnabled is true only when every bit of
	 * the value it is given is set.
	 */
	protected static final int FEATURE_INIT_ADBANNER = 1 << 0; //0000001
	protected static final int FEATURE_GOOGLE_PLUS = 1 << 1; //0000010
	protected static final int FEATURE_IAP = 1 << 2; //0000100
	/**
	 * Carries the IAP bit as well, so enabling it also turns on billing, and testing it needs both
	 * bit 2 and bit 3 set.
	 */
	protected static final int FEATURE_REMOVE_ADS_ALERT = FEATURE_IAP | (1 << 3); // 00001100
	protected static final int FEATURE_RATE_US_ALERT = 1<<4;
	protected static final int FEATURE_A4U_ALERT = 1<<5;
	protected static final int FEATURE_SERVER_UPDATE_A4U = 1 << 6;
	protected static final int FEATURE_AUTOMATIC_RECOM = 1<<7;
	protected static final int FEATURE_SHOW_EXA_SPLASH = 1 << 8;
	protected static final int FEATURE_FRONT_A4U_ALERT = 1<<9;
	/**
	 * Every bit except automatic recom, so all other flags, the combined remove-ads flag included,
	 * test as enabled.
	 */
	protected static final int FEATURE_ALL_FEATURES_ENABLED = ~FEATURE_AUTOMATIC_RECOM;
	
	
	/**
	 * Server-side bits, tested against server_features. Their bit positions differ from the local
	 * flags, so the two sets must not be mixed.
	 */
	protected static final int SERVER_SETTING_FEATURE_A4U = 1<<1; //0x2
	protected static final int SERVER_SETTING_FEATURE_AUTO_RECOM = 1;
	protected static final int SERVER_SETTING_FEATURE_SPLASH = 1<<3;
	protected static final int SERVER_SETTING_FEATURE_FA4U = 1<<2;
	protected static final int SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT = 1<<4; // 16
	protected static final int SERVER_SETTING_FEATURE_RATE_US_ALERT = 1 << 5;
	
	/**
	 * Default delay between A4U updates, used when no delay is stored in the preferences
	 */
	private static final long DEFAULT_A4U_UPDATE_DELAY = 1000L * 60 * 60 * 24 / 10;
	private static final String INTERSTITIAL_TAG = "APPLIB_INTERSTITIAL_TRIGGER";
	protected static final String TAG = "Applib BaseActivity ";
	

	/**Delays used for the splash screen animation*/
	private static final int DELAY_FOR_SPLASH_ANIMATION = 300;
	/**
	 * Both splash paths reveal the subclass content and enable back at 3.7 s.
	 */
	private static final int DELAY_SHOW_ACTIVITY = 3700;

	/**
	 * Client bits passed to GameHelper at construction. CLIENT_ALL (15) sets the low four bits.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	public static final int CLIENT_ALL = 15;
	
	private AppLibConfig config;
	private BillingHelper billing_helper;
	private AdListener adListener;
	private Dialog pdialog;
	private InterstitialAd interstitial;
	private ImageView exa;
	private VendimobSplashScreen vendimobSplashScreen;

	/**
	 * Set by the AdMob banner listener. It decides what a tap on the placeholder image does.
	 */
	private boolean ads_loaded;

	/**
	 * Interstitial timeout in ms. Every call through interstitial(boolean, AdListener, long)
	 * overwrites it, and the ad callbacks compare elapsed time against the current value.
	 */
	private long def_timeout =  10 * 1000;
	private long ads_start_time = 0;
	
	
	private AppLibTracker tracker;
	private ProgressDialog pDialog;
	private BaseActivityReceiver receiver;
	private Handler handler;
	private View activityContent;
	/**
	 * When stop_sound is true, background sound stops in onPause, onStop and onDestroy. Paths that
	 * open another screen set it to false, and onRestart, onStart and onResume set it back to
	 * true. back_enabled stays false while the splash is showing. a4u_on_post_resume defers
	 * checkA4UandRecom to onPostResume.
	 */
	protected boolean debug,stop_sound=true, back_enabled=true,has_focus=true, a4u_on_post_resume=false;
	protected boolean interstitial_done=false;
	/**
	 * Only the banner bit until an onCreate overload replaces it.
	 */
	private int features = FEATURE_INIT_ADBANNER;
	private SharedPreferences prefs;
	private FrontApp4YouDialog fa4udialog=null;
	protected boolean showRemoveAds = false;
	/**
	 * Loaded from "Feat" in onCreate and again in onStart, with default_server_features as the
	 * fallback.
	 */
	private int server_features;
	private int default_server_features;
	
	/**
	 * Registered in appLibOnCreate and unregistered in onDestroy. The FINISH_REQUEST and
	 * A4UCLOSING actions both finish the activity, and BUY_ADBLOCK starts the ad-removal purchase.
	 */
	public class BaseActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST")){
				BaseFragmentActivity.this.finish();
			} else if (intent.getAction().equals("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK")){
				buyAdblock();
			} else if(intent.getAction().equals("com.rennenia.applib.activity.AlertActivity.A4UCLOSING")){
				finish();
			}
		}
		
	}
	
	/**
	 * Every other onCreate overload ends here. It chooses one of three startup paths: a launcher
	 * start with splash, a launcher start without splash, or any other start.
	 */
	protected void onCreate(Bundle savedInstanceState, int features, int clients, int server_settings) {
		super.onCreate(savedInstanceState);

		// Back presses are ignored until the content is visible.
		back_enabled=false;

		this.features = features;
		this.default_server_features = server_settings;
		handler=new Handler();


		// Must come before the splash checks below, because isSplashScreenEnabled and
		// isFA4UOnStartupEnabled read server_features.
		server_features = getPrefs().getInt("Feat", default_server_features);
		setRequestedClients(clients);
		
		config = AppLibConfig.getInstance(getApplicationContext());

		// Calls the superclass version directly, because the overridden setContentView inflates
		// into activityContent, which does not exist yet. The splash_exa layout supplies the
		// splash image and the content container.
		super.setContentView(R.layout.splash_exa);
		activityContent = findViewById(R.id.applib_activity_content);
		// Only launcher starts get the splash.
		if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
			if (isSplashScreenEnabled()) {
				// The FA4U path fades the image in over 300 ms and loads the dialog data without
				// showing it at 600 ms. At 3000 ms it calls showFrontApps4YouDialog, which falls
				// back to revealing the content if the data has not arrived yet.
				if(isFA4UOnStartupEnabled()) {
					AlphaAnimation anim1 = new AlphaAnimation(0, 1);
					anim1.setDuration(300);
					anim1.setFillAfter(true);
					findViewById(R.id.splash_image).startAnimation(anim1);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadFrontApps4YouDialog(false);
							BaseFragmentActivity.this.appLibOnCreate();
						}
					}, DELAY_FOR_SPLASH_ANIMATION+300);
					
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showFrontApps4YouDialog();
						}
					}, 3000);
					
				} else {
					// The plain path runs the A4U and recom check when the splash animation ends.
					AnimationSet anim1 = (AnimationSet) AnimationUtils
							.loadAnimation(getApplicationContext(),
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
							checkA4UandRecom();
							

						}
					});
					findViewById(R.id.splash_image).startAnimation(anim1);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							BaseFragmentActivity.this.appLibOnCreate();
						}
					}, DELAY_FOR_SPLASH_ANIMATION);
				}
				// Reveals the content at 3.7 s in either splash path. A dialog dismissal may
				// already have revealed it.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						activityContent.setVisibility(View.VISIBLE);
						back_enabled = true;
					}
				}, DELAY_SHOW_ACTIVITY);
			} else {
				// Without a splash, the FA4U dialog shows as soon as its data loads. Otherwise the
				// A4U and recom check waits for onPostResume.
				if(isFA4UOnStartupEnabled()) {
					loadFrontApps4YouDialog(true);
				} else {
					a4u_on_post_resume=true;
				}
				activityContent.setVisibility(View.VISIBLE);
				appLibOnCreate();
				back_enabled = true;
			}
		} else {
			// Non-launcher starts show the content at once and defer the check to onPostResume.
			activityContent.setVisibility(View.VISIBLE);
			appLibOnCreate();
			back_enabled = true;
			a4u_on_post_resume=true;
			
		}

	}
	

	/**
	 * Passes default_server_features, which the four-argument overload has not assigned yet.
	 * Unless it was set earlier, the fallback for a missing "Feat" is therefore 0, and every
	 * server-gated check fails.
	 */
	protected void onCreate(Bundle savedInstanceState, int features, int clients) {
		onCreate(savedInstanceState, features, clients, default_server_features);
	}
	
	protected void setContainerBackground(int color) {
		// applib_main_container belongs to the splash_exa layout set in onCreate.
		findViewById(R.id.applib_main_container).setBackgroundColor(color);
	}

	/**
	 * Runs once per creation, immediately or after a splash delay. It applies the sound id, sets
	 * up the game helper, initializes billing and registers the receiver.
	 */
	private void appLibOnCreate() {
		
		if(this instanceof IBackgroundSoundActivity) {
			Settings.setSoundId(((IBackgroundSoundActivity)this).getBackgroundSoundID());
		}
		stop_sound=true;
		if(this instanceof GameHelper.GameHelperListener) {
			if(mGameHelper == null) {
				// Called for its side effect of creating mGameHelper; the return value is ignored.
				getGameHelper();
			}
			SharedPreferences p = getSharedPreferences("APPLIB_PREFS", MODE_PRIVATE);
			// Connect-on-start follows the signed-in state that onStop saved under
			// "GooglePlusLoggedIN", which is false on first run.
			mGameHelper.setConnectOnStart(p.getBoolean("GooglePlusLoggedIN", false));
			mGameHelper.setup((GameHelper.GameHelperListener) this);
		}
		if (isFeatureEnabled(FEATURE_IAP)) {
			initBilling();
		}
		//Register Receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST");
		filter.addAction("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK");
		filter.addAction("com.rennenia.applib.activity.AlertActivity.A4UCLOSING");
		receiver = new BaseActivityReceiver();
		registerReceiver(receiver, filter);
		
	}

	protected void onCreate(Bundle savedInstanceState, int features) {
		this.onCreate(savedInstanceState, features, CLIENT_GAMES);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Defaults to the banner feature and game clients.
		this.onCreate(savedInstanceState, FEATURE_INIT_ADBANNER, CLIENT_GAMES);

	}

	@Override
	public void setContentView(int layoutResID) {
		// Subclass layouts go into activityContent instead of replacing the splash layout.
		// activityContent is assigned only in onCreate, so these overrides work only after it.
		ViewGroup cont = (ViewGroup) activityContent;
		getLayoutInflater().inflate(layoutResID, cont, true);
		onPostSetContentView();
	}

	@Override
	public void setContentView(View view) {
		ViewGroup cont = (ViewGroup) activityContent;
		cont.addView(view);
		onPostSetContentView();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		ViewGroup cont = (ViewGroup) activityContent;
		cont.addView(view, params);
		onPostSetContentView();
	}

	/**
	 * Called after each setContentView. When online it builds the banner. When offline it reports
	 * failure code 8960 to the custom listener and then either hides the placeholder image or sets
	 * its banner image.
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
				if (isAdBlocked() || hideBannerOffline()) {
					exa.setVisibility(View.GONE);
				} else {
					// App types above 0 take their banner image from the config. Type 0 keeps the
					// image from the layout.
					if (getAppType() > 0) {
						exa.setImageResource(getBannerResID());
					}
				}
			}
		}
	}

	

	protected void onRestart() {
		stop_sound=true;
		super.onRestart();
	}

	/**
	 * Binds billing, starts the game helper and analytics, rereads the server features and sends
	 * an action report when auto recom is on.
	 */
	protected void onStart() {
		if (isFeatureEnabled(FEATURE_IAP)) {
			bindBillingService();
		}
		if (mGameHelper != null) {
			mGameHelper.onStart(this);
		}
		stop_sound=true;			
		if(Settings.isAnalyticsOn(this,true)) {
			tracker = AppLibTracker.getInstance(this);
			tracker.activityStart(this);
		} 
		
		super.onStart();
		// Rereads "Feat" so values stored after onCreate take effect on the next start.
		server_features = getPrefs().getInt("Feat", default_server_features);

		if (isAutoRecomEnabled() && isOnline()) {
			new ActionReport(this).send();
		}
	}
	
	protected void onResume() {
		super.onResume();
		if (isFeatureEnabled(FEATURE_GOOGLE_PLUS)) {
			// run() is called directly, so no thread starts. The Handler is created on the calling
			// thread, and the layout search runs one second later.
			new Thread(new Runnable() {
				public void run() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!searchForGooglePlus(
									BaseFragmentActivity.this.getWindow()
											.getDecorView(),
									Settings.isGooglePlayServicesAvailable(BaseFragmentActivity.this))) {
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
		// Sound starts here only if the window has focus. Otherwise onWindowFocusChanged starts it
		// when focus returns.
		if(has_focus) {
			if (!Settings.isMute(this) && this instanceof IBackgroundSoundActivity) {
				Settings.startSoundBGIfIsON(this,((IBackgroundSoundActivity)this).getBackgroundSoundID());
			}
		} 
		stop_sound=true;
		
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The flag is cleared before the check so that the check runs once per deferral.
		if(a4u_on_post_resume) {
			a4u_on_post_resume=false;
			checkA4UandRecom();
		}
	}

	/**
	 * Walks the view tree depth first and configures every RelativeLayout whose id is
	 * googleplusonehelperlayout.
	 */
	protected boolean searchForGooglePlus(View view,
			boolean google_play_services_available) {
		boolean out = false;
		if (view.getId() == R.id.googleplusonehelperlayout
				&& view instanceof RelativeLayout) {
			RelativeLayout rl = (RelativeLayout) view;

			// With Play services, the method reuses a PlusOneButton found at child index 1 or
			// appends a new one, and initializes it on the UI thread. Without them, it shows the
			// fallback button, grayed when offline, whose click opens the link or the offline
			// alert.
			if (google_play_services_available) {
				PlusOneButton plus;
				if (rl.getChildCount() > 1
						&& rl.getChildAt(1) instanceof PlusOneButton) {
					plus = (PlusOneButton) rl.getChildAt(1);
				} else {
					plus = new PlusOneButton(this);
					rl.addView(plus);
				}
				if (plus != null) {
					runOnUiThread(new InitGooglePlus(plus));
				}
			} else {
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
						if (BaseFragmentActivity.this.isOnline()) {
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW, Uri
											.parse(getDummyGooglePlusViewLink()));
							BaseFragmentActivity.this.startActivity(browserIntent);
						} else {
							BaseFragmentActivity.this.showAlertOffline();

						}
					}
				});
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int cnt = group.getChildCount();
			for (int i = 0; i < cnt; i++) {
				if (BaseFragmentActivity.this.searchForGooglePlus(
						group.getChildAt(i), google_play_services_available)) {
					out = true;
				}
			}
		}
		return out;
	}

	/**
	 * Returns the fallback Google+ link
	 * 
	 * @return Google+ link
	 */
	protected String getDummyGooglePlusViewLink() {
		return getString(R.string.applib_exa_gplink);
	}
	
	/**
	 * Initializes the given button with getGooglePlusLink and request code 0.
	 */
	protected class InitGooglePlus implements Runnable {

		PlusOneButton plus;

		public InitGooglePlus(PlusOneButton plus) {
			this.plus = plus;
		}

		@Override
		public void run() {
			if (plus != null) {
				plus.initialize(getGooglePlusLink(), 0);
			}
		}

	}

	protected void onPause() {
		if(isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
			onPauseForBanner();
		}
		if (stop_sound) {
			Settings.stopSoundBG();
			logDebug("onStop - Sound");
		}
		super.onPause();
	}

	/**
	 * Saves the signed-in state before stopping the game helper, so the next appLibOnCreate can
	 * restore connect-on-start. The analytics-off event is sent only when a tracker was created
	 * earlier and analytics is now off.
	 */
	@Override
	protected void onStop() {
		if (isFeatureEnabled(FEATURE_IAP)) {
			unbindBillingService();
		}
		if(stop_sound) {
			Settings.stopSoundBG();
			logDebug("onStop - Sound");
		}
		if(mGameHelper != null) {
			SharedPreferences.Editor e = getSharedPreferences("APPLIB_PREFS",MODE_PRIVATE).edit();
			e.putBoolean("GooglePlusLoggedIN", mGameHelper.isSignedIn());
			e.apply();
			mGameHelper.onStop();
		}
		if(tracker != null && !Settings.isAnalyticsOn(this, true)) {
			tracker.send("ui_action", "AnalyticsOFF", "TurnedOFF", 0L);
		}
		super.onStop();
	}

	protected void onDestroy() {
		// Removes all pending callbacks of `handler`, so delayed splash and check steps do not run
		// after destroy.
		handler.removeCallbacksAndMessages(null);
		if(receiver != null) {
			unregisterReceiver(receiver);

		}
		if(stop_sound) {
			Settings.stopSoundBG();
		}
		
		if(vendimobSplashScreen != null) {
			vendimobSplashScreen.close();
		}
		super.onDestroy();
		
	}

	/**
	 * Records focus for onResume and starts background sound when focus returns, unless muted.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		has_focus=hasFocus;
		if(hasFocus) {
			if (!Settings.isMute(this) && this instanceof IBackgroundSoundActivity) {
				Settings.startSoundBGIfIsON(getApplicationContext(),((IBackgroundSoundActivity)this).getBackgroundSoundID());
			}
		}
		
		super.onWindowFocusChanged(hasFocus);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mGameHelper != null) {
			mGameHelper.onActivityResult(requestCode, resultCode, data);
		}

		// Billing results are routed only for app type 0 and only when data is non-null.
		if (getAppType() == 0) {
			if (billing_helper != null && data != null) {
				billing_helper.handleActivityResult(requestCode, resultCode,
						data);
			}
		}
	}

	/**
	 * Does nothing while back is disabled. Otherwise the rate alert comes first, then an A4U
	 * dialog whose close button finishes the activity, and then the default back behaviour.
	 */
	@Override
	public void onBackPressed() {
		if (back_enabled) {

			if (isRateUsAlertEnabled()
					&& Settings.showRateAlert(getApplicationContext())) {
				stop_sound = false;
				Settings.rateUs(this, getMarketLink(), getAppIconID());
			} else if (isA4UOnStartupEnabled()) {
				new A4UDialog(this) {

					@Override
					public void onCloseButton() {
						BaseFragmentActivity.this.finish();						
					}}.show();
				}
				else {
					super.onBackPressed();
				}
		}
	}	
	
	/**
	 * Checks only the server bit, not FEATURE_REMOVE_ADS_ALERT. Returns true when the alert was
	 * started.
	 */
	protected boolean showRemoveAdsAlert() {
		boolean out = false;
		if (isRemoveAdsAlertEnabled()) {
			stop_sound = false;
		    Settings.removeAds(this);
		    out = true;
		}
		return out;
	}
	
	/**
	 * Loads the dialog asynchronously and stores it in fa4udialog. The dialog is shown at once
	 * only when displayAfterLoad is true.
	 */
	private void loadFrontApps4YouDialog(final boolean displayAfterLoad) {
		new FA4UDataLoader(this,displayAfterLoad) {
			
			@Override
			public void onDialogLoaded(FrontApp4YouDialog retDialog,boolean display) {
				BaseFragmentActivity.this.fa4udialog  = retDialog;
				if(display) {
					showFrontApps4YouDialog();
				}
			}
		}.execute();
	}
	
	/**
	 * If the dialog has loaded, dismissing it hides the splash and runs the check. The field is
	 * cleared after show so the dialog appears once. If the dialog has not loaded, the method
	 * reveals the content and runs the check at once.
	 */
	private void showFrontApps4YouDialog() {
			if(fa4udialog != null){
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
				if (!isFinishing()){
				fa4udialog.show();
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
	 * Runs 500 ms later. A4U updates when the feature is on, the app type is 0 or 1, the device is
	 * online, and the elapsed time exceeds "UpdateDelay". For example, with the default 8,640,000
	 * ms, a last update 3 hours (10,800,000 ms) ago triggers one.
	 */
	private void checkA4UandRecom() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isFeatureEnabled(FEATURE_SERVER_UPDATE_A4U) && BaseFragmentActivity.this.getAppType() < 2 ) {
					long lastUp = Settings.getPrefs(BaseFragmentActivity.this).getLong(A4U_LAST_UPDATE_TIME, 0L);
					long diff = System.currentTimeMillis() - lastUp;
					if(diff > BaseFragmentActivity.this.getPrefs().getLong("UpdateDelay", DEFAULT_A4U_UPDATE_DELAY) && BaseFragmentActivity.this.isOnline() ) {
						BaseFragmentActivity.this.updateA4U();
						SharedPreferences.Editor e = Settings.getPrefs(BaseFragmentActivity.this).edit();
						// The time is stored after the service starts, which restarts the delay
						// window.
						e.putLong(A4U_LAST_UPDATE_TIME, System.currentTimeMillis());
						e.apply();
					} 
				}
				if(isAutoRecomEnabled() && isOnline() && shouldGenerateRecom()) {
					generateRecom();
				}
			}
		}, 500);
	}
	
	
	/**
	 * Starts the downloader service with the app type as an extra. Returns false and does nothing
	 * when offline.
	 */
	protected boolean updateA4U() {
		boolean result = false;
		if(Settings.isOnline(this)) {				
			startService(new Intent(this, A4UDownloader.class).putExtra("APP_TYPE", getAppType()));
			result = true;
		}		
		return result;
	}
	
	
	/**
	 * Needs local bit 7 and server bit 0.
	 */
	protected final boolean isAutoRecomEnabled() {
		return isFeatureEnabled(FEATURE_AUTOMATIC_RECOM) && (server_features & SERVER_SETTING_FEATURE_AUTO_RECOM)== SERVER_SETTING_FEATURE_AUTO_RECOM;
	}
	
	protected final boolean isSplashScreenEnabled() {
		return isFeatureEnabled(FEATURE_SHOW_EXA_SPLASH) && (server_features & SERVER_SETTING_FEATURE_SPLASH) == SERVER_SETTING_FEATURE_SPLASH;
	}
	
	/**
	 * Needs the local FA4U flag and server bit 2.
	 */
	private final boolean isFA4UOnStartupEnabled() {
		return isFeatureEnabled(FEATURE_FRONT_A4U_ALERT) && isFA4UEnabled();
	}
	
	private final boolean isFA4UEnabled() {
		return (server_features & SERVER_SETTING_FEATURE_FA4U) == SERVER_SETTING_FEATURE_FA4U ;
	}

	/**
	 * Needs the local A4U flag and server bit 1.
	 */
	private final boolean isA4UOnStartupEnabled() {
		return isFeatureEnabled(FEATURE_A4U_ALERT) && isA4UEnabled();
	}

	
	protected final boolean isA4UEnabled() {
		return (server_features & SERVER_SETTING_FEATURE_A4U) == SERVER_SETTING_FEATURE_A4U ;
	}
	
	protected final boolean isRemoveAdsAlertEnabled() {
		return  (server_features & SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT) == SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT ;
	}
	
	protected final boolean isRateUsAlertEnabled() {
		return isFeatureEnabled(FEATURE_RATE_US_ALERT) &&  (server_features & SERVER_SETTING_FEATURE_RATE_US_ALERT) == SERVER_SETTING_FEATURE_RATE_US_ALERT;
	}
	
	
	/**
	 * For a combined flag such as FEATURE_REMOVE_ADS_ALERT, disabling it also clears the IAP bit.
	 */
	protected void enableFeature(int feature) {
		features |= feature;
	}
	
	protected void disableFeature(int feature) {
		features &= ~feature;
		
	}
	
	/**
	 * All bits must be present. For example, features = 4 (IAP) tested with 12 gives 4 & 12 = 4,
	 * which is not 12, so the result is false.
	 */
	protected boolean isFeatureEnabled(int feature) {
		return ((features & feature) == feature);
	}

	/**
	 * Returns info about app type.
	 * @return code of app type
	 */
	protected byte getAppType() {
		// Returns 0 while config is null. The other getters below also fall back to defaults until
		// onCreate sets config.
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

	protected AdProvider getBannerProvider() {
		// The fallback provider uses the current def_timeout.
		return config == null ?  new AdProvider("AM","BN","0",def_timeout) : config.getBannerProvider(); 
	}
	
	protected AdProvider getInterstitialProvider() {
		return config == null ?  new AdProvider("AM","IN","0",def_timeout) : config.getInterstitialProvider(); 
	}

	protected String getMarketUri() {
		return config == null ? getString(R.string.applib_exa_marketlink) : config.getMarketUri();
	}

	protected String appName() {
		return config == null ? "Demo Apps" : config.appName();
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
	
	protected String getSamsungAdblockGroupID() {
		return config == null ? "" : config.getSamsungAdblockGroupID();
	}
	
	protected String getSamsungAdblockItemID() {
		return config == null ? "" : config.getSamsungAdblockItemID();
	}
	
	public BillingConfig getBillingConfig() {
		// Has no null guard, unlike the getters above, so it needs onCreate to have set config.
		// The same holds for getAppsForYouConfig.
		return config.getBillingConfig();
	}
	
	
	protected AppsForYouConfig getAppsForYouConfig() {
		return config.getAppsForYouConfig();
	}
	
	/**
	 * Activate activity log messages
	 * 
	 * @param enabled
	 *            set enable or disable
	 */
	protected void setDebug(boolean enabled) {
		// Also switches config logging when config exists.
		this.debug = enabled;
		if (config != null) {
			config.setDebug(enabled);
		}
	}

	protected boolean isSamsungApp() {
		return config != null ? config.isSamsungApp() : false;
	}
	
	protected boolean isAmazonApp() {
		return config != null ? config.isAmazonApp() : false;
	}

	protected void logDebug(String message) {
		if (debug) {
			Log.d(TAG, message);
		}
	}
	
	protected static void logWarn(String message) {
		Log.w(TAG, "AppLib Warning: " + message);
	}

	
	/////////================IAP=================///////////////
	/**
	 * Initializes Billing depending on application type
	 */
	protected void initBilling() {
		// App type 0 uses Google Play billing, 1 uses Samsung billing, and any other type has no
		// billing. bind, unbind and buyAdblock use the same mapping.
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
	 * Initializes and open In App Billing
	 */
	protected void bindBillingService() {
		// Binds only when online. An offline start leaves the service unbound until the next
		// onStart.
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

	/**
	 * Disposes Billing service
	 */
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
	 * Call for buying Adblock depending on type
	 */
	protected void buyAdblock() {
		// Offline shows an alert, an existing ad block shows an already-purchased dialog, and any
		// other case starts the store purchase for the app type.
		if (!isOnline()) {
			showAlertOffline();
		} else {
			if (Settings.isAdBlocked(getApplicationContext())) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				// Setting Dialog Title
				alertDialog.setTitle(R.string.applib_billing_already_purchased_title);
				// Setting Dialog Message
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
	}
	
	///====================GOOGLE PLAY billing================///
	private void initGooglePlayBilling() {
		// A synchronous connection request shows a non-cancelable progress dialog and binds the
		// service. onFinishSynchronousConnection dismisses the dialog, and an offline request
		// cancels it at once. A result for the ad-block SKU stores the flag and rebuilds the
		// banner.
		billing_helper = new BillingHelper(this, getBillingConfig(),new BillingHelper.BillingListener() {

			@Override
			public void onRequestSynchronousConnection() {
				pDialog = new ProgressDialog(BaseFragmentActivity.this);
				pDialog.setMessage(getString(R.string.applib_alert_connecting_title));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
				if(BaseFragmentActivity.this.isOnline()) {
					billing_helper.bindService();
				} else {
					pDialog.cancel();
					BaseFragmentActivity.this.showAlertOffline();
				}

			}

			@Override
			public void onPurchaseStateChange(String SKU, boolean success) {
				if (SKU.equals(getBillingConfig().getAdBlockSKU())) {
					Settings.setAdBlocked(getApplicationContext(), success);
					initAdBanner();
					
				}

			}

			@Override
			public void onFinishSynchronousConnection(boolean isBinded) {
				  if (pDialog != null) {
	                    pDialog.dismiss();
	                }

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
			// flagEndAsync is called before launching the purchase flow.
			billing_helper.flagEndAsync();
			billing_helper.launchPurchaseFlow();
		}
	}
	
	//=================Samsung Apps Billing==================//
	private SamsungIapHelper mIapHelper=null;
	
	private void initSamsungAppsBilling() {
		mIapHelper = SamsungIapHelper.getInstance(this, 0);
	}

	/**
	 * After binding, and only until the restored flag is set, the method reads inbox items 1 to 15
	 * of the group up to today in yyyyMMdd format. If the ad-block item is present, ads become
	 * blocked.
	 */
	private void bindSamsungIAP() {
		if (mIapHelper != null) {
			mIapHelper.bindIapService(new OnIapBindListener() {

				@Override
				public void onBindIapFinished(int result) {
					if (!Settings.arePurchasesRestored(getApplicationContext())) {
						String GROUP_ID = getSamsungAdblockGroupID();
					    Date d = new Date();
					    SimpleDateFormat sdf = new SimpleDateFormat(
					            "yyyyMMdd", Locale.getDefault());
					    String today = sdf.format(d);					  
						mIapHelper.getItemInboxList(GROUP_ID, 1, 15, "20130101", today,
								new OnGetInboxListener() {
									
									@Override
									public void onGetItemInbox(ErrorVo _errorVO,
											ArrayList<InboxVo> _inboxList) {
										String ITEM_ID = getSamsungAdblockItemID();

										if (_errorVO.getErrorCode() == 0) {

											for (InboxVo vo : _inboxList) {				
												if(vo.getItemId().equals(ITEM_ID)) {
													Settings.setAdBlocked(getApplicationContext(), true);	
													initAdBanner();
												}
											}
											// Set only when the query returns error code 0, so a
											// failed query is retried on the next bind.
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
		if (mIapHelper != null)
			mIapHelper.dispose();			
	}

	private void purchaseSamsung() {
		if (mIapHelper != null) {
			String GROUP_ID = getSamsungAdblockGroupID();
			String ITEM_ID = getSamsungAdblockItemID();
			Log.d("DUMP", "buying: \n groupID:"+GROUP_ID + " \nItemID:"+ITEM_ID);
			// Payment starts only when both ids are non-empty. They are empty when config is null.
			if(!GROUP_ID.equals("") && !ITEM_ID.equals("")) {

				mIapHelper.startPayment(GROUP_ID, ITEM_ID, true,
						new OnPaymentListener() {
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
	}

	//==================Google Games Services=================//
	protected GameHelper mGameHelper;
	/**
	 * Read when GameHelper is constructed. onCreate sets it before appLibOnCreate can create the
	 * helper.
	 */
	protected int mRequestedClients = CLIENT_GAMES;
	protected void setRequestedClients(int requestedClients) {
		mRequestedClients = requestedClients;
	}

	/**
	 * Returns null and logs a warning when the activity does not implement the listener.
	 */
	public GameHelper getGameHelper() {
		GameHelper out = null;
		if (this instanceof GameHelper.GameHelperListener) {
			if (mGameHelper == null) {
				mGameHelper = new GameHelper(this, mRequestedClients);
				mGameHelper.enableDebugLog(debug);
			}

			out = mGameHelper;
		} else {
			logWarn("This Class is not implementing GameHelperListener the method getGameHelper will always return null");
		}
		return out;
	}

	protected GoogleApiClient getApiClient() {
		return mGameHelper == null ? null : mGameHelper.getApiClient();
	}

	protected boolean isSignedIn() {
		return mGameHelper == null ? false : mGameHelper.isSignedIn();
	}

	protected void beginUserInitiatedSignIn() {
		if (mGameHelper != null) {
			mGameHelper.beginUserInitiatedSignIn();
		}
	}

	protected void signOut() {
		if (mGameHelper != null) {
			mGameHelper.signOut();
		}
	}

	/**
	 * Shows nothing when there is no game helper.
	 */
	protected void showAlert(String message) {
		if (mGameHelper != null) {
			mGameHelper.makeSimpleDialog(message).show();
		}
	}
	
	protected void showAlert(String title,String message) {
		logDebug(title + " " + message);
		if (mGameHelper != null) {
			mGameHelper.makeSimpleDialog(title,message).show();
		}
	}

	protected void enableDebugLog(boolean enabled) {
		this.debug=enabled;
		if (mGameHelper != null) {
			mGameHelper.enableDebugLog(enabled);
		}
	}

	@Deprecated
	protected void enableDebugLog(boolean enabled, String tag) {
		Log.w(TAG,"BaseGameActivity.enabledDebugLog(bool,String) is deprecated. Use enableDebugLog(boolean)");
		this.enableDebugLog(enabled);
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
	
	//==================Recom Generator===================//
	private boolean shouldGenerateRecom() {
		boolean  out = false;
		if(isAutoRecomEnabled()) {
			long delay = System.currentTimeMillis() - getPrefs().getLong("LAST_RECOM_GENERATION", 0);
			if(delay > getAutoRecomTimeut()) {
				out = true;
			}
		}
		return out;
	}
	
	private long getAutoRecomTimeut() {
		
		return getPrefs().getLong("AutoRecomTimeout", 24 * 60 * 60 * 1000);
	}
	
	private void generateRecom() {
		
		// commit() writes the timestamp synchronously before the service starts.
		getPrefs().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
		startService(new Intent(this, RecomUpdater.class));
	}
	
	//=============================Google AD SDK===========================//
	private void initAdBanner() {
		if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_view_layout);
			exa = (ImageView) findViewById(R.id.ad_image_exa);
			if (!isAdBlocked()) {
				AdProvider  prov = getBannerProvider();
				if (rl != null) {
					if(prov.prov.equals("VM")) {
						if(rl.getChildCount() > 0) {
							if(rl.getChildAt(0) instanceof AdView) {
								rl.removeAllViews();
								addVendimobBanner(rl, prov.pubid);
							}
						} else {
							addVendimobBanner(rl, prov.pubid);
						}
					} else {
						if(rl.getChildCount() > 0) {
							if(rl.getChildAt(0) instanceof AdDisplay) {
								rl.removeAllViews();
								addAdmobBanner(rl, prov.pubid);
							}
						} else {
							addAdmobBanner(rl, prov.pubid);
						}
					}
				}
				if (exa != null) {
					// While no ad has loaded, a tap opens the market URI or the offline alert.
					// After a load, a tap only shows the offline alert, and only when offline.
					exa.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (!ads_loaded) {
								if (!Settings.isOnline(getApplicationContext())) {
									Settings.showAlertOffline(BaseFragmentActivity.this);
								} else {
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setData(Uri.parse(BaseFragmentActivity.this.getMarketUri()));
									BaseFragmentActivity.this.startActivity(intent);
								}
							} else {
								// BANNER IS DISPLAYED
								if (!Settings.isOnline(getApplicationContext())) {
									stop_sound = false;
									Settings.showAlertOffline(BaseFragmentActivity.this);
								}
							}
						}
					});
				}
			} else {
				// ADS BLOCKED REMOVE ADS ELEMENTS FORM LAYOUT
				if (rl.getChildCount() > 0) {
					rl.removeAllViews();
				}
				exa.setVisibility(View.GONE);
			}
			// HIDE EXA OR SET ITS BANNER IMAGE
			if (hideBannerOffline()) {
				exa.setVisibility(View.GONE);
			} else {
				if (getAppType() > 0) {
					exa.setImageResource(getBannerResID());
				}
			}
		}
	}

	/**
	 * Receives forwarded banner events. Set it before setContentView to get the offline failure
	 * reported there.
	 */
	protected void setAdMobBannerListener(AdListener listener) {
		this.adListener = listener;
	}

	/**
	 * Uses a SMART_BANNER. A successful load hides the placeholder, and a failure shows it unless
	 * hideBannerOffline is true. Every event is forwarded to adListener, and exceptions from
	 * loadAd are ignored.
	 */
	private void addAdmobBanner(RelativeLayout container, String provId) {
		
		AdView ad = new AdView(this);
		ad.setAdUnitId(provId);
		ad.setAdSize(AdSize.SMART_BANNER);
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				ads_loaded = true;
				if (exa != null) {
					exa.setVisibility(View.GONE);
				}
				super.onAdLoaded();
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				ads_loaded = false;
				logWarn("FAILED TO LOAD ADS: " + errorCode);
				if (exa != null && !hideBannerOffline()) {
					exa.setVisibility(View.VISIBLE);
				}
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
		try{
			// errors while loading the ad are ignored
			AdRequest re = new AdRequest.Builder().build();
			ad.loadAd(re);
			
		}
		 catch (Exception e) {
		}
	}
	
	private void addVendimobBanner(RelativeLayout container, String provId) {
		// Attaches no listener, so ads_loaded never becomes true for Vendimob banners.
		AdDisplay ad = new AdDisplay(this, provId, getVMAdSize());
		container.addView(ad);
		
	}
	
	private SetAdSize VMBanneSize;
	/**
	 * Computed once and cached. The width is the screen width in pixels and the height is 90 dp;
	 * for example, a density of 2.0 gives 180 px.
	 */
	private SetAdSize getVMAdSize() {
		if(VMBanneSize == null) {
			final Display display = this.getWindowManager().getDefaultDisplay();
		    final DisplayMetrics outMetrics = new DisplayMetrics ();
		    display.getMetrics(outMetrics);
		    float density = getResources().getDisplayMetrics().density;
		    final int height = (int)(90 * density);
		    int width = outMetrics.widthPixels;
		    VMBanneSize = new SetAdSize(width, height);
		}
		return  VMBanneSize;
	}
	
	/**
	 * Inspects only the first child of the container. A Vendimob banner is refreshed and an AdMob
	 * banner is resumed.
	 */
	private void onResumeForBanner() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_view_layout);
		if (rl.getChildCount() > 0) {
			if (rl.getChildAt(0) instanceof AdDisplay) {
				((AdDisplay)rl.getChildAt(0)).refreshAd();
			} else {
				if (rl.getChildAt(0) instanceof AdView) {
					((AdView) rl.getChildAt(0)).resume();
				}
			}
		}
	}

	/**
	 * AdMob banners are paused, while Vendimob banners are refreshed here as in onResumeForBanner.
	 */
	private void onPauseForBanner() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_view_layout);
		if (rl.getChildCount() > 0) {
			if (rl.getChildAt(0) instanceof AdDisplay) {
				((AdDisplay)rl.getChildAt(0)).refreshAd();
			} else {
				if (rl.getChildAt(0) instanceof AdView) {
					((AdView) rl.getChildAt(0)).pause();
				}
			}
		}
	}

	/**
	 * The counting overloads show an ad only when Settings.countingTrigger accepts the named
	 * trigger for afterWhichTime. The default trigger is INTERSTITIAL_TAG.
	 */
	protected boolean interstitial(int afterWhichTime,boolean showLoader) {
		return interstitial(afterWhichTime, INTERSTITIAL_TAG,showLoader);
	}
	
	protected boolean interstitial(int afterWhichTime, boolean loader, long timeout) {
		boolean out = false;
		if(Settings.countingTrigger(getApplicationContext(), INTERSTITIAL_TAG, afterWhichTime)) {
			out = interstitial(loader, null, timeout);
		}
		return out;
	}

	protected boolean interstitial(int afterWhichTime) {
		
		return interstitial(afterWhichTime, INTERSTITIAL_TAG,false);
	}
	
	
	protected boolean interstitial(int afterWhichTime,String triggerName) {
		
		return interstitial(afterWhichTime, triggerName, false);
	}
	
	protected boolean interstitial(int afterWhichTime, String triggerName,
			boolean loader) {
		boolean out = false;
		if (Settings.countingTrigger(getApplicationContext(), triggerName,
				afterWhichTime)) {
			out = interstitial(loader);
		}

		return out;
	}

	protected boolean interstitial(boolean loader) {
		return interstitial(loader,null,def_timeout);
	}
	
	protected boolean interstitial(int afterWhichTime,boolean loader,String triggerName,AdListener listener) {
		boolean out=false;
		if (Settings.countingTrigger(getApplicationContext(), triggerName, afterWhichTime)) {
			out=interstitial(loader, listener, def_timeout);
		}
		return out;
	}
	
	protected boolean interstitial(int afterWhichTime,boolean loader,AdListener listener) {
		return interstitial(afterWhichTime,loader,INTERSTITIAL_TAG,listener);
	}

	/**
	 * Does nothing when ads are blocked or the device is offline. Returning true means a request
	 * started, not that an ad was shown.
	 */
	protected boolean interstitial(boolean loader,final AdListener listener,final long timeout) {
		boolean out=false;
		if (!Settings.isAdBlocked(getApplicationContext()) && isOnline()) {
			def_timeout  = timeout;
			// When the timeout expires, this hides the loader and reports failure code 7864 if no
			// callback has finished yet. It then marks the request done so later callbacks stay
			// silent.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					BaseFragmentActivity.this.hideLoader();
					if(listener!=null && !interstitial_done) {
						listener.onAdFailedToLoad(7864);
					}
					interstitial_done=true;
				}
			}, timeout);
			if(loader) {
				this.showLoader();
			}
			ads_start_time  = System.currentTimeMillis();
			// Reset after the timeout runnable is posted but before that runnable can run, since
			// it runs later on the same thread.
			interstitial_done=false;
			// Provider selection is posted, so the loader can show before the request starts.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					AdProvider prov = getInterstitialProvider();
					if(prov.prov.equals("VM")) {
						onVendimobInerstitial(prov.pubid, listener);
					} else {
						onAdMobInterstitial(prov.pubid, listener);
					}
				}
			});

			out = true;
		}
		return out;
	}
	
	/**
	 * Results inside the timeout show the ad or report code 5555 and hide the loader. An error
	 * after the timeout is ignored. A success after the timeout reports 7864 once if not already
	 * done.
	 */
	private void onVendimobInerstitial(String ProviderID, final AdListener listener) {
		vendimobSplashScreen = new VendimobSplashScreen(this,ProviderID, 
				new VendimobSplashScreenListener() {
					
					@Override
					public void onLoadRequestError(VendimobSplashScreen splashScreen, VendimobError vendimobError) {
						if(System.currentTimeMillis() - ads_start_time < def_timeout) {
							interstitial_done=true;
							logWarn("Interstitial Failed To Load ErrocCode:" + vendimobError.name());
							if(listener != null) {
								listener.onAdFailedToLoad(5555);
							}
							hideLoader();
						} 
					}
					
					@Override
					public void onLoadRequestComplete(VendimobSplashScreen splashScreen) {
						if(System.currentTimeMillis() - ads_start_time < def_timeout) {
							interstitial_done=true;
							splashScreen.show();
							if(listener != null) {
								listener.onAdLoaded();
							}
							hideLoader();
						} else {
							Log.w("Ads Failed", "timeout: " + def_timeout);
							if(listener != null && !interstitial_done) {
								listener.onAdFailedToLoad(7864);
							}
							interstitial_done=true;
							hideLoader();
						}

						
					}
				}, false, false, false);
		
		// The screen is kept in vendimobSplashScreen so that onDestroy can close it.
		vendimobSplashScreen.requestAd();
	}
	
	private void onAdMobInterstitial(String ProviderID, final AdListener listener) {
		
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(ProviderID);		
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				
				// For example, with a 10,000 ms timeout an ad loaded at 12,000 ms is not shown,
				// and failure is reported only if the timeout runnable has not already done so.
				if(System.currentTimeMillis() - ads_start_time < def_timeout) {
					interstitial_done=true;
					interstitial.show();
					if(listener != null) {
						listener.onAdLoaded();
					}
					hideLoader();
				} else {
					Log.w("Ads Failed", "timeout: " + def_timeout);
					if (listener != null && !interstitial_done)
						listener.onAdFailedToLoad(7864);
					interstitial_done=true;
				}

			}

			@Override
			public void onAdFailedToLoad(int errorCode) {

				if(System.currentTimeMillis() - ads_start_time < def_timeout) {
					interstitial_done=true;
					logWarn("Interstitial Failed To Load ErrocCode:" + errorCode);
					if(listener != null) {
						listener.onAdFailedToLoad(errorCode);
					}
					hideLoader();
				} 
			}

			@Override
			public void onAdLeftApplication() {
				logWarn("Interstitial Left Application");
				if(listener != null) {
					listener.onAdLeftApplication();
				}
				hideLoader();
			}

			public void onAdClosed() {

				logWarn("Interstitial Closed");
				if(listener != null) {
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

				// Appending "" turns a null message into the text "null", so the contains checks
				// cannot throw.
				String msg = e.getMessage() + "";

				AlertDialog.Builder b = new AlertDialog.Builder(this);

				b.setMessage(msg.contains("samsungapps") ? getString(R.string.other_apps_failed_samsung)
						: msg.contains("amzn://") ? getString(R.string.other_apps_failed_amazon) : getString(R.string.other_apps_failed_gplay));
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
		// Keeps sound playing while the share screen is open.
		stop_sound=false;
		String appName = appName();
		String GPlink = getGooglePlayLink();
		String SAlink = getSamsungAppsLink();
		String ASlink = getAppStoreLink();
		String WPlink = getWindowsPhoneLink();
		Settings.shareAll(this, appName, GPlink, SAlink, ASlink, WPlink);
	}

	protected void fblike() {
		if (isOnline()) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.applib_exa_fblink)));
			startActivity(browserIntent);
		} else {
			stop_sound=false;
			showAlertOffline();
		}
	}

	protected boolean isOnline() {
		return Settings.isOnline(getApplicationContext());
	}

	protected void showAlertOffline() {
		stop_sound=false;
		Settings.showAlertOffline(this);
	}

	/**
	 * Shows a full-screen, transparent, non-cancelable dialog. It replaces any earlier pdialog
	 * reference without dismissing that dialog.
	 */
	protected void showLoader() {
		pdialog = new Dialog(this,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		pdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pdialog.setCancelable(false);
		pdialog.setContentView(R.layout.loader_layout);
		pdialog.show();

	}

	/**
	 * Dismiss errors are ignored, and the field is cleared so repeated calls do nothing.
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

	/**
	 * Cached after the first call, so every feature read uses the same preferences object.
	 */
	protected SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = Settings.getPrefs(getApplicationContext());
		}

		return prefs;
	}
}
