package com.rennenia.applib.a4u;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad provider: its code ("AM" AdMob, "VM" Vendimob), the ad type ("BA" banner, "IN"
 * interstitial), the publisher or unit id, and a timeout in ms. The JSON keys and the columns of
 * the Advertisments table are the same tags.
 */
public class AdProvider {

	public String prov;
	public String adType;
	public String pubid;
	public long timeout;

	public AdProvider(String prov, String adType, String pubid, long timeout) {
		this.prov = prov;
		this.adType = adType;
		this.pubid = pubid;
		this.timeout = timeout;
	}

	/**
	 * Every one of the four keys must be present and readable as its type, or a JSONException is
	 * thrown. No field is defaulted.
	 */
	public AdProvider(JSONObject json) throws JSONException {
		this(json.getString(AppDescription.ADS_PROVIDER), json.getString(AppDescription.ADS_AD_TYPE),
				json.getString(AppDescription.ADS_PUB_ID), json.getLong(AppDescription.ADS_PUB_TIMEOUT));
	}

	/**
	 * The keys are the table's column names, so these values can go straight into an insert or
	 * update of the Advertisments table.
	 */
	public ContentValues getContentValues() {
		ContentValues vals = new ContentValues();
		vals.put(AppDescription.ADS_PROVIDER, prov);
		vals.put(AppDescription.ADS_AD_TYPE, adType);
		vals.put(AppDescription.ADS_PUB_ID, pubid);
		vals.put(AppDescription.ADS_PUB_TIMEOUT, timeout);
		return vals;
	}

}
