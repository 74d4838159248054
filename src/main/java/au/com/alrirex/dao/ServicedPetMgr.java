/*
 * Manages the SERVICED_PET table, which records which pets belong to which booking. The finders
 * append a WHERE clause to selectQuery, and fromCursor builds each BookingPet, loading its Pet
 * through PetMgr and its Booking through BookingDao. A pet id with no matching pet is dropped both
 * on read and on insert.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingPet;
import au.com.alrirex.model.Pet;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class ServicedPetMgr extends BaseMgr {

	/**
	 * Column list shared by both finders, which append their own where and order by clauses.
	 */
	public static String selectQuery = "SELECT _ID,BOOKING_ID, PET_ID, UPDATE_TSTAMP, REGISTER_TSTAMP FROM SERVICED_PET ";

	public static BookingPet fromCursor(Cursor cursor) {
		BookingPet sp = new BookingPet();
		sp.setId(FormatUtil.parseInteger(cursor
				.getString(cursor.getColumnIndex("_ID"))));
		Integer bookingId = FormatUtil.parseInteger(cursor.getString(cursor
				.getColumnIndex("BOOKING_ID")));
		Integer petId = FormatUtil.parseInteger(cursor.getString(cursor
				.getColumnIndex("PET_ID")));
		sp.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor
				.getColumnIndex("REGISTER_TSTAMP"))));
		sp.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor
				.getColumnIndex("UPDATE_TSTAMP"))));
		// The pet is looked up first, so no booking is loaded for a row whose pet is gone.
		Pet pet= PetMgr.findById(petId);
		if(pet == null){
			// the referenced pet no longer exists; caller skips this row
			return null;
		} else {
			sp.setBooking(BookingDao.getBookingById(bookingId));
			sp.setPet(pet);
			return sp;
		}
	}

	
	/**
	 * Deletes one link by its own _ID, which must be non-null.
	 */
	public static void delete(BookingPet servicedPet) {
		db.execSQL("DELETE from SERVICED_PET where _ID = ? ",
				new String[] { servicedPet.getId().toString() });
		AppLog.logDebug("ServicedPetMgr", "SERVICED_Pet deleted : "
				+ servicedPet.getId());
	}
	
	public static void deleteByBooking(Booking booking) {
		db.execSQL("DELETE from SERVICED_PET where BOOKING_ID = ? ",
				new String[] { booking.getId().toString() });
		AppLog.logDebug("ServicedPetMgr", "SERVICED_Pet deleted : "
				+ booking.getId());
	}
	

	public static void insert(BookingPet sp) {
		// Checks that the pet exists before writing; the booking id is not checked here.
		if(PetMgr.findById(sp.getPet().getId()) == null){
			AppLog.logDebugFormatted("ServicedPetMgr", "no pet found : skipping insert serviced pet %d", sp.getPet().getId());
			return;
		}
		// Both timestamps get the same SQLite local time at insert.
		db.execSQL(
				"INSERT INTO SERVICED_PET(BOOKING_ID, PET_ID, UPDATE_TSTAMP,REGISTER_TSTAMP) VALUES (?,?, datetime('now', 'localtime'), datetime('now', 'localtime'))",
				new String[] { sp.getBooking().getId().toString(),
						sp.getPet().getId().toString()});
		AppLog.logDebug("ServicedPetMgr",
				"Serviced_Pet registered : petid " + sp.getPet().getId());
	}	
	
	public static List<BookingPet> findByBookingId(Integer bookingId) {
		Cursor cursor = EntityMgrUtil.queryById(selectQuery
				+ " where booking_id = ? order by _id asc", bookingId, db, "ServicedPetMgr");
		List<BookingPet> list = new ArrayList<BookingPet>();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			BookingPet sp = fromCursor(cursor);
			// Rows whose pet is missing come back as null and are left out, so the list can be
			// shorter than the row count.
			if (sp != null)	list.add(sp);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * Same loop as findByBookingId, filtered by pet, giving every booking link of that pet.
	 */
	public static List<BookingPet> findByPetId(Integer petId) {
		Cursor cursor = EntityMgrUtil.queryById(selectQuery
				+ " where pet_id = ? order by _id asc", petId, db, "ServicedPetMgr");
		List<BookingPet> list = new ArrayList<BookingPet>();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			BookingPet sp = fromCursor(cursor);
			if (sp != null)	list.add(sp);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
}
