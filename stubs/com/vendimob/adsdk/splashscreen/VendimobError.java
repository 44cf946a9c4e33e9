// Stand-in for the Vendimob SDK's VendimobError: why an interstitial failed to load.
package com.vendimob.adsdk.splashscreen;

public enum VendimobError {
	NO_AD_AVAILABLE,
	NETWORK_ERROR
}
