// Stand-in for Google Play's in-app billing service interface (com.android.vending.billing,
// API version 3), with the three calls BillingHelper makes. Stub is a local Binder: asInterface
// hands back the same object the service returned from onBind.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	/** Answers 0 (OK) when the given API version and item type are supported. */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** Answers RESPONSE_CODE, and on 0 (OK) the BUY_INTENT PendingIntent. */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	/** Answers RESPONSE_CODE and INAPP_PURCHASE_ITEM_LIST, the SKUs owned. */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			// Remote binders give null here; a generated AIDL Stub wraps them in a proxy.
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
