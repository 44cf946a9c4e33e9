/*
 * Static helpers over the database opened through DBHelper. Each call opens its own helper, runs
 * its queries and closes the helper before returning, so no connection is shared between calls.
 * They read store links, titles and descriptions from Apps and Translations, and ad providers from
 * Advertisments. Cached icons are loaded from the private IMGS_STORAGE directory, where each app's
 * file is "pic" followed by its id. Recorded user actions go into ActionsReports through report,
 * getActionReport returns them all, and clearReports empties the table.
 */
package com.rennenia.applib.a4u;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rennenia.applib.db.DBHelper;
import com.rennenia.applib.fa4u.FrontApp4You;
import com.rennenia.applib.recom.Action;

import java.io.File;
import java.util.ArrayList;

public class A4UDatabase {

 	private static final String GET_FA4ULINK_QUERRY = "SELECT Description FROM Translations WHERE AppId=";
	private static final String GET_PACKAGE_QUERRY = "SELECT Package FROM Apps WHERE AppId=";
	private static final String GET_A4UAPP_QUERRY = "SELECT Lang, Title, Description FROM Translations WHERE AppId=";

	public static final String GET_APPLIST_QUERRY = "SELECT AppList, Lang FROM Translations WHERE AppId=";
	public static final String GET_VERSION_QUERRY = "SELECT Version FROM Apps WHERE AppId=";

	public static final String ACTION_TAG = "Action";
	public static final String METHOD_TAG = "Method";
	public static final String PACKAGE_TAG = "Package";

	public static final String REPORTS_TABLE = "ActionsReports";

	public static final String CREATE_REPORTS_TABLE = 
		"CREATE TABLE "+REPORTS_TABLE+" (id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			METHOD_TAG + " INTEGER, " +
			ACTION_TAG + " TEXT, " +
			PACKAGE_TAG + " TEXT );";

	public static final String DROP_REPORTS_TABLE = "DROP TABLE IF EXISTS "+REPORTS_TABLE;
	
	@SuppressLint("DefaultLocale")
	public static App4You getApp(Context context, int appID, byte appType, String locSTR){

		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();

		Cursor c;
		String sql;

		// The package name from Apps is needed first because it forms the store link; with no Apps
		// row there is nothing to open and the method returns null.
		String linksql = GET_PACKAGE_QUERRY+"\""+appID+"\";";
		c = db.rawQuery(linksql, null);
		c.moveToFirst();

		if(c.getCount()>0){
			String link;
			// type 1 is the Samsung store
			if(appType == 1)
				link = "samsungapps://ProductDetail/"+c.getString(0);
			else
				link = "market://details?id="+c.getString(0);
			
			c.close();

			// Every translation row of the app comes back, one per language, and is searched in
			// three passes below.
			sql = GET_A4UAPP_QUERRY+"\""+appID+"\";";

			c = db.rawQuery(sql, null);
			c.moveToFirst();

			if(c.getCount()>0){

				// Matches on the first two letters of the locale in upper case, e.g. "de_DE" gives
				// "DE". A locale string shorter than two characters throws here.
				String loc = locSTR.toUpperCase().substring(0, 2);
				String desc = "", name ="";

				do {
					// Lang is tested with contains, so a column holding several codes such as
					// "DE,AT" also matches "DE".
					if(c.getString(0).contains(loc)){
						name = c.getString(1);
						desc = c.getString(2);
						break;
					}
				} while (c.moveToNext());

				// An empty title counts as not found, so a matching row with a blank title still
				// falls through to the English pass.
				if(name.equals("")){
					c.moveToFirst();
					do {
						if(c.getString(0).contains("EN")){
							name = c.getString(1);
							desc = c.getString(2);
							break;
						}
					} while (c.moveToNext());
				}
				
				// Last fallback: takes whatever row comes first, so any app with at least one
				// translation gets some title.
				if(name.equals("")){
					c.moveToFirst();
					name = c.getString(1);
					desc = c.getString(2);
				}

				c.close();
				helper.close();

				File mydir = context.getDir(A4UDownloader.IMGS_STORAGE, Context.MODE_PRIVATE); //Creating an internal dir;
				File iconFile = new File(mydir,"pic"+appID);		//Getting a file within the dir.
				// An app whose icon has not been downloaded yet is treated as unavailable, even
				// though its text was found.
				if(!iconFile.exists()) {
					helper.close();
					return null;
				}

				Bitmap icon = null;
				
				try {
					icon = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
					if(icon == null)
						return null;
				} catch (Exception e) {
					Log.d("FACTORY ERR", ""+e.getMessage());
					e.printStackTrace();
					helper.close();
					return null;
				}
				
				App4You ret = new App4You(name, desc, link, icon);
				helper.close();
				return ret;
			}
			c.close();
			helper.close();
			return null;
		}else{
			c.close();
			helper.close();
			return null;
		}
	}

	public static FrontApp4You getFrontApp4You(Context context, int fa4uID){

		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor c;
		String sql, linksql;
		FrontApp4You ret;

		// Front entries use ids offset by 4096 from the app they point to. For example, fa4uID
		// 4100 reads the package of AppId 4, while the link and icon file use 4100 itself.
		int appID = fa4uID-4096;

		sql = GET_PACKAGE_QUERRY+"\""+appID+"\";";
		c = db.rawQuery(sql, null);
		c.moveToFirst();

		if(c.getCount()>0){

			String link;
			String packStr = c.getString(0);
			c.close();

			// The link here is the Description column of the Translations row for the front id,
			// not a store URL built from the package.
			linksql = GET_FA4ULINK_QUERRY+"\""+fa4uID+"\";";
			c = db.rawQuery(linksql, null);
			c.moveToFirst();

			if(c.getCount()>0){
				link = c.getString(0);
				c.close();
				helper.close();

				File mydir = context.getDir(A4UDownloader.IMGS_STORAGE, Context.MODE_PRIVATE); //Creating an internal dir;
				File iconFile = new File(mydir,"pic"+fa4uID);		//Getting a file within the dir.
				Bitmap icon;
				if(iconFile.exists()){

					try {
						icon = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
					} catch (Exception e) {
						Log.d("FACTORY ERR", ""+e.getMessage());
						e.printStackTrace();
						helper.close();
						return null;
					}

					ret = new FrontApp4You(packStr, link, icon);
				}
				else{
					// Without a cached icon file the entry is dropped and null is returned.
					ret = null;
				}
					
				return ret;
			}
			else{
				c.close();
				helper.close();
				return null;			}



		}else{
			c.close();
			helper.close();
			return null;
		}
	}

	/**
	 * Looks up this app's own package name and returns 0 when Apps has no such row, so 0 stands
	 * for unknown.
	 */
	public static int getAppIdFromPackage(Context context){
		String pacakagename = context.getPackageName();
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c;
		int id =0;

		c = db.rawQuery("SELECT AppId FROM "+"Apps"+" WHERE Package=\""+pacakagename+"\";", null);

		c.moveToFirst();
		if(c.getCount()>0){
			id = c.getInt(0);
		}
		c.close();
		helper.close();
		return id;
	}

	/**
	 * Same lookup for any package; the name is passed as a bound argument rather than placed into
	 * the SQL text.
	 */
	public static int getAppIdFromPackage(Context context, String packageName){
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c;
		int id =0;

		c = db.rawQuery("SELECT AppId FROM "+"Apps"+" WHERE Package=?;", new String[]{packageName});

		c.moveToFirst();
		if(c.getCount()>0){
			id = c.getInt(0);
		}
		c.close();
		helper.close();
		return id;
	}

	public static ArrayList<String> getAppsPackages(Context context, int[] appList){
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		ArrayList<String> list = new ArrayList<String>();

		Cursor c;
		int id;

		// Ids with no Apps row are skipped, so the list can be shorter than appList and its
		// positions need not line up with the input.
		for(int i = 0; i < appList.length; i++){
			id = appList[i];
			c = db.rawQuery("SELECT Package FROM "+"Apps"+" WHERE AppId=\""+id+"\";", null);
			c.moveToFirst();
			if(c.getCount()>0){
				list.add(c.getString(0));
			}
			c.close();
		}
		helper.close();
		return list;
	}

	public static AdProvider[] getBannerProviders(Context context){

		AdProvider[] ret = null;
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor c;
		c = db.rawQuery("SELECT AdProvider, PubId, timeout FROM "+"Advertisments"+" WHERE AdType=\"BA\";", null);
		c.moveToFirst();
		// Returns null, not an empty array, when no provider rows exist, so callers must check for
		// null.
		if(c.getCount()>0){
			ret = new AdProvider[c.getCount()];
			int i = 0;
			while (!c.isAfterLast()) {
				ret[i] = new AdProvider(c.getString(0), "BA", c.getString(1), c.getLong(2));
				c.moveToNext();
				i++;
			}
		}

		c.close();
		helper.close();
		return ret;
	}

	public static AdProvider[] getInterstitialProviders(Context context){

		AdProvider[] ret = null;
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor c;
		c = db.rawQuery("SELECT AdProvider, PubId, timeout FROM "+"Advertisments"+" WHERE AdType=\"IN\";", null);
		c.moveToFirst();
		// Same null-on-empty rule as the banner lookup, reading rows with AdType "IN".
		if(c.getCount()>0){
			ret = new AdProvider[c.getCount()];
			int i = 0;
			while (!c.isAfterLast()) {
				ret[i] = new AdProvider(c.getString(0), "IN", c.getString(1), c.getLong(2));
				c.moveToNext();
				i++;
			}
		}
		c.close();
		helper.close();
		return ret;
	}

	/**
	 * An app counts as ready only when its Apps row gives a nonzero version and its icon file
	 * exists. The first app that fails either test returns false, and a null or empty list is also
	 * false.
	 */
	public static boolean isAppsDataAvailable(Context context, int[] appList){

		if(appList==null || appList.length == 0)
			return false;

		File mydir, iconFile;
		int id;

		for(int i = 0; i < appList.length; i++){
			id = appList[i];

			// getAppVersion yields 0 both for a missing row and for a stored 0, so either counts
			// as missing data.
			if(getAppVersion(context, id) == 0)
				return false;

			mydir = context.getDir(A4UDownloader.IMGS_STORAGE, Context.MODE_PRIVATE); //Creating an internal dir;
			iconFile = new File(mydir,"pic"+id);		//Getting a file within the dir.

			if(!iconFile.exists())
				return false;
		}

		return true;
	}

	/**
	 * Tries the requested language, then "EN", then any language, taking the first row of
	 * whichever query finds one. That row's AppList is passed to AppDescription.getIDs with appID.
	 * If a row is found but its AppList is null, no later fallback is tried and null is returned.
	 */
	public static int[] getApps4Ulist(Context context, int appID, String lang){

		int[] ret = null;
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c;
		String tempStr;

		c = db.rawQuery(getAppListQuerry(appID,lang), null);
		if(c.getCount()>0){//if something found
			c.moveToFirst();		
			tempStr = c.getString(0);
			if(tempStr!=null)
				ret = AppDescription.getIDs(tempStr, appID);
		}else{
			c.close();
			c = db.rawQuery(getAppListQuerry(appID,"EN"), null);
			if(c.getCount()>0){
				c.moveToFirst();		
				tempStr = c.getString(0);
				if(tempStr!=null)
					ret = AppDescription.getIDs(tempStr, appID);
			}
			else{
				c.close();
				c = db.rawQuery(getAppListQuerry(appID), null);
				if(c.getCount()>0){
					c.moveToFirst();		
					tempStr = c.getString(0);
					if(tempStr!=null)
						ret = AppDescription.getIDs(tempStr, appID);
				}
			}
		}
		c.close();
		helper.close();

		return ret;
	}

	public static int getAppVersion(Context context, int appID){
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c;
		int version = 0;

		// Returns 0 when the app has no Apps row.
		c = db.rawQuery(getVersionQuerry(appID), null);
		if(c.getCount()>0){//if something found
			c.moveToFirst();		
			version = c.getInt(0);
		}
		c.close();
		helper.close();

		return version;
	}

	/**
	 * Opens a helper per call; insert failures are not reported because SQLiteDatabase.insert
	 * returns -1 rather than throwing.
	 */
	public static void insert(Context context, String table, ContentValues vals){

		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();

		db.insert(table, null, vals);
		helper.close();
	}

	/**
	 * Shares one helper across all rows, which makes this cheaper than calling the single-row
	 * insert in a loop; a null array does nothing.
	 */
	public static void insert(Context context, String table, ContentValues[] vals){

		if(vals==null)
			return;

		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();

		for (ContentValues contentValues : vals) {
			db.insert(table, null, contentValues);
		}

		helper.close();
	}

	/**
	 * Appends one row to ActionsReports; the id column is assigned by AUTOINCREMENT.
	 */
	public static void report(Context c, int method, String action, String pkg){

		ContentValues cv = new ContentValues();
		cv.put(METHOD_TAG, method);
		cv.put(ACTION_TAG, action);
		cv.put(PACKAGE_TAG, pkg);

		A4UDatabase.insert(c, REPORTS_TABLE, cv);
	}

	public static Action[] getActionReport(Context context){

		Action[] ret = null;

		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor c;

		// Reads every stored report in table order; the result is null when the table is empty.
		c = db.rawQuery("SELECT Method, Action, Package FROM ActionsReports", null);
		c.moveToFirst();
		if(c.getCount()>0){
			ret = new Action[c.getCount()];

			for(int i=0; i< ret.length; i++){

				ret[i] = new Action(c.getInt(0),c.getString(1), c.getString(2));

				c.moveToNext();
			}
		}

		c.close();
		helper.close();

		return ret;
	}

	public static void clearReports(Context context){

		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Deletes all rows but keeps the table, so AUTOINCREMENT keeps counting ids from where it
		// stopped.
		String sql = "delete from "+REPORTS_TABLE;
		db.execSQL(sql);
		helper.close();
	}
	
	/**
	 * Runs the given statement unchanged on a writable database, for example CREATE_REPORTS_TABLE
	 * or DROP_REPORTS_TABLE.
	 */
	public static void execSQL(Context context, String sql){

		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(sql);
		helper.close();
	}

	// ------------------------------------------------------ Querry methods

	public static String getVersionQuerry(int appID){
		// The id is wrapped in double quotes, e.g. appID 7 gives ...WHERE AppId="7";.
		return GET_VERSION_QUERRY+"\""+appID+"\";";
	}

	public static String getAppListQuerry(int appID){
		return GET_APPLIST_QUERRY+"\""+appID+"\";";
	}

	public static String getAppListQuerry(int appID, String lang){
		// Adds the language filter, e.g. appID 7 with "EN" gives ...WHERE AppId="7" AND
		// Lang="EN";. The language text goes into the SQL unescaped.
		return GET_APPLIST_QUERRY+"\""+appID+"\" AND Lang=\""+lang+"\";";
	}
	
	//----------------------------------------------------------------debug helpers
	
	public static void PrintTranslationsTable(Context c){
		DBHelper helper = new DBHelper(c);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Logs the whole table to logcat. The row loop reads five columns by position, so the
		// table must have at least that many.
		Cursor cr = db.rawQuery("SELECT * FROM Translations", null);
		cr.moveToFirst();
		int cnt = cr.getColumnCount();
		String out = "=================TRANSLATIONS========================\n";
		
		for(int i=0;i<cnt; i++){
			out +="|\t"+cr.getColumnName(i)+"\t|";
		}
		
		if(!cr.isAfterLast()){
			do{
				out += "\n|\t"+cr.getInt(0)+"\t|"+
						"|\t"+cr.getString(1)+"\t|"+
						"|\t"+cr.getString(2)+"\t|"+
						"|\t"+cr.getString(3)+"\t|"+
						""+cr.getString(4)+"\t|";
			}while(cr.moveToNext());
		}
		
		Log.d("A4UDatabase", out);
		cr.close();
		helper.close();
	}
	
	public static void PrintAppsTable(Context c){
		DBHelper helper = new DBHelper(c);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Reads three columns per row, the first one as an integer.
		Cursor cr = db.rawQuery("SELECT * FROM Apps", null);
		cr.moveToFirst();
		int cnt = cr.getColumnCount();
		String out = "==========================APPS===============================\n";
		
		for(int i=0;i<cnt; i++){
			out +="|\t"+cr.getColumnName(i)+"\t|";
		}
		
		if(!cr.isAfterLast()){
		do{
			out += "\n|\t"+cr.getInt(0)+"\t|"+
					"|\t"+cr.getString(1)+"\t|"+
					"|\t"+cr.getString(2)+"\t|";
		}while(cr.moveToNext());
		}
		
		Log.d("A4UDatabase", out);
		cr.close();
		helper.close();
	}
	
	public static void PrintAdsTable(Context c){
		DBHelper helper = new DBHelper(c);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Reads the first three columns of every row as strings.
		Cursor cr = db.rawQuery("SELECT * FROM Advertisments", null);
		cr.moveToFirst();
		int cnt = cr.getColumnCount();
		String out = "==========================ADS===============================\n";
		
		for(int i=0;i<cnt; i++){
			out +="|\t"+cr.getColumnName(i)+"\t|";
		}
		
		if(!cr.isAfterLast()){
		do{
			out += "\n|\t"+cr.getString(0)+"\t|"+
					"|\t"+cr.getString(1)+"\t|"+
					"|\t"+cr.getString(2)+"\t|";
		}while(cr.moveToNext());
		}
		
		Log.d("A4UDatabase", out);
		cr.close();
		helper.close();
	}
	
	/**
	 * Logs the three tables in order, each under its own header.
	 */
	public static void PrintDatabase(Context c){
		PrintTranslationsTable(c);
		PrintAppsTable(c);
		PrintAdsTable(c);
	}

}
