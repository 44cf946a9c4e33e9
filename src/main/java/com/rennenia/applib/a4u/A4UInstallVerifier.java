/*
 * Tracks whether an app promoted through the recommendation lists gets installed after the user is
 * sent to it. checkInstalled either records an "already installed" event at once or sets an alarm
 * that delivers a broadcast to this receiver about three minutes later. onReceive rechecks the
 * package. When it is found, the receiver logs an install to the tracker and, with
 * auto-recommendation on, stores an action report and uploads pending reports. When the first
 * check misses, one more alarm is set about seven minutes out, and a second miss logs "not
 * installed".
 */
package com.rennenia.applib.a4u;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.Action;
import com.rennenia.applib.recom.ActionReport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A4UInstallVerifier extends BroadcastReceiver {
	private static final String TAG = "A4UInstallVerifier";
	private static final String ANALITICS_A4U_CATHEGORY = "Apps4You";
	private static final String ANALITICS_FA4U_CATHEGORY = "FrontApps4You";
	private static final String ANALITICS_A4U_INSTALLED_ACTION = "installed";
	private static final String ANALITICS_A4U_ALREADY_INSTALLED_ACTION = "already installed";
	private static final String ANALITICS_A4U_NOT_INSTALLED_ACTION = "not installed";
	/**
	 * Delays in milliseconds: 180000 for the first check, and 420000 for the second, counted from
	 * when the first check runs.
	 */
	private static final int CHECK_DELAY = 1000 * 60 * 3;// 3min
	private static final int SECOND_DELAY = CHECK_DELAY + 1000 * 60 * 4;// 3+4min
	private static final String APP_PACKAGE = "APP_PACKAGE";
	private static final String FIRST_TIME = "FIRST_TIME";
	public static final String METHOD_A4U = "METHOD_A4U";
	public static final String METHOD_FA4U = "METHOD_FA4U";
	private static final String METHOD_TAG = "AD_METHOD";
	private static final String SENDING_PKG = "SND_PKG";

	private static String USER_AGENT = "APPLIB/APPS 4 YOU";
	private final String report_link = "https://catalog.example/mobile/action_report.php";
	private static final boolean debug = false;
	private int FEATURE_AUTO_RECOM_ID = 0x01;
	private SharedPreferences prefs;
	/**
	 * -5 marks the method as not yet read; the stored default -1 means no recommendation method,
	 * which turns reporting off.
	 */
	private int recomendation_method = -5;

	@Override
	public void onReceive(Context c, Intent intent) {
		String r_pkg = intent.getStringExtra(APP_PACKAGE);
		String method = intent.getStringExtra(METHOD_TAG);
		String sentFromPkg = intent.getStringExtra(SENDING_PKG);
		String current = c.getPackageName();

		// Broadcasts are ignored unless all extras are present, the sender package is this app and
		// the package name is longer than one character.
		if (r_pkg == null || method == null || sentFromPkg == null || !sentFromPkg.equals(current) || r_pkg.length() <= 1) {
			//something went wrong
			return;
		}

		// The method extra picks the analytics category: FA4U for the front list, and A4U for
		// anything else.
		String category = (method.equals(METHOD_FA4U)) ? ANALITICS_FA4U_CATHEGORY : ANALITICS_A4U_CATHEGORY;
		AppLibTracker t = AppLibTracker.getInstance(c);
		if (hasPackage(c, r_pkg)) {
			// report itself does nothing unless auto-recommendation is on and the method is 0 or
			// more.
			report(c, t, getRecomMethod(c), "INSTALLED", r_pkg);
			
				logD(ANALITICS_A4U_INSTALLED_ACTION + r_pkg);
				t.send(category, ANALITICS_A4U_INSTALLED_ACTION, r_pkg, 1);
				if(isAutoRecomEnabled(c) && Settings.isOnline(c))
					new ActionReport(c).send();
		} else {
			String time = intent.getStringExtra(FIRST_TIME);
			// FIRST_TIME as the value marks the first alarm; the rescheduled copy carries "NOT",
			// so a second miss ends the checks instead of looping.
			if (time != null && time.equals(FIRST_TIME)) {
				AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
				Intent i = new Intent(c, A4UInstallVerifier.class);
				i.putExtra(APP_PACKAGE, r_pkg);
				i.putExtra(METHOD_TAG, method);
				i.putExtra(SENDING_PKG, sentFromPkg);
				i.putExtra(FIRST_TIME, "NOT");
				// The package data URI makes intents for different packages distinct, so their
				// pending intents don't match one another.
				i.setData(Uri.fromParts("package", r_pkg, null));
				int unique = (int) System.currentTimeMillis() / 1000;
				PendingIntent pi = PendingIntent.getBroadcast(c, unique, i, PendingIntent.FLAG_ONE_SHOT);
				// The second check fires SECOND_DELAY after this one, about seven minutes later.
				mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SECOND_DELAY, pi);
			} else {
				logD(ANALITICS_A4U_NOT_INSTALLED_ACTION + r_pkg);
				t.send(category, ANALITICS_A4U_NOT_INSTALLED_ACTION, r_pkg, 1);
			}
		}
	}

	/**
	 * An installed package is logged at once. Otherwise the first delayed check is scheduled with
	 * this app as sender, so onReceive accepts it.
	 */
	public static void checkInstalled(Context c, String p, String method) {
		if (hasPackage(c, p)) {
			String category = (method.equals(METHOD_FA4U)) ? ANALITICS_FA4U_CATHEGORY : ANALITICS_A4U_CATHEGORY;
				logD(ANALITICS_A4U_INSTALLED_ACTION + p);
				AppLibTracker t = AppLibTracker.getInstance(c);
				t.send(category, ANALITICS_A4U_ALREADY_INSTALLED_ACTION, p, 1);

		} else {
			AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(c, A4UInstallVerifier.class);
			i.putExtra(APP_PACKAGE, p);
			i.putExtra(METHOD_TAG, method);
			i.putExtra(SENDING_PKG, c.getPackageName());
			i.putExtra(FIRST_TIME, FIRST_TIME);
			i.setData(Uri.fromParts("package", p, null));
			int unique = (int) System.currentTimeMillis() / 1000;
			PendingIntent pi = PendingIntent.getBroadcast(c, unique, i, PendingIntent.FLAG_ONE_SHOT);
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECK_DELAY, pi);
		}

	}

	
	private SharedPreferences getPrefs(Context c) {
		if (prefs == null) {
			prefs = Settings.getPrefs(c);
		}
		return prefs;
	}
	private boolean isAutoRecomEnabled(Context c) {
		return (getPrefs(c).getInt("Feat", 14)&FEATURE_AUTO_RECOM_ID) == FEATURE_AUTO_RECOM_ID;
	}
	/**
	 * Reads APPSFORYOUMETHOD once and reuses it for later calls on this instance.
	 */
	private int getRecomMethod(Context c){
		if(recomendation_method == -5){
			recomendation_method = getPrefs(c).getInt("APPSFORYOUMETHOD", -1);
		}
		return recomendation_method;
	}
	
	/**
	 * Each report goes to the tracker, then into the local database, and then, when online, all
	 * stored reports are uploaded off the main thread.
	 */
	private void report(final Context c, AppLibTracker tr, int method, String action, String packa) {
		if ( isAutoRecomEnabled(c) &&  getRecomMethod(c) >=0) {
			if(tr!=null){
				tr.sendRecom(method, action, packa, 1);
			}
			A4UDatabase.report(c, method, action, packa);
			if(Settings.isOnline(c))
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						sendReports(c);
						return null;
					}
				}.execute();
		}
	}
	private void sendReports(Context c){
		// Sends every stored action in one request; rows stay in the database unless the server
		// answers result 1.
		Action[] a = A4UDatabase.getActionReport(c);
		HttpClient httpclient = new DefaultHttpClient();
		try {
			JSONObject report = new JSONObject();
			JSONObject rep = new JSONObject();
			JSONArray actions = new JSONArray();
			// With no stored actions the body is {"report":{}}; otherwise it is
			// {"report":{"actions":[...]}} with Method, Action and Package per entry.
			if(a!=null && a.length>0){
				for(Action action:a){
					JSONObject ap = new JSONObject();
					ap.put("Method", action.method);
					ap.put("Action", action.action);
					ap.put("Package", action.packa);
					actions.put(ap);
				}
				rep.put("actions", actions);
			}
			report.put("report", rep);

			HttpPost httpPost = new HttpPost(report_link);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			
			nameValuePairs.add(new BasicNameValuePair("report", report.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity httpEntity = response.getEntity();
			InputStream is = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			// The reply is decoded as ISO-8859-1 and must be a JSON object; a malformed body
			// throws JSONException, which is ignored and leaves the reports for the next upload.
			JSONObject json = new JSONObject(sb.toString());
			if(json!=null && json.has("result")){
				if( json.getInt("result") == 1){
					A4UDatabase.clearReports(c);
				}
			}
		} catch (JSONException e) {
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Connections are released whether or not the upload succeeded.
			httpclient.getConnectionManager().shutdown();
		}
	}

	private static boolean hasPackage(Context c, String pkg) {
		List<ApplicationInfo> apps = Settings.getInstalledPackages(c, PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : apps) {
			// Only user-installed packages count: system apps and updated system apps are skipped
			// even when the name matches.
			if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM && (packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
					&& packageInfo.packageName.equals(pkg))
				return true;
		}
		return false;
	}

	private static void logD(String message) {
		// Messages print only when the debug constant is true.
		if (debug)
			Log.d(TAG, message);
		
	}
}
