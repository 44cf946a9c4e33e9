/*
 * Holds one translation row of the catalog and turns it into ContentValues keyed by the
 * AppDescription tags. Title and description are URL-decoded once in the constructor, so
 * getContentValues stores plain text.
 */
package com.rennenia.applib.a4u;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * One translation row from the catalog. Title and description come URL-encoded (UTF-8) and are
 * kept decoded.
 */
public class Translation {

	private static final String ENCODING = "UTF-8";

	private int appId;
	private String lang;
	private String title;
	private String description;
	private String appList;

	public Translation(int appId, String lang, String title, String description, String appList)
			throws UnsupportedEncodingException {
		this.appId = appId;
		this.lang = lang;
		// URLDecoder turns "+" into a space and %XX escapes into UTF-8 characters, so
		// "Hello+W%C3%B6rld" becomes "Hello Wörld". A malformed escape throws
		// IllegalArgumentException.
		this.title = URLDecoder.decode(title, ENCODING);
		this.description = URLDecoder.decode(description, ENCODING);
		this.appList = appList;
	}

	public ContentValues getContentValues() {
		ContentValues vals = new ContentValues();
		vals.put(AppDescription.APP_ID_TAG, appId);
		vals.put(AppDescription.LANGUAGE_TAG, lang);
		vals.put(AppDescription.TITLE_TAG, title);
		vals.put(AppDescription.DESCRIPTION_TAG, description);
		vals.put(AppDescription.APPS_LIST_TAG, appList);
		return vals;
	}

}
