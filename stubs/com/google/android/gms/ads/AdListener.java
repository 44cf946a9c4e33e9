// Stand-in for Google Play services' AdListener: the ad events an AdView or InterstitialAd
// reports; every method does nothing unless overridden.
package com.google.android.gms.ads;

public class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
