/*
 * Reads and writes PET_VACCINATION rows as Vaccination objects through the database handle
 * inherited from BaseMgr. fromCursor and toContentValues are the two halves of the row mapping,
 * with dates and timestamps converted by EntityMgrUtil. listVaccinationNames reads only the
 * distinct vaccine names. Each write logs the vaccination name with its formatted apply date.
 */
package au.com.alrirex.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import au.com.alrirex.model.Vaccination;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

public class PetVaccinationMgr extends BaseMgr {
	/**
	 * Ends in a space so a where clause can be appended, as listByPet does.
	 */
	private static String selectQuery = "SELECT "
			+ " _ID, "
			+ " CUSTOMER_ID , "
			+ " PET_ID , "
			+ " VACCINATION ,"
			+ " APPLY_DATE ,"
			+ " EXPIRY_DATE ,"
			+ " MEMO ,"
			+ " REGISTER_TSTAMP ,"
			+ " UPDATE_TSTAMP ,"
			+ " DELETE_TSTAMP "
			+ " FROM PET_VACCINATION ";

	/**
	 * GROUP BY collapses repeated names and IS NOT NULL drops missing ones. For example, stored
	 * names Rabies, Rabies, null, Distemper give [Distemper, Rabies].
	 */
	public static List<String> listVaccinationNames() {
		final String query = "SELECT VACCINATION FROM PET_VACCINATION "
				+ "WHERE VACCINATION IS NOT NULL GROUP BY VACCINATION "
				+ "ORDER BY VACCINATION ASC";
		// An empty argument array is passed because the query has no placeholders.
		final Cursor cursor = EntityMgrUtil.rawQueryLogged(query, new String[0], database, "PetVaccinationMgr");
		final List<String> vList = new ArrayList<String>();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			vList.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return vList;
	}

	/**
	 * Reads the current row without moving the cursor; _ID is read as an int while the two foreign
	 * keys are parsed from text.
	 */
	public static Vaccination fromCursor(final Cursor cursor) {
		final Vaccination vaccination = new Vaccination();
		vaccination.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
		vaccination.setCustomerId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("CUSTOMER_ID"))));
		vaccination.setPetId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("PET_ID"))));
		vaccination.setVaccination(cursor.getString(cursor.getColumnIndex("VACCINATION")));
		vaccination.setApplyDate(EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex("APPLY_DATE"))));
		vaccination.setExpiryDate(EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex("EXPIRY_DATE"))));
		vaccination.setMemo(cursor.getString(cursor.getColumnIndex("MEMO")));
		vaccination.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
		vaccination.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
		return vaccination;
	}

	/**
	 * Shared by insert and update, so an update rewrites every mapped column, register timestamp
	 * included, from the model.
	 */
	private static ContentValues toContentValues(final Vaccination pv) {
		final ContentValues values = new ContentValues();
		values.put("_ID",  pv.getId());
		values.put("CUSTOMER_ID",  pv.getCustomerId());
		values.put("PET_ID",  pv.getPetId());
		values.put("VACCINATION",  pv.getVaccination());
		values.put("APPLY_DATE", EntityMgrUtil.formatDate(pv.getApplyDate()));
		values.put("EXPIRY_DATE", EntityMgrUtil.formatDate(pv.getExpiryDate()));
		values.put("MEMO",  pv.getMemo());
		values.put("UPDATE_TSTAMP", EntityMgrUtil.formatTstamp(pv.getUpdateTstamp()));
		values.put("REGISTER_TSTAMP", EntityMgrUtil.formatTstamp(pv.getRegisterTstamp()));
		return values;
	}

	/**
	 * Needs a non-null id, which becomes the bound argument; the row is removed outright rather
	 * than marked through DELETE_TSTAMP.
	 */
	public static void delete(final Vaccination pv) {
		database.execSQL("DELETE from PET_VACCINATION where _ID = ? ",
				new String[]{pv.getId().toString()});
		AppLog.logDebugFormatted("PetVaccinationMgr", "Pet Vaccination Deleted : %s %s",
				pv.getVaccination(), FormatUtil.formatDate(pv.getApplyDate()));
	}

	public static void insert(final Vaccination pv) {
		EntityMgrUtil.insertRow(toContentValues(pv), "PET_VACCINATION", database, "PetVaccinationMgr");
		AppLog.logDebugFormatted("PetVaccinationMgr", "Pet Vaccination inserted : %s %s",
				pv.getVaccination(), FormatUtil.formatDate(pv.getApplyDate()));
	}

	public static List<Vaccination> listByPet(final Integer petId) {
		// DESC sorts the stored date text, so newest-first holds only as far as the text from
		// EntityMgrUtil.formatDate sorts in date order. An unknown pet id gives an empty list.
		final String query = selectQuery + " where PET_ID = ? ORDER BY APPLY_DATE DESC ";
		final Cursor cursor = EntityMgrUtil.queryById(query, petId, database, "PetVaccinationMgr");
		List<Vaccination> vList = new ArrayList<Vaccination>();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			vList.add(fromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return vList;
	}

	public static void update(final Vaccination pv) {
		EntityMgrUtil.updateRowById(toContentValues(pv), "PET_VACCINATION", "_id = ?", pv.getId(), database, "PetVaccinationMgr");
		AppLog.logDebugFormatted("PetVaccinationMgr", "Pet Vaccination updated : %s %s",
				pv.getVaccination(), FormatUtil.formatDate(pv.getApplyDate()));
	}

}
