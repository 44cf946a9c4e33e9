// Stand-in for the Google Play store app's billing service, answering unpaid: billing is supported,
// nothing is owned, and every buy request is answered "user cancelled" (RESULT_USER_CANCELED).
// Only a test's own addOwnedItem call records an owned item. It is not in the manifest: tests and
// the start launcher register its binder for the billing intent, as the store app would.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class StoreBillingService extends Service {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	private static final List<String> ownedItems = new ArrayList<String>();
	private static final List<String> buyRequests = new ArrayList<String>();

	/** Records an owned in-app item; for a test's own call only. */
	public static synchronized void addOwnedItem(String sku) {
		ownedItems.add(sku);
	}

	/** Forgets the owned items and the buy requests. */
	public static synchronized void clear() {
		ownedItems.clear();
		buyRequests.clear();
	}

	/** The SKUs asked for by getBuyIntent, oldest first. */
	public static synchronized List<String> getBuyRequests() {
		return new ArrayList<String>(buyRequests);
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return RESULT_OK;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			synchronized (StoreBillingService.class) {
				buyRequests.add(sku);
			}
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) {
			ArrayList<String> items = new ArrayList<String>();
			if ("inapp".equals(type)) {
				synchronized (StoreBillingService.class) {
					items.addAll(ownedItems);
				}
			}
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			// Only the SKU list is given; Google Play also sends purchase data and signature
			// lists.
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			return answer;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
