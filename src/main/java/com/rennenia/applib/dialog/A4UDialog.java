/*
 * Builds the apps-for-you dialog as rows inflated into one list view, filled once in the
 * constructor. addDatabaseApps tries the stored recommendation, then this app's database list, and
 * reports whether it added any row. Only when it added none does addResourceApps read the host's
 * config arrays. Every row goes through addRow, which makes a tap open the store link and start
 * the install check for the package parsed from that link.
 */
package com.rennenia.applib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.a4u.App4You;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppsForYouConfig;
import com.rennenia.applib.logic.Settings;

import java.util.Locale;

/**
 * The apps-for-you dialog shown on leaving: the publisher's other apps, each with icon, name and
 * description. The list is the stored recommendation when there is one, else this app's list in
 * the database, else the list in the app's resources. A tap opens the app's link and schedules the
 * install check; the close button calls onCloseButton() and announces the closing.
 */
public abstract class A4UDialog extends Dialog {

	private static final String A4U_CLOSING = "com.rennenia.applib.activity.AlertActivity.A4UCLOSING";

	private final Activity activity;
	private final ViewGroup list;

	public A4UDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		// requestWindowFeature has to come before setContentView, because a window feature cannot
		// be requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.applib_a4u_dialog);
		list = (ViewGroup) findViewById(R.id.applib_a4u_list);
		// A database list whose ids all miss in getApp adds no row, so it also falls back to the
		// resource list.
		if (!addDatabaseApps()) {
			addResourceApps();
		}
		findViewById(R.id.applib_a4u_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				onCloseButton();
				A4UDialog.this.activity.sendBroadcast(new Intent(A4U_CLOSING));
			}
		});
	}

	public abstract void onCloseButton();

	private boolean addDatabaseApps() {
		Context c = activity.getApplicationContext();
		int hostId = AppDescription.getIdFromPackage(c);
		SharedPreferences prefs = Settings.getPrefs(c);
		String recom = prefs.getString("APPSFORYOULIST", "");
		int[] ids = null;
		// The stored recommendation is used only when it is longer than two characters. Shorter
		// values, including the empty default, go straight to the database list.
		if (recom.length() > 2) {
			ids = AppDescription.getIDs(recom, hostId);
		}
		if (ids == null || ids.length == 0) {
			// The language is looked up in upper case, so "en" becomes "EN", under this app's own
			// id.
			ids = A4UDatabase.getApps4Ulist(c, hostId, Locale.getDefault().getLanguage().toUpperCase(Locale.US));
		}
		if (ids == null) {
			return false;
		}
		byte appType = AppLibConfig.getInstance(c).getAppType();
		// Locale.toString gives forms like "en_US", unlike the upper-case language code used for
		// the list above.
		String loc = Locale.getDefault().toString();
		boolean added = false;
		for (int id : ids) {
			App4You app = A4UDatabase.getApp(c, id, appType, loc);
			if (app != null) {
				addRow(app.getIcon(), 0, app.getName(), app.getDescription(), app.getLink());
				added = true;
			}
		}
		return added;
	}

	private void addResourceApps() {
		AppsForYouConfig conf = AppLibConfig.getInstance(activity.getApplicationContext()).getAppsForYouConfig();
		String[] names = conf.getAppsNames();
		String[] descs = conf.getAppsDescriptions();
		String[] links = conf.getAppsLinks();
		int[] icons = conf.getAppsIconIDs();
		if (names == null || links == null) {
			return;
		}
		// Rows stop at the shorter of names and links. A missing icon id becomes 0, which leaves
		// the row's image as the layout sets it. A missing description becomes an empty string.
		for (int i = 0; i < names.length && i < links.length; i++) {
			addRow(null, icons != null && i < icons.length ? icons[i] : 0, names[i],
					descs != null && i < descs.length ? descs[i] : "", links[i]);
		}
	}

	private void addRow(Bitmap icon, int iconId, String name, String desc, final String link) {
		// The row is inflated against the list to get its layout params but is not attached, so
		// the addView at the end adds it exactly once.
		View row = getLayoutInflater().inflate(R.layout.applib_a4u_row, list, false);
		ImageView iv = (ImageView) row.findViewById(R.id.applib_a4u_icon);
		// A bitmap takes priority over a resource id. Database rows pass id 0, and resource rows
		// pass a null bitmap.
		if (icon != null) {
			iv.setImageBitmap(icon);
		} else if (iconId != 0) {
			iv.setImageResource(iconId);
		}
		((TextView) row.findViewById(R.id.applib_a4u_name)).setText(name);
		((TextView) row.findViewById(R.id.applib_a4u_desc)).setText(desc);
		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				A4UInstallVerifier.checkInstalled(activity, packageOf(link), A4UInstallVerifier.METHOD_A4U);
			}
		});
		list.addView(row);
	}

	/** The package a store link names: market://details?id=pkg or samsungapps://ProductDetail/pkg. */
	private static String packageOf(String link) {
		Uri uri = Uri.parse(link);
		String pkg = uri.getQueryParameter("id");
		return pkg != null ? pkg : uri.getLastPathSegment();
	}

}
