/*
 * Static helpers over the recommendation SQLite tables: catalog packages with numeric ids, catalog
 * concepts (a phrase and relevance per AppId), and concepts fetched for the user's own packages.
 * Every method opens its own RecomDBHelper, runs its queries and closes it, so no connection is
 * kept between calls. RecomUpdater fills the tables through insert and reads them back through the
 * query methods to build rankings.
 */
package com.rennenia.applib.recom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class RecomDB {

	public static final String EXA_CONCEPTS_TABLE = "ExaAppConcepts";
	public static final String EXA_PACKAGES_TABLE = "ExaAppPackages";
	public static final String USE_CONCEPTS_TABLE = "UserConcepts";
	
	public static final String RELEVANCE_TAG = "Relevance";
	public static final String PHRASE_TAG = "Phrase";
	public static final String APP_ID_TAG = "AppId";
	public static final String APP_PACKAGE_TAG = "AppPackage";
	
	/**
	 * MAX returns exactly one row even on an empty table, so the count test passes; the result is
	 * sent by the updater as the id after which new catalog rows are wanted.
	 */
	public static int getLastAppId(Context c){
		int appId = 0;
		RecomDBHelper db = new RecomDBHelper(c);
		SQLiteDatabase sqlDB = db.getReadableDatabase();
		Cursor cursor = sqlDB.rawQuery("SELECT MAX(AppId) FROM ExaAppPackages;", null);
		cursor.moveToFirst();
		if(cursor.getCount() > 0)
			appId = cursor.getInt(0);
		cursor.close();
		db.close();
		sqlDB.close();
		return appId;
	}
	
	/**
	 * Runs one concept query per catalog app, so cost grows with the catalog size; if the same
	 * phrase appears twice for one app, the map keeps the last relevance read.
	 */
	public static List<AppRank> getAppList(Context c){
		RecomDBHelper db = new RecomDBHelper(c);
		SQLiteDatabase sqlDB = db.getReadableDatabase();
		List<AppRank> rank = new LinkedList<AppRank>();
		Cursor pck = sqlDB.rawQuery("SELECT AppId FROM ExaAppPackages;", null);
		while(pck.moveToNext()){
			AppRank r = new AppRank(pck.getInt(0));
			Cursor cursor = sqlDB.rawQuery("SELECT "+ PHRASE_TAG +", "+ RELEVANCE_TAG +" FROM " + EXA_CONCEPTS_TABLE + " WHERE AppId="+r.AppId, null );
			while(cursor.moveToNext())
				r.contepts.put(cursor.getString(0), cursor.getFloat(1));
			cursor.close();
			rank.add(r);
		}
		pck.close();
		db.close();
		return rank;
	}
	
	public static void insert(Context c, String table, ContentValues cv){
		RecomDBHelper db = new RecomDBHelper(c);
		SQLiteDatabase sqlDB = db.getWritableDatabase();
		sqlDB.insert(table, null, cv);
		db.close();
	}
	
	/**
	 * A null array is skipped, and all rows of one call go through the same open database before
	 * it is closed.
	 */
	public static void insert(Context c, String table, ContentValues [] cv){
		if(cv != null){
			RecomDBHelper db = new RecomDBHelper(c);
			SQLiteDatabase sqlDB = db.getWritableDatabase();
			for(ContentValues cvv : cv)
				sqlDB.insert(table, null, cvv);
			db.close();
		}
	}
	
	/**
	 * Sums relevance per phrase across all given packages. For example, a phrase with 0.5 in one
	 * package and 0.25 in another ends at 0.75. Package names are bound as query arguments, and an
	 * empty list gives an empty map.
	 */
	public static HashMap<String, Float> getUserConcepts(Context c, List<String> packs){
		RecomDBHelper db = new RecomDBHelper(c);
		SQLiteDatabase sqlDB = db.getReadableDatabase();
		HashMap<String, Float> concepts = new HashMap<String, Float>();
		
		for(String p : packs){
			Cursor cursor = sqlDB.rawQuery("SELECT "+ PHRASE_TAG +", "+ RELEVANCE_TAG +" FROM " + USE_CONCEPTS_TABLE + " WHERE "+ APP_PACKAGE_TAG +"=?", new String[] { p } );
			
			while(cursor.moveToNext()){
				Float v = concepts.get(cursor.getString(0));
				if(v == null)
					v = cursor.getFloat(1);
				else
					v = v + cursor.getFloat(1);
				concepts.put(cursor.getString(0), v);
			}
			cursor.close();
		}
		db.close();
		return concepts;
	}
	
	/**
	 * GROUP BY yields each package once, giving the packages whose concepts are already stored so
	 * the updater does not fetch them again.
	 */
	public static List<String> selectUserPackages(Context c){
		RecomDBHelper db = new RecomDBHelper(c);
		SQLiteDatabase sqlDB = db.getReadableDatabase();
		Cursor cursor = sqlDB.rawQuery("SELECT "+ APP_PACKAGE_TAG +" FROM " + USE_CONCEPTS_TABLE + " GROUP BY "  + APP_PACKAGE_TAG , null );
		List<String> out = new LinkedList<String>();
		while(cursor.moveToNext())
			out.add(cursor.getString(0));
		cursor.close();
		db.close();
		return out;
	}
	
	/**
	 * Reads the first matching row; callers pass ids that getAppList read from this same packages
	 * table.
	 */
	public static String getPackageById(Context c, int id){
		RecomDBHelper db = new RecomDBHelper(c);
		SQLiteDatabase sqlDB = db.getReadableDatabase();
		Cursor cursor = sqlDB.rawQuery("SELECT "+ APP_PACKAGE_TAG +" FROM " + EXA_PACKAGES_TABLE + " WHERE "  + APP_ID_TAG + "=" + id + ";" , null );
		cursor.moveToFirst();
		String out = cursor.getString(0);
		cursor.close();
		db.close();
		return out;
	}
}
