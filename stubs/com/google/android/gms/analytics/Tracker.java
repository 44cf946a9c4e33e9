// Stand-in for Google Play services' analytics Tracker: nothing is sent anywhere; each hit is kept
// in a list, with the tracker's current screen name added as "&cd", next to the tracking id, app
// version and advertising-id setting it was given.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final String trackingId;
	private String appVersion;
	private String screenName;
	private boolean advertisingIdCollection;
	private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getScreenName() {
		return screenName;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	public boolean isAdvertisingIdCollectionEnabled() {
		return advertisingIdCollection;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null) {
			hit.put("&cd", screenName);
		}
		hits.add(hit);
	}

	/** The hits sent to this tracker, oldest first (a test may clear it). */
	public List<Map<String, String>> getHits() {
		return hits;
	}
}
