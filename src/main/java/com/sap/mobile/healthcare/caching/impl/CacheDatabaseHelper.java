/*
 * Manages the SQLite file behind the cache. On first open it creates one table with a text primary
 * key plus expiration, type and blob content columns, named by the public constants so callers can
 * build matching queries. Upgrades only log an error, and deleteDatabaseFile closes a given handle
 * before removing its file.
 */
package com.sap.mobile.healthcare.caching.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.File;

public class CacheDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Primary key
	 */
	public static final String CONTENTVALUESKEY = "key";

	/**
	 * Expiration time
	 */
	public static final String CONTENTVALUESEXPTIME = "exp_time";

	/**
	 * Cache entry type as defined in the Cache API.
	 */
	public static final String CONTENTVALUESTYPE = "type";

	/**
	 * Cache entry content.
	 */
	public static final String CONTENTVALUESCONTENT = "content";

	/**
	 * Database table
	 */
	public static final String DATABASE_TABLE = "cache_entry";
	private static final SAPLogger logger = SAPLogger
			.getCategoryLogger(CacheDatabaseHelper.class);

	// Database version
	private static final int DATABASE_VERSION = 1;

	/**
	 * IF NOT EXISTS makes a repeated run on an existing file harmless; content is stored as raw
	 * bytes in a BLOB column.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE + "(" + CONTENTVALUESKEY + " TEXT PRIMARY KEY,"
			+ CONTENTVALUESEXPTIME + " LONG," + CONTENTVALUESTYPE + " TEXT, "
			+ CONTENTVALUESCONTENT + " BLOB);";

	public CacheDatabaseHelper(String databaseName, Context context) {
		super(context, databaseName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No schema migration happens here, so raising DATABASE_VERSION leaves existing tables
		// unchanged.
		logger.error("Error! Currently, onUpgrade() is not implemented.");
	}

	public void deleteDatabaseFile(SQLiteDatabase db) {
		String path = null;
		if (db != null) {
			if (db.isOpen()) {
				logger.debug("Database is open. Closing database before delete.");
				db.close();
			}
			// The path is read after closing, so an open or already closed handle both yield their
			// file; a null db leaves path null and nothing is deleted.
			path = db.getPath();
		}
		if (path != null) {
			final File dbFile = new File(path);
			// A failed delete is only logged, never thrown, and the method returns nothing, so
			// callers cannot learn whether the file is gone.
			boolean result = dbFile.delete();
			if (result) {
				logger.debug("Removed database file: " + path);
			} else {
				logger.error("Error! Could not delete database file: " + path);
			}
		}
	}

}
