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
	/** The same handle under the name most DAOs read. */
	public static SQLiteDatabase db;

	public static void setDatabase(SQLiteDatabase db) {
		database = BaseMgr.db = db;
	}

	public static void close() {
		database.close();
	}
}
