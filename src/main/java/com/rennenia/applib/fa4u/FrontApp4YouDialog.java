package com.rennenia.applib.fa4u;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UInstallVerifier;

/**
 * Full-screen dialog showing a front app's image. A tap on the image opens its link and schedules
 * the install check; the close button dismisses the dialog.
 */
public class FrontApp4YouDialog extends Dialog {

	private final FrontApp4You app;

	public FrontApp4YouDialog(Context context, FrontApp4You app) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.app = app;
		setContentView(R.layout.applib_fa4u_dialog);
		ImageView image = (ImageView) findViewById(R.id.applib_fa4u_image);
		image.setImageBitmap(app.getImage());
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openApp();
			}
		});
		findViewById(R.id.applib_fa4u_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * The install check uses the package stored with the app, not one parsed from the link. The
	 * dialog closes after the link is opened.
	 */
	private void openApp() {
		Context c = getContext();
		c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getLink())));
		A4UInstallVerifier.checkInstalled(c, app.getPackageName(), A4UInstallVerifier.METHOD_FA4U);
		dismiss();
	}

}
