/*
 * Reads, adds and removes stylist days off in the DAY_OFF table through the static database handle
 * inherited from BaseMgr, so setDatabase must have run before any call. Reads turn cursor rows
 * into StylistOffDay objects with readDayOff. One method regroups the rows into per-stylist date
 * lists, and another returns them as a newest-first list. Dates are written and matched in the
 * text form given by EntityMgrUtil.formatDate, so inserts and deletes must use the same format.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.StylistOffDay;
import au.com.alrirex.util.AppLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * class to retrieve/save holiday/time-off of stylist
 *
 */
public class ClosedDateDao extends BaseMgr {

	/**
	 * Reads by column name, so any query passed here must select STYLIST_ID, OFF_DATE and
	 * REGISTER_TSTAMP under those names, and the cursor must already be on a row.
	 */
	private static StylistOffDay readDayOff(Cursor c) {
		StylistOffDay off = new StylistOffDay();
		off.setStylistId(c.getInt(c.getColumnIndex("STYLIST_ID")));
		off.setOffDate(EntityMgrUtil.parseDate(c.getString(c
				.getColumnIndex("OFF_DATE"))));
		off.setRegisterTstamp(EntityMgrUtil.parseTstamp(c.getString(c
				.getColumnIndex("REGISTER_TSTAMP"))));
		return off;
	}

	/**
	 * build map of lists of day off. key is id of stylist
	 * 
	 * @return map
	 */
	public static Map<Integer, List<Date>> mapDayOffsByStylist() {
		String sql = " SELECT  STYLIST_ID, OFF_DATE, REGISTER_TSTAMP FROM DAY_OFF ";
		Cursor c = database.rawQuery(sql, null);
		Map<Integer, List<Date>> offList = new HashMap<Integer, List<Date>>();
		while (c.moveToNext()) {
			StylistOffDay off = ClosedDateDao.readDayOff(c);
			// The list for a stylist is created on that stylist's first row and reused after, so
			// each stylist id maps to a single list of all its dates. With no rows the map is
			// empty rather than null.
			List<Date> dates = offList.get(off.getStylistId());
			if (dates == null) {
				dates = new ArrayList<Date>();
				offList.put(off.getStylistId(), dates);
			}
			dates.add(off.getOffDate());
		}
		c.close();
		return offList;
	}

	/**
	 * delete Day Off record
	 * 
	 * @param off
	 */
	public static void deleteDayOff(StylistOffDay off) {
		// Both stylist id and date must match, and the date is formatted the same way insertDayOff
		// stores it.
		String sql = "DELETE FROM DAY_OFF WHERE STYLIST_ID = ? and OFF_DATE = ?";
		String[] args = new String[] { off.getStylistId().toString(),
				EntityMgrUtil.formatDate(off.getOffDate()) };
		AppLog.logDebugFormatted("DayOffMgr", "delete : %s %s", args[0], args[1]);
		database.execSQL(sql, args);
	}

	/**
	 * delete Day Off records for a stylist
	 * 
	 * @param stylistId
	 */
	public static void deleteDayOffsByStylist(Integer stylistId) {
		String sql = "DELETE FROM DAY_OFF WHERE STYLIST_ID = ?";
		AppLog.logDebugFormatted("DayOffMgr", "delete : %s %s", sql,
				stylistId.toString());
		database.execSQL(sql, new Object[] { stylistId });
	}

	/**
	 * create a record
	 * 
	 * @param off
	 */
	public static void insertDayOff(StylistOffDay off) {
		// SQLite sets REGISTER_TSTAMP to local time, so any timestamp on the passed object is
		// ignored.
		String insertSql = "INSERT INTO DAY_OFF( STYLIST_ID, OFF_DATE, REGISTER_TSTAMP) "
				+ " VALUES(?,?,datetime('now', 'localtime'))";
		Object[] args = new Object[] { off.getStylistId(),
				EntityMgrUtil.formatDate(off.getOffDate()) };
		database.execSQL(insertSql, args);
	}

	/**
	 * retrieve day off of stylist
	 * 
	 * @param stylistId
	 * @param includeAll
	 *            include All stylist day off
	 * @return list
	 */
	public static List<StylistOffDay> listDayOffs(Integer stylistId, boolean includeAll) {
		String sql = " SELECT  STYLIST_ID, OFF_DATE, REGISTER_TSTAMP FROM DAY_OFF WHERE STYLIST_ID = ? ";
		// With includeAll, rows stored under stylist id -20 come back alongside the given
		// stylist's rows. The OR clause must be appended before the ORDER BY.
		if(includeAll)
			sql += " OR STYLIST_ID = -20";
		sql += " ORDER BY OFF_DATE DESC";
			
		Cursor c = EntityMgrUtil.rawQueryLogged(sql, new String[] { stylistId.toString() }, database, "DayOffMgr");
		List<StylistOffDay> dayOffList = new ArrayList<StylistOffDay>();
		while (c.moveToNext()) {
			StylistOffDay off = ClosedDateDao.readDayOff(c);
			dayOffList.add(off);
		}
		c.close();
		AppLog.logDebugFormatted("DayOffMgr", "dayOffList size %d", dayOffList
				.size());
		return dayOffList;
	}

}
