// Stand-in for the Vendimob SDK's AdDisplay (banner): a plain View keeping its publisher id and
// size; there is no ad network here, so refreshAd does nothing.
package com.vendimob.adsdk;

import android.content.Context;
import android.view.View;

public class AdDisplay extends View {

	private final String publisherId;
	private final SetAdSize adSize;

	public AdDisplay(Context context, String publisherId, SetAdSize adSize) {
		super(context);
		this.publisherId = publisherId;
		this.adSize = adSize;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public SetAdSize getAdSize() {
		return adSize;
	}

	public void refreshAd() {
	}
}
