package au.com.alrirex.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base class for all DB related operations
 */
public class BaseMgr {
	/**
	 * Shared by every DAO; setDatabase must run before any query.
	 */
	public static SQLiteDatabase database;

	public static void setDatabase(SQLiteDatabase db) {
		database = db;
	}

	public static void close() {
		database.close();
	}
}
