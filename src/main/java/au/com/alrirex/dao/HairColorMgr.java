/*
 * Stores and reads ColorMix rows in the HAIR_COLOR table, each tied to a booking by BOOKING_ID. A
 * booking's mixes are removed together with deleteByBooking and added one at a time with
 * insertHairColor. Two helpers collect the distinct COLOR and TONE values already stored.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.Booking;
import au.com.alrirex.model.ColorMix;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class HairColorMgr extends BaseMgr {
	/**
	 * Callers append their own WHERE clause, so this string ends with a space.
	 */
	public static String baseSelect = "SELECT _ID,BOOKING_ID, COLOR, TONE, RATIO, UPDATE_TSTAMP, REGISTER_TSTAMP FROM HAIR_COLOR ";

	/**
	 * Reads the current row only; the cursor's position and lifetime stay with the caller.
	 */
	public static ColorMix toHairColor(Cursor cursor){
		ColorMix color = new ColorMix();
		color.setId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("_ID"))));
		color.setBookingId((FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("BOOKING_ID")))));
		color.setColor(cursor.getString(cursor.getColumnIndex("COLOR")));
		color.setTone(cursor.getString(cursor.getColumnIndex("TONE")));
		color.setRatio(cursor.getDouble(cursor.getColumnIndex("RATIO")));
		color.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
		color.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
		return color;
	}
	
	/**
	 * Removes every mix for the booking at once. The booking's id must be non-null.
	 */
	public static void deleteByBooking(Booking booking){
		db.execSQL("DELETE from HAIR_COLOR where BOOKING_ID = ? ", new String[]{booking.getId().toString()});		
		AppLog.logDebug("HairColorMgr", "HAIR_COLOR deleted for booking id : " + booking.getId());
	}
	
	/**
	 * _ID is omitted from the column list, so SQLite assigns it. The new id is not written back to
	 * color.
	 */
	public static void insertHairColor(ColorMix color){
		db.execSQL("INSERT INTO HAIR_COLOR" +
				" (BOOKING_ID, COLOR, TONE, RATIO ," +
				"UPDATE_TSTAMP, REGISTER_TSTAMP) " +
				"VALUES ( ?, ?, ?, ?, " +
				"datetime('now', 'localtime'), datetime('now', 'localtime'))", 
				new String[]{color.getBookingId().toString(), color.getColor(), color.getTone(), FormatUtil.doubleToString(color.getRatio())
				});	
		AppLog.logDebug("HairColorMgr", "hari color registered : booking id : " + color.getBookingId());
	}
	
	/**
	 * GROUP BY returns each stored colour once in ascending order. An empty table yields an empty
	 * array.
	 */
	public static String[] listColors(){
		Cursor cursor = db.rawQuery("SELECT COLOR FROM HAIR_COLOR GROUP BY COLOR ORDER BY COLOR ASC", null);
		List<String> results = new ArrayList<String>();
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			results.add(cursor.getString(0));
		}
		cursor.close();
		return results.toArray(new String[results.size()]);
	}
	
	/**
	 * Same as listColors but over TONE values.
	 */
	public static String[] listTones(){
		Cursor cursor = db.rawQuery("SELECT TONE FROM HAIR_COLOR GROUP BY TONE ORDER BY TONE ASC", null);
		List<String> results = new ArrayList<String>();
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			results.add(cursor.getString(0));
		}
		cursor.close();
		return results.toArray(new String[results.size()]);
	}
	
	/**
	 * Ordering by _id returns mixes in insertion order.
	 */
	public static List<ColorMix> listByBookingId(Integer id){
		Cursor cursor = EntityMgrUtil.queryById(baseSelect + " where booking_id = ? order by _id asc", id, db, "HairColorMgr");
		
		List<ColorMix> actual = new ArrayList<ColorMix>();
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			actual.add(toHairColor(cursor));
		}
		
		cursor.close();
		return actual;
		
	}
}
