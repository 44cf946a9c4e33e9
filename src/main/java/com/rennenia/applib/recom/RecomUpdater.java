/*
 * Builds the "apps for you" recommendation list on the IntentService worker thread. Each intent
 * first syncs new catalog concepts and lists the user's installed non-system packages newest
 * first. It then picks a sampling method, which is drawn at random once and afterwards read from
 * preferences. Method 0 picks up to 10 catalog apps at random; other methods take a subset of
 * installed packages, fetch their concepts, and score each catalog app by its concept relevances
 * times the summed user profile. The result is saved to preferences, a RecomReport is sent, and
 * A4UDownloader is started with the stored list.
 */
package com.rennenia.applib.recom;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.a4u.JSONParser;
import com.rennenia.applib.logic.Settings;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecomUpdater extends IntentService {
	private SharedPreferences prefs;
	public static final String askForConceptsURL = "https://reports.example/recom/get_concepts.php";
	public static final String updateExaConcepstURL = "https://reports.example/recom/update_exa_db.php";
	private static final String METHOD_TAG = "method";
	
	/**
	 * Values 1-3 sample 15 apps, 4-6 sample 10 and 7-9 sample 5, each triple ordered oldest,
	 * random, newest. Adding 3 or 6 therefore keeps the kind of sample and shrinks its size; 0
	 * ranks nothing.
	 */
	public static final int METHOD_RANDOM = 0, METHOD_LASTEST_15 = 3, METHOD_LASTEST_10 = 6, 
			METHOD_LASTEST_5 = 9, METHOD_RANDOM_15 = 2, METHOD_RANDOM_10 = 5, METHOD_RANDOM_5 = 8, 
			METHOD_FIRST_15 = 1, METHOD_FIRST_10 = 4, METHOD_FIRST_5 = 7; 
	

	public RecomUpdater() {
		super("RecomUpdater Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Init czasu generowania listy for you
		long startTime = System.currentTimeMillis();
		// sprawdzenie czy baza exadela jest uaktualniona
		updateExaConcepts();
		
		// pobrnie app profilu
		List<String> all_apps = getAppPackages();
		Random r = new Random();
	
		int method;
		// The first run draws a method from 0 to 9 and stores it, so later runs read back the same
		// method.
		if(getPrefs().contains(METHOD_TAG)){
			method = getPrefs().getInt(METHOD_TAG, 0);
		}else{
			method = r.nextInt(10);
		}
		
		getPrefs().edit().putInt(METHOD_TAG, method).commit(); 
		// metorda wylosuj
		if(method <= 0){
			LinkedList<AppRank> rank = new LinkedList<AppRank>();
			List<AppRank> list = RecomDB.getAppList(this);
			// losujemy 10 aplikacji
			for(int i = 0; i < 10 && !list.isEmpty(); i++){
				rank.add(list.remove(r.nextInt(list.size())));
			}
			// END INIT
			long duration = System.currentTimeMillis() - startTime;
			// TIME METRICS
			int found_not_installed = 0;
			for(AppRank rr : rank){
				String pkg = RecomDB.getPackageById(this, rr.AppId);
				if(!all_apps.contains(pkg))
					found_not_installed++;
			}
			// putting apps to preferences
			putApps4UList(method, rank);
			// WYSLIJ RAPORT NA SERWER
			new RecomReport(method, 0, found_not_installed, 
					duration, 0f, 0f, 0f, null).send();
		}else{
			// getAppsForProfile returns null when the method falls back to 0; in that case this
			// run does no ranking, saves nothing and sends no report.
			List<String> apps = getAppsForProfile(all_apps, method);
			if(apps != null)
				// pobranie brakujacych app concept
				if(updateUserConcepts(apps)){
					// pobranie usera
					HashMap<String, Float> user_profile = RecomDB.getUserConcepts(this, apps);
					// pobranie rankingow 
					List<AppRank> rank = RecomDB.getAppList(this);
					for(AppRank ap : rank){
						// retainAll through keySet removes the app's phrases that the user profile
						// lacks, so the loop below only meets phrases present in both maps and
						// user_profile.get never yields null.
						ap.contepts.keySet().retainAll(user_profile.keySet());
						if(ap.contepts.size() > 0)
							for(String c : ap.contepts.keySet())
								ap.rank = ap.rank + (ap.contepts.get(c) * user_profile.get(c));
					}
					// sortowanie
					Collections.sort(rank, new AppRankComparator());
					// END INIT
					long duration = System.currentTimeMillis() - startTime;
					// TIME METRICS
					float minRelev = 0f, maxRelev = 0f, avgRelev = 0f, sum = 0f;
					int found_to_rank = 0;
					int found_not_installed = 0;
					LinkedList<AppRank> report_list = new LinkedList<AppRank>();
					for(AppRank rr : rank){
						if(rr.rank > 0){
							String pkg = RecomDB.getPackageById(this, rr.AppId);
							// Apps from the sampled profile are left out of the list and the
							// statistics, but any positive-ranked app that is not installed still
							// counts toward found_not_installed.
							if(!apps.contains(pkg)){
								sum += rr.rank;
								report_list.add(rr);
								found_to_rank++;
								// A minRelev of 0 means not set yet; only positive ranks reach
								// this point, so the first one always replaces it.
								if(minRelev == 0 || minRelev > rr.rank)
									minRelev = rr.rank;
								if(maxRelev < rr.rank)
									maxRelev = rr.rank;
							}
							if(!all_apps.contains(pkg))
								found_not_installed++;
						}
					}
					// The guard avoids dividing by zero when no app qualified.
					if(report_list.size() > 0)
						avgRelev = sum / report_list.size();
					// putting apps to preferences
					putApps4UList(method, report_list);
					// WYSLIJ RAPORT NA SERWER
					new RecomReport(method, found_to_rank, found_not_installed, 
							duration, maxRelev, avgRelev, minRelev, report_list).send();
				}
		}
		// This is read after both branches, so when a run stored nothing, A4UDownloader receives
		// the previously saved list or an empty string.
		String list = getPrefs().getString("APPSFORYOULIST", "");
		startService(
				new Intent(this, A4UDownloader.class).putExtra("GENERATED_RECOM", list)
				);

	}
	
	/**
	 * Asks the server for catalog rows newer than the highest stored AppId and inserts them.
	 * Packages are deduplicated by AppId, so several phrases for one app add a single package row.
	 * Both inserts run only after the whole array has parsed, so a JSONException discards the
	 * entire batch.
	 */
	private void updateExaConcepts() {
		int id = RecomDB.getLastAppId(this);
		JSONParser jsonParser = new JSONParser();
		
		JSONObject json = jsonParser.getJSONFromUrl(updateExaConcepstURL, new String [] { "last_id" }, new String[] { "" + id });
		
		if(json != null && json.has("con"))
		try {
			JSONArray con = json.getJSONArray("con");
			HashMap<String, ContentValues> pkgs = new HashMap<String,ContentValues>();
			ContentValues [] phras = new ContentValues[con.length()];
			for(int i = 0; i < con.length(); i++){
				JSONObject j = con.getJSONObject(i);
				
				if(!pkgs.containsKey(j.getString("AppId"))){
					ContentValues tmpPkg = new ContentValues(2);
					tmpPkg.put("AppId", j.getString("AppId"));
					tmpPkg.put("AppPackage", j.getString("AppPackage"));
					pkgs.put(j.getString("AppId"), tmpPkg);
				}
				
				phras[i] = new ContentValues(2);
				
				phras[i].put("AppId", j.getString("AppId"));
				phras[i].put("Phrase", j.getString("Phrase"));
				phras[i].put("Relevance", Float.parseFloat(j.getString("Relevance")));
				
			}
			
			ContentValues [] pkgs_ = new ContentValues[pkgs.size()];
			pkgs.values().toArray(pkgs_);
			
			RecomDB.insert(this, RecomDB.EXA_PACKAGES_TABLE, pkgs_);
			RecomDB.insert(this, RecomDB.EXA_CONCEPTS_TABLE, phras);
		} catch (JSONException e) {}
	}

	/**
	 * Fetches concepts only for profile packages not yet present in UserConcepts, and returns
	 * false if any fetch reported "no_req"; packages fetched earlier are never refreshed.
	 */
	private boolean updateUserConcepts(List<String> apps){
		boolean loadedAll = true;
		if(apps != null){
			List<String> userSelected = RecomDB.selectUserPackages(this);
			List<String> notSelect = new LinkedList<String>(apps);
			if(userSelected.size() > 0)
				notSelect.removeAll(userSelected);
			for(String p : notSelect){
				if(!askForConcepts(p))
					loadedAll = false;
			}
		}
		return loadedAll;
	}
	
	/**
	 * Returns false only for a "no_req" reply. A null reply, a reply without "con" or a parse
	 * error all count as success, with nothing stored.
	 */
	private boolean askForConcepts(String p){
		JSONParser jsonParser = new JSONParser();
		
		JSONObject json = jsonParser.getJSONFromUrl(askForConceptsURL, new String [] { "Package" }, new String[] { "" + p });
		
		if(json != null){
			if(json.has("no_req")){
				return false;
			}else if(json.has("con")){
				try {
					JSONArray con = json.getJSONArray("con");
					ContentValues [] phras = new ContentValues[con.length()];
					
					for(int i = 0; i < con.length(); i++){
						JSONObject j = con.getJSONObject(i);
						
						phras[i] = new ContentValues(3);
						
						phras[i].put("AppPackage", p);
						phras[i].put("Phrase", j.getString("Phrase"));
						phras[i].put("Relevance", Float.parseFloat(j.getString("Relevance")));
						
					}
					
					RecomDB.insert(this, RecomDB.USE_CONCEPTS_TABLE, phras);
				} catch (JSONException e) {
					Log.d("Exception ex", "exce: " + e.getMessage());
				}
			}
		}
		
		return true;
	}

	// Falls back to a smaller sample (or random method) when few apps are installed
	private List<String> getAppsForProfile(List<String> all_apps, int method) {
		// With 5-9 installed apps, methods 1-3 become 7-9 and 4-6 become 7-9, leaving 5-app
		// samples. With 10-14 apps, methods 1-3 become 4-6. With fewer than 5 apps, any method
		// becomes 0. After these changes the sample size never exceeds the list size.
		if(method > 0){
			if(all_apps.size() < 5)
				method = 0;
			else if(all_apps.size() < 10 && method > 0){
				if(method < 4)
					method = method + 6;
				else if(method < 7)
					method = method + 3;
			}
			else if(all_apps.size() < 15 && method < 4)
				method = method + 3;
		}
		
		return getSubList(all_apps, method);
	}

	/**
	 * all_apps is ordered newest install first, so the head holds the most recent installs and the
	 * tail the oldest. The random methods remove picks from a copy, so no package repeats; method
	 * 0 returns null.
	 */
	private List<String> getSubList(List<String> all_apps, int method) {
		List<String> out = new LinkedList<String>();
		LinkedList<String> appsL = new LinkedList<String>(all_apps);
		
		switch (method) {
		case METHOD_LASTEST_15:
			out = appsL.subList(0, 15);
			break;
		case METHOD_LASTEST_10:
			out = appsL.subList(0, 10);
			break;
		case METHOD_LASTEST_5:
			out = appsL.subList(0, 5);
			break;
		case METHOD_FIRST_15:
			out = appsL.subList(appsL.size()-15, appsL.size());
			break;
		case METHOD_FIRST_10:
			out = appsL.subList(appsL.size()-10, appsL.size());
			break;
		case METHOD_FIRST_5:
			out = appsL.subList(appsL.size()-5, appsL.size());
			break;
		case METHOD_RANDOM_15:{
			Random r = new Random();
			for(int i = 0; i < 15; i++)
				out.add(appsL.remove(r.nextInt(appsL.size())));
			break;}
		case METHOD_RANDOM_10:{
			Random r = new Random();
			for(int i = 0; i < 10; i++)
				out.add(appsL.remove(r.nextInt(appsL.size())));
			break;}
		case METHOD_RANDOM_5:{
			Random r = new Random();
			for(int i = 0; i < 5; i++)
				out.add(appsL.remove(r.nextInt(appsL.size())));
			break;}
		default:
			out = null;
			break;
		}
		
		return out;
	}

	/**
	 * Keeps only packages that have neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP, skips any
	 * that disappear before their install time is read, and sorts them newest first.
	 */
	private List<String> getAppPackages() {
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> temp = Settings.getInstalledPackages(this, PackageManager.GET_META_DATA);

		List<PackageDescription> pkgList = new LinkedList<PackageDescription>();

		for (ApplicationInfo apkinfo : temp) {
				if ((apkinfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					if ((apkinfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
						try {
							pkgList.add(new PackageDescription(apkinfo.packageName,
									pm.getPackageInfo(apkinfo.packageName, 0).firstInstallTime));
						} catch (PackageManager.NameNotFoundException e) {
						}
					}
				}
		}

		Collections.sort(pkgList, new MyComparator());

		LinkedList<String> list = new LinkedList<String>();

		for (PackageDescription pkg : pkgList)
			list.add(pkg.packg);

		// Above 30 packages the 11 oldest are dropped; for example, 40 installs keep the newest
		// 29, returned as a subList view.
		return (list.size() > 30) ? list.subList(0, list.size() -11) : list;
	}

	private class MyComparator implements Comparator<PackageDescription> {

		@Override
		public int compare(PackageDescription lhs, PackageDescription rhs) {
			// Returns 1 when rhs is newer, which sorts later install times first.
			return rhs.firstInstallTime > lhs.firstInstallTime ? 1
					: rhs.firstInstallTime < lhs.firstInstallTime ? -1 : 0;
		}

	}
	
	private class AppRankComparator implements Comparator<AppRank> {

		@Override
		public int compare(AppRank lhs, AppRank rhs) {
			// Same descending pattern as MyComparator, applied to rank.
			return rhs.rank > lhs.rank ? 1
					: rhs.rank < lhs.rank ? -1 : 0;
		}

	}

	private class PackageDescription {
		String packg;
		long firstInstallTime;
		public PackageDescription(String pkg, long time) {
			super();
			this.packg = pkg;
			this.firstInstallTime = time;
		}

		
	}

	/**
	 * Loads the shared preferences lazily, once per service instance.
	 */
	private SharedPreferences getPrefs() {
		if (prefs == null)
			prefs = Settings.getPrefs(this);
		return prefs;
	}
	
	/**
	 * Concatenates the AppDescription.getID value of each app with no separator and stores it
	 * together with the method. An empty list writes nothing, so the earlier values remain.
	 */
	private void putApps4UList(int method, List<AppRank> report_list) {
		if(report_list.size() > 0){
			String list = "";
			for(AppRank app : report_list)
				list = list + AppDescription.getID(app.AppId);
			
			getPrefs().edit().putString("APPSFORYOULIST", list).commit();	
			getPrefs().edit().putInt("APPSFORYOUMETHOD", method).commit();
		}		
	}
}
