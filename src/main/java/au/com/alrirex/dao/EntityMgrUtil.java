/*
 * Static helpers shared by the entity managers. They run logged queries on a database the caller
 * passes in, read sequence, max and count values, and shift VIEW_ORDER when an item moves. They
 * also insert, update and delete rows, stamping UPDATE_TSTAMP and REGISTER_TSTAMP. The
 * DateFormatter constants fix the text form of stored dates, so a value written by a formatX
 * method reads back with the matching parseX.
 */
package au.com.alrirex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.NamedItem;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.DateFormatter;
import au.com.alrirex.util.FormatUtil;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 *	EntityMgr independent utility methods
 */
public class EntityMgrUtil {

  // data format
  private static final DateFormatter dateFormat = new DateFormatter("yyyy-MM-dd", Locale.US);
  /**
   * Every pattern uses Locale.US so stored digits and separators do not change with the device
   * locale; tstamp keeps seconds while dateTime stops at minutes.
   */
  private static final DateFormatter tstampFormat = new DateFormatter("yyyy-MM-dd HH:mm:ss", Locale.US);
  private static final DateFormatter dateTimeFormat = new DateFormatter("yyyy-MM-dd HH:mm", Locale.US);
  private static final DateFormatter monthDayFormat = new DateFormatter("MM-dd", Locale.US);
  private static final DateFormatter timeFormat = new DateFormatter("HH:mm", Locale.US);

  /**
   * Returns null for an SQL NULL so callers can tell a missing value from a stored zero.
   */
  static Double getDoubleOrNull(Cursor cursor, String columnName) {
      int index = cursor.getColumnIndex(columnName);
    return (cursor.isNull(index)) ? null : cursor.getDouble(index);
  }

  /**
   * Reads the last AUTOINCREMENT value SQLite recorded for the table in sqlite_sequence, or 0 when
   * the table has no row there. Callers read it right after an insert to learn the new _id, so no
   * other insert into that table may run in between.
   */
  public static Integer getLastSequence(String tableName, SQLiteDatabase database, String className) {
    String query = "select seq from sqlite_sequence where name = ?";
    Cursor cursor = queryWithArg(query, tableName, database, className);

    if (cursor.getCount() == 0) {
      cursor.close();
      return 0;
    }

    cursor.moveToFirst();
    Integer count = cursor.getInt(0);
    cursor.close();

    AppLog.logDebug(className, "last id : " + count);

    return count;

  }

  /**
   * Returns the largest _id now in the table, which after deletions can be lower than the value in
   * sqlite_sequence.
   */
  public static Integer getMaxId(String tableName, SQLiteDatabase database) {
    String query = "select max(_id) from " + tableName;
    Cursor cursor = database.rawQuery(query, null);

    if (cursor.getCount() == 0) {
      return new Integer(1);
    }

    cursor.moveToFirst();
    Integer max = new Integer(cursor.getInt(0));
    cursor.close();

    AppLog.logDebug("EntityMgrUtil", "max id : " + max);

    return max;

  }

  /**
   * Gives a new item the position after every existing one: with a current maximum of 4 it returns
   * 5.
   */
  public static Integer getNextViewOrder(String tableName, SQLiteDatabase database, String className) {
    String sql = "SELECT MAX(VIEW_ORDER) FROM " + tableName;
	AppLog.logDebug(className, sql);
    Cursor cursor = database.rawQuery(sql, null);

    if (cursor.getCount() == 0) {
      return 1;
    }

    cursor.moveToFirst();
    int result = cursor.getInt(0);
    cursor.close();

    return result+1;
  }

  /**
   * COUNT(*) always yields exactly one row, even for an empty table, so moveToFirst needs no
   * check.
   */
  static int countRows(String tableName, SQLiteDatabase database) {
    String sql = "SELECT COUNT(*) FROM " + tableName;
    Cursor cursor = database.rawQuery(sql, null);

    cursor.moveToFirst();
    int count = cursor.getInt(0);
    cursor.close();

    AppLog.logDebug("EntityMgrUtil", "count:" + count);


    return count;
  }

  /**
   * The list order must match the order of the ? placeholders in sql.
   */
  static Cursor queryWithArgs(String sql, List<String> params, SQLiteDatabase database, String className) {
    return rawQueryLogged(sql, params.toArray(new String[] {}), database, className);
  }

  public static Cursor queryWithArg(String sql, String param, SQLiteDatabase database, String className) {
    return rawQueryLogged(sql, new String[] {param}, database, className);
  }

  static Cursor queryById(String sql, Integer Id, SQLiteDatabase database, String className) {
    return rawQueryLogged(sql, new String[] {Id.toString()}, database, className);
  }

  /**
   * Parameterised reads funnel through here so the SQL and its arguments are logged first; the
   * caller must close the returned cursor.
   */
  static Cursor rawQueryLogged(String sql, String[] params, SQLiteDatabase database, String className) {

    AppLog.logDebug(className, "sql : " + sql);
    AppLog.logDebug(className, "params : " + Arrays.toString(params));
    if (database == null) {
        AppLog.logDebug(className, "DB NULL");
    }
    return database.rawQuery(sql, params);
  }

  /**
   * Moves item1 to item2's position and shifts the rows between by one. Moving up, with item1 at 5
   * and item2 at 2, rows 2, 3 and 4 become 3, 4 and 5, and item1 becomes 2. Moving down, with
   * item1 at 2 and item2 at 5, rows 3, 4 and 5 become 2, 3 and 4, and item1 becomes 5. Equal
   * orders shift nothing. item1 must be a BaseEntity or the cast throws.
   */
  static void updateViewOrder(NamedItem item1, NamedItem item2, String tableName, SQLiteDatabase database) {
    String sql;
    if (item1.getViewOrder() > item2.getViewOrder()) {
      sql =
          String.format(Locale.US, "UPDATE %s SET  VIEW_ORDER = VIEW_ORDER + 1  WHERE VIEW_ORDER < %d  AND VIEW_ORDER >= %d ", tableName,
              item1.getViewOrder(), item2.getViewOrder());
    } else {
      sql =
          String.format(Locale.US, "UPDATE %s SET  VIEW_ORDER = VIEW_ORDER -1  WHERE VIEW_ORDER > %d  AND VIEW_ORDER <= %d ", tableName,
              item1.getViewOrder(), item2.getViewOrder());
    }
    AppLog.logDebug("EntityMgrUtil", sql);
    database.execSQL(sql);

    AppLog.logDebugFormatted("EntityMgrUtil", "updating view order %d -> %d", item1.getViewOrder(), item2.getViewOrder());

    // This runs after the shift because item1's new value lies inside the shifted range and would
    // otherwise be moved a second step.
    sql =
        String.format(Locale.US, "UPDATE %s SET VIEW_ORDER = %d WHERE _ID = %d", tableName, item2.getViewOrder(),
            ((BaseEntity) item1).getId());
    database.execSQL(sql);
  }

  /**
   * Removes the row outright. A null Id becomes "_id = null" in the SQL text, which matches no
   * row.
   */
  public static void deleteById(Integer Id, String tableName, SQLiteDatabase database) {
    String sql = "delete from " + tableName + " where _id = " + Id;
    database.execSQL(sql);
    AppLog.logDebug("EntityMgrUtil", "sql : " + sql);
  }

  static long updateRowById(ContentValues values, String tableName, String whereClause, Integer id, SQLiteDatabase database, String className) {
	  String[] params = new String[] {id.toString() };
	  return updateRows(values, tableName, whereClause, params, database, className);
  }

  /**
   * Adds UPDATE_TSTAMP to the caller's ContentValues object itself and returns the number of rows
   * changed, 0 when none match.
   */
  static long updateRows(ContentValues values, String tableName, String whereClause, String[] params, SQLiteDatabase database, String className) {
	  // update tstamp
	  values.put("UPDATE_TSTAMP", formatTstamp(new java.util.Date()));
	  long count = database.update(tableName, values, whereClause, params);
	  AppLog.logDebug(className, "updated : count " + count + " : " + values.toString());
	  return count;
  }

  /**
   * Both timestamps come from one Date, so a new row's REGISTER_TSTAMP equals its UPDATE_TSTAMP.
   * The result is the new row id from insertOrThrow, or -1 when an SQLException is caught and
   * reported instead of thrown.
   */
  static long insertRow(ContentValues values, String tableName, SQLiteDatabase database, String className) {
	  // set tstamp
	  Date date = new java.util.Date();
	  values.put("UPDATE_TSTAMP", formatTstamp(date));
	  values.put("REGISTER_TSTAMP", formatTstamp(date));
	  // execute insert query
	  long count;
	  try {
	    count = database.insertOrThrow(tableName, null, values);
    } catch(SQLException e) {
      AppLog.logCrashlyticsMessage(className,e.getMessage());
      count = -1;
	  }

	  AppLog.logDebug(className, "inserted : count " + count + " : " + values.toString());
    return count;
  }

  /**
   * False for text FormatUtil.isEmpty treats as empty and for exactly "0"; "0.0" still counts as a
   * value.
   */
  public static boolean hasValue(String value) {
    return !(FormatUtil.isEmpty(value) || value.equals("0"));
  }

  /*
   * parsing/formatting
   */

  static String formatMonthDay(Date date) {
    if (date == null) {
      return null;
    }
    return monthDayFormat.format(date);
  }

  /**
   * A malformed string is dropped silently and gives null, with no logging.
   */
  static Date parseMonthDay(String str) {
    try {
      if (FormatUtil.isEmpty(str)) {
        return null;
      }
      return monthDayFormat.parse(str);
    } catch (ParseException pe) {
      // do nothing
    }
    return null;
  }

  static String formatDate(Date date) {
    if (date == null) {
      return null;
    }
    return dateFormat.format(date);
  }

  static String formatDateTime(Date date) {
    if (date == null) {
      return null;
    }
    return dateTimeFormat.format(date);
  }

  static String formatTime(Date date) {
    if (date == null) {
      return null;
    }
    return timeFormat.format(date);
  }

  public static String formatTstamp(Date date) {
    if (date == null) {
      return null;
    }
    return tstampFormat.format(date);
  }

  /**
   * Returns null for null input and for text not in yyyy-MM-dd form. A failure is reported
   * together with the device's language, country and variant so locale-related parse problems can
   * be traced.
   */
  public static Date parseDate(String date) {
    if (date == null) {
      return null;
    }
    try {
      return dateFormat.parse(date);
    } catch (ParseException pe) {
      AppLog.logInfo("EntityMgrUtil", "Parse fail(Date) " + date + " : " +pe.getMessage());

      AppLog.logException(pe);
      AppLog.logCrashlyticsMessage("EntityMgrUtil",
              pe.getMessage()+ " lang:" + Locale.getDefault().getLanguage()
              + " country:" + Locale.getDefault().getCountry()
              + " variant:" + Locale.getDefault().getVariant());
    }
    return null;
  }

  public static Date parseDateTime(String date) {
    if (date == null) {
      return null;
    }
    try {
      return dateTimeFormat.parse(date);
    } catch (ParseException pe) {
      AppLog.logInfo("EntityMgrUtil", "Parse fail(DateTime) " + pe.getMessage());
      AppLog.logException(pe);
      AppLog.logCrashlyticsMessage("EntityMgrUtil",
              pe.getMessage()+ " lang:" + Locale.getDefault().getLanguage()
                      + " country:" + Locale.getDefault().getCountry()
                      + " variant:" + Locale.getDefault().getVariant());

    }
    return null;
  }

  /**
   * A bad HH:mm string is only logged at info level, with no crash report.
   */
  static Date parseTime(String time) {
    if (time == null) {
      return null;
    }
    try {
      return timeFormat.parse(time);
    } catch (ParseException pe) {
      AppLog.logInfo("EntityMgrUtil", "Parse fail(Time) " + pe.getMessage());
    }
    return null;
  }

  /**
   * Expects yyyy-MM-dd HH:mm:ss, the form written by formatTstamp and by SQLite's datetime().
   */
  public static Date parseTstamp(String tstamp) {
    if (tstamp == null) {
      return null;
    }
    try {
      return tstampFormat.parse(tstamp);
    } catch (ParseException pe) {
      AppLog.logInfo("EntityMgrUtil", "Parse fail(Tstamp) " + tstamp + " : " + pe.getMessage());
      AppLog.logException(pe);
      AppLog.logCrashlyticsMessage("EntityMgrUtil",
              pe.getMessage()+ " lang:" + Locale.getDefault().getLanguage()
                      + " country:" + Locale.getDefault().getCountry()
                      + " variant:" + Locale.getDefault().getVariant());

    }
    return null;
  }

  /**
   * Empty text gives null, but other non-numeric text makes Double.parseDouble throw
   * NumberFormatException.
   */
  public static Double parseDoubleOrNull(String value) {
    if (FormatUtil.isEmpty(value)) {
      return null;
    }
    return Double.parseDouble(value);
  }

  static String booleanToFlag(boolean value) {
    return value ? "1" : "0";
  }

}
