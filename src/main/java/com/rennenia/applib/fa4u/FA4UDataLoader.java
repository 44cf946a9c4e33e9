package com.rennenia.applib.fa4u;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.Settings;

import java.util.Locale;

/**
 * Loads the next front app in the background: from the host's front list in the database (the
 * host's id + 4096), else from the rotation in the app's resources. On the main thread it builds
 * the dialog (null when there is no front app with an image) and hands it to onDialogLoaded.
 */
public abstract class FA4UDataLoader extends AsyncTask<Void, Void, FrontApp4You> {

	/** Front-app ids are the app id plus this offset. */
	private static final int FA4U_ID_OFFSET = 4096;
	/** Position in the database front list of the next front app to show. */
	private static final String DB_ROTATOR_TAG = "fa4u_db_rotator_index";

	private final Activity activity;
	private final boolean show;

	public FA4UDataLoader(Activity activity, boolean show) {
		this.activity = activity;
		this.show = show;
	}

	public abstract void onDialogLoaded(FrontApp4YouDialog dialog, boolean show);

	@Override
	protected FrontApp4You doInBackground(Void... params) {
		Context c = activity.getApplicationContext();
		FrontApp4You app = null;
		String lang = Locale.getDefault().getLanguage().toUpperCase(Locale.US);
		// The host's front list is stored under its id + 4096, e.g. host 12 reads list 4108.
		int[] ids = A4UDatabase.getApps4Ulist(c, AppDescription.getIdFromPackage(c) + FA4U_ID_OFFSET, lang);
		if (ids != null) {
			SharedPreferences prefs = Settings.getPrefs(c);
			// Starting at the stored position, each id is tried once, wrapping around. With 3 ids
			// and start 2, the order is 2, 0, 1. A stored position past a shrunken list still
			// wraps.
			int start = prefs.getInt(DB_ROTATOR_TAG, 0);
			for (int k = 0; k < ids.length && app == null; k++) {
				int i = (start + k) % ids.length;
				app = A4UDatabase.getFrontApp4You(c, ids[i] + FA4U_ID_OFFSET);
				// An app without an image counts as absent, and the next id is tried.
				if (app != null && app.getImage() == null) {
					app = null;
				}
				if (app != null) {
					// The next load begins after the app just chosen. Nothing is stored when no
					// app qualifies.
					prefs.edit().putInt(DB_ROTATOR_TAG, (i + 1) % ids.length).commit();
				}
			}
		}
		if (app == null) {
			app = AppLibConfig.getInstance(c).getNextDefaultFrontApp4You(c);
		}
		return app;
	}

	@Override
	protected void onPostExecute(FrontApp4You app) {
		FrontApp4YouDialog dialog = null;
		// The resource fallback may return null or an app without an image. The subclass then gets
		// a null dialog.
		if (app != null && app.getImage() != null) {
			dialog = new FrontApp4YouDialog(activity, app);
		}
		onDialogLoaded(dialog, show);
	}

}
