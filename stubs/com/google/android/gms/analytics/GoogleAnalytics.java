// Stand-in for Google Play services' GoogleAnalytics: one instance per process that makes Trackers
// and keeps them, so a test can reach every tracker and the hits sent to it.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final List<Tracker> trackers = new ArrayList<Tracker>();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public synchronized Tracker newTracker(String trackingId) {
		Tracker tracker = new Tracker(trackingId);
		trackers.add(tracker);
		return tracker;
	}

	/** The trackers made so far, oldest first. */
	public synchronized List<Tracker> getTrackers() {
		return new ArrayList<Tracker>(trackers);
	}
}
