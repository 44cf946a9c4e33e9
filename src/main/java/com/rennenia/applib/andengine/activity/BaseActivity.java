/*
 * Runs an AndEngine activity that adds a startup splash or promo dialog, banner and interstitial
 * ads, in-app purchase of ad removal, a Google Play games helper and looping background sound. A
 * subclass calls one of the onCreate overloads, which all end in the four-argument one; that
 * overload inflates the splash layout, schedules the startup sequence and, right away or after a
 * delay, runs appLibOnCreate to set up sound, the game helper, billing and the broadcast receiver.
 * Subclass layouts passed to setContentView go into a content container inside the splash layout,
 * and the banner is created after that. Behaviour is gated by two bit masks: features, chosen by
 * the subclass, and server_features, read from the "Feat" preference. The lifecycle callbacks bind
 * and unbind billing, pause and resume the banner and stop or restart music according to
 * stop_sound.
 */
package com.rennenia.applib.andengine.activity;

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
import com.rennenia.applib.activity.IBackgroundSoundActivity;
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

/**
 * <p>AndEngine base activity extending {@code org.andengine.ui.activity.BaseActivity}.</p>
 * <p>Implement {@code com.rennenia.games.basegameutils.GameHelper.GameHelperListener} in a
 * subclass to get a {@code GameHelper} connected to Google Play services.</p>
 * <p>This Activity implements the AppLib Features such as:
 * <ul>
 * <li>BillingModule - Remove Ads Feature
 * <li>IBackgroundSoundActivity - Play Background Music in Loop
 * <li>Google Play Services Game
 * <li>Ad banner and interstitials
 * </ul>
 * </p>
 */
public class BaseActivity extends org.andengine.ui.activity.BaseActivity {

    /**
     * Counting-trigger tag used by the interstitial overloads that take no tag, so they all share
     * one counter.
     */
    private static final String INTERSTITIAL_TAG = "APPLIB_INTERSTITIAL_TRIGGER";


    /**
     * Optional subclass listener; addAdmobBanner forwards each banner event to it, and
     * onPostSetContentView gives it a failure call when offline, before any ad is requested.
     */
    private AdListener adListener;
    /**
     * Replaced by each onAdMobInterstitial call; its own listener shows it once it has loaded.
     */
    private InterstitialAd interstitial;

    /**
     * When true, onPause, onStop and onDestroy stop the background music. It is set to false
     * before opening rate, remove-ads, share or offline screens so that the music keeps playing
     * while they cover the activity, and it is set back to true in onRestart, onStart and
     * onResume.
     */
    protected boolean stop_sound = true;


    /**
     * Set <code>false</code> to disable back button
     */
    protected boolean back_enabled = true;
    /**
     * Mirrors the window focus from onWindowFocusChanged; onResume restarts music only while this
     * is true.
     */
    protected boolean has_focus = true;

    /**
     * A helper object to connect to Google Play Services.
     ***/
    protected GameHelper mGameHelper;

    /**
     * Preference key holding the time in milliseconds of the last A4U update started by
     * checkA4UandRecom.
     */
    private static final String A4U_LAST_UPDATE_TIME = "a4uUptime";
    /**
     * 8,640,000 ms, that is 144 minutes; used as the minimum gap between A4U updates when no
     * "UpdateDelay" preference is stored.
     */
    private static final long DEFAULT_A4U_UPDATE_DELAY = 8640000L;
    /**
     * Set when onCreate shows no splash and no front dialog; onPostResume consumes it once and
     * runs checkA4UandRecom.
     */
    protected boolean a4u_on_post_resume = false;

    /**
     * Registered in appLibOnCreate, which may run only after a delay; if the activity is destroyed
     * first, onDestroy removes the pending callback and this stays null, hence the null check
     * there.
     */
    private BaseActivityReceiver receiver;

    /**
     * Shared by the timeout runnable and the ad callbacks of the current interstitial request;
     * whichever runs first sets it, so the caller's listener gets at most one timeout failure.
     */
    protected boolean interstitial_done = false;

    protected boolean showRemoveAds = false;


    //FEATURES TO ENABLE DISABLE
	/*
     * To enable a feature: features |= Feature.Const
	 * To disable a feature: features &= ~Feature.Const
	 * Default configuration is FEATURE_INIT_ADBANNER
	 * Check if enabled: (features & BaseActivity.FEATURE) == BaseActivity.FEATURE
	 */

    protected static final int FEATURE_ALL_FEATURES_ENABLED = -129;
    //FEATURE - INIT AD BANNER after setContentView
    protected static final int FEATURE_INIT_ADBANNER = 1;
    protected static final int FEATURE_GOOGLE_PLUS = 2;
    protected static final int FEATURE_IAP = 4;
    /**
     * 12 is the bits 8 and 4 together, so enableFeature(12) also sets FEATURE_IAP,
     * disableFeature(12) also clears it, and isFeatureEnabled(12) needs both bits.
     */
    protected static final int FEATURE_REMOVE_ADS_ALERT = 12;
    protected static final int FEATURE_RATE_US_ALERT = 16;
    protected static final int FEATURE_A4U_ALERT = 32;
    protected static final int FEATURE_SERVER_UPDATE_A4U = 64;
    protected static final int FEATURE_AUTOMATIC_RECOM = 128;
    protected static final int FEATURE_SHOW_EXA_SPLASH = 256;
	protected static final int FEATURE_FRONT_A4U_ALERT = 512;

    /**
     * Bit mask of client features; replaced by pFeatures in onCreate. For example,
     * FEATURE_INIT_ADBANNER | FEATURE_IAP gives 5, and isFeatureEnabled(FEATURE_IAP) tests 5 & 4
     * == 4, which is true.
     */
    private int features = FEATURE_INIT_ADBANNER;
    /**
     * Fallback for server_features when no "Feat" preference is stored.
     */
    private int default_server_features;
    /**
     * Second bit mask, read from the "Feat" preference in onCreate and read again in every
     * onStart; most isXEnabled checks need both a client feature bit and the matching server bit.
     */
    private int server_features;
    protected static final String TAG = "Applib BaseActivity ";

    private ProgressDialog pDialog;
    private BillingHelper billing_helper;

    /**
     * These bits belong to server_features and do not line up with the FEATURE_ bits: 16 means
     * rate-us here but remove-ads-alert there, so each must be tested against its own mask.
     */
    protected final static int SERVER_SETTING_FEATURE_AUTO_RECOM = 1;
    protected final static int SERVER_SETTING_FEATURE_A4U = 2;
    protected final static int SERVER_SETTING_FEATURE_FA4U = 4;
    protected final static int SERVER_SETTING_FEATURE_SPLASH = 8;
    protected final static int SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT = 16;
    protected final static int SERVER_SETTING_FEATURE_RATE_US_ALERT = 32;


    /**
     * Set in onCreate from the AppLibConfig singleton; most getters below fall back to built-in
     * defaults while it is null.
     */
    private AppLibConfig config;

    protected boolean debug;

    /**
     * Full-screen loader used around interstitials; it is not the same object as pDialog, the
     * billing progress dialog.
     */
    private Dialog pdialog;

    private SharedPreferences prefs;

    /**
     * Interstitial timeout in milliseconds; each interstitial request overwrites it with its own
     * timeout, and the ad callbacks compare elapsed time against it.
     */
    private long def_timeout = 10000;

    /**
     * Time at which the current interstitial request started; the ad callbacks use it to decide
     * whether they arrived before the timeout.
     */
    private long ads_start_time = 0;


    private Handler handler;

    private View activityContent;

    private ImageView exa;

    /**
     * True while the AdMob banner has loaded; the fallback image's click handler opens the market
     * only when this is false.
     */
    private boolean ads_loaded;

    /**
     * called from the child activity to initialize the Activity
     */
    protected void onCreate(Bundle pSavedInstanceState, int pFeatures, int pRequestedClients,
                            int pServersettings) {
        // The AndEngine base must be created before any view lookup or layout call below.
        super.onCreate(pSavedInstanceState);
        // Back presses are ignored until the startup sequence turns this on again, at 3700 ms when
        // a splash is shown or at once otherwise.
        back_enabled = false;
        this.features = pFeatures;
        default_server_features = pServersettings;
        handler = new Handler();
        // Server features must be loaded here, before isSplashScreenEnabled and
        // isFA4UOnStartupEnabled read them.
        server_features = getPrefs().getInt("Feat", default_server_features);
        // Must come before appLibOnCreate, because getGameHelper builds the helper from
        // mRequestedClients.
        setRequestedClients(pRequestedClients);
        config = AppLibConfig.getInstance(getApplicationContext());

        // Calls the superclass directly because this class's own setContentView adds into
        // activityContent, which is set only on the next line.
        super.setContentView(R.layout.splash_exa);
        activityContent = findViewById(R.id.applib_activity_content);

        // The splash or front dialog appears only when the activity is started from the launcher;
        // any other start shows the content at once and defers the A4U check to onPostResume.
        if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            //if intent is launcher
            if (isSplashScreenEnabled()) {
                // Front-dialog timeline: a 300 ms fade-in of the splash image, loading the dialog
                // data and running appLibOnCreate at 600 ms, showing the dialog at 3000 ms, and
                // revealing the content with back enabled at 3700 ms.
                if (isFA4UOnStartupEnabled()) {
                    //FA4U on Startup
                    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(300);
                    fadeIn.setFillAfter(true);
                    findViewById(R.id.splash_image).startAnimation(fadeIn);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Loads with show set to false so that the 3000 ms runnable, not the
                            // end of loading, decides when the dialog appears.
                            BaseActivity.this.loadFrontApps4YouDialog(false);
                            appLibOnCreate();

                        }
                    }, 600);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // If loading has not finished by 3000 ms, fa4udialog is still null and
                            // showFrontApps4YouDialog takes its fallback path, hiding the splash
                            // and starting the A4U check.
                            BaseActivity.this.showFrontApps4YouDialog();
                        }
                    }, 3000);
                } else {
                    //Splash
                    /*
                     * SPLASH SEQUENCE
					 * 	- splash_animation.xml
					 * 	- when it ends, check A4U and recommendations
					 */
                    AnimationSet splashAnim = (AnimationSet) AnimationUtils.loadAnimation(
                            getApplicationContext(), R.anim.splash_animation);
                    // Only onAnimationEnd matters: the A4U and recommendation check runs once the
                    // splash animation has finished.
                    splashAnim.setAnimationListener(new Animation.AnimationListener() {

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
                    findViewById(R.id.splash_image).startAnimation(splashAnim);
                    // appLibOnCreate runs 300 ms after the splash starts instead of inside
                    // onCreate.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            appLibOnCreate();

                        }
                    }, 300);

                }
                // Shared by both splash paths: after 3700 ms the subclass content becomes visible
                // and back presses are accepted.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        activityContent.setVisibility(View.VISIBLE);
                        back_enabled = true;
                    }
                }, 3700);
            } else {
                //Splash disabled
                if (isFA4UOnStartupEnabled()) {
                    // Without a splash, the front dialog is shown as soon as its data loads, and
                    // its dismissal then runs checkA4UandRecom.
                    loadFrontApps4YouDialog(true);

                } else {
                    // No front dialog here, so the A4U and recommendation check waits for
                    // onPostResume.
                    a4u_on_post_resume = true;
                }
                activityContent.setVisibility(View.VISIBLE);
                appLibOnCreate();
                back_enabled = true;
            }
        } else {
            //Not launcher;
            activityContent.setVisibility(View.VISIBLE);
            appLibOnCreate();
            back_enabled = true;
            // Not a launcher start, so the A4U check is deferred to onPostResume in the same way.
            a4u_on_post_resume = true;
        }

    }

    /**
     * default_server_features is still its initial 0 on this path, so unless a "Feat" preference
     * is stored every server-gated feature reads as off.
     */
    protected void onCreate(Bundle pSavedInstanceState, int pFeatures, int pRequestedClients) {
        onCreate(pSavedInstanceState, pFeatures, pRequestedClients, default_server_features);
    }

    /**
     * Needs the splash layout from onCreate, which contains applib_main_container.
     */
    protected void setContainerBackground(int color){
        findViewById(R.id.applib_main_container).setBackgroundColor(color);
    }

    /**
     * Shared setup that onCreate runs at once or after a splash delay; everything it starts is
     * undone in onStop or onDestroy.
     */
    private void appLibOnCreate() {
        if (this instanceof IBackgroundSoundActivity) {
            Settings.setSoundId(((IBackgroundSoundActivity) this).getBackgroundSoundID());
        }
        stop_sound = true;
        if (this instanceof GameHelper.GameHelperListener) {
            if (mGameHelper == null) {
                getGameHelper();
            }
            // Connects on start only if onStop saved the user as signed in during an earlier
            // session, under the same preference key.
            mGameHelper.setConnectOnStart(getSharedPreferences("APPLIB_PREFS", MODE_PRIVATE).getBoolean("GooglePlusLoggedIN", false));
            mGameHelper.setup((GameHelper.GameHelperListener) this);
        }
        // Creates the billing helper for the app type; onStart binds it and onStop unbinds it
        // while FEATURE_IAP is set.
        if (isFeatureEnabled(FEATURE_IAP)) {
            this.initBilling();
        }

        // The three actions below are handled by BaseActivityReceiver: finish, buy ad block, and
        // finish after A4U closes.
        final IntentFilter theFilter = new IntentFilter();
		/* Filter for Finish Activity */
        theFilter.addAction("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST");
		/* Filter for BuyAdBlock Activity */
        theFilter.addAction("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK");
		/* Filter for A4U closing, finishes the Activity */
        theFilter.addAction("com.rennenia.applib.activity.AlertActivity.A4UCLOSING");
        receiver = new BaseActivityReceiver();
        // Registered here and unregistered in onDestroy.
        this.registerReceiver(this.receiver, theFilter);
    }

    /**
     * called from the child activity to initialize the Activity
     */
    protected void onCreate(Bundle pSavedInstanceState, int pFeatures) {
        // Defaults the requested Google Play clients to games only.
        onCreate(pSavedInstanceState, pFeatures, CLIENT_GAMES);
    }

    /**
     * called from the child activity to initialize the Activity
     */
    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        // Plain onCreate enables only the ad banner and games client, with no server-gated
        // features.
        onCreate(pSavedInstanceState, FEATURE_INIT_ADBANNER, CLIENT_GAMES);
    }

    @Override
    public void setContentView(int pLayoutResID) {
        // activityContent is set in onCreate, so these overrides work only after onCreate; the
        // layout is added inside the splash layout rather than replacing it.
        ViewGroup cont = (ViewGroup) activityContent;
        this.getLayoutInflater().inflate(pLayoutResID, cont, true);
        // The banner is created only now, because initAdBanner looks up the ad views from the
        // layout that was just added.
        onPostSetContentView();
    }


    @Override
    public void setContentView(View pView) {
        ViewGroup cont = (ViewGroup) activityContent;
        cont.addView(pView);
        onPostSetContentView();
    }

    @Override
    public void setContentView(View pView, ViewGroup.LayoutParams pLayoutParams) {
        ViewGroup cont = (ViewGroup) activityContent;
        cont.addView(pView, pLayoutParams);
        onPostSetContentView();
    }

    /**
     * Called after every setContentView variant; online it creates the live banner, offline it
     * prepares the local fallback image.
     */
    protected void onPostSetContentView() {
        if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
            if (isOnline()) {
                //Normal onPost Creation
                initAdBanner();
            } else {
                //On offline init the local ad image
                if (adListener != null) {
                    // The subclass listener hears of the failure even though no ad request was
                    // made.
                    adListener.onAdFailedToLoad(8960);
                }
                exa = (ImageView) BaseActivity.this.findViewById(R.id.ad_image_exa);
                // The fallback image is hidden when ads were bought or the subclass hides the
                // banner offline.
                if(isAdBlocked() || hideBannerOffline()){
                    exa.setVisibility(View.GONE);
                }else{
                    // Only app types above 0 swap in the configured banner image; type 0 keeps the
                    // image from the layout.
                    if (getAppType() > 0) {
                        exa.setImageResource(getBannerResID());
                    }
                }

            }
        }
    }

    /**
     * Returning to the activity restores the default of stopping music when it is left.
     */
    protected void onRestart() {
        stop_sound = true;
        super.onRestart();
    }

    @Override
    protected void onStart() {
        // Binding is skipped offline; see bindBillingService.
        if (isFeatureEnabled(FEATURE_IAP)) {
            bindBillingService();
        }
        if (mGameHelper != null)
            mGameHelper.onStart(this);
        stop_sound = true;
        // The tracker is created only while analytics is on, so onStop can later tell that it was
        // turned off.
        if (Settings.isAnalyticsOn(this, true)) {
            tracker = AppLibTracker.getInstance(this);
            tracker.activityStart(this);

        }
        super.onStart();
        // Read again on every start so that values stored by a later server update take effect
        // without recreating the activity.
        server_features = getPrefs().getInt("Feat", default_server_features);
        if (isAutoRecomEnabled() && isOnline()) {
            // Sends an action report on each start while auto recommendations are enabled and the
            // device is online.
            new ActionReport(this).send();
        }
    }

    protected void onResume() {
        super.onResume();
        // Because run() is called rather than start(), the Runnable runs on the calling UI thread,
        // so the inner Handler posts to the main looper and the layout search runs one second
        // after resume.
        if (isFeatureEnabled(FEATURE_GOOGLE_PLUS)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The search receives whether Play services are available, which
                            // decides between the real plus-one button and the fallback button.
                            if (!searchForGooglePlus(getWindow().getDecorView(),
                                    Settings.isGooglePlayServicesAvailable(BaseActivity.this))) {
                                AppLibConfig.logWarn("Google PlusOneButton not found in layout");
                            }
                        }
                    }, 1000);
                }
            }).run();
        }
        // Resumes an AdMob banner or refreshes a Vendimob one in the ad layout.
        if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
            onResumeForBanner();
        }
        // Music restarts only when the window has focus, sound is not muted and the subclass
        // supplies a sound ID.
        if (has_focus && !Settings.isMute(this) && this instanceof IBackgroundSoundActivity) {
            Settings.startSoundBGIfIsON(this,
                    ((IBackgroundSoundActivity) this).getBackgroundSoundID());
        }
        stop_sound = true;
    }

    /**
     * Runs the deferred A4U and recommendation check once, after the first resume that follows a
     * start without splash.
     */
    protected void onPostResume() {
        super.onPostResume();
        if (a4u_on_post_resume) {
            a4u_on_post_resume = false;
            checkA4UandRecom();
        }
    }

    //SERCH FOR PLUS ONE BUTTON INSIDE VIEW RECURSIVELY
    protected boolean searchForGooglePlus(View v, boolean google_play_services_available) {
        // Walks the view tree depth first. When it finds the helper RelativeLayout, it fits either
        // a real PlusOneButton or the fallback Button; the result is true when a real button was
        // set up anywhere in the subtree.
        boolean out = false;
        if (v.getId() == R.id.googleplusonehelperlayout && v instanceof RelativeLayout) {
            final RelativeLayout rl = (RelativeLayout) v;
            if (google_play_services_available) {
                PlusOneButton plus;
                // Reuses a PlusOneButton already at child index 1 so that repeated resumes do not
                // add another one.
                if (rl.getChildCount() > 1 && rl.getChildAt(1) instanceof PlusOneButton) {
                    plus = (PlusOneButton) rl.getChildAt(1);
                } else {
                    plus = new PlusOneButton(this);
                    rl.addView(plus);
                }
                if (plus != null) {
                    // initialize is posted to the UI thread through InitGooglePlus.
                    this.runOnUiThread(new InitGooglePlus(plus));
                }
                out = true;
            } else {
                // Without Play services, the layout's own plusOne button is shown, grey when
                // offline, and opens getDummyGooglePlusViewLink in a browser.
                Button plus = (Button) v.findViewById(R.id.plusOne);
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
            }
        } else if (v instanceof ViewGroup) {
            // Recurses into every child; out stays true once any child returned true.
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, cnt = vg.getChildCount(); i < cnt; i++) {
                if (searchForGooglePlus(vg.getChildAt(i), google_play_services_available)) {
                    out = true;
                }
            }
        }
        return out;
    }

    /**
     * Subclasses can override this to change the link opened by the fallback plus-one button.
     */
    protected String getDummyGooglePlusViewLink() {
        return getString(R.string.applib_exa_gplink);
    }

    /**
     * Carries the button to the UI thread and initializes it with the configured Google+ link.
     */
    protected class InitGooglePlus implements Runnable {

        PlusOneButton plus;

        public InitGooglePlus(PlusOneButton plus) {
            this.plus = plus;
        }

        @Override
        public void run() {
            if (plus != null) {
                // Request code 0 is passed to initialize, so any activity result for this button
                // arrives with request code 0.
                plus.initialize(getGooglePlusLink(), 0);
            }
        }
    }

    @Override
    protected void onPause() {
        // Pauses the AdMob banner before the activity pauses; music stops only if stop_sound was
        // not cleared for an external screen.
        if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
            onPauseForBanner();
        }
        if (stop_sound) {
            Settings.stopSoundBG();
            logDebug("onStop - Sound");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Billing is unbound on every stop and bound again in onStart.
        if (isFeatureEnabled(FEATURE_IAP)) {
            unbindBillingService();
        }
        if (stop_sound) {
            Settings.stopSoundBG();
            logDebug("onStop - Sound");
        }
        // Saves the sign-in state before stopping the helper; appLibOnCreate reads it back to
        // decide whether to connect on start.
        if (mGameHelper != null) {
            SharedPreferences.Editor edit = getSharedPreferences("APPLIB_PREFS", MODE_PRIVATE).edit();
            edit.putBoolean("GooglePlusLoggedIN", mGameHelper.isSignedIn());
            edit.apply();
            mGameHelper.onStop();
        }
        // The "AnalyticsOFF" event is sent only when analytics was on at start and has been
        // switched off since.
        if (tracker != null && !Settings.isAnalyticsOn(this, true)) {
            tracker.send("ui_action", "AnalyticsOFF", "TurnedOFF", 0L);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending splash, front-dialog and A4U runnables posted on this handler; the
        // interstitial runnables use separate Handler instances and are not removed.
        handler.removeCallbacksAndMessages(null);
        if (receiver != null) {
            this.unregisterReceiver(this.receiver);
        }
        if (stop_sound)
            Settings.stopSoundBG();
        // Closes the Vendimob interstitial if one was ever requested.
        if (vendimobSplashScreen != null) {
            vendimobSplashScreen.close();
        }
        super.onDestroy();
    }

    /**
     * Regaining focus, for example after a dialog closes, restarts the music under the same
     * conditions as onResume.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        has_focus = hasFocus;
        if (has_focus && !Settings.isMute(this) && this instanceof IBackgroundSoundActivity) {

            Settings.startSoundBGIfIsON(getApplicationContext(), ((IBackgroundSoundActivity) this).getBackgroundSoundID());
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);
        if (mGameHelper != null) {
            mGameHelper.onActivityResult(request, response, data);
        }
        // Only app type 0 uses the activity-result billing flow; the Samsung helper uses listeners
        // instead.
        if (getAppType() == 0) {
            if (billing_helper != null && data != null) {
                billing_helper.handleActivityResult(request, response, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While startup is running, presses are dropped entirely. Afterwards the rate alert takes
        // precedence, then the A4U dialog that finishes the activity when closed, then normal back
        // handling.
        if (back_enabled) {
            if (isRateUsAlertEnabled() && Settings.showRateAlert(getApplicationContext())) {
                stop_sound = false;
                // stop_sound is cleared first so that the rate screen does not stop the music.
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
     * IF FeatureRemoveAdsAlert Enabled shows the new Feature Remove ADs alert.
     * the return can be used to execute other action, return TRUE if
     * FeatureRemoveAds is enabled.
     *
     * @return Boolean
     */
    protected boolean showRemoveAdsAlert() {
        // Checks only the server bit, not a client feature flag.
        if (isRemoveAdsAlertEnabled()) {
            stop_sound = false;
            Settings.removeAds(this);
            return true;
        }
        return false;
    }

    //FRONT APPS 4 YOU
    private FrontApp4YouDialog fa4udialog = null;


    /**
     * Loads the front dialog in the background when online; with show set to true it is displayed
     * as soon as loading finishes, otherwise it is kept for showFrontApps4YouDialog.
     */
    private void loadFrontApps4YouDialog(boolean show) {
        if (isOnline()) {
            new FA4UDataLoader(this, show) {

                @Override
                public void onDialogLoaded(FrontApp4YouDialog result, boolean show) {
                    fa4udialog = result;
                    if (show) {
                        showFrontApps4YouDialog();
                    }
                }
            }.execute();
        } else {
            // Offline, the field is cleared so that showFrontApps4YouDialog takes its fallback
            // path.
            fa4udialog = null;
        }
    }

    /**
     * With a loaded dialog it shows it and runs the A4U check when it is dismissed; without one it
     * hides the splash and runs the check at once. In both cases the splash animation is stopped.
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
            // The dialog is not shown on a finishing activity; the field is cleared after showing,
            // so a later call takes the fallback path.
            if (!isFinishing()) {
                fa4udialog.show();
                fa4udialog = null;
            }
            // Releases the splash image while the dialog covers it; the view itself is hidden on
            // dismiss.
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
     * Runs 500 ms later on the activity handler, so onDestroy can cancel it. It starts the A4U
     * download when that is due and the recommendation update when that is due.
     */
    private void checkA4UandRecom() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Only app types 0 and 1 start the A4U download.
                if (isFeatureEnabled(FEATURE_SERVER_UPDATE_A4U) && getAppType() < 2) {
                    long a4uuptime = Settings.getPrefs(BaseActivity.this).getLong(A4U_LAST_UPDATE_TIME, 0);
                    long diff = System.currentTimeMillis() - a4uuptime;
                    // With no stored time the value is 0, so diff is the current time and exceeds
                    // the default gap of 8,640,000 ms; an update started 100 minutes ago gives
                    // 6,000,000 ms, which does not.
                    if (diff > getPrefs().getLong("UpdateDelay", DEFAULT_A4U_UPDATE_DELAY)) {
                        if (isOnline()) {
                            updateA4U();
                            // The time is stored only after the download service was started, so
                            // an offline attempt is retried on the next check.
                            SharedPreferences.Editor e = Settings.getPrefs(BaseActivity.this).edit();
                            e.putLong(A4U_LAST_UPDATE_TIME, System.currentTimeMillis());
                            e.apply();
                        }
                    }
                }
                // The recommendation update also runs only online and when shouldGenerateRecom
                // finds its timeout has passed.
                if (isAutoRecomEnabled() && isOnline()) {
                    if (shouldGenerateRecom()) {
                        generateRecom();
                    }
                }
            }
        }, 500);
    }

    /**
     * Returns true when the download service was started, passing the app type as an extra.
     */
    protected boolean updateA4U() {
        if (Settings.isOnline(BaseActivity.this)) {
            startService(new Intent(BaseActivity.this, A4UDownloader.class)
                    .putExtra("APP_TYPE", getAppType()));
            return true;
        }
        return false;
    }

    /**
     * Needs both masks: features containing 128 and server_features containing 1; for example,
     * server_features 6 fails because 6 & 1 is 0.
     */
    protected final boolean isAutoRecomEnabled() {
        return isFeatureEnabled(FEATURE_AUTOMATIC_RECOM) &&
                (server_features & SERVER_SETTING_FEATURE_AUTO_RECOM) == SERVER_SETTING_FEATURE_AUTO_RECOM;
    }

    protected final boolean isSplashScreenEnabled() {
        return isFeatureEnabled(FEATURE_SHOW_EXA_SPLASH) &&
                (server_features & SERVER_SETTING_FEATURE_SPLASH) == SERVER_SETTING_FEATURE_SPLASH;
    }

    private final boolean isFA4UOnStartupEnabled() {
        return isFeatureEnabled(FEATURE_FRONT_A4U_ALERT) && isFA4UEnabled();
    }

    /**
     * Checks only the server bit; isFA4UOnStartupEnabled adds the client flag
     * FEATURE_FRONT_A4U_ALERT.
     */
    private final boolean isFA4UEnabled() {
        return (server_features & SERVER_SETTING_FEATURE_FA4U) == SERVER_SETTING_FEATURE_FA4U;
    }

    private final boolean isA4UOnStartupEnabled() {
        return isFeatureEnabled(FEATURE_A4U_ALERT) && isA4UEnabled();
    }

    protected final boolean isA4UEnabled() {
        return (server_features & SERVER_SETTING_FEATURE_A4U) == SERVER_SETTING_FEATURE_A4U;
    }

    /**
     * Only the server bit counts; no client feature flag is consulted.
     */
    protected final boolean isRemoveAdsAlertEnabled() {
        return (server_features & SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT) == SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT;
    }

    protected final boolean isRateUsAlertEnabled() {
        return isFeatureEnabled(FEATURE_RATE_US_ALERT) &&
                (server_features & SERVER_SETTING_FEATURE_RATE_US_ALERT) == SERVER_SETTING_FEATURE_RATE_US_ALERT;
    }

    // Features codes
    protected void enableFeature(int featureCode) {
        // OR adds bits: features 1 with code 32 becomes 33.
        features = features | featureCode;
    }

    protected void disableFeature(int featureCode) {
        // AND with the complement clears bits: features 33 with code 32 becomes 1.
        features = features & ~featureCode;
    }

    protected boolean isFeatureEnabled(int featureCode) {
        // For multi-bit codes every bit must be set; with features 4, isFeatureEnabled(12) gives 4
        // & 12 = 4, not 12, so it is false.
        return ((features & featureCode) == featureCode);
    }

    protected byte getAppType() {
        // Without a config the app is treated as type 0, which selects Google Play billing below.
        return config == null ? (byte) 0 : config.getAppType();
    }

    /**
     * Subclasses return true to hide the fallback banner image when no ad can be shown.
     */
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
        // Without a config the AdMob provider is used with default arguments and the current
        // def_timeout.
        return config == null ? new AdProvider("AM", "BN", "0", def_timeout) :
                config.getBannerProvider();
    }

    protected AdProvider getInterstitialProvider() {
        return config == null ? new AdProvider("AM", "IN", "0", def_timeout) :
                config.getInterstitialProvider();
    }

    protected String getMarketUri() {
        return config == null ? getString(R.string.applib_exa_marketlink) : config.getMarketUri();
    }

    protected String appName() {
        return config == null ? "Demo Studio" : config.appName();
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
        // With an empty group or item ID, purchaseSamsung starts no payment.
        return config == null ? "" : config.getSamsungAdblockGroupID();

    }

    protected String getSamsungAdblockItemID() {
        return config == null ? "" : config.getSamsungAdblockItemID();

    }

    protected void setDebug(boolean debug) {
        // Also passes the flag to the config, when there is one.
        this.debug = debug;
        if (config != null) {
            config.setDebug(debug);
        }
    }

    protected boolean isSamsungApp() {
        return config != null ? config.isSamsungApp() : false;
    }

    protected boolean isAmazonApp() {
        return config != null ? config.isAmazonApp() : false;
    }

    protected void logDebug(String s) {
        if (debug) {
            Log.d(TAG, s);
        }
    }

    protected static void logWarn(String s) {
        Log.w(TAG, "AppLib Warning: " + s);
    }

    /* BILLING methods from Billing Wrapper; app type 0 = Google Play, 1 = Samsung Apps */
    protected void initBilling() {
        // Types other than 0 and 1 get no billing helper, so the bind, unbind and purchase calls
        // do nothing for them.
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

    protected void bindBillingService() {
        // Binding is skipped offline; unbinding below has no such check.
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
     * Starts a purchase only online and only if ads are not yet blocked; otherwise it shows an
     * already-purchased alert or the offline alert.
     */
    protected void buyAdblock() {
        if (isOnline()) {
            if (!Settings.isAdBlocked(getApplicationContext())) {
                switch (getAppType()) {
                    case 0:
                        purchaseGoogle();
                        break;
                    case 1:
                        purchaseSamsung();
                        break;
                }
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(R.string.applib_billing_already_purchased_title);
                alertDialog.setMessage(getResources().getString(R.string.applib_billing_already_purchased_message));
                alertDialog.show();
            }
        } else {

            showAlertOffline();
        }
    }

    /**
     * The listener shows a blocking progress dialog while a synchronous connection is requested,
     * records the ad-block purchase state and rebuilds the banner when it changes.
     */
    private void initGooglePlayBilling() {
        billing_helper = new BillingHelper(this, getBillingConfig(), new BillingHelper.BillingListener() {

            @Override
            public void onRequestSynchronousConnection() {
                // The dialog cannot be cancelled; onFinishSynchronousConnection dismisses it, or
                // it is cancelled at once when offline.
                pDialog = new ProgressDialog(BaseActivity.this);
                pDialog.setMessage(getString(R.string.applib_alert_connecting_title));
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
                if (isOnline()) {
                    billing_helper.bindService();
                } else {
                    pDialog.cancel();
                    showAlertOffline();
                }
            }

            @Override
            public void onPurchaseStateChange(String sku, boolean pchase) {
                // Only the ad-block SKU affects ads; initAdBanner then removes or restores the
                // banner according to the new state.
                if (sku.equals(getBillingConfig().getAdBlockSKU())) {
                    Settings.setAdBlocked(getApplicationContext(), pchase);
                    initAdBanner();
                }
            }

            @Override
            public void onFinishSynchronousConnection(boolean succeed) {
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
            // flagEndAsync is called on the helper right before launchPurchaseFlow.
            billing_helper.flagEndAsync();
            billing_helper.launchPurchaseFlow();
        }
    }

	/* SAMSUNG APPS BILLING METHODS */

    private SamsungIapHelper mIapHelper = null;

    private void initSamsungAppsBilling() {
        int imode = 0;
        // Mode 0 is passed to getInstance as it stands.
        mIapHelper = SamsungIapHelper.getInstance(this, imode);
    }

    /**
     * After binding, it queries the purchase inbox once per install to restore an earlier ad-block
     * purchase.
     */
    private void bindSamsungIAP() {
        if (mIapHelper != null) {
            mIapHelper.bindIapService(new OnIapBindListener() {

                @Override
                public void onBindIapFinished(int result_code) {
                    // Once, look up the item inbox to restore an earlier ad-block purchase
                    if (!Settings.arePurchasesRestored(getApplicationContext())) {
                        final String GROUP_ID = getSamsungAdblockGroupID();
                        Date d = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        String today = sdf.format(d);
                        // Asks for items 1 to 15 of the ad-block group, from the fixed start date
                        // in the call up to today formatted as yyyyMMdd.
                        mIapHelper.getItemInboxList(GROUP_ID, 1, 15, "20130101", today,
                                new OnGetInboxListener() {

                                    @Override
                                    public void onGetItemInbox(ErrorVo _errorVO,
                                                               ArrayList<InboxVo> _inboxList) {
                                        String ITEM_ID = getSamsungAdblockItemID();
                                        //if params are wrong error code is != 0

                                        if (_errorVO.getErrorCode() == 0) {
                                            // Check whether 'ITEM_ID' is already purchased
                                            for (InboxVo vo : _inboxList) {
                                                if (vo.getItemId().equals(ITEM_ID)) {
                                                    Settings.setAdBlocked(getApplicationContext(), true);
                                                    initAdBanner();
                                                }
                                            }
                                            // Marked as restored after any successful query, even
                                            // without a match, so the inbox is not queried on
                                            // later binds; a failed query is retried on the next
                                            // bind.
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
            // Disposing is the unbind step; onStart binds again through the same helper instance.
            mIapHelper.dispose();
        }
    }

    private void purchaseSamsung() {
        if (mIapHelper != null) {
            final String GROUP_ID = getSamsungAdblockGroupID();
            final String ITEM_ID = getSamsungAdblockItemID();
            // Payment starts only when both IDs are non-empty, which is not the case when config
            // is null.
            if (!GROUP_ID.equals("") && !ITEM_ID.equals("")) {
                mIapHelper.startPayment(GROUP_ID, ITEM_ID, true, new OnPaymentListener() {

                    @Override
                    public void onPayment(ErrorVo _errorVO, PurchaseVo _purchaseVO) {
                        // An error code of 0 means success; ads are then blocked and the banner is
                        // rebuilt without them.
                        if (_errorVO.getErrorCode() == 0) {
                            Settings.setAdBlocked(getApplicationContext(), true);
                            initAdBanner();
                        }
                    }
                });
            }
        }
    }

    /**
     * Hook for subclasses, called just before the receiver finishes the activity on a finish
     * request.
     */
    protected void onReceiveFinish() {
    }

    public BillingConfig getBillingConfig() {
        // No null fallback here, so this needs config, which onCreate sets.
        return config.getBillingConfig();
    }

    protected AppsForYouConfig getAppsForYouConfig() {
        return config.getAppsForYouConfig();
    }


	/* GOOGLE PLAY SERVICES METHOD FROM BASE GAME ACTIVITIES */

    protected int mRequestedClients = CLIENT_GAMES;
    /**
     * Client bits passed to GameHelper; CLIENT_ALL is 15, all four low bits.
     */
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_PLUS = 2;
    public static final int CLIENT_ALL = 15;

    protected void setRequestedClients(int requestedClients) {
        mRequestedClients = requestedClients;
    }

    /**
     * Creates the helper lazily from mRequestedClients and the current debug flag; classes that do
     * not implement GameHelperListener get null and a warning.
     */
    public GameHelper getGameHelper() {
        if (this instanceof GameHelper.GameHelperListener) {
            if (mGameHelper == null) {
                mGameHelper = new GameHelper(this, mRequestedClients);
                mGameHelper.enableDebugLog(debug);
            }
            return mGameHelper;
        } else {
            logWarn("This Class is not implementing GameHelperListener the method getGameHelper will always return null");
            return null;
        }
    }

    protected GoogleApiClient getApiClient() {
        // This and the sign-in wrappers below return null, false or an empty ID, or do nothing,
        // when no helper was created.
        return (mGameHelper == null) ? null : mGameHelper.getApiClient();
    }

    protected boolean isSignedIn() {
        return (mGameHelper == null) ? false : mGameHelper.isSignedIn();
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

    protected void showAlert(String message) {
        if (mGameHelper != null) {
            mGameHelper.makeSimpleDialog(message).show();
        }
    }

    protected void showAlert(String title, String message) {
        logDebug(title + " " + message);
        if (mGameHelper != null) {
            mGameHelper.makeSimpleDialog(title, message).show();
        }
    }

    protected void enableDebugLog(boolean enabled) {
        debug = enabled;
        if (mGameHelper != null) {
            mGameHelper.enableDebugLog(enabled);
        }
    }

    @Deprecated
    protected void enableDebugLog(boolean enabled, String tag) {
        Log.w(TAG, "BaseGameActivity.enabledDebugLog(bool,String) is deprecated. Use enableDebugLog(boolean)");
        enableDebugLog(enabled);
    }

    protected String getInvitationId() {
        return (mGameHelper == null) ? "" : mGameHelper.getInvitationId();
    }

    protected void reconnectClient() {
        if (mGameHelper != null) {
            mGameHelper.reconnectClient();
        }
    }

    protected boolean hasSignInError() {
        return (mGameHelper == null) ? false : mGameHelper.hasSignInError();
    }

    protected GameHelper.SignInFailureReason getSignInError() {
        return (mGameHelper == null) ? null : mGameHelper.getSignInError();
    }

    /* APPLIB TRACKER */
    private AppLibTracker tracker;

    /* VEndimob Banner */
    private SetAdSize VMBanneSize;

    /* AUTO RECOM METHODS */
    private boolean shouldGenerateRecom() {
        // Due when more than the auto-recommendation timeout has passed since the stored
        // generation time; with no stored time it is due at once.
        if (isAutoRecomEnabled()) {
            long last_time = getPrefs().getLong("LAST_RECOM_GENERATION", 0);
            long diff = System.currentTimeMillis() - last_time;
            return diff > getAutoRecomTimeut();
        }
        return false;
    }

    private long getAutoRecomTimeut() {
        // Default timeout is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        return getPrefs().getLong("AutoRecomTimeout", 24 * 60 * 60 * 1000);
    }

    private void generateRecom() {
        // The time is stored with commit, before the service starts, so checks that follow see it
        // at once.
        getPrefs().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
        startService(new Intent(this, RecomUpdater.class));
    }

    /**
     * Initialize the ad banner (AdMob or Vendimob) and the local fallback image
     */

    private void initAdBanner() {
        // Builds the banner for the configured provider, wires the fallback image and, when ads
        // are blocked, removes both. It is also called after purchase changes, so it must cope
        // with a banner that already exists.
        if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
            RelativeLayout rl = (RelativeLayout) BaseActivity.this.findViewById(R.id.ad_view_layout);
            exa = (ImageView) BaseActivity.this.findViewById(R.id.ad_image_exa);
            if (!isAdBlocked()) {
                AdProvider prov = getBannerProvider();
                if (rl != null) {
                    // A banner of the other provider is replaced; if the first child is already of
                    // the same provider, nothing is added, which prevents duplicate banners on
                    // repeated calls.
                    if (prov.prov.equals("VM")) {
                        if (rl.getChildCount() > 0) {
                            if (rl.getChildAt(0) instanceof AdView) {
                                // remove admob
                                rl.removeAllViews();
                                addVendimobBanner(rl, prov.pubid);
                            }
                        } else {
                            addVendimobBanner(rl, prov.pubid);
                        }
                    } else {
                        if (rl.getChildCount() > 0) {
                            if (rl.getChildAt(0) instanceof AdDisplay) {
                                rl.removeAllViews();
                                // remove
                                // vendimob
                                addAdmobBanner(rl, prov.pubid);
                            }
                        } else {
                            addAdmobBanner(rl, prov.pubid);
                        }
                    }
                }
                // Clicking the fallback image opens the market while no ad has loaded, and shows
                // the offline alert when the device is offline.
                if (exa != null) {
                    exa.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (!ads_loaded) {
                                if (!Settings.isOnline(getApplicationContext())) {
                                    Settings.showAlertOffline(BaseActivity.this);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(getMarketUri()));
                                    startActivity(intent);
                                }
                            } else {
                                if (!Settings.isOnline(getApplicationContext())) {
                                    // stop_sound is cleared so that the alert does not stop the
                                    // music.
                                    stop_sound = false;
                                    Settings.showAlertOffline(BaseActivity.this);
                                }
                            }
                        }
                    });
                }

            } else {
                // if ads blocked remove all
                if (rl.getChildCount() > 0) {
                    rl.removeAllViews();
                }
                exa.setVisibility(View.GONE);
            }
            // Runs in both branches: the fallback image is hidden for subclasses that hide it
            // offline; otherwise app types above 0 get the configured banner image.
            if (hideBannerOffline()) {
                exa.setVisibility(View.GONE);
            } else {
                if (getAppType() > 0) {
                    exa.setImageResource(getBannerResID());
                }
            }
        }
    }

    protected void setAdMobBannerListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Creates a smart-size AdMob banner whose listener toggles ads_loaded and the fallback image
     * and forwards every event to adListener.
     */
    private void addAdmobBanner(RelativeLayout rl, String prov_id) {
        AdView ad = new AdView(BaseActivity.this);
        ad.setAdUnitId(prov_id);
        ad.setAdSize(AdSize.SMART_BANNER);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Hides the fallback image once a real ad is showing.
                ads_loaded = true;
                if (exa != null)
                    exa.setVisibility(View.GONE);
                super.onAdLoaded();
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int error) {
                // On failure the fallback image reappears, unless the subclass hides it offline.
                ads_loaded = false;
                logWarn("FAILED TO LOAD ADS: " + error);
                if (exa != null && !hideBannerOffline())
                    exa.setVisibility(View.VISIBLE);
                super.onAdFailedToLoad(error);
                if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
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

        // The view is added before the request, so the banner occupies its place even if building
        // or loading the request throws.
        rl.addView(ad);
        AdRequest re;
        try {
            // Any exception from building or loading the request is caught and ignored; the banner
            // then stays empty.
            re = new AdRequest.Builder().build();
            ad.loadAd(re);
        } catch (Exception e) {
        }
    }

    private void addVendimobBanner(RelativeLayout rl, String prov_id) {
        // Vendimob banners are created with a size computed once per activity.
        AdDisplay ad = new AdDisplay(BaseActivity.this, prov_id, getVMAdSize());
        rl.addView(ad);
    }

    /**
     * Full screen width by 90 dp; at density 2.0 on a 1080 px wide screen that gives 1080 by 180
     * px.
     */
    private SetAdSize getVMAdSize() {
        if (VMBanneSize == null) {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            VMBanneSize = new SetAdSize(
                    outMetrics.widthPixels,
                    (int) (90 * getResources().getDisplayMetrics().density));
        }
        return VMBanneSize;
    }

    private void onResumeForBanner() {
        // Expects ad_view_layout to be in the layout; only its first child is treated as the
        // banner.
        RelativeLayout rl = (RelativeLayout) BaseActivity.this.findViewById(R.id.ad_view_layout);
        if (rl.getChildCount() > 0) {
            if (rl.getChildAt(0) instanceof AdDisplay) {
                ((AdDisplay) rl.getChildAt(0)).refreshAd();
            } else {
                if (rl.getChildAt(0) instanceof AdView) {
                    ((AdView) rl.getChildAt(0)).resume();
                }
            }
        }
    }

    private void onPauseForBanner() {
        RelativeLayout rl = (RelativeLayout) BaseActivity.this.findViewById(R.id.ad_view_layout);
        if (rl.getChildCount() > 0) {
            if (rl.getChildAt(0) instanceof AdDisplay) {
                ((AdDisplay) rl.getChildAt(0)).refreshAd();
            } else {
                // AdMob banners are paused so that they stop refreshing while the activity is in
                // the background.
                if (rl.getChildAt(0) instanceof AdView) {
                    ((AdView) rl.getChildAt(0)).pause();
                }
            }
        }
    }

    /**
     * Shows an interstitial when the counting trigger fires.
     */
    protected boolean interstitial(int when, boolean show_dialog) {
        // Shows an interstitial when the shared counting trigger fires, with the default timeout.
        return interstitial(when, INTERSTITIAL_TAG, show_dialog);

    }

    /**
     * Same as above with an explicit timeout, which also becomes the new def_timeout when the
     * request starts.
     */
    protected boolean interstitial(int when, boolean show_dialog, long timeout) {
        boolean out = false;
        if (Settings.countingTrigger(getApplicationContext(), INTERSTITIAL_TAG, when)) {
            out = interstitial(show_dialog, null, timeout);
        }
        return out;
    }

    /**
     * Shows an interstitial when the counting trigger fires.
     */
    protected boolean interstitial(int when) {
        return interstitial(when, INTERSTITIAL_TAG, false);

    }

    /**
     * Shows an interstitial when the counting trigger with the given tag fires.
     */
    protected boolean interstitial(int when, String tag) {
        return interstitial(when, tag, false);

    }

    /**
     * Shows an interstitial when the counting trigger with the given tag fires.
     */
    protected boolean interstitial(final int when, final String tag, boolean show_dialog) {
        // The ad is requested only when Settings.countingTrigger returns true for this tag and
        // count; otherwise false is returned and nothing is requested.
        boolean out = false;
        if (Settings.countingTrigger(getApplicationContext(), tag, when)) {
            out = interstitial(show_dialog);
        }
        return out;
    }

    /**
     * Shows interstitial
     */
    protected boolean interstitial(boolean show_loader) {
        // Uses the current def_timeout, which the last explicit timeout may have changed.
        return interstitial(show_loader, null, def_timeout);
    }

    /**
     * Shows an interstitial when the counting trigger with the given tag fires.
     */
    protected boolean interstitial(int when, boolean show_dialog, final String tag,
                                   final AdListener listener) {
        boolean out = false;
        if (Settings.countingTrigger(getApplicationContext(), tag, when)) {
            out = interstitial(show_dialog, listener, def_timeout);
        }
        return out;
    }

    /**
     * Shows an interstitial when the counting trigger fires.
     */
    protected boolean interstitial(int when, boolean show_dialog, final AdListener listener) {
        return interstitial(when, show_dialog, INTERSTITIAL_TAG, listener);

    }

    /**
     * Shows interstitial
     */
    protected boolean interstitial(final boolean show_loader, final AdListener listener, long timeout) {
        // Returns false at once when ads were bought or the device is offline. Otherwise it arms a
        // timeout, optionally shows the loader, and posts the provider request.
        if (!Settings.isAdBlocked(getApplicationContext()) && isOnline()) {
            def_timeout = timeout;
            // Timeout guard: after timeout ms it hides the loader and reports a failure, if no ad
            // callback has set interstitial_done first. For example, with 10,000 ms and an ad
            // loading at 4,000 ms, the ad is shown and this runnable only hides the loader.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    hideLoader();
                    if (listener != null) {
                        if (!interstitial_done) {
                            listener.onAdFailedToLoad(7864);
                        }
                    }
                    interstitial_done = true;
                }
            }, timeout);
            if (show_loader) {
                showLoader();
            }
            // Set after the timeout is armed but before the request is posted, so elapsed times in
            // the callbacks are measured from here.
            ads_start_time = System.currentTimeMillis();
            interstitial_done = false;
            // Posted rather than run directly, so the provider request starts after the current UI
            // work.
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
            // True means a request was started, not that an ad was shown.
            return true;

        }
        return false;
    }

    private VendimobSplashScreen vendimobSplashScreen;

    /**
     * On load within the timeout the splash screen is shown; a late load only reports a timeout
     * failure if the guard has not already done so.
     */
    private void onVendimobInerstitial(String pub_id, AdListener listener) {
        vendimobSplashScreen = new VendimobSplashScreen(this, pub_id,
                new VendimobSplashScreenListener() {
                    @Override
                    public void onLoadRequestComplete(VendimobSplashScreen splashscreen) {
                        if ((System.currentTimeMillis() - ads_start_time) < def_timeout) {
                            interstitial_done = true;
                            splashscreen.show();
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
                    public void onLoadRequestError(VendimobSplashScreen splashscreen,
                                                   VendimobError vendimobError) {
                        // Errors after the timeout are ignored, because the timeout runnable has
                        // already reported failure.
                        if ((System.currentTimeMillis() - ads_start_time) < def_timeout) {
                            interstitial_done = true;
                            logWarn("Interstitial Failed To Load ErrocCode:"
                                    + vendimobError.name());
                            if (listener != null) {
                                listener.onAdFailedToLoad(5555);
                            }
                            hideLoader();
                        }

                    }

                }, false, false, false);
        vendimobSplashScreen.requestAd();
    }

    private void onAdMobInterstitial(String pub_id, AdListener listener) {
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(pub_id);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // An ad loading at 12,000 ms with a 10,000 ms timeout is not shown; the guard at
                // 10,000 ms already reported failure and set the flag, so the listener is not
                // called again.
                if ((System.currentTimeMillis() - ads_start_time) < def_timeout) {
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
            public void onAdFailedToLoad(int error) {
                // Failures after the timeout are dropped for the same reason.
                if ((System.currentTimeMillis() - ads_start_time) < def_timeout) {
                    interstitial_done = true;
                    logWarn("Interstitial Failed To Load ErrocCode:" + error);
                    if (listener != null) {
                        listener.onAdFailedToLoad(error);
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

    /**
     * To show interstitial
     */
    protected boolean interstitial() {
        // Shows an interstitial at once, without loader or counting trigger.
        return interstitial(false);
    }

    /**
     * To show other apps of the publisher
     */

    protected void otherApps() {
        // Opens the store page from getMarketUri; if no activity can handle it, a store-specific
        // message is chosen from the exception text.
        if (Settings.isOnline(getApplicationContext())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getMarketUri()));
            try {
                startActivity(intent);
            } catch (Exception e) {
                // Appending "" turns a null message into the text "null", so the contains checks
                // below cannot throw.
                String msg = e.getMessage() + "";
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                if (msg.contains("samsungapps")) {
                    b.setMessage(getString(R.string.other_apps_failed_samsung));
                } else if (msg.contains("amzn://")) {
                    b.setMessage(getString(R.string.other_apps_failed_amazon));
                } else {
                    b.setMessage(getString(R.string.other_apps_failed_gplay));
                }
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

    /**
     * To check if the user has buy the Remove Ads
     */
    protected boolean isAdBlocked() {
        // Reads the stored purchase flag from Settings each time it is called.
        return Settings.isAdBlocked(getApplicationContext());
    }

    /**
     * Shares the app name and its store links
     */
    protected void share() {
        // Music keeps playing while the share screen covers the activity.
        stop_sound = false;
        String appName = appName();
        String GPlink = getGooglePlayLink();
        String SAlink = getSamsungAppsLink();
        String ASlink = getAppStoreLink();
        String WPlink = getWindowsPhoneLink();
        Settings.shareAll(this, appName, GPlink, SAlink, ASlink, WPlink);
    }

    /**
     * Facebook like link
     */
    protected void fblike() {
        // Offline, the alert is shown instead and the music keeps playing.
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
        // Keeps the music playing while the alert covers the activity.
        stop_sound = false;
        Settings.showAlertOffline(this);
    }

    /* Loader functions */

    /**
     * To show loader screen
     */
    protected void showLoader() {
        // A new full-screen, non-cancellable dialog with a transparent background is created on
        // each call; hideLoader dismisses only the most recent one.
        pdialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // transparent background
        pdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pdialog.setCancelable(false);
        pdialog.setContentView(R.layout.loader_layout);
        pdialog.show();
    }

    /**
     * To hide loader screen
     */
    protected void hideLoader() {
        // Dismiss errors are swallowed and the reference is cleared, so repeated calls from the
        // timeout and the ad callbacks do nothing after the first.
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
     * Handles the three broadcast actions registered in appLibOnCreate; FINISH_REQUEST calls
     * onReceiveFinish before finishing, while A4UCLOSING finishes directly.
     */
    public class BaseActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST")) {
                onReceiveFinish();
                BaseActivity.this.finish();
            } else if (intent.getAction().equals("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK")) {
                buyAdblock();
            } else if (intent.getAction().equals("com.rennenia.applib.activity.AlertActivity.A4UCLOSING")) {
                BaseActivity.this.finish();
            }
        }
    }

    /**
     * Cached on first use from the application context, so every call returns the same
     * SharedPreferences instance.
     */
    protected SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = Settings.getPrefs(getApplicationContext());
            return prefs;
        } else {
            return prefs;
        }
    }

}
