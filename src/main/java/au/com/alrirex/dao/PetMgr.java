/*
 * Maps rows of the PET table to Pet objects and back, working through the database handle
 * inherited from BaseMgr. Reads append a where clause to selectQuery and turn each cursor row into
 * a Pet with fromCursor. Inserts and updates go through toContentValues. Dates, timestamps and the
 * desexed flag are converted by EntityMgrUtil in both directions. Deletes remove rows outright,
 * either by pet id or by owning customer.
 */
package au.com.alrirex.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import au.com.alrirex.model.Customer;
import au.com.alrirex.model.Pet;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

public class PetMgr extends BaseMgr {

	/**
	 * The column name is kept in one field because selectQuery, fromCursor, toContentValues and
	 * the deceased filter all refer to it.
	 */
	static String deceasedDateColumn = "DECEASED_DATE";
	
	/**
	 * Ends in a space so callers can append a where clause directly. Its columns must cover every
	 * name fromCursor looks up, since getColumnIndex gives -1 for a missing name.
	 */
	public static String selectQuery = "SELECT _ID, CUSTOMER_ID, NAME, BIRTHDAY, " + deceasedDateColumn + ","
			+ "PET_TYPE, PET_TYPE_DETAIL, GENDER_CODE, DESEXED_FLG, BREED, VET, MEMO,"
			+ "UPDATE_TSTAMP, REGISTER_TSTAMP FROM PET ";

	/**
	 * Reads the row the cursor points at without moving it, so the caller controls iteration. Ids
	 * are read as text and parsed, and the desexed flag is whatever EntityMgrUtil.hasValue makes
	 * of the stored value.
	 */
	public static Pet fromCursor(final Cursor cursor) {
		final Pet pet = new Pet();
		pet.setId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("_ID"))));
		pet.setCustomerId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("CUSTOMER_ID"))));
		pet.setName(cursor.getString(cursor.getColumnIndex("NAME")));
		pet.setBirthday(EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex("BIRTHDAY"))));
		pet.setDeceasedDate(EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex(deceasedDateColumn))));
		pet.setPetType(cursor.getString(cursor.getColumnIndex("PET_TYPE")));
		pet.setPetTypeDetail(cursor.getString(cursor.getColumnIndex("PET_TYPE_DETAIL")));
		pet.setVet(cursor.getString(cursor.getColumnIndex("VET")));
		pet.setGenderCode(cursor.getString(cursor.getColumnIndex("GENDER_CODE")));
		pet.setDesexedFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("DESEXED_FLG"))));
		pet.setBreed(cursor.getString(cursor.getColumnIndex("BREED")));
		pet.setMemo(cursor.getString(cursor.getColumnIndex("MEMO")));
		pet.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
		pet.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
		return pet;
	}

	/**
	 * Shared by insert and update and includes _ID, so an update rewrites every column from the
	 * model, not only changed ones.
	 */
	private static ContentValues toContentValues(final Pet pet) {
		final ContentValues values = new ContentValues();
		values.put("_ID", pet.getId());
		values.put("CUSTOMER_ID", pet.getCustomerId());
		values.put("NAME", pet.getName());
		values.put("BIRTHDAY", EntityMgrUtil.formatDate(pet.getBirthday()));
		values.put(deceasedDateColumn, EntityMgrUtil.formatDate(pet.getDeceasedDate()));
		values.put("PET_TYPE", pet.getPetType());
		values.put("PET_TYPE_DETAIL", pet.getPetTypeDetail());
		values.put("MEMO", pet.getMemo());
		values.put("BREED", pet.getBreed());
		values.put("GENDER_CODE", pet.getGenderCode());
		values.put("VET", pet.getVet());
		values.put("DESEXED_FLG", EntityMgrUtil.booleanToFlag(pet.isDesexedFlg()));
		values.put("UPDATE_TSTAMP", EntityMgrUtil.formatTstamp(pet.getUpdateTstamp()));
		values.put("REGISTER_TSTAMP", EntityMgrUtil.formatTstamp(pet.getRegisterTstamp()));
		return values;
	}

	public static void delete(final Pet pet) {
		database.execSQL("DELETE from PET where _ID = ? ",
				new String[] { pet.getId().toString() });
		AppLog.logDebug("PetMgr", "Pet deleted : " + pet.getName());
	}

	/**
	 * Removes every pet of the customer in one statement; the customer's id must be non-null
	 * because it becomes the bound argument.
	 */
	public static void deleteByCustomer(final Customer customer) {
		database.execSQL("DELETE from PET where CUSTOMER_ID = ? ",
				new String[] { customer.getId().toString() });
		AppLog.logDebug("PetMgr", "Pet deleted for customer : " + customer.getName());
	}

	public static void insert(final Pet pet) {
		EntityMgrUtil.insertRow(toContentValues(pet), "PET", database, "PetMgr");
		AppLog.logDebug("PetMgr", "Pet registered : " + pet.getName());
	}

	/*
	 * looks for the pet record by id
	 */
	public static Pet findById(final Integer petId) {
		String query = selectQuery + " where _id = ? ";
		Cursor cursor = null;
		try {
			cursor = EntityMgrUtil.queryById(query, petId, database, "PetMgr");
			// moveToFirst is false on an empty result, so an unknown id gives null. The finally
			// block closes the cursor on both paths, and its null check covers queryById failing
			// before assignment.
			if (cursor.moveToFirst()) {
				return fromCursor(cursor);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static List<Pet> listByCustomer(final Integer customerId) {
		return listByCustomerFiltered(customerId, false);
	}
	
	/**
	 * With filterDeceased true, pets with any deceased date are dropped. For example, a customer
	 * with pet 3 (no deceased date) and pet 5 (deceased) gets only pet 3; with false both come
	 * back, ordered by _id ascending.
	 */
	public static List<Pet> listByCustomerFiltered(final Integer customerId, final boolean filterDeceased) {
		String addquery = "";
		if (filterDeceased) {
			addquery = " AND " + deceasedDateColumn + " IS NULL ";
		}
		final String query = selectQuery + " where customer_id = ? " + addquery + " order by _id asc";
		AppLog.logDebug("PetMgr", query);
		final Cursor cursor = EntityMgrUtil.queryById(query, customerId, database, "PetMgr");
		final List<Pet> petList = new ArrayList<Pet>();
		cursor.moveToFirst();

		while (cursor.isAfterLast() == false) {
			petList.add(fromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return petList;
	}


	public static void update(final Pet pet) {
		EntityMgrUtil.updateRowById(toContentValues(pet), "PET", "_id = ?", pet.getId(), database, "PetMgr");
		AppLog.logDebug("PetMgr", "Pet updated : " + pet.getName());
	}
}
