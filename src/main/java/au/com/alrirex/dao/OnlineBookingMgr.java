/*
 * Stores online booking requests in ONLINE_BOOKING and reads them back together with the assigned
 * stylist's name. insert and update bind the same nine fields, cut text to column limits with
 * truncate, and let SQLite set timestamps from local time. fromCursor rebuilds a booking from a
 * baseQuery row, passing the service menu ids and booking time to setSchedule together. insert
 * reads the new id back afterwards, and update and delete both find the row by that id.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.OnlineBooking;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OnlineBookingMgr extends BaseMgr {

	/**
	 * The left outer join keeps bookings whose stylist id matches no stylist. Booking columns are
	 * qualified because STYLIST also has _ID and NAME, and the results come back under the bare
	 * names fromCursor reads.
	 */
	public static String baseQuery = "SELECT "
	        + " ONLINE_BOOKING._ID, "
			+ " BOOKING_ID, "
	 		+"ONLINE_BOOKING.NAME , "
			+"ONLINE_BOOKING.EMAIL , "
			+"ONLINE_BOOKING.PHONE , "
			+"ONLINE_BOOKING.MEMO , "
			+"BOOKING_DATETIME , "
			+"REQUEST_DATETIME, "
			+" STYLIST_ID , "
			+"STYLIST.NAME as STYLIST_NAME, "
			+"SERVICE_MENU_IDS, "
			+"ONLINE_BOOKING.UPDATE_TSTAMP, "
			+"ONLINE_BOOKING.REGISTER_TSTAMP "
			+"FROM ONLINE_BOOKING "
			+"left outer join STYLIST "
			+"on ONLINE_BOOKING.STYLIST_ID = STYLIST._ID ";

	/**
	 * The stylist name is copied only when isAnyStylist is false. The booking time and menu ids
	 * are not set separately but handed to setSchedule together.
	 */
	public static OnlineBooking fromCursor(Cursor cursor) {
		OnlineBooking onlineBooking = new OnlineBooking();
		onlineBooking.setId(FormatUtil.parseInteger((cursor.getString(cursor.getColumnIndex("_ID")))));
		onlineBooking.setBookingId(FormatUtil.parseInteger((cursor.getString(cursor.getColumnIndex("BOOKING_ID")))));
		onlineBooking.setStylistId(FormatUtil.parseInteger((cursor.getString(cursor.getColumnIndex("STYLIST_ID")))));
		if(!onlineBooking.isAnyStylist()){
			onlineBooking.setStylistName(cursor.getString(cursor.getColumnIndex("STYLIST_NAME")));
		}
		onlineBooking.setName(cursor.getString(cursor.getColumnIndex("NAME")));
		onlineBooking.setEmail(cursor.getString(cursor.getColumnIndex("EMAIL")));		
		onlineBooking.setPhone(cursor.getString(cursor.getColumnIndex("PHONE")));		
		onlineBooking.setMemo(cursor.getString(cursor.getColumnIndex("MEMO")));
		
		Date bookingDateTime = EntityMgrUtil.parseDateTime(cursor.getString(cursor.getColumnIndex("BOOKING_DATETIME")));
		String menus = cursor.getString(cursor.getColumnIndex("SERVICE_MENU_IDS"));
		onlineBooking.setSchedule(menus, bookingDateTime);
		
		onlineBooking.setRequestDateTime(EntityMgrUtil.parseDateTime(cursor.getString(cursor.getColumnIndex("REQUEST_DATETIME"))));
		AppLog.logDebugFormatted("OnlineBookingMgr", "request time %s", onlineBooking.getRequestDateTime());
		onlineBooking.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
		onlineBooking.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
		return onlineBooking;
	}

	/**
	 * getId must be non-null, since toString is called on it for the bound argument.
	 */
	public static void delete(OnlineBooking onlineBooking) {
		String query = "DELETE from ONLINE_BOOKING where _ID = ? ";
		db.execSQL(query, new String[] { onlineBooking.getId().toString() });
		AppLog.logDebug("OnlineBookingMgr", "ONLINE_BOOKING deleted : " + onlineBooking.getId());
	}

	/**
	 * _ID is left to the database, and both timestamps come from SQLite's local clock rather than
	 * the object.
	 */
	public static void insert(OnlineBooking onlineBooking) {
		
		String query = "INSERT INTO ONLINE_BOOKING ( "
		         +"BOOKING_ID, "
		         +"NAME , "
		         +"EMAIL , "
		         +"PHONE , "
		         +"MEMO , "
		         +"BOOKING_DATETIME , "
		         +"REQUEST_DATETIME , "
		         +"STYLIST_ID , "
		         +"SERVICE_MENU_IDS, "
		         +" UPDATE_TSTAMP, "
		         +" REGISTER_TSTAMP "
		         +") "
		         +"VALUES ( ?, ?, ?, ?, ?, ?, ?, ?,?, "
		         +"datetime('now', 'localtime'), "
		         +"datetime('now', 'localtime')"
		         +")";

		// The order must match the column list, one value per placeholder. Name and email are cut
		// to 40 characters, phone to 20 and memo to 256.
		String[] values = new String[] { 
			    FormatUtil.integerToString(onlineBooking.getBookingId()),
			    truncate(onlineBooking.getName(), 40),
			    truncate(onlineBooking.getEmail(), 40),
			    truncate(onlineBooking.getPhone(), 20),
			    truncate(onlineBooking.getMemo(), 256),
			    EntityMgrUtil.formatDateTime(onlineBooking.getBookingDateTime()),
			    EntityMgrUtil.formatDateTime(onlineBooking.getRequestDateTime()),
			    FormatUtil.integerToString(onlineBooking.getStylistId()),
			    onlineBooking.getServiceMenuIds()
			    };
		
		db.execSQL(query, values);
		// Must follow execSQL so the sequence read is the one this insert produced. Storing it on
		// the object lets update and delete find the row.
		onlineBooking.setId(EntityMgrUtil.getLastSequence("ONLINE_BOOKING", db, "OnlineBookingMgr"));
		AppLog.logDebug("OnlineBookingMgr", "online booking registered : id : " + onlineBooking.getId());
	}
	
	/**
	 * If either bound is null, every booking is returned. With both bounds, the range covers whole
	 * days from 00:00 to 23:59 by text comparison. The newest request comes first.
	 */
	public static List<OnlineBooking> listByRequestDate(Date from, Date to) {
		String query = baseQuery;
		if (from != null && to != null) {
			query += " WHERE REQUEST_DATETIME >= '" + EntityMgrUtil.formatDate(from) + " 00:00' "
					+ " AND REQUEST_DATETIME <= '" + EntityMgrUtil.formatDate(to) + " 23:59' ";
		}
		query += " ORDER BY REQUEST_DATETIME DESC";
		Cursor cursor = db.rawQuery(query, null);

		List<OnlineBooking> onlineBookingList = new ArrayList<OnlineBooking>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			onlineBookingList.add(fromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return onlineBookingList;
	}
	
	/**
	 * Empty or null text is returned unchanged. Otherwise at most i characters are kept, so
	 * "abcdef" with 4 gives "abcd", and a string of exactly i characters comes back whole through
	 * substring.
	 */
	static String truncate(String str, int i){
		if(FormatUtil.isEmpty(str)){
			return str;
		}
		
		if(str.length() < i){
			return str;
		} else {
			return str.substring(0, i);
		}
	}
	
	/**
	 * Rewrites every field from the object and refreshes UPDATE_TSTAMP, leaving REGISTER_TSTAMP as
	 * it was. The id is bound last, for the WHERE clause.
	 */
	public static void update(OnlineBooking onlineBooking) {

		String query = "UPDATE ONLINE_BOOKING "+
        "SET "+
        "BOOKING_ID = ?, "+
        "NAME = ? , "+
        "EMAIL = ? , "+
        "PHONE = ? , "+
        "MEMO = ? , "+
        "BOOKING_DATETIME = ? , "+
        "REQUEST_DATETIME = ? , "+
        "STYLIST_ID = ? , "+
        "SERVICE_MENU_IDS = ?, "+
        " UPDATE_TSTAMP =  datetime('now', 'localtime') "+        
        "WHERE _ID = ?"                
    ;                               
                                    
		String[] values = new String[] { 
				FormatUtil.integerToString(onlineBooking.getBookingId()),
	            truncate(onlineBooking.getName(), 40),
	            truncate(onlineBooking.getEmail(), 40),
	            truncate(onlineBooking.getPhone(), 20),
	            truncate(onlineBooking.getMemo(), 256),
	            EntityMgrUtil.formatDateTime(onlineBooking.getBookingDateTime()),
	            EntityMgrUtil.formatDateTime(onlineBooking.getRequestDateTime()),
	            FormatUtil.integerToString(onlineBooking.getStylistId()),
	            onlineBooking.getServiceMenuIds(),
				onlineBooking.getId().toString() 				
				};
		
		
		db.execSQL(query, values);
		AppLog.logDebug("OnlineBookingMgr", "online booking  : id : " + onlineBooking.getId());
	}
	
	
}
