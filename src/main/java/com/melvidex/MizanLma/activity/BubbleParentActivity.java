/*
 * Base activity for the game screens, built on the engine's layout activity, which it gives its
 * layout and render surface ids. Once the content view is set, it wires a side drawer menu, a
 * Facebook button in the drawer footer, a menu button and a Google +1 button. On start it shows a
 * help dialog unless the user opted out, and asks for an interstitial either when that dialog is
 * dismissed or at once. onResume sets up the +1 button only when Google Play services are
 * available and stores that result in a flag that decides whether the second +1 box is shown.
 */
package com.melvidex.MizanLma.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melvidex.MizanLma.R;
import com.melvidex.MizanLma.utils.DialogHelp;
import com.rennenia.applib.andengine.activity.LayoutGameActivity;
import com.rennenia.applib.logic.Settings;
import com.google.android.gms.plus.PlusOneButton;

public abstract class BubbleParentActivity extends LayoutGameActivity {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private SideMenuAdapter mMenuAdapter;
	protected PlusOneButton mPlusButton;
	private View secondPlusLayout;

	/**
	 * Starts true, so the +1 box is shown until an onResume finds Play services missing;
	 * showSecondGooglePlus reads it but nothing re-runs that method when the flag changes.
	 */
	private boolean gpsAvailable = true;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, FEATURE_ALL_FEATURES_ENABLED, 0, 0);
	}

	@Override
	public void onBackPressed() {
		// An open drawer absorbs the first back press, so only a second press reaches the default
		// back handling.
		if (mDrawerLayout.isDrawerOpen(mDrawerList))
			mDrawerLayout.closeDrawer(mDrawerList);
		else
			super.onBackPressed();
	}

	@Override
	protected void onPostSetContentView() {
		super.onPostSetContentView();
		// The drawer, list and +1 fields stay null until this runs; onBackPressed, onResume and
		// both +1 methods dereference them.
		initViews();
		// Must follow initViews, because the runnable uses secondPlusLayout.
		showSecondGooglePlus();
	}

	@Override
	protected void onStart() {
		// The flag defaults to false, so help is shown until the user sets the preference.
		if(!getPrefs().getBoolean(DialogHelp.DO_NOT_SHOW_TAG, false)) {
			final DialogHelp helpDialog = new DialogHelp(this, true);
			helpDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The interstitial is requested only after help is closed, so both paths end
					// with the same call.
					interstitial(2, true);
				}
			});
			helpDialog.show();
		} else interstitial(2, true);

		super.onStart();

	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_main;
	}

	@Override
	protected int getRenderSurfaceViewID() {
		return R.id.renderSurfaceView;
	}

	private void initViews() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.listview_drawer);
		mMenuAdapter = new SideMenuAdapter();

		View header = getLayoutInflater().inflate(R.layout.title_element, mDrawerList, false);
		// The header and footer are added before setAdapter, as ListView requires on older Android
		// versions.
		mDrawerList.addHeaderView(header);

		View footer = getLayoutInflater().inflate(R.layout.portals_layout, mDrawerList, false);
		footer.findViewById(R.id.button_facebook).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				fblike();
			}
		});
		mDrawerList.addFooterView(footer);
		mDrawerList.setFooterDividersEnabled(false);
		mDrawerList.setAdapter(mMenuAdapter);

		ImageButton menuButton = (ImageButton) findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});
		secondPlusLayout = findViewById(R.id.googleplusboxlayout);
		mPlusButton = (PlusOneButton) findViewById(R.id.plusbutton);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on each resume, so the +1 button is set up again with the current link whenever
		// services are present.
		if(Settings.isGooglePlayServicesAvailable(this.getApplicationContext())) {
			mPlusButton.initialize(getGooglePlusLink(), 0);
			gpsAvailable = true;
		} else {
			gpsAvailable = false;
		}
	}

	protected void showSecondGooglePlus() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(gpsAvailable) {
					secondPlusLayout.setVisibility(View.VISIBLE);

				} else {
					secondPlusLayout.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	protected void hideSecondGooglePlus() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				secondPlusLayout.setVisibility(View.INVISIBLE);
			}
		});
	}

	protected void showAboutUs() {
		View dialoglayout = getLayoutInflater().inflate(R.layout.alert_aboutus, null);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
					0);
			// For example, a versionName of "1.2" and an integer resource of 5 give the label, a
			// space, then "1.2.5". If the package lookup fails, the text view keeps its layout
			// default.
			String ver = getString(R.string.applib_version_nr) + " "
					+ pInfo.versionName + "."
					+ getResources().getInteger(R.integer.applib_version);
			((TextView) dialoglayout.findViewById(R.id.about_us_ver))
			.setText(ver);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		final Builder builder = new Builder(this);
		builder.setView(dialoglayout);
		final AlertDialog dialog = builder.create();

		LayoutParams wmlp = dialog.getWindow().getAttributes();
		// Set on the window attributes before show, so the first layout uses it.
		wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
		dialog.show();
	}

	private class SideMenuAdapter extends BaseAdapter {
		/**
		 * Parallel to imgs by index: getCount uses menu.length, so both arrays must keep the same
		 * length and order.
		 */
		String[] menu = { getString(R.string.help),
				getString(R.string.applib_sidemenu_share_button),
				getString(R.string.applib_sidemenu_otherapps_button),
				getString(R.string.applib_sidemenu_remove_ads_button),
				getString(R.string.applib_sidemenu_about_us_button), };
		int[] imgs = { R.drawable.sicemenu_help, R.drawable.menu_share,
				R.drawable.menu_otherapps, R.drawable.menu_shop,
				R.drawable.menu_about_us, };

		@Override
		public int getCount() {
			return menu.length;
		}

		@Override
		public String getItem(int position) {
			return menu[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call and convertView is ignored, so each row also gets
			// a fresh listener.
			TextView textView = (TextView) getLayoutInflater().inflate(
					R.layout.menu_elem, null);
			textView.setText(getItem(position));
			textView.setCompoundDrawablesWithIntrinsicBounds(imgs[position], 0,
					0, 0);
			// The listener is set on the row itself with the adapter position, so the header row
			// does not shift the 0 to 4 ids used below.
			setClickListener(textView, position);
			return textView;
		}

	}

	private void setClickListener(View v, int id) {

		// The cases follow the order of the menu array; any other id leaves the view without a
		// listener.
		switch (id) {
		case 0:
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					new DialogHelp(BubbleParentActivity.this, false).show();
					mDrawerLayout.closeDrawers();
				}
			});
			break;
		case 1:
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					share();
					mDrawerLayout.closeDrawers();
				}
			});
			break;
		case 2:
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					otherApps();
					mDrawerLayout.closeDrawers();
				}
			});
			break;
		case 3:
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					buyAdblock();
					mDrawerLayout.closeDrawers();
				}
			});
			break;
		case 4:
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showAboutUs();
					mDrawerLayout.closeDrawers();
				}
			});
			break;
		}
	}


}
