/*
 * Creates and versions the SQLite file behind the apps-for-you data. On first open, onCreate runs
 * the four CREATE statements. When the version rises, onUpgrade drops the four tables and rebuilds
 * them empty.
 */
package com.rennenia.applib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.AppDescription;

/**
 * Opens the apps-for-you database: the publisher's apps, their translations, the ad providers and
 * the stored action reports.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "applib_a4u.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which discards
	 * every stored app, translation, ad and report.
	 */
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(AppDescription.CREATE_APPS_QUERRY);
		db.execSQL(AppDescription.CREATE_TRANSLATIONS_QUERRY);
		db.execSQL(AppDescription.CREATE_ADS_QUERRY);
		db.execSQL(A4UDatabase.CREATE_REPORTS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(AppDescription.DROP_APPS_TABLE);
		db.execSQL(AppDescription.DROP_TRANSLATIONS_TABLE);
		db.execSQL(AppDescription.DROP_ADS_TABLE);
		db.execSQL(A4UDatabase.DROP_REPORTS_TABLE);
		onCreate(db);
	}

}
