/*
 * Gathers per-app library settings from the host app's resources, looked up by name at runtime,
 * and from an ad-provider database, behind a lazily created singleton. Construction fetches the
 * country code when online and then fixes the store type, which later selects market URIs, banner
 * drawables and link formats. The ad provider getters prefer database entries, with a
 * country-dependent preference, and fall back to resource ids. Missing resources are reported
 * through static log helpers and yield empty strings, null arrays or defaults instead of
 * exceptions. A rotating index kept in shared preferences cycles through the front-ad entries
 * across calls.
 */
package com.rennenia.applib.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.a4u.JSONParser;
import com.rennenia.applib.fa4u.FrontApp4You;

import org.json.JSONObject;

public class AppLibConfig {

	public final static byte APP_TYPE_GOOGLE = 0;
	public final static byte APP_TYPE_SAMSUNG = 1;
	public final static byte APP_TYPE_AMAZON = 2;

	/**
	 * Matches an ad unit id of the form ca-app-pub-, sixteen digits, a slash and ten digits;
	 * database AM entries whose pubid fails this test are skipped.
	 */
	private static final String ADMOB_UNIT_PATTERN = "ca\\-app\\-pub\\-\\d{16}\\/\\d{10}";
	private static final String ADMOB_RES_TAG = "applib_admob_unit_id";
	private static final String INTERSTITIAL_RES_TAG = "applib_interstitial_id";

	private static final String GOOGLE_PLAY_LINK_TAG = "applib_google_play_link";
	private static final String SAMSUNG_APPS_LINK_TAG = "applib_samsung_apps_link";
	private static final String APPSTORE_LINK_TAG = "applib_appstore_link";
	private static final String WINDOWS_PHONE_LINK_TAG = "applib_winphone_link";

	private static final String MARKET_LINK_RES_TAG = "applib_app_market_link";
	private static final String PUBLIC_KEY_TAG = "applib_app_rsa";
	private static final String ADBLOCK_TAG = "applib_app_adblock";

	private static final String ISSAMSUNG = "applib_is_samsung_app";

	private static final String SAMSUNG_ADBLOCK_GROUP_ID_TAG = "applib_samsung_adblock_group_id";
	private static final String SAMSUNG_ADBLOCK_ITEM_ID_TAG = "applib_samsung_adblock_item_id";

	private static final String ISAMAZON = "applib_is_amazon_app";

	private static final String A4U_APPS_NAMES_TAG = "applib_app4u_names";
	private static final String A4U_APPS_DESCS_TAG = "applib_app4u_descs";
	private static final String A4U_APPS_LINKS_TAG = "applib_app4u_links";
	private static final String A4U_APPS_ICONS_TAG = "applib_app4u_icons";

	private static final String FA4U_AD_ID_TAG = "applib_frontapp4u_ids";
	private static final String FA4U_AD_LINK_TAG = "applib_frontapp4u_links";
	private static final String FA4U_AD_IMGS_TAG = "applib_frontapp4u_imgs";
	/**
	 * Preferences key holding the index that the next getNextDefaultFrontApp4You call will use.
	 */
	private static final String FA4U_AD_ROTATOR_TAG = "ad_rotatror_index";

	private boolean debug = true;
	private static final String TAG = "AppLib Config Loader";

	/**
	 * Holds -1 only until initAppType runs in the constructor; after that it is one of the three
	 * APP_TYPE constants.
	 */
	private byte appType = -1;

	/**
	 * Set by the first getInstance call, whose context is kept in mContext from then on.
	 */
	private static AppLibConfig instance = null;

	private Context mContext = null;

	/**
	 * The country lookup runs before the type check and only when online; offline, countryCode
	 * stays null until getCountry is called.
	 */
	private AppLibConfig(Context context) {
		mContext = context;
		if (Settings.isOnline(context))
			getCountry();
		initAppType();
	}

	/**
	 * Return singleton instance of class. The passed context is used only
	 * when the instance is created on the first call.
	 *
	 * @param context
	 * @return
	 */
	public static AppLibConfig getInstance(Context context) {
		AppLibConfig thisInstance;
		if (instance != null) {
			thisInstance = instance;
		} else {
			thisInstance = new AppLibConfig(context);
			instance = thisInstance;
		}
		return thisInstance;
	}

	public void setDebug(boolean on) {
		debug = on;
	}

	public byte getAppType() {
		return appType;
	}

	public String appName() {
		// Requires the manifest label to be a string resource, because getString is called with
		// labelRes directly.
		return mContext.getString(mContext.getApplicationInfo().labelRes);
	}

	/**
	 * For a country code containing "pl", the first VM entry wins; otherwise the first AM entry
	 * with a valid unit id wins. Any exception from the database is swallowed, and the resource id
	 * is then used with the fixed value 10000.
	 */
	public AdProvider getBannerProvider() {
		try {
			AdProvider[] prov = A4UDatabase.getBannerProviders(mContext);
			if (prov != null) {
				// Example: "PL" lower-cases to "pl" and enables the VM pass; if no VM entry
				// exists, the AM pass below still runs.
				if (countryCode != null
						&& countryCode.toLowerCase().contains("pl")) {
					for (AdProvider p : prov)
						if (p.prov.equals("VM")) {
							return p;
						}
				}

				for (AdProvider p : prov)
					if (p.prov.equals("AM") && p.pubid.matches(ADMOB_UNIT_PATTERN)) {
						return p;
					}
			}
		} catch (Exception e) {
		}
		// Reached when the database has no usable entry or threw; a missing resource gives an
		// empty id here.
		String AMidFromXML = loadString(ADMOB_RES_TAG,
				"Admob banner Id");
		return new AdProvider("AM", "BA", AMidFromXML, 10000);
	}

	/**
	 * Same selection as getBannerProvider, but over the interstitial list, with the interstitial
	 * resource and type IN as the fallback.
	 */
	public AdProvider getInterstitialProvider() {
		try {
			AdProvider[] prov = A4UDatabase.getInterstitialProviders(mContext);
			if (prov != null) {
				if (countryCode != null
						&& countryCode.toLowerCase().contains("pl")) {
					for (AdProvider p : prov)
						if (p.prov.equals("VM")) {
							return p;
						}
				}

				for (AdProvider p : prov)
					if (p.prov.equals("AM") && p.pubid.matches(ADMOB_UNIT_PATTERN)) {
						return p;
					}
			}
		} catch (Exception e) {
		}
		String AMidFromXML = loadString(INTERSTITIAL_RES_TAG,
				"Admob banner Id");
		return new AdProvider("AM", "IN", AMidFromXML, 10000);
	}

	public String getGooglePlayLink() {
		// Returns "nolink" after logging when the resource is absent; the three getters below
		// behave the same way.
		return loadString(GOOGLE_PLAY_LINK_TAG,
				"Google Play link", "nolink");
	}
	
	public String getSamsungAppsLink() {
		return loadString(SAMSUNG_APPS_LINK_TAG,
				"Samsung Apps link", "nolink");
	}
	
	public String getAppStoreLink() {
		return loadString(APPSTORE_LINK_TAG,
				"AppStore link", "nolink");
	}
	
	public String getWindowsPhoneLink() {
		return loadString(WINDOWS_PHONE_LINK_TAG,
				"Windows Phone link", "nolink");
	}

	/**
	 * return String with link to app market
	 *
	 * @return
	 */
    public String getMarketLink() {
        // Uses the two-argument loader, so a missing resource yields an empty string rather than
        // "nolink".
        return loadString(MARKET_LINK_RES_TAG, "Market link");
    }

	/**
     * return string with link to Google Plus App
     *
     * @return
     */
    public String getGooglePlusLink() {
        String uriString;
        // Google builds derive the store page from the package name; the other types use the
        // library's bundled default string.
        if (appType == APP_TYPE_GOOGLE) {
            uriString = "https://market.android.com/details?id=" + mContext.getPackageName();
        } else {
            uriString = mContext.getString(R.string.default_google_plus_link);
        }
        return uriString;
    }

	/**
	 * return String with Samsung IAP ablock group id.
	 *
	 * @return
	 */
	public String getSamsungAdblockGroupID() {
		return loadString(SAMSUNG_ADBLOCK_GROUP_ID_TAG,
				"Samsung IAP Adblock group ID");
	}

	/**
	 * return String with Samsung IAP ablock item id.
	 *
	 * @return
	 */
	public String getSamsungAdblockItemID() {
		return loadString(SAMSUNG_ADBLOCK_ITEM_ID_TAG,
				"Samsung IAP Adblock item ID");
	}

	/**
	 * Returns -1 when the package lookup fails; otherwise it returns the manifest icon resource,
	 * which is 0 if none is set.
	 */
	public int getAppIconID() {
		PackageManager pm = mContext.getPackageManager();
		ApplicationInfo ai;

		try {
			ai = pm.getApplicationInfo(mContext.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			logError("App Icon not found exception. Please add "
					+ "icon to your app or/and overide method "
					+ "com.rennenia.applib.activity.BaseActivity.getAppIconID");
			return -1;
		}

		return ai.icon;
	}

	public String getMarketUri() {
		String uri;
        // Checks SAMSUNG before AMAZON, the same order as initAppType; every other value uses the
        // default market link.
        if (appType == APP_TYPE_SAMSUNG) {
			uri = mContext.getString(R.string.samsung_exa_apps);
		} else if (appType == APP_TYPE_AMAZON) {
			uri = mContext.getString(R.string.other_amazon_apps);
		} else {
			uri = mContext.getString(R.string.applib_exa_marketlink);
		}
		return uri;
	}

	public int getBannerResID() {
		int bannerID;
        if (appType == APP_TYPE_SAMSUNG) {
			bannerID = R.drawable.samsung_exa;
		} else if (appType == APP_TYPE_AMAZON) {
			bannerID = R.drawable.amazon_exa_banner;
		} else {
			bannerID = R.drawable.banner;
		}
		return bannerID;
	}

	public BillingConfig getBillingConfig() {
		// Each call builds a new object that reads the key and adblock SKU from resources at that
		// moment.
		return new BillingConfiguration();
	}

	public AppsForYouConfig getAppsForYouConfig() {
		// Each call builds a new object, reloading all four arrays and resolving every icon name
		// again.
		return new App4UInitConf();
	}

	/**
	 * Loads default rotator configuration for Front Advertise Module and give
	 * next object. If config is wrong, null is returned. Every get operation is
	 * made from resources.xml files.
	 *
	 * @param context
	 * @return next object or null when object is wrong
	 */
	public FrontApp4You getNextDefaultFrontApp4You(Context context) {
		// Example with three entries and a stored index of 2: entry 2 is returned and 3 is stored;
		// the next call sees 3 >= 3, resets to 0 and stores 1.
		FrontApp4You ad = null;
		String tmpPKG_N[] = loadStringArray(FA4U_AD_ID_TAG,
				"IDs for FrontApps4You");
		String tmpLNK[] = loadStringArray(FA4U_AD_LINK_TAG,
				"Links for FrontApps4You");
		String tmpICN[] = loadStringArray(FA4U_AD_IMGS_TAG,
				"Icons for FrontApps4You");

		// All three arrays must exist, be non-empty and share one length, since a single index
		// picks the same position in each.
		if (tmpLNK == null || tmpICN == null || tmpPKG_N == null
				|| tmpLNK.length != tmpICN.length
				|| tmpLNK.length != tmpPKG_N.length || tmpLNK.length == 0) {
			logWarn("WRONG FrontApps4You Config");
		} else {
			SharedPreferences sp = Settings.getPrefs(context);
			int id = sp.getInt(FA4U_AD_ROTATOR_TAG, 0);

			// The stored index equals the length after the last entry, or exceeds it if the arrays
			// shrank, so it wraps to 0 here.
			if (id >= tmpLNK.length)
				id = 0;

			int resID = loadDrawableID(tmpICN[id], "Icon " + tmpICN[id]
					+ " from FrontApps4You config");
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
					resID);

			// A failed decode only logs a warning; the ad is still built, with a null bitmap.
			if (bmp == null)
				logWarn("Failed to load Icon " + tmpICN[id]
						+ " from FrontApps4You config");

			// commit writes synchronously, so the advance is stored before the method returns; it
			// happens even when the icon failed to load.
			sp.edit().putInt(FA4U_AD_ROTATOR_TAG, id + 1).commit();

			ad = new FrontApp4You(tmpPKG_N[id], tmpLNK[id], bmp);
		}

		return ad;
	}

	public boolean isSamsungApp() {
		boolean samsung = false;
		try {
			// getIdentifier returns 0 for an unknown name and getString(0) throws
			// NotFoundException, so this is true whenever the marker string exists, whatever its
			// value.
			mContext.getString(mContext.getResources().getIdentifier(ISSAMSUNG,
					"string", mContext.getPackageName()));
			samsung = true;
		} catch (Resources.NotFoundException e) {
			samsung = false;
		}
		return samsung;
	}

	public boolean isAmazonApp() {
		boolean amazon = false;
		try {
			// Same presence test as isSamsungApp; initAppType only consults it when the Samsung
			// marker is absent.
			mContext.getString(mContext.getResources().getIdentifier(ISAMAZON,
					"string", mContext.getPackageName()));
			amazon = true;
		} catch (Resources.NotFoundException e) {
			amazon = false;
		}
		return amazon;
	}

	/**
	 * Writes debug message to log.
	 *
	 * @param msg
	 *            - message to locally print
	 */
	public void logDebug(String msg) {
		// debug starts true, so messages print until setDebug(false) is called.
		if (debug) {
			Log.d(TAG, msg);
		}
	}

	public static void logError(String msg) {
		Log.e(TAG, "AppLib Error: " + msg);
	}

	public static void logStringNotFound(String resTag, String resDesc) {
		logError(resDesc + " not found. Please add <string name=\"" + resTag
				+ "\">YOUR VALUE<string> "
				+ "into \"applib.xml\" in your resources "
				+ "or override method");
	}

	public static void logStringArrayNotFound(String resTag, String resDesc) {
		logError(resDesc + " not found. Please add <string-array name=\""
				+ resTag + "\"><item>YOUR VALUE</item><string> "
				+ "into \"applib.xml\" in your resources "
				+ "or override method");
	}

	public static void logDrawableIDNotFound(String resTag, String resDesc) {
		logError(resDesc + " not found. Please add drawable named \"" + resTag
				+ "\" " + "into your resources " + "or override method");
	}

	public static void logWarn(String msg) {
		Log.w(TAG, "AppLib Warning: " + msg);
	}

	private int loadDrawableID(String tag, String resDesc) {
		// Returns 0 both for an unknown name and on the caught exception; callers pass that 0 on
		// to resource loaders.
		int ret = 0;
		try {
			ret = mContext.getResources().getIdentifier(tag, "drawable",
					mContext.getPackageName());
		} catch (Resources.NotFoundException e) {
			ret = 0;
			logDrawableIDNotFound(tag, resDesc);
		}

		return ret;
	}

	private String loadString(String tag, String resDesc) {
		// On a missing resource this form logs and returns an empty string.
		String ret = "";
		try {
			ret = mContext.getString(mContext.getResources().getIdentifier(tag,
					"string", mContext.getPackageName()));
		} catch (Resources.NotFoundException e) {
			ret = "";
			logStringNotFound(tag, resDesc);
		}

		return ret;
	}

	private String loadString(String tag, String resDesc, String defVal) {
		// Unlike the two-argument form, a missing resource here returns the caller's defVal.
		String ret = defVal;
		try {
			ret = mContext.getString(mContext.getResources().getIdentifier(tag,
					"string", mContext.getPackageName()));
		} catch (Resources.NotFoundException e) {
			logStringNotFound(tag, resDesc);
		}

		return ret;
	}

	private String[] loadStringArray(String tag, String resDesc) {
		// Returns null, not an empty array, for a missing array, so callers must null-check before
		// reading length.
		String[] ret = null;
		try {
			ret = mContext.getResources().getStringArray(
					mContext.getResources().getIdentifier(tag, "array",
							mContext.getPackageName()));
		} catch (Resources.NotFoundException e) {
			ret = null;
			logStringArrayNotFound(tag, resDesc);
		}

		return ret;
	}

	/**
	 * <p>
	 * <b> Billing configuration from resources.xml </b>
	 * </p>
	 */
	private class BillingConfiguration implements BillingConfig {

		/**
		 * Both fields are read once in the constructor and stay empty strings if the resources are
		 * absent.
		 */
		private String rsa = "";
		private String adblock = "";

		public BillingConfiguration() {
			rsa = loadString(PUBLIC_KEY_TAG,
					"App Public Key for Billing");
			adblock = loadString(ADBLOCK_TAG,
					"Adblock id for Billing");
		}

		@Override
		public String getPublicKey() {
			return rsa;
		}

		@Override
		public String getAdBlockSKU() {
			return adblock;
		}

	}

	/**
	 * <p>
	 * <b> Apps4You config loader from resources.xml </b>
	 * </p>
	 */
	private class App4UInitConf implements AppsForYouConfig {

		private String[] appNames = null;
		private String[] appDescrs = null;
		private String[] appLinks = null;
		/**
		 * Parallel to the icon name array: null when that array is missing, and 0 at any position
		 * whose drawable name is unknown.
		 */
		private int[] iconIDs = null;

		public App4UInitConf() {
			appNames = loadStringArray(A4U_APPS_NAMES_TAG,
					"App4You Apps Names");
			appDescrs = loadStringArray(A4U_APPS_DESCS_TAG,
					"App4You Apps Descriptions");
			appLinks = loadStringArray(A4U_APPS_LINKS_TAG,
					"App4You Apps Links");

			String[] tmpICN = loadStringArray(A4U_APPS_ICONS_TAG,
					"App4You Apps Icons files names");

			if (tmpICN != null) {
				iconIDs = new int[tmpICN.length];
				for (int i = 0; i < iconIDs.length; i++) {
					iconIDs[i] = loadDrawableID(tmpICN[i],
							"Apps4You App icon drawables");
				}
			} else {
				iconIDs = null;
			}
		}

		@Override
		public String[] getAppsNames() {
			return appNames;
		}

		@Override
		public String[] getAppsDescriptions() {
			return appDescrs;
		}

		@Override
		public String[] getAppsLinks() {
			return appLinks;
		}

		@Override
		public int[] getAppsIconIDs() {
			return iconIDs;
		}

	}

	private void initAppType() {
		// Samsung takes precedence if both marker strings exist; with neither, the app is treated
		// as a Google build.
		if (isSamsungApp()) {
			appType = APP_TYPE_SAMSUNG;
		} else if (isAmazonApp()) {
			appType = APP_TYPE_AMAZON;
		} else {
			appType = APP_TYPE_GOOGLE;
		}
	}

	/**
	 * Null until getCountry runs; the background IP lookup may overwrite it later.
	 */
	private String countryCode;

	/**
	 * Returns country code for which app is running now
	 */
	public String getCountry() {
		// A cached code of two or more characters is reused; otherwise the telephony network
		// country ISO code is tried.
		if (countryCode == null || countryCode.length() < 2) {
			String countryCode = "";
			TelephonyManager teleMgr = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (teleMgr != null)
				countryCode = teleMgr.getNetworkCountryIso();

			if (countryCode == null || countryCode.length() < 2) {
				// fall back to "EN" until the IP lookup finishes
				this.countryCode = "EN";
				// Because "EN" is two characters long, later calls return it without querying
				// again, so at most one lookup starts from here per instance.
				new CountryFromIP().execute();
			} else {
				this.countryCode = countryCode;
			}
		}
		return countryCode;
	}

	/**
	 * Fetches a JSON object from a public IP geolocation service off the main thread. It
	 * overwrites countryCode only with a value of at least two characters; any failure leaves the
	 * "EN" fallback in place.
	 */
	private class CountryFromIP extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONParser jParser = new JSONParser();
				JSONObject json = jParser
						.getJSONFromUrl("http://ip-api.com/json");
				String ccode = json.getString("countryCode");
				if (ccode != null && ccode.length() > 1)
					countryCode = ccode;
			} catch (Exception e) {
			}
			return null;
		}
	}
}
