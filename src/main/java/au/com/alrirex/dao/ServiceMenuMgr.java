/*
 * Stores and reads the links between bookings and service menu entries in the SERVICE_MENU table,
 * using the db handle inherited from BaseMgr. Writes are raw SQL with bound parameters, and
 * findByMasterId joins each link to its SERVICE_MENU_MASTER row and maps every result row through
 * fromCursor.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class ServiceMenuMgr extends BaseMgr {

	/**
	 * Expects a cursor on a row of the join built in findByMasterId; name, price, icon, gender
	 * code, view order and icon colour come from the master table and go onto the nested service
	 * menu.
	 */
	private static BookingServiceMenu fromCursor(Cursor cursor) {
		BookingServiceMenu serviceMenu = new BookingServiceMenu();
		serviceMenu.setBookingId(cursor.getInt(cursor
				.getColumnIndex("BOOKING_ID")));
		serviceMenu.setServiceMenuMasterId(cursor.getInt(cursor
				.getColumnIndex("SERVICE_MENU_MASTER_ID")));
		serviceMenu.setRegisterTstamp(EntityMgrUtil.parseDateTime(cursor
				.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
		serviceMenu.setServiceMenuName(cursor.getString(cursor
				.getColumnIndex("MENU")));
		serviceMenu.getServiceMenu().setPrice(
				cursor.getDouble(cursor.getColumnIndex("PRICE")));
		serviceMenu.getServiceMenu().setIcon(
				cursor.getString(cursor.getColumnIndex("ICON")));
		serviceMenu.getServiceMenu().setGenderCode(
				cursor.getString(cursor.getColumnIndex("GENDER_CODE")));
		serviceMenu.getServiceMenu().setViewOrder(
				cursor.getInt(cursor.getColumnIndex("VIEW_ORDER")));
		serviceMenu.getServiceMenu().setIconColor(
				FormatUtil.parseInteger(cursor.getString(cursor
						.getColumnIndex("ICON_COLOR"))));
		return serviceMenu;
	}

	/**
	 * Removes every menu link of one booking; id must not be null because toString is called on
	 * it.
	 */
	static void deleteByBookingId(Integer id) {
		db.execSQL("DELETE FROM SERVICE_MENU WHERE BOOKING_ID = ?",
				new String[] { id.toString() });
		AppLog.logDebug("ServiceMenuMgr", "ServiceMenu deleted for booking id : " + id);
	}
	
	static void insert(BookingServiceMenu sm){
		// SQLite sets the register timestamp to local time at insert, so any timestamp already on
		// sm is ignored; both ids must be non-null.
		db.execSQL("INSERT INTO SERVICE_MENU (BOOKING_ID, SERVICE_MENU_MASTER_ID, REGISTER_TSTAMP) VALUES ( ? , ? , datetime('now', 'localtime'))",
				new String[]{sm.getBookingId().toString(),sm.getServiceMenuMasterId().toString()});
		AppLog.logDebug("ServiceMenuMgr", "Service menu created : " + sm.getBookingId() + " : " + sm.getServiceMenuMasterId());
	}

	public static List<BookingServiceMenu> findByMasterId(Integer id) {
		Cursor cursor = EntityMgrUtil.queryById(
				"SELECT "
						+ "BOOKING_ID, SERVICE_MENU_MASTER_ID, MENU,PRICE, ICON, ICON_COLOR, GENDER_CODE, VIEW_ORDER,"
						+ "SERVICE_MENU.REGISTER_TSTAMP "
						+ "FROM SERVICE_MENU, SERVICE_MENU_MASTER "
						+ "WHERE SERVICE_MENU_MASTER_ID = SERVICE_MENU_MASTER._ID "
						+ " AND SERVICE_MENU_MASTER_ID = ?", id, db, "ServiceMenuMgr");
		List<BookingServiceMenu> list = new ArrayList<BookingServiceMenu>();
		// On an empty result moveToFirst fails and isAfterLast is already true, so an empty list
		// is returned.
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			list.add(fromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
}
