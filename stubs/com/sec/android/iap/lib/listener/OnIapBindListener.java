// Stand-in for Samsung IAP's OnIapBindListener: the result of binding the IAP service (0 = bound).
package com.sec.android.iap.lib.listener;

public interface OnIapBindListener {
	void onBindIapFinished(int result);
}
