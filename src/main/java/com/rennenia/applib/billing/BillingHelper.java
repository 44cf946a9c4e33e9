package com.rennenia.applib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.rennenia.applib.logic.BillingConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play In-App Billing (API 3) for the "remove ads" product. Binds the store's billing
 * service, reports the owned items, and buys the ad-block SKU. A bought item counts only when its
 * purchase data carries a valid signature for the app's public key.
 */
public class BillingHelper {

	public interface BillingListener {
		/** The helper needs a connection first; the listener is expected to call bindService(). */
		void onRequestSynchronousConnection();

		void onPurchaseStateChange(String sku, boolean purchased);

		/** The connection asked for by onRequestSynchronousConnection is up, or failed. */
		void onFinishSynchronousConnection(boolean succeed);
	}

	private static final String TAG = "Applib BillingHelper";

	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int RESULT_OK = 0;
	/** Request code of the store's purchase screen, as handleActivityResult expects it. */
	public static final int PURCHASE_REQUEST_CODE = 10001;

	private final Activity activity;
	private final BillingConfig config;
	private final BillingListener listener;

	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * bound means bindService succeeded and no unbind has happened since. syncRequested means the
	 * listener is waiting for onFinishSynchronousConnection. purchasePending means the purchase is
	 * relaunched once connected. asyncInProgress means a purchase screen is open.
	 */
	private boolean bound = false;
	private boolean syncRequested = false;
	private boolean purchasePending = false;
	private boolean asyncInProgress = false;

	public BillingHelper(Activity activity, BillingConfig config, BillingListener listener) {
		this.activity = activity;
		this.config = config;
		this.listener = listener;
	}

	/**
	 * Binds the billing service. Once connected, each owned item is reported as purchased.
	 */
	public void bindService() {
		if (bound) {
			return;
		}
		// A fresh connection object is made for each bind. The identity checks below ignore
		// callbacks from a connection that was unbound and replaced.
		connection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (this == connection) {
					onConnected(binder);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				if (this == connection) {
					service = null;
				}
			}
		};
		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(STORE_PACKAGE);
		bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		// On a failed bind, a waiting listener is told of the failure at once.
		if (!bound) {
			connection = null;
			finishSynchronousConnection(false);
		}
	}

	public void unbindService() {
		// State is cleared even when nothing was bound, so a late service callback no longer
		// matches connection and is ignored.
		if (bound) {
			activity.unbindService(connection);
		}
		bound = false;
		connection = null;
		service = null;
	}

	public void flagEndAsync() {
		asyncInProgress = false;
	}

	/**
	 * Buys the ad-block SKU. Without a connection, it asks the listener for one first and goes on
	 * once connected.
	 */
	public void launchPurchaseFlow() {
		// The listener must call bindService from inside onRequestSynchronousConnection, because
		// bound is read right after. If the bind holds, onConnected reports the connection and
		// relaunches this purchase.
		if (service == null) {
			syncRequested = true;
			purchasePending = true;
			listener.onRequestSynchronousConnection();
			if (!bound) {
				// the listener did not connect (offline)
				syncRequested = false;
				purchasePending = false;
			}
			return;
		}
		// While a purchase screen is open, further calls return with no callback until
		// handleActivityResult or flagEndAsync clears the flag.
		if (asyncInProgress) {
			return;
		}
		asyncInProgress = true;
		String sku = config.getAdBlockSKU();
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, activity.getPackageName(), sku,
					ITEM_TYPE_INAPP, "");
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// A response other than OK, or a missing intent, ends the attempt below as not
			// purchased.
			if (getResponseCode(buy) == RESULT_OK && pendingIntent != null) {
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
						PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
				return;
			}
			Log.w(TAG, "Purchase not started, response " + getResponseCode(buy));
		} catch (RemoteException e) {
			Log.w(TAG, "Purchase failed", e);
		} catch (IntentSender.SendIntentException e) {
			Log.w(TAG, "Purchase failed", e);
		}
		// This is reached only when the purchase screen did not open. The flag is released, and
		// the configured SKU is reported as not bought.
		asyncInProgress = false;
		listener.onPurchaseStateChange(sku, false);
	}

	/**
	 * Takes the result of the purchase flow. The item is reported bought only when the purchase
	 * data's signature verifies against the app's public key.
	 *
	 * @return whether the result belonged to the purchase flow
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PURCHASE_REQUEST_CODE) {
			return false;
		}
		// The flag is cleared for every result of the purchase request, including a cancel.
		asyncInProgress = false;
		String sku = config.getAdBlockSKU();
		boolean bought = false;
		if (resultCode == Activity.RESULT_OK && data != null
				&& getResponseCode(data.getExtras()) == RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// The reported SKU is productId from the signed data. If that data is not JSON, the
			// configured SKU is reported as not bought.
			if (verifyPurchase(config.getPublicKey(), purchaseData, signature)) {
				try {
					sku = new JSONObject(purchaseData).getString("productId");
					bought = true;
				} catch (JSONException e) {
					Log.w(TAG, "Bad purchase data", e);
				}
			} else {
				Log.w(TAG, "Purchase signature not verified");
			}
		}
		// The listener is called exactly once per purchase result, with false on cancel, error or
		// failed verification.
		listener.onPurchaseStateChange(sku, bought);
		return true;
	}

	private void onConnected(IBinder binder) {
		IInAppBillingService s = IInAppBillingService.Stub.asInterface(binder);
		boolean ok = false;
		if (s != null) {
			try {
				ok = s.isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP) == RESULT_OK;
			} catch (RemoteException e) {
				Log.w(TAG, "Billing service failed", e);
			}
		}
		// Without API 3 in-app support, the helper unbinds, drops a pending purchase and reports a
		// failed connection.
		if (!ok) {
			unbindService();
			purchasePending = false;
			finishSynchronousConnection(false);
			return;
		}
		// service must be set before the pending purchase is relaunched. Otherwise
		// launchPurchaseFlow would request a connection again.
		service = s;
		reportOwnedItems();
		finishSynchronousConnection(true);
		if (purchasePending) {
			purchasePending = false;
			launchPurchaseFlow();
		}
	}

	/**
	 * Only owned SKUs are reported, and only as purchased; nothing is reported as not purchased.
	 * Only the first page is read, because a continuation token is neither sent nor followed.
	 */
	private void reportOwnedItems() {
		try {
			Bundle owned = service.getPurchases(API_VERSION, activity.getPackageName(),
					ITEM_TYPE_INAPP, null);
			if (getResponseCode(owned) != RESULT_OK) {
				return;
			}
			ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			if (skus != null) {
				for (String sku : skus) {
					listener.onPurchaseStateChange(sku, true);
				}
			}
		} catch (RemoteException e) {
			Log.w(TAG, "Owned items not read", e);
		}
	}

	private void finishSynchronousConnection(boolean succeed) {
		// The listener hears at most once per request, and only if it asked.
		if (syncRequested) {
			syncRequested = false;
			listener.onFinishSynchronousConnection(succeed);
		}
	}

	/** RESPONSE_CODE of a store answer: an Integer or a Long, and OK when absent. */
	private static int getResponseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		if (code instanceof Number) {
			return ((Number) code).intValue();
		}
		// A non-numeric value gives -1, which never equals RESULT_OK.
		return code == null ? RESULT_OK : -1;
	}

	/**
	 * Checks the purchase data's signature (SHA1withRSA, Base64) against the Base64 X.509 public
	 * key. Without a key, data or signature, nothing verifies.
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
				|| TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// Bad Base64, a malformed key or a bad signature encoding is caught below and counts
			// as not verified.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the data string's UTF-8 bytes exactly as received. The data
			// must be verified before being parsed or reformatted.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Signature check failed", e);
			return false;
		}
	}
}
