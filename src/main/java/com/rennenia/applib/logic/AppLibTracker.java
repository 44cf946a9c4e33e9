/*
 * Wraps Google Analytics trackers behind a lazily created singleton, creating each tracker on
 * first use and caching it in a map keyed by TrackerName. The constructor reads the app and global
 * tracking ids from resources by name, falling back to a bundled global id, and builds a version
 * string from the package version name and the library's version integer. Event and screen hits go
 * to both the app and global trackers, while recommendation events go only to the recommendation
 * tracker.
 */
package com.rennenia.applib.logic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.rennenia.applib.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class AppLibTracker {
	static private AppLibTracker INSTANCE;

	private static final boolean debug = false;

	private static final String TAG = "Analytics Tracker";
	private String appTrackingID;
	private String globalTrackerID;
	/**
	 * Stays "unknown" as the prefix if the package lookup fails; the library version is appended
	 * either way, so "1.2" and 7 give "1.2.7".
	 */
	private String appVersion = "unknown";
	

	
	private Context mContext;

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 * <p/>
	 * ECOMMERCE_TRACKER is not created by {@link #getTracker(TrackerName)}.
	 */
	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg:
						// roll-up tracking.
		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a
							// company.
		RECOM_TRACKER // Tracker used by all apps for advertising reccomendations
	}

	/**
	 * Filled lazily by getTracker; a key can map to null, as ECOMMERCE_TRACKER does.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	private String recom_tracker_id = "UA-00000000-0";
	
	public AppLibTracker(Context ctx) {
		appTrackingID = loadString(ctx, "ga_trackingId", "analytics tracking identificator", true);
		// A missing override is not logged; the empty result triggers the fallback below.
		globalTrackerID = loadString(ctx, "applib_global_tracker", "global tracker not overwriten - using default", false);

		// Any id shorter than two characters, including the empty not-found result, is replaced by
		// the bundled id.
		if(globalTrackerID.length() < 2)
		{
			globalTrackerID = ctx.getString(R.string.global_tracker);
		}

		// The id lookups above use ctx directly; getTracker returns null only while this field is
		// null.
		mContext = ctx;
		
		try {
			appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		appVersion = appVersion + "."+ mContext.getResources().getInteger(R.integer.applib_version);
	}

	public static AppLibTracker getInstance(Context ctx) {
		AppLibTracker tracker;
		if (INSTANCE == null) {
			tracker = new AppLibTracker(ctx);
			INSTANCE = tracker;
		} else {
			tracker = INSTANCE;
		}
		return tracker;
	}

	/**
	 * Simple wrapper to acess methods on tracker interface. Used for automatic loading of trackers to hashmap. 
	 * @param map
	 */
	public void send(Map<String, String> map) {
		// Each tracker gets its own hit built from the same map entries; a null tracker is
		// skipped.
		Tracker appTracker = getTracker(TrackerName.APP_TRACKER);
		Tracker globalTracker = getTracker(TrackerName.GLOBAL_TRACKER);
		if(appTracker!=null)
			appTracker.send(new HitBuilders.EventBuilder().setAll(map).build());
		
		if(globalTracker!=null)
			globalTracker.send(new HitBuilders.EventBuilder().setAll(map).build());
		
	}
	
	public void send(String category, String action, String label, long value) {
		Tracker appTracker = getTracker(TrackerName.APP_TRACKER);
		Tracker globalTracker = getTracker(TrackerName.GLOBAL_TRACKER);
		if(appTracker!=null)
			appTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
		
		if(globalTracker!=null)
			globalTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
		
	}
	
	public void sendRecom(int method, String action, String label, long value) {
		Tracker recomTracker = getTracker(TrackerName.RECOM_TRACKER);
		if(recomTracker!=null)
			recomTracker.send(new HitBuilders.EventBuilder().setCategory("Method "+method).setAction(action).setLabel(label).setValue(value).build());
	}
	
	public void activityStart(Activity a){
		Tracker appTracker = getTracker(TrackerName.APP_TRACKER);
		
		Tracker globalTracker = getTracker(TrackerName.GLOBAL_TRACKER);
		String name = a.getClass().getSimpleName();
		
		if(appTracker!= null)
		{	appTracker.setScreenName(name);
			appTracker.send( new HitBuilders.AppViewBuilder().build() );
			// Clearing the screen name after the hit keeps later event hits from this tracker from
			// carrying it.
			appTracker.setScreenName(null);
		}
		
		if(globalTracker!= null)
		{
			globalTracker.setScreenName(name);
			globalTracker.send( new HitBuilders.AppViewBuilder().build() );
			globalTracker.setScreenName(null);
		}
		
		
	}
	
	public void activityStop(Activity a){
		
	}
	
	private String loadString(Context ctx, String tag, String resDesc, boolean showLog) {
		String ret = "";
		try {
			ret = ctx.getString(ctx.getResources().getIdentifier(tag,
					"string", ctx.getPackageName()));
		} catch (Resources.NotFoundException e) {
			ret = "";
			// Logging is optional, but the result is always an empty string on failure.
			if(showLog)
				logStringNotFound(tag, resDesc);
		}

		return ret;
	}
	
	public static void logStringNotFound(String resTag, String resDesc) {
		logError(resDesc + " not found. Please add <string name=\"" + resTag
				+ "\">YOUR VALUE<string> "
				+ "into \"analytics.xml\" in your resources "
				+ "or override method");
	}

	public static void logError(String msg) {
		Log.e(TAG, "AppLib Error: " + msg);
	}
	
	/**
	 * Gets the tracker for analytics.
	 *
	 * @param trackerId
	 *            ID of tracker to use.
	 * @return Tracker.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		
		// The method is synchronized, so concurrent first calls create at most one tracker per
		// key.
		if (mContext == null)
			return null;
		
		// containsKey rather than a null check means a stored null, such as for ECOMMERCE_TRACKER,
		// is not rebuilt on every call.
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
			Tracker t = null;
			switch (trackerId) {
			case APP_TRACKER:
				t = analytics.newTracker(appTrackingID);
				t.setAppVersion(appVersion);
				t.enableAdvertisingIdCollection(true);
				break;
				
			case GLOBAL_TRACKER:
				t = analytics.newTracker(globalTrackerID);
				t.setAppVersion(appVersion);
				t.enableAdvertisingIdCollection(true);
				break;
				
			case RECOM_TRACKER:
				// Unlike the other two trackers, the recommendation tracker does not enable
				// advertising id collection.
				t = analytics.newTracker(recom_tracker_id);
				t.setAppVersion(appVersion);
				break;
				
			default:
				break;
			}
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
	

}
