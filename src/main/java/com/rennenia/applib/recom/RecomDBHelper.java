/*
 * Creates and versions a SQLite database of three tables, with table and column names taken from
 * RecomDB constants. The first maps app ids to package names, the second holds concept phrases
 * with a relevance per app id, and the third holds concept phrases with a relevance per package.
 * No key or uniqueness is declared, so one app id or package can have many rows. When the version
 * number changes, onUpgrade drops all three tables and creates them again, so every stored row is
 * lost.
 */
package com.rennenia.applib.recom;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the recommendation database: the publisher's apps with their concepts, and the concepts
 * of the apps installed here.
 */
public class RecomDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "applib_recom.db";
	private static final int DB_VERSION = 1;

	private static final String CREATE_PACKAGES = "CREATE TABLE " + RecomDB.EXA_PACKAGES_TABLE + " ("
			+ RecomDB.APP_ID_TAG + " INTEGER, " + RecomDB.APP_PACKAGE_TAG + " TEXT);";
	private static final String CREATE_CONCEPTS = "CREATE TABLE " + RecomDB.EXA_CONCEPTS_TABLE + " ("
			+ RecomDB.APP_ID_TAG + " INTEGER, " + RecomDB.PHRASE_TAG + " TEXT, " + RecomDB.RELEVANCE_TAG + " REAL);";
	private static final String CREATE_USER_CONCEPTS = "CREATE TABLE " + RecomDB.USE_CONCEPTS_TABLE + " ("
			+ RecomDB.APP_PACKAGE_TAG + " TEXT, " + RecomDB.PHRASE_TAG + " TEXT, " + RecomDB.RELEVANCE_TAG + " REAL);";

	public RecomDBHelper(Context c) {
		// The null cursor factory gives the default cursors. Raising DB_VERSION above 1 is what
		// makes onUpgrade run on existing installs.
		super(c, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate only when the database file does not exist yet.
		db.execSQL(CREATE_PACKAGES);
		db.execSQL(CREATE_CONCEPTS);
		db.execSQL(CREATE_USER_CONCEPTS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + RecomDB.EXA_PACKAGES_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + RecomDB.EXA_CONCEPTS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + RecomDB.USE_CONCEPTS_TABLE);
		// Rebuilds the empty schema after the drops, so the data must be loaded again afterwards.
		onCreate(db);
	}

}
