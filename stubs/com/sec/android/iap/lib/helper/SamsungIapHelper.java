// Stand-in for Samsung IAP's SamsungIapHelper, answering unpaid: binding succeeds (0), the item
// inbox answers error code 0 with the owned items (none unless a test's own addOwnedItem call
// recorded one), and every payment is answered cancelled with no PurchaseVo.
package com.sec.android.iap.lib.helper;

import android.content.Context;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnIapBindListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;

import java.util.ArrayList;

public class SamsungIapHelper {

	public static final int IAP_ERROR_NONE = 0;
	public static final int IAP_PAYMENT_IS_CANCELED = 1;

	private static final ArrayList<String> ownedItems = new ArrayList<String>();

	/** Records an owned item id; for a test's own call only. */
	public static synchronized void addOwnedItem(String itemId) {
		ownedItems.add(itemId);
	}

	/** Forgets the owned items. */
	public static synchronized void clearOwnedItems() {
		ownedItems.clear();
	}

	private SamsungIapHelper() {
	}

	public static SamsungIapHelper getInstance(Context context, int mode) {
		return new SamsungIapHelper();
	}

	public void bindIapService(OnIapBindListener listener) {
		// Answers before returning, where binding the real service finishes asynchronously.
		listener.onBindIapFinished(IAP_ERROR_NONE);
	}

	public void getItemInboxList(String itemGroupId, int startNum, int endNum, String startDate,
			String endDate, OnGetInboxListener listener) {
		ArrayList<InboxVo> inbox = new ArrayList<InboxVo>();
		synchronized (SamsungIapHelper.class) {
			for (String itemId : ownedItems) {
				inbox.add(new InboxVo(itemId));
			}
		}
		listener.onGetItemInbox(new ErrorVo(IAP_ERROR_NONE), inbox);
	}

	public void startPayment(String itemGroupId, String itemId, boolean showSuccessDialog,
			OnPaymentListener listener) {
		listener.onPayment(new ErrorVo(IAP_PAYMENT_IS_CANCELED), null);
	}

	public void dispose() {
	}
}
