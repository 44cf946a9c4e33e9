package com.rennenia.applib.recom;

import java.util.HashMap;
import java.util.Map;

/**
 * Ranking entry of one catalogue app: its id, its concepts with their relevance, and the score
 * against the user's profile.
 */
public class AppRank {

	public int AppId;
	/**
	 * The score stays 0 until it is computed against the user's profile.
	 */
	public float rank = 0f;
	public Map<String, Float> contepts;

	public AppRank(int appId) {
		this.AppId = appId;
		// Starts with no concepts, keyed by phrase with its relevance.
		this.contepts = new HashMap<String, Float>();
	}

}
