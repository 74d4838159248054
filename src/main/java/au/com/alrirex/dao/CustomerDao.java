/*
 * Maps CUSTOMER rows to Customer objects and back, using the static database handle from BaseMgr.
 * Each list or find query starts from selectCustomerSql, left-joins BOOKING for visit figures and
 * CUSTOMER again for the referrer's name, and groups by customer id. It then feeds each row to
 * readCustomer, which reads columns by the aliases that select defines. Writes go through fixed
 * insert and update statements whose placeholder order must match the argument arrays built in
 * registerCustomer and updateCustomer. A customer is removed either by a hard delete or by a
 * DELETE_TSTAMP set through updateCustomer, which the search then filters on.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.Customer;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * class to retrieve Customer data
 *
 */
public class CustomerDao extends BaseMgr {
	/**
	 * These column names are spliced into the SQL strings below, so they must stay declared above
	 * them, because static fields initialise in textual order.
	 */
	private static String currentPointColumn = "CURRENT_POINT";
	private static String lifetimePointColumn = "LIFETIME_POINT";
	private static String lastPointAcquireDateColumn = "LAST_POINT_ACQUIRE_DATE";

	/**
	 * Only the select list; callers append FROM, the joins and GROUP BY customer._id. The booking
	 * join yields one row per booking, so visits are counted as distinct booking ids and the
	 * latest visit is max(start_datetime). A customer with no bookings still appears, with a visit
	 * count of 0.
	 */
	private static final String selectCustomerSql = " select CUSTOMER._id AS CUSTOMER_ID," 
			+ " CUSTOMER.NAME, CUSTOMER.GENDER_CODE, CUSTOMER.PHONE,"
			+ " CUSTOMER.PHONE2,"
			+ " max(start_datetime) as LATEST_VISIT_DATE," 
			+ " count(distinct(booking._id)) as VISIT_COUNT,"
			+ "max(PHOTO1) as LATEST_PHOTO,"
			+ "CUSTOMER.EMAIL, CUSTOMER.WHATSAPP_FLG,CUSTOMER.LINE_FLG,CUSTOMER.memo as MEMO,"
			+ " CUSTOMER.ALERT," 
			+ " CUSTOMER.BIRTHDAY,"
			+ " CUSTOMER.ADDRESS," 
			+ " CUSTOMER.ALIAS_NAME," 
			+ " CUSTOMER.ZIP_CODE,"
			+ " CUSTOMER.REFERRAL_CUSTOMER_ID,"
			+ "CUSTOMER." + currentPointColumn
			+ ",CUSTOMER." + lifetimePointColumn
			+ ",CUSTOMER." + lastPointAcquireDateColumn
			+ ",REFERRAL_CUSTOMER.NAME AS REFERRAL_CUSTOMER_NAME,"
			+ "CUSTOMER.register_tstamp as CUSTOMER_REGISTER_TSTAMP,"
			+ " CUSTOMER.update_tstamp as CUSTOMER_UPDATE_TSTAMP,"
			+ "CUSTOMER.DELETE_TSTAMP as CUSTOMER_DELETE_TSTAMP ";

	/**
	 * Eighteen placeholders in column order from _ID to LAST_POINT_ACQUIRE_DATE, then two
	 * timestamps set to SQLite local time. The array in registerCustomer must list its values in
	 * exactly this order.
	 */
	private static String insertCustomerSql = "insert into customer ( _ID, "
			+ "NAME , GENDER_CODE, PHONE, PHONE2, EMAIL , WHATSAPP_FLG, LINE_FLG,  MEMO , ALERT, "
			+ "BIRTHDAY, ADDRESS, ALIAS_NAME, ZIP_CODE, REFERRAL_CUSTOMER_ID, "
			+ FormatUtil.joinArray(new String[] { currentPointColumn,
					lifetimePointColumn, lastPointAcquireDateColumn }, ",")
			+ ", UPDATE_TSTAMP, REGISTER_TSTAMP) "
			+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, datetime('now', 'localtime'),datetime('now', 'localtime'))";

	/**
	 * Seventeen column placeholders, then DELETE_TSTAMP and finally the _id of the WHERE clause,
	 * nineteen in all, in the order updateCustomer supplies them. REGISTER_TSTAMP is left as it
	 * was.
	 */
	private static String updateCustomerSql = "update customer set "
			+ "name=?,  gender_code= ?, phone=?, phone2=?, email=?, WHATSAPP_FLG = ?, LINE_FLG = ?,  memo=?, ALERT = ?, "
			+ "birthday=?, "
			+ "address=?, alias_name=?, ZIP_CODE = ?, REFERRAL_CUSTOMER_ID = ?,"
			+ currentPointColumn
			+ " = ?,"
			+ lifetimePointColumn
			+ " = ?,"
			+ lastPointAcquireDateColumn
			+ " = ?,"
			+ " update_tstamp= datetime('now', 'localtime'), DELETE_TSTAMP = ? where _id = ?";

	/**
	 * Needs every alias produced by selectCustomerSql, such as CUSTOMER_ID, VISIT_COUNT,
	 * REFERRAL_CUSTOMER_NAME and the three CUSTOMER_*_TSTAMP names, so a query lacking one cannot
	 * be read here. The WhatsApp and LINE flags become booleans through EntityMgrUtil.hasValue.
	 */
	private static Customer readCustomer(Cursor c) {
		Customer customer = new Customer();
		customer.setId(new Integer(c.getInt(c.getColumnIndex("CUSTOMER_ID"))));
		customer.setName(c.getString(c.getColumnIndex("NAME")));
		customer.setPhoneNumber(c.getString(c.getColumnIndex("PHONE")));
		customer.setPhoneNumber2(c.getString(c.getColumnIndex("PHONE2")));
		customer.setGenderCode(c.getString(c.getColumnIndex("GENDER_CODE")));
		customer.setLatestVisitDate(EntityMgrUtil.parseDate(c.getString(c
				.getColumnIndex("LATEST_VISIT_DATE"))));
		customer.setLatestPhoto(c.getString(c.getColumnIndex("LATEST_PHOTO")));
		customer.setVisitCount(c.getInt(c.getColumnIndex("VISIT_COUNT")));
		customer.setEmail(c.getString(c.getColumnIndex("EMAIL")));
		customer.setWhatsappFlg(EntityMgrUtil.hasValue(c.getString(c.getColumnIndex("WHATSAPP_FLG"))));
		customer.setLineFlg(EntityMgrUtil.hasValue(c.getString(c.getColumnIndex("LINE_FLG"))));
		customer.setMemo(c.getString(c.getColumnIndex("MEMO")));
		customer.setAlert(c.getString(c.getColumnIndex("ALERT")));
		customer.setBirthday(EntityMgrUtil.parseMonthDay(c.getString(c
				.getColumnIndex("BIRTHDAY"))));
		customer.setAddress(c.getString(c.getColumnIndex("ADDRESS")));
		customer.setAliasName(c.getString(c.getColumnIndex("ALIAS_NAME")));
		customer.setZipCode(c.getString(c.getColumnIndex("ZIP_CODE")));
		customer.setReferralCustomerId(FormatUtil.parseInteger(c.getString(c
				.getColumnIndex("REFERRAL_CUSTOMER_ID"))));
		customer.setReferralCustomerName(c.getString(c
				.getColumnIndex("REFERRAL_CUSTOMER_NAME")));
		customer.setCurrentPoint(c
				.getInt(c.getColumnIndex(currentPointColumn)));
		customer.setLifetimePoint(c
				.getInt(c.getColumnIndex(lifetimePointColumn)));
		customer.setLastPointAcquireDate(EntityMgrUtil
				.parseDate(c.getString(c
						.getColumnIndex(lastPointAcquireDateColumn))));
		customer.setRegisterTstamp(EntityMgrUtil.parseTstamp(c.getString(c
				.getColumnIndex("CUSTOMER_REGISTER_TSTAMP"))));
		customer.setUpdateTstamp(EntityMgrUtil.parseTstamp(c.getString(c
				.getColumnIndex("CUSTOMER_UPDATE_TSTAMP"))));
		customer.setDeleteTstamp(EntityMgrUtil.parseTstamp(c.getString(c
				.getColumnIndex("CUSTOMER_DELETE_TSTAMP"))));

		return customer;
	}

	/**
	 * delete customer record
	 * 
	 * @param customer
	 */
	public static void deleteCustomer(Customer customer) {
		// Removes the row outright, unlike a DELETE_TSTAMP set through updateCustomer. Bookings or
		// referrals pointing at this id are not touched here.
		database.execSQL("delete from customer where _id = ?",
				new String[] { customer.getId().toString() });
		AppLog.logDebug("CustomerMgr", "Customer deleted record ID : "
				+ customer.getId());
	}

	/**
	 * Id for next record
	 * 
	 * @return
	 */
	public static Integer nextCustomerId() {
		// The next id is the current maximum plus one. With ids 1, 5 and 41 present it returns 42,
		// so an id freed by deleting the highest row is handed out again.
		Cursor c = database.rawQuery("select max(_id) from customer", null);
		if (c.getCount() == 0) {
			return new Integer(1);
		}
		c.moveToFirst();
		Integer ret = new Integer(c.getInt(0) + 1);
		c.close();
		AppLog.logDebug("CustomerMgr", "next id : " + ret);
		return ret;
	}

	/**
	 * count total number of rows
	 * 
	 * @return
	 */
	public static int countCustomers() {
		return EntityMgrUtil.countRows("CUSTOMER", database);
	}

	/**
	 * create new Customer record. Register Tstamp and update Tstamp are
	 * generated automatically
	 * 
	 * @param customer
	 */
	public static Customer registerCustomer(Customer customer) {
		AppLog.logDebug("CustomerMgr", "customer register");
		// The id is set on the passed object before the insert, so the caller's own object carries
		// the new id.
		customer.setId(nextCustomerId());
		// Values are bound as strings in insertCustomerSql's column order. A missing referrer is
		// passed as null, so the column stays SQL NULL rather than holding the text "null".
		database
				.execSQL(
						CustomerDao.insertCustomerSql,
						new String[] {customer.getId().toString(),
								customer.getName(),
								customer.getGenderCode(),
								customer.getPhoneNumber(),
								customer.getPhoneNumber2(),
								customer.getEmail(),
								EntityMgrUtil.booleanToFlag(customer
										.isWhatsappFlg()),
								EntityMgrUtil.booleanToFlag(customer.isLineFlg()),
								customer.getMemo(),
								customer.getAlert(),
								EntityMgrUtil.formatMonthDay(customer
										.getBirthday()),
								customer.getAddress(),
								customer.getAliasName(),
								customer.getZipCode(),
								customer.getReferralCustomerId() == null ? null
										: customer.getReferralCustomerId()
												.toString(),
								FormatUtil.integerToString(customer
										.getCurrentPoint()),
								FormatUtil.integerToString(customer
										.getLifetimePoint()),
								EntityMgrUtil.formatDate(customer
										.getLastPointAcquireDate()) });
		AppLog.logDebug("CustomerMgr", "customer registered : "
				+ customer.getId() + " " + customer.getName());

		return customer;
	}

	/**
	 * searched customer by Id
	 * 
	 * @param id
	 * @return
	 */
	public static Customer findCustomerById(Integer id) {
		AppLog.logInfo("CustomerMgr", "search| id:" + id);
		// A null id yields null, and -10 yields a bare Customer carrying that id; neither case
		// queries the database.
		if (id == null) {
			return null;
		}
		if (id.intValue() == -10) {
			return new Customer(-10);
		}

		// Customers whose NAME is null are never matched, so for them the method returns null, as
		// it does for an unknown id.
		String sql = selectCustomerSql
				+ " FROM CUSTOMER "
				+ " left outer join booking "
				+ " on customer._id = booking.customer_id "
				+ " left outer join customer referral_customer "
				+ " on customer.referral_customer_id = referral_customer._id "
				+ " WHERE CUSTOMER.NAME is not null "
				+ " and  customer._id = ? " + " group by customer._id ";

		Cursor c = EntityMgrUtil.queryWithArg(sql, id.toString(), database, "CustomerMgr");
		// The finally block closes the cursor on both the found and the not-found paths.
		try {
			if (c.moveToFirst()) {
				return readCustomer(c);
			}
		} finally {
			if (c != null) c.close();
		}
		return null;
	}

	/**
	 * customer with Phone and Phone2
	 * 
	 * @return
	 */
	public static List<Customer> listPhoneCustomers() {
		String orderSql = "";
		// list customer based on lang
		if (Preferences.getLanguageCode().equals("ja")) {
			// For Japanese, customers with a non-empty alias come first, sorted by alias, then
			// those with a null alias, then those with an empty alias. The upper-cased name breaks
			// ties. A null alias gets CASE value 1 because NULL = '' is not true, and the IS NULL
			// term then sorts it after real aliases.
			orderSql += " CASE WHEN CUSTOMER.ALIAS_NAME = '' THEN 2 ELSE 1 END, CUSTOMER.ALIAS_NAME IS NULL ASC, CUSTOMER.ALIAS_NAME ASC, ";
		}
		orderSql += " UPPER(CUSTOMER.NAME) ASC ";
		String phoneSql = selectCustomerSql
				+ " FROM CUSTOMER "
				+ " left outer join booking "
				+ " on customer._id = booking.customer_id "
				+ " left outer join customer referral_customer "
				+ " on customer.referral_customer_id = referral_customer._id "
				+ " WHERE CUSTOMER.NAME is not null "
				+ " and CUSTOMER.PHONE is not null group by customer._id order by "
				+ orderSql;

		// The first pass lists customers who have a primary phone and flags each one as a phone-1
		// match.
		Cursor c = database.rawQuery(phoneSql, null);
		List<Customer> list = new ArrayList<Customer>();

		c.moveToFirst();
		while (!c.isAfterLast()) {
			Customer customer = readCustomer(c);
			customer.setPhone1SearchFlg(true);
			list.add(customer);
			c.moveToNext();
		}
		AppLog.logDebugFormatted("CustomerMgr", "phone list count %d %d",
				list.size(), c.getCount());
		c.close();

		// The second pass appends customers who have a second phone, flagged as phone-2 matches,
		// after all first-pass rows. A customer with both phones therefore appears twice, once
		// with each flag, and each pass is sorted on its own.
		String phone2Sql = selectCustomerSql
				+ " FROM CUSTOMER "
				+ " left outer join booking "
				+ " on customer._id = booking.customer_id "
				+ " left outer join customer referral_customer "
				+ " on customer.referral_customer_id = referral_customer._id "
				+ " WHERE CUSTOMER.NAME is not null "
				+ " and CUSTOMER.PHONE2 is not null group by customer._id " +
				" order by " 
				+ orderSql;

		c = database.rawQuery(phone2Sql, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Customer customer = readCustomer(c);
			customer.setPhone2SearchFlg(true);
			list.add(customer);
			c.moveToNext();
		}
		c.close();
		AppLog.logDebugFormatted("CustomerMgr", "phone list count %d", list
				.size());
		return list;
	}

	/**
	 * search by name, phone and memo. default order possible by _id, name,
	 * latest visited date
	 * 
	 * @param param
	 *            search key
	 * @return list of match customer
	 */
	public static List<Customer> searchCustomers(Customer param) {
		return searchCustomersSorted(param, 0);
	}

	/**
	 * search by name, phone and memo. default order possible by _id, name,
	 * latest visited date
	 * 
	 * @param param
	 *            search key
	 * @param sortOrder
	 *            order. 0 : name, 1 : id, 2 : latest visited date
	 * @return list of match customer
	 */
	public static List<Customer> searchCustomersSorted(Customer param,
			int sortOrder) {
		// A null param is replaced by a new Customer so that the getters below can be called.
		if (param == null) {
			param = new Customer();
		}
		String name = param.getName();
		String aliasName = param.getAliasName();
		String phone = param.getPhoneNumber();
		String memo = param.getMemo();
		String birthday = null;
		if (param.getBirthday() != null) {
			birthday = EntityMgrUtil.formatMonthDay(param.getBirthday());
		}
		String id = null;
		if (param.getId() != null) {
			id = param.getId().toString();
		}

		AppLog.logInfo("CustomerMgr", "search| name:" + name + " phone:"
				+ phone);

		StringBuffer whereSql = new StringBuffer();
		List<String> args = new ArrayList<String>();
		// Name and alias match case-insensitively anywhere in the value: "ann" becomes the pattern
		// %ann% and matches "Joanne".
		if (!FormatUtil.isEmpty(name)) {
			whereSql.append(" and UPPER(CUSTOMER.NAME) like UPPER(?) ");
			args.add("%" + name + "%");
		}

		if (!FormatUtil.isEmpty(aliasName)) {
			whereSql.append(" and UPPER(CUSTOMER.ALIAS_NAME) like UPPER(?) ");
			args.add("%" + aliasName + "%");
		}

		if (!FormatUtil.isEmpty(phone)) {
			// Spaces, dashes and brackets are stripped from the stored numbers before matching,
			// while the typed value is used as given. Stored "(02) 1234-5678" becomes
			// "0212345678", which contains "1234". The same pattern is bound once for PHONE and
			// once for PHONE2, and a match on either counts.
			whereSql
					.append(" and ( REPLACE(REPLACE(REPLACE(REPLACE(CUSTOMER.phone, '-', ''), '(', ''), ')', ''), ' ', '')  like ? ");
			whereSql
					.append(" OR REPLACE(REPLACE(REPLACE(REPLACE(CUSTOMER.phone2, '-', ''), '(', ''), ')', ''), ' ', '')  like ? ) ");
			args.add("%" + phone + "%");
			args.add("%" + phone + "%");
		}

		if (!FormatUtil.isEmpty(memo)) {
			whereSql.append(" and CUSTOMER.MEMO like ? ");
			args.add("%" + memo + "%");
		}
		if (!FormatUtil.isEmpty(birthday)) {
			whereSql.append(" and CUSTOMER.birthday = ? ");
			args.add(birthday);
		}
		// The pet filters name the pet table, which appears in FROM only when the TapGroom branch
		// below adds it.
		String petName = param.getPetNameForSearch();
		if (!FormatUtil.isEmpty(petName)) {
			whereSql.append(" and pet.name like ? ");
			args.add("%" + petName + "%");
		}
		String breed = param.getBreedForSearch();
		if (!FormatUtil.isEmpty(breed)) {
			whereSql.append(" and pet.breed like ? ");
			args.add("%" + breed + "%");
		}
		// Unless the search key carries a delete timestamp, soft-deleted customers are left out.
		// CUSTOMER_DELETE_TSTAMP is the alias from the select list.
		if (param.getDeleteTstamp() == null) {
			AppLog.logDebug("CustomerMgr", "delete tsampt is null");

			whereSql.append(" AND CUSTOMER_DELETE_TSTAMP IS NULL ");
		}
		// An id search throws away every filter built above, including the deleted-row filter, and
		// binds only the id, so a soft-deleted customer is still found by id.
		if (!FormatUtil.isEmpty(id)) {
			whereSql = new StringBuffer(" and customer._id = ? ");
			args.clear();
			args.add(id);
		}

		StringBuffer orderSql = new StringBuffer();
		// Sort 0 orders by name, using the same Japanese alias ordering as listPhoneCustomers; 1
		// orders by id and 2 by most recent visit. Any other value leaves the result unordered.
		if (sortOrder == 0) {
			// list customer based on lang
			if (Preferences.getLanguageCode().equals("ja")) {
				orderSql
						.append("CASE WHEN CUSTOMER.ALIAS_NAME = '' THEN 2 ELSE 1 END, CUSTOMER.ALIAS_NAME IS NULL ASC, CUSTOMER.ALIAS_NAME ASC, ");
			}
			orderSql.append(" UPPER(CUSTOMER.NAME) ASC ");
		} else if (sortOrder == 1) {
			orderSql.append(" CUSTOMER._ID ASC ");
		} else if (sortOrder == 2) {
			orderSql.append(" LATEST_VISIT_DATE DESC ");
		}

		String fromSql = "";
		String petInfoSql = "";

		// TapGroom adds PET_INFO, a comma-joined list of distinct pet names, each followed by its
		// breed in brackets when one is set, for example "Rex (Poodle),Mia".
		if (AppFlavor.isTapGroom()) {
			petInfoSql += ", group_concat(distinct(pet.name || case when breed is null OR breed = '' then '' else ' (' || breed || ')'  end)) AS PET_INFO ";
			// With no pet filter, or for an id search, pets are left-joined and only those with a
			// null deceased date are included, so customers without pets remain. Otherwise the pet
			// table goes into FROM and the join condition into WHERE, and that branch does not
			// exclude deceased pets.
			if (FormatUtil.isEmpty(petName) && FormatUtil.isEmpty(breed)
					|| !FormatUtil.isEmpty(id)) {
				fromSql += " left outer join pet on customer._id = pet.customer_id and "
						+ PetMgr.deceasedDateColumn + " IS NULL ";
			} else {
				// searching by pet: inner join so only customers with a matching pet are listed
				whereSql.append(" and pet.customer_id = customer._id ");
				fromSql = ", pet ";
			}
		}

		// The pet join comes after the booking and referral joins, and GROUP BY customer._id still
		// collapses each customer to one row.
		String sql = selectCustomerSql + petInfoSql + " FROM CUSTOMER "
				+ " left outer join booking " + " on customer._id = booking.customer_id "
				+ " left outer join customer referral_customer "
				+ " on customer.referral_customer_id = referral_customer._id " + fromSql
				+ " WHERE CUSTOMER.NAME is not null " + whereSql.toString() + " group by customer._id ";
		if (orderSql.length() != 0) {
			sql += " order by " + orderSql;
		}
		Cursor c = EntityMgrUtil.queryWithArgs(sql, args, database, "CustomerMgr");
		List<Customer> list = new ArrayList<Customer>();

		// On an empty result, moveToFirst leaves isAfterLast true, so the loop never runs and the
		// list comes back empty.
		c.moveToFirst();
		AppLog.logDebugFormatted("CustomerMgr", "result count : %d", c
				.getCount());
		while (!c.isAfterLast()) {
			Customer customer = readCustomer(c);
			if (AppFlavor.isTapGroom()) {
				customer.setPetNameForSearch(c
						.getString(c.getColumnIndex("PET_INFO")));
			}
			list.add(customer);
			c.moveToNext();
		}
		c.close();
		return list;
	}

	/**
	 * list of customers referred by a customer.
	 * 
	 * @param referrerId
	 *            Id of referrer customer
	 * @return list of referred customers
	 */
	public static List<Customer> listReferredCustomers(Integer referrerId) {
		 // A null referrer returns the empty list without running a query.
		 List<Customer> list = new ArrayList<Customer>();
		 if(referrerId == null) return list;
		String referredSql = selectCustomerSql
				+ " FROM CUSTOMER "
				+ " left outer join booking "
				+ " on customer._id = booking.customer_id "
				+ " left outer join customer referral_customer "
				+ " on customer.referral_customer_id = referral_customer._id "
				+ " WHERE CUSTOMER.NAME is not null " + " and CUSTOMER.REFERRAL_CUSTOMER_ID = ?"
				+ " group by customer._id";
		Cursor c = EntityMgrUtil.rawQueryLogged(referredSql, new String[] { referrerId.toString() }, database, "CustomerMgr");

		c.moveToFirst();
		while (!c.isAfterLast()) {
			Customer customer = readCustomer(c);
			list.add(customer);
			c.moveToNext();
		}
		c.close();
		return list;
	}

	/**
	 * list customers who referred customers and were not referred
	 * themselves. List of id, name and gender only.
	 * 
	 * @return list of customers
	 */
	public static List<Customer> listReferrerCustomers() {
		// The self-join yields one row per referred customer, and GROUP BY reduces this to one row
		// per referrer. Only referrers who were not referred themselves are kept. The result holds
		// only id, name and gender, so readCustomer cannot read it.
		Cursor c = database
				.rawQuery(
						" select cust1._id, cust1.name, cust1.gender_code "
								+ "from customer cust1, customer cust2 "
								+ " where cust1._id = cust2.referral_customer_id "
								+ " and cust1.referral_customer_id is null "
								+ " group by cust1._id", null);
		List<Customer> list = new ArrayList<Customer>();

		c.moveToFirst();
		while (!c.isAfterLast()) {
			Customer customer = new Customer();
			customer
					.setId(new Integer(c.getInt(c.getColumnIndex("_ID"))));
			customer.setName(c.getString(c.getColumnIndex("NAME")));
			customer.setGenderCode(c.getString(c.getColumnIndex("GENDER_CODE")));
			list.add(customer);
			c.moveToNext();
		}
		c.close();
		return list;
	}

	/**
	 * existing Customer record. Update Tstamp is generated automatically
	 * 
	 * @param customer
	 */
	public static void updateCustomer(Customer customer) {
		// Every column is overwritten from the object, so a null field clears the stored value. A
		// non-null delete timestamp soft-deletes the customer and hides it from
		// searchCustomersSorted.
		database
				.execSQL(
						CustomerDao.updateCustomerSql,
						new String[] {customer.getName(),
								customer.getGenderCode(),
								customer.getPhoneNumber(),
								customer.getPhoneNumber2(),
								customer.getEmail(),
								EntityMgrUtil.booleanToFlag(customer
										.isWhatsappFlg()),
								EntityMgrUtil.booleanToFlag(customer.isLineFlg()),
								customer.getMemo(),
								customer.getAlert(),
								EntityMgrUtil.formatMonthDay(customer
										.getBirthday()),
								customer.getAddress(),
								customer.getAliasName(),
								customer.getZipCode(),
								customer.getReferralCustomerId() == null ? null
										: customer.getReferralCustomerId()
												.toString(),
								FormatUtil.integerToString(customer
										.getCurrentPoint()),
								FormatUtil.integerToString(customer
										.getLifetimePoint()),
								EntityMgrUtil.formatDate(customer
										.getLastPointAcquireDate()),
								EntityMgrUtil.formatTstamp(customer
										.getDeleteTstamp()),
								customer.getId().toString() });
		AppLog.logDebug("CustomerMgr", "customer updated : "
				+ customer.getId() + " " + customer.getName());
	}

}
