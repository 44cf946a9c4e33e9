/*
 * Models one app record received as JSON (numeric id, package name, version) together with its
 * translations, and turns it into SQLite material: table schemas, DELETE statements and
 * ContentValues rows. A record is built with myself or otherApp, translations are appended one
 * JSON object at a time through addTranslations, and the getters then read that shared state.
 * Static helpers convert between app ids and three-hex-digit strings, so several ids can be packed
 * into one text value.
 */
package com.rennenia.applib.a4u;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDescription {

	/**
	 * Number of hex characters one id takes in a packed id string.
	 */
	public static final int APP4U_ID_LENGTH = 3;
	// all tables names
	public static final String ADS_TABLE_NAME = "Advertisments";
	public static final String TRANSLATIONS_TABLE_NAME = "Translations";
	public static final String APPS_TABLE_NAME = "Apps";

	public static final String APPS_LIST_TAG = "AppList";
	public static final String LANGUAGE_TAG = "Lang";
	public static final String TITLE_TAG = "Title";
	// JSON tags and database fields
	public static final String APP_ID_TAG = "AppId";
	public static final String APP_A4U_UPDATE_DELAY = "UpdateDelay";
	public static final String ADS_TAG = "ads";
	public static final String TRANSLATIONS_TAG = "trans";
	public static final String APP_TAG = "app";

	public static final String DESCRIPTION_TAG = "Description";
	public static final String APP_AUTO_RECOM_TIMEOUT = "AutoRecomTimeout";
	public static final String APP_FEATURES = "Feat";
	public static final String PACKAGE_TAG = "Package";
	public static final String VERSION_TAG = "Version";

	// advertisement fields
	public static final String ADS_PROVIDER = "AdProvider";
	public static final String ADS_AD_TYPE = "AdType";
	public static final String ADS_PUB_ID = "PubId";
	public static final String ADS_PUB_TIMEOUT = "timeout";

	// SQL querries
	public static final String CREATE_ADS_QUERRY = "CREATE TABLE " + ADS_TABLE_NAME + " (" + ADS_PROVIDER + " TEXT, "
			+ ADS_AD_TYPE + " TEXT, " + ADS_PUB_ID + " TEXT," + ADS_PUB_TIMEOUT + " INT);";

	public static final String CREATE_TRANSLATIONS_QUERRY = "CREATE TABLE " + TRANSLATIONS_TABLE_NAME + " ("
			+ APP_ID_TAG + " int," + LANGUAGE_TAG + " TEXT, " + TITLE_TAG + " TEXT, " + DESCRIPTION_TAG + " TEXT, "
			+ APPS_LIST_TAG + " TEXT);";

	public static final String CREATE_APPS_QUERRY = "CREATE TABLE " + APPS_TABLE_NAME + " (" + APP_ID_TAG + " int,"
			+ PACKAGE_TAG + " TEXT," + VERSION_TAG + " TEXT);";

	public static final String DROP_ADS_TABLE = "DROP TABLE IF EXISTS " + ADS_TABLE_NAME;
	public static final String DROP_APPS_TABLE = "DROP TABLE IF EXISTS " + APPS_TABLE_NAME;
	public static final String DROP_TRANSLATIONS_TABLE = "DROP TABLE IF EXISTS " + TRANSLATIONS_TABLE_NAME;
	private String packagename;
	private int appID;
	private String version;
	private ArrayList<Translation> translations;
	/**
	 * Ends with the equals sign; getDeleteTranslationsQuerry appends the quoted id.
	 */
	private final String DELETE_TRANSLATIONS_QUERRY = "DELETE FROM " + TRANSLATIONS_TABLE_NAME + " WHERE " + APP_ID_TAG
			+ "=";

	/**
	 * Matches on id or package, so a stored row sharing either value is removed, such as an entry
	 * for the same package under another id.
	 */
	private String deleteAppQuerry(int appID, String pkg) {
		// double quotes inside the package name are doubled so they stay within the SQL string literal
		String safePkg = pkg == null ? null : pkg.replace("\"", "\"\"");
		return "DELETE FROM " + APPS_TABLE_NAME + " WHERE " + APP_ID_TAG + "=\"" + appID + "\" OR " + PACKAGE_TAG
				+ "=\"" + safePkg + "\";";
	}

	/**
	 * Each getter throws JSONException when its key is missing or not convertible, so a partial
	 * object yields no instance.
	 */
	private AppDescription(JSONObject desc) throws JSONException {
		appID = desc.getInt(APP_ID_TAG);
		packagename = desc.getString(PACKAGE_TAG);
		version = desc.getString(VERSION_TAG);
	}

	/**
	 * Reads whole three-character chunks, parses each as hex and drops any equal to myID;
	 * characters past the last full chunk are ignored. Example: "00a01f" with myID 10 gives cnt 2,
	 * skips 10 and returns {31}. Returns null, not an empty array, when the string is under three
	 * characters or every id equals myID; a non-hex chunk throws NumberFormatException.
	 */
	public static int[] getIDs(String listString, int myID) {
		int[] out = null;
		int startpos = 0;
		int endpos = APP4U_ID_LENGTH;
		int cnt = listString.length() / APP4U_ID_LENGTH;
		if (cnt != 0) {
			ArrayList<Integer> outList = new ArrayList<Integer>();
			for (int i = 0; i < cnt; i++) {
				int id = Integer.parseInt(listString.substring(startpos, endpos), 16);
				if (id != myID) {
					outList.add(id);
				}
				startpos += APP4U_ID_LENGTH;
				endpos += APP4U_ID_LENGTH;
			}
			if (outList.size() > 0) {
				out = new int[outList.size()];
				for (int i = 0; i < out.length; i++) {
					out[i] = outList.get(i);
				}
			}
		}
		return out;
	}

	/**
	 * Parses only the first three characters, so "01fabc" gives 31; shorter input yields 0.
	 */
	public static int getID(String list) {
		int out = 0;
		if (list.length() >= APP4U_ID_LENGTH) {
			out = Integer.parseInt(list.substring(0, APP4U_ID_LENGTH), 16);
		}
		return out;
	}

	/**
	 * Left-pads the hex form to three digits: 5 becomes "005" and 31 becomes "01f", while values
	 * of 0x1000 or more keep all their digits and exceed APP4U_ID_LENGTH.
	 */
	public static String getID(int id) {
		StringBuilder sb = new StringBuilder();
		sb.append(Integer.toHexString(id));
		if (sb.length() < 2) {
			sb.insert(0, "00");
		} else {
			if (sb.length() < 3) {
				sb.insert(0, '0');
			}
		}
		return sb.toString();
	}

	public static int getIdFromPackage(Context context) {
		return A4UDatabase.getAppIdFromPackage(context);
	}

	public static AppDescription myself(JSONObject obj) throws JSONException {
		return new AppDescription(obj);
	}

	public static AppDescription otherApp(JSONObject obj) throws JSONException {
		return new AppDescription(obj);
	}

	/**
	 * Creates the list on first use. A JSONException from a missing field propagates, whereas an
	 * encoding failure in Translation is only logged and that entry is dropped.
	 */
	public void addTranslations(JSONObject trans) throws JSONException {
		if (translations == null) {
			translations = new ArrayList<Translation>();
		}
		try {
			Translation t = new Translation(trans.getInt(APP_ID_TAG), trans.getString(LANGUAGE_TAG),
					trans.getString(TITLE_TAG), trans.getString(DESCRIPTION_TAG), trans.getString(APPS_LIST_TAG));
			translations.add(t);
		} catch (UnsupportedEncodingException e) {
			Log.e("Translation", "Error encoding translation: " + e.getLocalizedMessage());
		}
	}

	public String getDeleteAppQuerry() {
		return deleteAppQuerry(appID, packagename);
	}

	public ContentValues getContentValues() {
		ContentValues vals = new ContentValues();
		vals.put(APP_ID_TAG, appID);
		vals.put(PACKAGE_TAG, packagename);
		vals.put(VERSION_TAG, version);
		return vals;
	}

	public String getDeleteTranslationsQuerry() {
		// Deletes rows for both appID and appID plus 0x1000; for appID 5 the condition is
		// AppId="5" OR AppId="4101".
		return DELETE_TRANSLATIONS_QUERRY + "\"" + appID + "\" OR " + APP_ID_TAG + "=\"" + (0x1000 + appID) + "\";";
	}

	/**
	 * Returns null when the list holds no entries, otherwise one ContentValues per translation in
	 * insertion order.
	 */
	public ContentValues[] getTranslationcContentValues() {
		ContentValues[] valuess = null;
		if (translations.size() > 0) {
			valuess = new ContentValues[translations.size()];
			for (int i = 0; i < translations.size(); i++) {
				valuess[i] = translations.get(i).getContentValues();
			}
		}
		return valuess;
	}

	public int getAppID() {
		return appID;
	}

}
