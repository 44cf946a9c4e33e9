// Stand-in for the Vendimob SDK's VendimobSplashScreen (interstitial): requestAd reports a blank ad
// as loaded, posted on the main thread; show opens a plain full-screen dialog reading "Ad"; close
// dismisses it. The dialog's text view has the id android.R.id.message. The three flags are ignored.
package com.vendimob.adsdk.splashscreen;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class VendimobSplashScreen {

	private final Context context;
	private final String publisherId;
	private final VendimobSplashScreenListener listener;
	private Dialog dialog;

	public VendimobSplashScreen(Context context, String publisherId,
			VendimobSplashScreenListener listener, boolean flag1, boolean flag2, boolean flag3) {
		this.context = context;
		this.publisherId = publisherId;
		this.listener = listener;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public void requestAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onLoadRequestComplete(VendimobSplashScreen.this);
				}
			}
		});
	}

	public void show() {
		dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView text = new TextView(context);
		text.setId(android.R.id.message);
		text.setText("Ad");
		text.setGravity(Gravity.CENTER);
		dialog.setContentView(text);
		dialog.show();
	}

	public void close() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
