// Stand-in for the Vendimob SDK's VendimobSplashScreenListener: the outcome of an interstitial
// (splash screen) request.
package com.vendimob.adsdk.splashscreen;

public interface VendimobSplashScreenListener {

	void onLoadRequestComplete(VendimobSplashScreen splashScreen);

	void onLoadRequestError(VendimobSplashScreen splashScreen, VendimobError error);
}
