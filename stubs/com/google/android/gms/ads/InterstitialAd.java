// Stand-in for Google Play services' InterstitialAd: loadAd reports a blank ad as loaded, posted on
// the main thread, or a network error (2) when the device has no network by then; show() opens a plain full-screen dialog reading "Ad" and reports onAdOpened,
// then onAdClosed when that dialog is dismissed (back, or dismiss()). The text view has the id
// android.R.id.message.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd {

	private final Context context;
	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (adListener == null)
					return;
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// A network present but not connected still gives onAdLoaded.
				if (cm.getActiveNetworkInfo() == null)
					adListener.onAdFailedToLoad(2);
				else
					adListener.onAdLoaded();
			}
		});
	}

	public void show() {
		// Shows even before any load; AdMob then shows nothing.
		Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView text = new TextView(context);
		text.setId(android.R.id.message);
		text.setText("Ad");
		text.setGravity(Gravity.CENTER);
		dialog.setContentView(text);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface d) {
				if (adListener != null) {
					adListener.onAdClosed();
				}
			}
		});
		dialog.show();
		if (adListener != null) {
			adListener.onAdOpened();
		}
	}
}
