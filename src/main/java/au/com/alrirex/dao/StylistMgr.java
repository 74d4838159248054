/*
 * Reads and writes rows of the STYLIST table as KennelSchedule objects: a name, a VIEW_ORDER
 * position, a working flag and a start and end time for each weekday, plus register, update and
 * delete timestamps. Inserts and updates turn the entity's booleans and times into column strings
 * with EntityMgrUtil, and fromCursor turns them back. All three finders select the same column
 * list and hand each row to fromCursor. Every write, including view-order changes, ends by calling
 * AppDataCache.loadPaymentTypes, so that cache is reloaded after the table changes.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class StylistMgr extends BaseMgr {

	/**
	 * Reads the row at the cursor's current position; the caller moves and closes the cursor. Each
	 * of the three selects in this class lists every column read here, so a column added to one
	 * must be added to all of them. Day flags are stored as strings and become true when
	 * EntityMgrUtil.hasValue finds a value; times and timestamps are parsed from text.
	 */
	private static KennelSchedule fromCursor(Cursor cursor) {
		KennelSchedule s = new KennelSchedule();
		s.setId(new Integer(cursor.getInt(cursor.getColumnIndex("_ID"))));
		s.setName(cursor.getString(cursor.getColumnIndex("NAME")));
		s.setViewOrder(cursor.getInt(cursor.getColumnIndex("VIEW_ORDER")));
		s.setMonFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("MON_FLG"))));
		s.setTueFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("TUE_FLG"))));
		s.setWedFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("WED_FLG"))));
		s.setThuFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("THU_FLG"))));
		s.setFriFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("FRI_FLG"))));
		s.setSatFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("SAT_FLG"))));
		s.setSunFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("SUN_FLG"))));
		s.setMonStart(EntityMgrUtil.parseTime(cursor.getString(cursor.getColumnIndex("MON_START"))));
		s.setMonEnd(EntityMgrUtil.parseTime(cursor.getString(cursor.getColumnIndex("MON_END"))));
		s.setTueStart(EntityMgrUtil.parseTime(cursor.getString(cursor.getColumnIndex("TUE_START"))));
		s.setTueEnd(EntityMgrUtil.parseTime(cursor.getString(cursor.getColumnIndex("TUE_END"))));
		s.setWedStart(EntityMgrUtil.parseTime(cursor.getString(cursor.getColumnIndex("WED_START"))));
		s.setWedEnd(EntityMgrUtil.parseTime(cursor.getString(cursor.getColumnIndex("WED_END"))));
		s.setThuStart(EntityMgrUtil.parseTime(cursor.getString(cursor.getColumnIndex("THU_START"))));
		s.setThuEnd(EntityMgrUtil.parseTime(cursor.getString(cursor.getColumnIndex("THU_END"))));
		s.setFriStart(EntityMgrUtil.parseTime(cursor.getString(cursor.getColumnIndex("FRI_START"))));
		s.setFriEnd(EntityMgrUtil.parseTime(cursor.getString(cursor.getColumnIndex("FRI_END"))));
		s.setSatStart(EntityMgrUtil.parseTime(cursor.getString(cursor.getColumnIndex("SAT_START"))));
		s.setSatEnd(EntityMgrUtil.parseTime(cursor.getString(cursor.getColumnIndex("SAT_END"))));
		s.setSunStart(EntityMgrUtil.parseTime(cursor.getString(cursor.getColumnIndex("SUN_START"))));
		s.setSunEnd(EntityMgrUtil.parseTime(cursor.getString(cursor.getColumnIndex("SUN_END"))));
		s.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
		s.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
		s.setDeleteTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("DELETE_TSTAMP"))));
		return s;
	}
	
	/**
	 * Delegates the change to EntityMgrUtil.updateViewOrder for the STYLIST table and does not
	 * touch VIEW_ORDER itself. The cache reload follows, as after every other write here.
	 */
	public static void copy(KennelSchedule srcOwner, KennelSchedule destOwner) {
		EntityMgrUtil.updateViewOrder(srcOwner, destOwner, "STYLIST", db);
		AppDataCache.loadPaymentTypes();
	}
	
	public static void delete(KennelSchedule stylist) {
		// Removes the row outright rather than setting DELETE_TSTAMP, so the stylist also
		// disappears from findAll. The id must be non-null, or toString throws.
		db.execSQL("DELETE FROM STYLIST WHERE _ID =?", new String[]{stylist.getId().toString()});
		AppDataCache.loadPaymentTypes();
		AppLog.logDebug("StylistMgr", "Stylist deleted : " + stylist.getName() + " " + stylist.getId());
	}
	
	public static void insert(KennelSchedule stylist) {

		// Parameter order must match the INSERT column list: name, next view order, the seven day
		// flags from Monday to Sunday, then a start and an end time for each day. VIEW_ORDER comes
		// from getNextViewOrder, so any view order already on the entity is ignored.
		String[] param = { stylist.getName()
				, FormatUtil.integerToString(EntityMgrUtil.getNextViewOrder("STYLIST", db, "StylistMgr"))
				, EntityMgrUtil.booleanToFlag(stylist.isMonFlg())
				, EntityMgrUtil.booleanToFlag(stylist.isTueFlg())
				, EntityMgrUtil.booleanToFlag(stylist.isWedFlg())
				, EntityMgrUtil.booleanToFlag(stylist.isThuFlg())
				, EntityMgrUtil.booleanToFlag(stylist.isFriFlg())
				, EntityMgrUtil.booleanToFlag(stylist.isSatFlg())
				, EntityMgrUtil.booleanToFlag(stylist.isSunFlg())
				, EntityMgrUtil.formatTime(stylist.getMonStart())
				, EntityMgrUtil.formatTime(stylist.getMonEnd())
				, EntityMgrUtil.formatTime(stylist.getTueStart())
				, EntityMgrUtil.formatTime(stylist.getTueEnd())
				, EntityMgrUtil.formatTime(stylist.getWedStart())
				, EntityMgrUtil.formatTime(stylist.getWedEnd())
				, EntityMgrUtil.formatTime(stylist.getThuStart())
				, EntityMgrUtil.formatTime(stylist.getThuEnd())
				, EntityMgrUtil.formatTime(stylist.getFriStart())
				, EntityMgrUtil.formatTime(stylist.getFriEnd())
				, EntityMgrUtil.formatTime(stylist.getSatStart())
				, EntityMgrUtil.formatTime(stylist.getSatEnd())
				, EntityMgrUtil.formatTime(stylist.getSunStart())
				, EntityMgrUtil.formatTime(stylist.getSunEnd())
		};
		
		// The 23 placeholders take the array. Both timestamps come from SQLite local time, and
		// DELETE_TSTAMP is left unset, so the new stylist appears in findAllActive.
		db.execSQL("INSERT INTO STYLIST(NAME , VIEW_ORDER , MON_FLG ,TUE_FLG ,WED_FLG ,THU_FLG ,FRI_FLG ,SAT_FLG ,SUN_FLG"
					+" ,MON_START ,MON_END ,TUE_START ,TUE_END ,WED_START ,WED_END ,THU_START ,THU_END ,FRI_START ,FRI_END"
					+" ,SAT_START ,SAT_END ,SUN_START ,SUN_END ,UPDATE_TSTAMP,REGISTER_TSTAMP)"
					+" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
							+ ", datetime('now', 'localtime'), datetime('now', 'localtime'))", param);
		AppDataCache.loadPaymentTypes();
		// The id is read back as the highest _ID in the table, which relies on the row just
		// inserted holding it, and is written onto the passed entity.
		stylist.setId(EntityMgrUtil.getMaxId("STYLIST", db));
		AppLog.logDebugFormatted("StylistMgr", "Stylist registered : %s %d", stylist.getName(), stylist.getId());
	}
	
	
	/**
	 * Returns null when no row has that id. The finally block closes the cursor on both paths,
	 * including when fromCursor throws.
	 */
	public static KennelSchedule findById(Integer id) {
		Cursor cursor = EntityMgrUtil.queryById(" select _id,  name,  VIEW_ORDER, MON_FLG,TUE_FLG,WED_FLG,THU_FLG,FRI_FLG,SAT_FLG,SUN_FLG"
				+", MON_START, MON_END, TUE_START, TUE_END, WED_START, WED_END, THU_START, THU_END, FRI_START, FRI_END, SAT_START, SAT_END, SUN_START, SUN_END"
				+",register_tstamp, update_tstamp, delete_tstamp "
				+" from stylist "
				+" where _ID = ? ", id, db, "StylistMgr");
		try {
			if (cursor.moveToFirst()) {
				return fromCursor(cursor);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns only rows with no delete timestamp, ordered by VIEW_ORDER. An empty result gives an
	 * empty list, because on an empty cursor isAfterLast is true straight away.
	 */
	public static List<KennelSchedule> findAllActive() {
		Cursor cursor = db.rawQuery(" select _id,  name,  VIEW_ORDER, MON_FLG,TUE_FLG,WED_FLG,THU_FLG,FRI_FLG,SAT_FLG,SUN_FLG"
				+", MON_START, MON_END, TUE_START, TUE_END, WED_START, WED_END, THU_START, THU_END, FRI_START, FRI_END, SAT_START, SAT_END, SUN_START, SUN_END"
				+",register_tstamp, update_tstamp, delete_tstamp "
				+" from stylist "
				+" where delete_tstamp is null order by VIEW_ORDER asc", null);
		List<KennelSchedule> list = new ArrayList<KennelSchedule>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			list.add(fromCursor(cursor));
		}
		cursor.close();
		AppLog.logDebug("StylistMgr", "stylist list size " + list.size());
		return list;
	}
	
	/**
	 * Runs the same select as findAllActive without the delete filter, so stylists with a delete
	 * timestamp are included.
	 */
	public static List<KennelSchedule> findAll() {
		Cursor cursor = db.rawQuery(" select _id,  name,  VIEW_ORDER, MON_FLG,TUE_FLG,WED_FLG,THU_FLG,FRI_FLG,SAT_FLG,SUN_FLG"
				+", MON_START, MON_END, TUE_START, TUE_END, WED_START, WED_END, THU_START, THU_END, FRI_START, FRI_END, SAT_START, SAT_END, SUN_START, SUN_END"
				+",register_tstamp, update_tstamp, delete_tstamp "
				+" from stylist "
				+" order by VIEW_ORDER asc", null);
		List<KennelSchedule> list = new ArrayList<KennelSchedule>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			list.add(fromCursor(cursor));
		}
		cursor.close();
		return list;
	}
	
	public static void update(KennelSchedule stylist) {
		// viewOrder and id must be non-null because toString is called on them. The last two
		// values bind DELETE_TSTAMP and the WHERE id, so a set delete timestamp hides the stylist
		// from findAllActive and a null one shows it again.
		String[] param = {stylist.getName()
				, stylist.getViewOrder().toString()
				, EntityMgrUtil.booleanToFlag(stylist.isMonFlg())
				, EntityMgrUtil.booleanToFlag(stylist.isTueFlg())
				, EntityMgrUtil.booleanToFlag(stylist.isWedFlg())
				, EntityMgrUtil.booleanToFlag(stylist.isThuFlg())
				, EntityMgrUtil.booleanToFlag(stylist.isFriFlg())
				, EntityMgrUtil.booleanToFlag(stylist.isSatFlg())
				, EntityMgrUtil.booleanToFlag(stylist.isSunFlg())
				, EntityMgrUtil.formatTime(stylist.getMonStart())
				, EntityMgrUtil.formatTime(stylist.getMonEnd())
				, EntityMgrUtil.formatTime(stylist.getTueStart())
				, EntityMgrUtil.formatTime(stylist.getTueEnd())
				, EntityMgrUtil.formatTime(stylist.getWedStart())
				, EntityMgrUtil.formatTime(stylist.getWedEnd())
				, EntityMgrUtil.formatTime(stylist.getThuStart())
				, EntityMgrUtil.formatTime(stylist.getThuEnd())
				, EntityMgrUtil.formatTime(stylist.getFriStart())
				, EntityMgrUtil.formatTime(stylist.getFriEnd())
				, EntityMgrUtil.formatTime(stylist.getSatStart())
				, EntityMgrUtil.formatTime(stylist.getSatEnd())
				, EntityMgrUtil.formatTime(stylist.getSunStart())
				, EntityMgrUtil.formatTime(stylist.getSunEnd())
				, EntityMgrUtil.formatTstamp(stylist.getDeleteTstamp()), stylist.getId().toString()};
    				
    				// Every column except REGISTER_TSTAMP is overwritten from the entity.
    				// UPDATE_TSTAMP is set from SQLite local time rather than bound.
    				db.execSQL("UPDATE STYLIST SET NAME = ?, VIEW_ORDER = ?, MON_FLG = ?,TUE_FLG = ?,WED_FLG = ?,THU_FLG = ?,FRI_FLG = ?"
				+",SAT_FLG = ?,SUN_FLG = ?"
				+",MON_START = ?,MON_END = ?,TUE_START = ?,TUE_END = ?,WED_START = ?,WED_END = ?,THU_START = ?,THU_END = ?"
				+",FRI_START = ?,FRI_END = ?,SAT_START = ?,SAT_END = ?,SUN_START = ?,SUN_END = ?"
				+",UPDATE_TSTAMP = datetime('now', 'localtime')"
				+", DELETE_TSTAMP = ? "
				+" WHERE _ID =?", 
				param);
		AppDataCache.loadPaymentTypes();
		AppLog.logDebug("StylistMgr", "Stylist updated : " + stylist.getName() + " " + stylist.getId());
	}
	
}
