/*
 * Stores commission plans for stylists in the STYLIST_COMMISSION table and works out which plan
 * applies to a stylist on a given day. Every read goes through queryCommissions, which joins each
 * plan to its STYLIST row and maps each row with fromCursor. The shared static map
 * commissionsByStylistId holds all plans grouped by stylist, in that query's order. It is filled
 * when the class is initialised and rebuilt after insert, update and delete. findEffective reads
 * only from that map, and deleteByStylistId removes rows without rebuilding it.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.CommissionPlan;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StylistCommissionMgr extends BaseMgr {

	/**
	 * Maps the current cursor row to a CommissionPlan without moving the cursor, so the caller
	 * owns positioning and closing. NAME and STYLIST_DELETE_TSTAMP come from the joined STYLIST
	 * row; the latter is aliased in the query so it does not clash with the plan's own
	 * DELETE_TSTAMP.
	 */
	public static CommissionPlan fromCursor(Cursor cursor) {
		CommissionPlan commission = new CommissionPlan();
		commission.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
		commission.setStylistId(cursor.getInt(cursor.getColumnIndex("STYLIST_ID")));
		commission.setStylistName(cursor.getString(cursor.getColumnIndex("NAME")));		
		commission.setStylistDeleteTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("STYLIST_DELETE_TSTAMP"))));
		// PRIMARY_RATE_1 is read as a plain double, while the other two rates and both thresholds
		// go through getDoubleOrNull so an empty column stays null.
		commission.setPrimaryRate1(cursor.getDouble(cursor.getColumnIndex("PRIMARY_RATE_1")));
		commission.setPrimaryRate2(EntityMgrUtil.getDoubleOrNull(cursor, "PRIMARY_RATE_2"));
		commission.setPrimaryRate3(EntityMgrUtil.getDoubleOrNull(cursor, "PRIMARY_RATE_3"));
		commission.setRateChangeThreshold1(EntityMgrUtil.getDoubleOrNull(cursor, "RATE_CHANGE_THRESHOLD_1"));
		commission.setRateChangeThreshold2(EntityMgrUtil.getDoubleOrNull(cursor, "RATE_CHANGE_THRESHOLD_2"));
		commission.setEndDate(EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex("END_DATE"))));
		commission.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
		commission.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
		commission.setDeleteTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("DELETE_TSTAMP"))));
		AppLog.logDebugFormatted("StylistCommissionMgr", "stylist : %s  id : %d", commission.getStylistName(), commission.getStylistId());
		return commission;
	}

	public static void delete(final CommissionPlan entity) {
		// Removes the row rather than setting DELETE_TSTAMP, then rebuilds the cache so
		// findEffective stops returning this plan.
		EntityMgrUtil.deleteById(entity.getId(), "STYLIST_COMMISSION", db);
		reloadCache();
	}
	
	public static void deleteByStylistId(final Integer stylistId) {
		// A null id is ignored.
		if(stylistId == null) {
			return;
		}
		String[] prm = {stylistId.toString()};
		// Removes every plan of the stylist but leaves commissionsByStylistId as it was, so the
		// removed plans stay visible to findEffective until a later insert, update or delete
		// rebuilds the cache.
		db.execSQL("DELETE FROM STYLIST_COMMISSION WHERE STYLIST_ID = ? ", prm);
	}

	public static void insert(final CommissionPlan entity) {
		// Values are bound in the order of the INSERT column list. The new id is not set on the
		// entity, and both timestamps come from SQLite local time.
		String[] prm = {entity.getStylistId().toString()
						,FormatUtil.doubleToString(entity.getPrimaryRate1())
						,FormatUtil.doubleToString(entity.getPrimaryRate2())
						,FormatUtil.doubleToString(entity.getPrimaryRate3())
						,FormatUtil.doubleToString(entity.getRateChangeThreshold1())
						,FormatUtil.doubleToString(entity.getRateChangeThreshold2())
						,EntityMgrUtil.formatDate(entity.getEndDate())
		};
		 
		db.execSQL("INSERT INTO STYLIST_COMMISSION ( STYLIST_ID     ,PRIMARY_RATE_1, PRIMARY_RATE_2, PRIMARY_RATE_3, RATE_CHANGE_THRESHOLD_1,RATE_CHANGE_THRESHOLD_2,END_DATE,REGISTER_TSTAMP,UPDATE_TSTAMP) VALUES(?,?,?,?,?,?,?, datetime('now', 'localtime'), datetime('now', 'localtime'))", prm);
		AppLog.logDebug("StylistCommissionMgr", "stylist commission inserted : id : " + entity.getStylistId());
		reloadCache();
	}

	/**
	 * Builds a fresh map rather than clearing the old one, so a caller still holding the previous
	 * map keeps an unchanged snapshot. Because queryCommissions sorts by stylist, then open plans
	 * first, then END_DATE descending, each per-stylist list is newest first, which findEffective
	 * depends on.
	 */
	private static void reloadCache() {
		List<CommissionPlan> commissions = queryCommissions(null, false);
		commissionsByStylistId = new HashMap<Integer, List<CommissionPlan>>();
		for (CommissionPlan temp : commissions) {
			List<CommissionPlan> byStylistLst = commissionsByStylistId.get(temp.getStylistId());
			if(byStylistLst == null) {
				byStylistLst = new ArrayList<CommissionPlan>();
				commissionsByStylistId.put(temp.getStylistId(), byStylistLst);
			}
			byStylistLst.add(temp);
		}
	}
	
	/**
	 * Each END_DATE counts through its last millisecond (86399999 ms is one day minus one). The
	 * method walks the list from the newest plan. The first plan whose end day lies wholly before
	 * forDate means the plan before it applies. If that plan is the newest, nothing applies and
	 * null is returned. Example: open plan A, plan B ending on day D, plan C ending on day D-10:
	 * D+1 gives A, D gives B, D-5 gives B, D-30 gives C.
	 */
	public static CommissionPlan findEffective(Integer stylistId, Date forDate) {
		// Guards against the map not yet being filled by the static initialiser.
		if(commissionsByStylistId == null) {
			reloadCache();
		}
		List<CommissionPlan> lst = commissionsByStylistId.get(stylistId);
		if(lst == null || lst.size()==0) {
			AppLog.logDebugFormatted("StylistCommissionMgr", "commission list for stylist %d not found", stylistId);
			return null;
		}
		
		// A null date means now.
		if(forDate == null) {
			forDate = (new GregorianCalendar()).getTime();
		}
		
		// A single open plan applies to any date, so the walk is skipped.
		if(lst.size() == 1 && lst.get(0).getEndDate() == null) { 
			return lst.get(0);
		}
		
		
		for(int i = 0; i < lst.size(); i++) {
			Date endDate = lst.get(i).getEndDate();
			// Applies only to the newest plan: if even that plan ended before forDate, the stylist
			// had no plan in force that day.
			if(i == 0 && endDate != null && forDate.after(new Date(endDate.getTime() + 86399999L))) {
				return null;
			} else if (i > 0 && forDate.after(new Date(endDate.getTime() + 86399999L))) {
				return lst.get(i-1);
			}
		}
		// forDate falls on or before every end date, so the oldest plan is returned; this also
		// covers dates before any plan began.
		return lst.get(lst.size() - 1);
	}
	
	/**
	 * Both filters are optional; a null stylistId with false returns every plan of every stylist.
	 * Example: stylistId 5 with isOpenOnly true appends " AND STYLIST_ID = 5 AND END_DATE is NULL"
	 * before the ORDER BY.
	 */
	public static List<CommissionPlan> queryCommissions(Integer stylistId , boolean isOpenOnly) {
		StringBuilder sb = new StringBuilder();
		if(stylistId != null) {
			sb.append(" AND STYLIST_ID = ");
			sb.append(stylistId);
		}
		if(isOpenOnly) {
			sb.append(" AND END_DATE is NULL");
		}
		
		// The comma join keeps only plans whose STYLIST_ID matches a stylist row, including
		// deleted stylists. ORDER BY is appended to sb after any filters so it stays last. The
		// CASE puts plans with no END_DATE first within each stylist.
		final String SQL = 
				"SELECT STYLIST_COMMISSION._ID, STYLIST_ID     ,NAME, STYLIST.DELETE_TSTAMP AS STYLIST_DELETE_TSTAMP"
				+",PRIMARY_RATE_1, PRIMARY_RATE_2, PRIMARY_RATE_3, RATE_CHANGE_THRESHOLD_1,RATE_CHANGE_THRESHOLD_2"
				+",END_DATE,STYLIST_COMMISSION.REGISTER_TSTAMP,STYLIST_COMMISSION.UPDATE_TSTAMP,  STYLIST_COMMISSION.DELETE_TSTAMP"
				+ " FROM STYLIST_COMMISSION, STYLIST "
				+" WHERE STYLIST._ID = STYLIST_ID " 
				+ sb.append(" ORDER BY STYLIST_ID ASC, (CASE WHEN END_DATE IS NULL THEN 1 ELSE 0 END) DESC, END_DATE DESC")
					.toString();
		
		
		Cursor cursor = db.rawQuery(SQL, null);
		List<CommissionPlan> lst = new ArrayList<CommissionPlan>();
		for(cursor.moveToFirst() ; !cursor.isAfterLast(); cursor.moveToNext()) {
			lst.add(fromCursor(cursor));
		}
		cursor.close();
		AppLog.logDebugFormatted("StylistCommissionMgr", "%s : result size %d",  SQL, lst.size());
		return lst;
		
	}

	/**
	 * Overwrites every editable column, STYLIST_ID included, of the row with the entity's id and
	 * refreshes UPDATE_TSTAMP; REGISTER_TSTAMP and DELETE_TSTAMP stay unchanged. The cache is
	 * rebuilt afterwards.
	 */
	public static void update(final CommissionPlan entity) {
		String[] prm = {entity.getStylistId().toString()
						,FormatUtil.doubleToString(entity.getPrimaryRate1())
						,FormatUtil.doubleToString(entity.getPrimaryRate2())
						,FormatUtil.doubleToString(entity.getPrimaryRate3())
						,FormatUtil.doubleToString(entity.getRateChangeThreshold1())
						,FormatUtil.doubleToString(entity.getRateChangeThreshold2())
						,EntityMgrUtil.formatDate(entity.getEndDate())
						, entity.getId().toString()};
		db.execSQL("UPDATE STYLIST_COMMISSION SET STYLIST_ID = ?    ,PRIMARY_RATE_1 = ?, PRIMARY_RATE_2 = ?, PRIMARY_RATE_3 = ?, RATE_CHANGE_THRESHOLD_1 = ?,RATE_CHANGE_THRESHOLD_2 = ?,END_DATE = ?, UPDATE_TSTAMP = datetime('now', 'localtime') WHERE _ID = ? ", prm);
		AppLog.logDebug("StylistCommissionMgr", "stylist commission updated : id : " + entity.getStylistId());
		reloadCache();
		
	}
	
	/**
	 * Maps a stylist id to that stylist's plans, newest first. reloadCache replaces the whole map,
	 * and it is null until the first rebuild.
	 */
	public static Map<Integer, List<CommissionPlan>> commissionsByStylistId;
	
	static {
		// Runs once when the class is initialised, so db must already be usable by then.
		reloadCache();
	}
	
}
