package com.rennenia.applib.logic;

/**
 * The host app's own "apps for you" list, used when the database holds none. The arrays are
 * parallel; any of them may be null.
 */
public interface AppsForYouConfig {

	/**
	 * The arrays are paired by index. A4UDialog shows as many rows as the shorter of names and
	 * links.
	 */
	public String[] getAppsNames();

	public String[] getAppsDescriptions();

	public String[] getAppsLinks();

	/** Drawable ids of the icons; 0 for an unknown name. */
	public int[] getAppsIconIDs();

}
