/*
 * Creates, upgrades and seeds the app's SQLite database through the SQLiteOpenHelper callbacks. On
 * a file with no version, onCreate runs every CREATE TABLE string in one transaction. On an older
 * file, onUpgrade applies each "oldVersion < N" block in turn from 68 upward; below 68 it instead
 * renames the listed tables to temp_ names, recreates the schema and copies the shared columns
 * back. onOpen then calls seedDefaultData, which fills the tax-rate and payment-method defaults
 * only when they are empty. prepareMigrationDatabase works on a standalone file: it raises
 * versions below 28 to 68, adds the android_metadata locale row and remaps gender codes.
 */
package au.com.alrirex.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.TaxRate;
import au.com.alrirex.dao.TaxRateMgr;
import au.com.alrirex.dao.BaseMgr;
import au.com.alrirex.dao.EntityMgrUtil;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.tapgroom.R;

/**
 * Opens alrirex.db at DATA_BASE_VERSION. It creates every table on a fresh install, migrates
 * older files in onUpgrade, and seeds tax rates and payment methods on every open. A schema change
 * has to land in three places: the create string, a new "oldVersion < N" block in onUpgrade, and a
 * higher DATA_BASE_VERSION.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Tag passed to every AppLog call in this class, so log filters must match this exact string.
	 */
	private final static String TAG = "DatabaseHelpler"; //For Debug

	/* DB info */
	final static String _DB_NAME = "alrirex.db";
	
	/*
	 * To adjust ver numbers, imported data, initial data, and migration codes.  Maintain Backward Compatibility!
	 * VERSION UP!
	 */
	private final static int DATA_BASE_VERSION = 98;

	/* The table creation statement. */
	private String createCustomerTable = 
		"CREATE TABLE CUSTOMER( " +
		"		  _ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"		  NAME TEXT, " +
		"		  PHONE TEXT, " +
		"		  PHONE2 TEXT, " +
		"		  EMAIL TEXT, " +
		" WHATSAPP_FLG TEXT, LINE_FLG TEXT," +
		"		  MEMO TEXT, " +
		" " +
		"		  ALERT TEXT, " +
		"		  BIRTHDAY TEXT, " +
		"		  ADDRESS TEXT," +
		"		  GENDER_CODE TEXT, " +
		"		  ALIAS_NAME TEXT," +
		"		  ZIP_CODE TEXT," +
		"		  REFERRAL_CUSTOMER_ID INTEGER, CURRENT_POINT INTEGER, LIFETIME_POINT INTEGER, LAST_POINT_ACQUIRE_DATE TEXT, REGISTER_TSTAMP TEXT, " +
		"		  UPDATE_TSTAMP TEXT, DELETE_TSTAMP TEXT ) ";
		
	/**
	 * Unlike most tables here, _ID has no AUTOINCREMENT. PRIMARY KEY(_ID) on an INTEGER column
	 * still makes it a rowid alias, so an insert without an id gets the current maximum plus one,
	 * and an id freed at the top can be given out again.
	 */
	private String createStylistTable = 
		"CREATE TABLE STYLIST(" +
		"		_ID INTEGER, " +
		"		NAME TEXT," +
		"		VIEW_ORDER INTEGER, " +
		"		  MON_FLG TEXT," +
		"		  TUE_FLG TEXT," +
		"		  WED_FLG TEXT," +
		"		  THU_FLG TEXT," +
		"		  FRI_FLG TEXT," +
		"		  SAT_FLG TEXT," +
		"		  SUN_FLG TEXT," +
		" MON_START TEXT, MON_END TEXT, TUE_START TEXT, TUE_END TEXT, WED_START TEXT, WED_END TEXT, THU_START TEXT, THU_END TEXT,"+
		" FRI_START TEXT, FRI_END TEXT, SAT_START TEXT, SAT_END TEXT, SUN_START TEXT, SUN_END TEXT,"+
		"		REGISTER_TSTAMP TEXT,		" +
		"		UPDATE_TSTAMP TEXT,		" +
		"		DELETE_TSTAMP TEXT,		" +
		"		PRIMARY KEY(_ID))";
	
	/**
	 * The version 83 step adds this table to older files, together with
	 * GOODS_MASTER.COMMISSION_RATE and PAYMENT.STYLIST_ID. onCreate creates it directly.
	 */
	private String createStylistCommissionTable =
		"CREATE TABLE STYLIST_COMMISSION (" +
		"_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"STYLIST_ID INTEGER," +
		"PRIMARY_RATE_1 REAL," +
		"PRIMARY_RATE_2 REAL," +
		"PRIMARY_RATE_3 REAL," +
		"RATE_CHANGE_THRESHOLD_1 REAL," +
		"RATE_CHANGE_THRESHOLD_2 REAL," +
		"END_DATE TEXT," +
		"REGISTER_TSTAMP TEXT," +
		"UPDATE_TSTAMP TEXT," +
		"DELETE_TSTAMP TEXT)";
		
	/**
	 * Has no DELETE_TSTAMP column, unlike the master tables. TAX_RATE holds the rate value itself
	 * as REAL, not an id; the version 93 step backfills it from the date of the PAYMENT row that
	 * PAYMENT_ID points at.
	 */
	private String createBookingTable = 
			" CREATE TABLE BOOKING (" +
			"		  _ID INTEGER PRIMARY KEY AUTOINCREMENT," +
			"		  STYLIST_ID INTEGER," +
			"		  CUSTOMER_ID INTEGER," +
			"		  START_DATETIME TEXT," +
			"		  END_DATETIME TEXT," +
			"		  NEW_CUSTOMER_FLG TEXT, " +
			"		  NON_NAMED_FLG TEXT, " +
			"		  ONLINE_BOOKING_FLG TEXT, " +
			"		  FEE REAL, " +
			"		  FEE_REFUND REAL, " + 
			" TAX_RATE REAL," +
			"        DISCOUNT REAL," +
			"         TIP REAL," +
			"         TIP_REFUND REAL," +
			" 		  PAYMENT_ID INTEGER," +
			"		  MEMO TEXT," +
			"		  PHOTO1 TEXT, " +
			"		  PHOTO2 TEXT, " +
			"		  PHOTO3 TEXT, " +
			"		  DRAWING1 TEXT, " +
			"		  DRAWING2 TEXT, " +
			"		  SERVICE_COMPLETE_FLG TEXT, " +
			"		  MASTER_BOOKING_ID INTEGER," +
			"		  SMS_SENT_DATETIME TEXT," +
			"		  EMAIL_SENT_DATETIME TEXT, " +
			" 		  BREAK_OFFSET REAL," +
			" 		  BREAK_LENGTH REAL," +
			"		  CALENDAR_EVENT_IDENTIFIER TEXT, " +
			"		  REGISTER_TSTAMP TEXT," +
			"		  UPDATE_TSTAMP TEXT" +
			"		)";
	
	/**
	 * Like STYLIST, _ID has no AUTOINCREMENT. No onUpgrade step from 68 onward alters this table,
	 * so its columns only change through the below-68 rebuild.
	 */
	private String createCatalogPhotoTable = 
		"  CREATE TABLE CATALOG_PHOTO( " + 
		" _ID INTEGER," +	
		" VIEW_ORDER INTEGER," +
		" PHOTO1 TEXT," +
		" PHOTO2 TEXT," + 
		" PHOTO3 TEXT," +
		" MEMO TEXT, " +
		"  MENS_FLG TEXT," +
		"  LADIES_FLG TEXT," +
		"  SHORT_FLG TEXT," + 
		"  MEDIUM_FLG TEXT," +
		"  LONG_FLG TEXT," +
		"  PERMANENT_FLG TEXT," +
		"  STRAIGHT_FLG TEXT," +
		"  COLOR_FLG TEXT," +
		"  EASY_STYLING_FLG TEXT," +
		"  WEDDING_FLG TEXT," +
		"  REGISTER_TSTAMP TEXT," +
		"  UPDATE_TSTAMP TEXT," +
		"  DELETE_TSTAMP TEXT," +
		"  PRIMARY KEY(_ID)" +
		"	)";
		
	/**
	 * TAX_RATE_ID holds ids returned by TaxRateMgr.register in the version 93 step, or the
	 * secondary account id set in the version 94 step. TAX_FREE_FLG is kept and both steps still
	 * read it. PHOTO_FILE is filled as "<_ID>.jpg" by the version 91 step for rows whose PHOTO_FLG
	 * is 1.
	 */
	private String createGoodsMasterTable = 
		" CREATE TABLE GOODS_MASTER ( " +
			" _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
			" VIEW_ORDER INTEGER," +
			" BARCODE TEXT,"  +
			" NAME TEXT,"  +
			" PRICE REAL,"  +
			" TAX_RATE_ID INTEGER,"  +
			" GST REAL,"  +
			" TAX_FREE_FLG TEXT," +
			" STOCK INTEGER,"  +
			" REPLENISH_POINT INTEGER,"  +
			" MEMO TEXT,"  +
			" CATEGORY_ID INTEGER," +
			" PHOTO_FLG TEXT," +
			" PHOTO_FILE TEXT," +
			" COMMISSION_RATE REAL," +
			" LOYALTY_POINT INTEGER," +
			" UPDATE_TSTAMP TEXT,"  +
			" REGISTER_TSTAMP TEXT," +
			"  DELETE_TSTAMP TEXT" +
		")";
	
	/**
	 * Same shape as EXPENSE_CATEGORY and SERVICE_MENU_CATEGORY: a name, a VIEW_ORDER and the three
	 * timestamps, including DELETE_TSTAMP.
	 */
	private String createGoodsCategoryTable = 
			" CREATE TABLE GOODS_CATEGORY ( " +
				" _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
				" CATEGORY_NAME TEXT," +
				"  VIEW_ORDER INTEGER," +
				"  REGISTER_TSTAMP TEXT," +
				" UPDATE_TSTAMP TEXT,"  +
				"  DELETE_TSTAMP TEXT)";

	/**
	 * QUANTITY_REFUND and SALES_REFUND, added by the version 96 step, sit beside QUANTITY and
	 * SALES. TAX_RATE holds a rate value: version 93 takes it from the tax history by payment
	 * date, and version 94 sets it to 0 for goods flagged tax-free.
	 */
	private String createGoodsSaleTable = 
		" CREATE TABLE GOODS_SALE ( " +
		" _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
		" GOODS_ID INTEGER," +
		" QUANTITY INTEGER," +
		" QUANTITY_REFUND INTEGER," +
		" SALES REAL," +
		"  SALES_REFUND REAL," + 
		" TAX_RATE REAL," +
		" DISCOUNT REAL," +
		" PAYMENT_ID INTEGER,"  +
		" UPDATE_TSTAMP TEXT,"  +
		" REGISTER_TSTAMP  TEXT )";
	
	/**
	 * PRICE and TAX_RATE were added by the version 97 step, which derives them from NET and GST
	 * for existing rows.
	 */
	private String createExpenseTable = 
		" CREATE TABLE EXPENSE ( " +
		" _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
		" CATEGORY_ID INTEGER," +
		" PRICE REAL," +
		"TAX_RATE REAL," +
		" NET REAL," +
		" GST REAL," +
		" PAYMENT_DATE TEXT,"  +
		" MEMO TEXT,"  +
		" SUPPLIER TEXT,"  +
		" RECEIPT_FLG TEXT,"  +
		" RECEIPT_FILE TEXT,"  +
			" UPDATE_TSTAMP TEXT,"  +
			" REGISTER_TSTAMP TEXT )";
	
	private String createExpenseCategoryTable = 
			" CREATE TABLE EXPENSE_CATEGORY ( " +
				" _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
				" CATEGORY_NAME TEXT," +
				"  VIEW_ORDER INTEGER," +
				"  REGISTER_TSTAMP TEXT," +
				" UPDATE_TSTAMP TEXT,"  +
				"  DELETE_TSTAMP TEXT)";

	/**
	 * PAYMENT_TYPE_CODE_2 and SALES_FOR_PAYMENT_2 hold at most one additional payment type per
	 * row. The version 93 migration dates each sale by PAYMENT_DATETIME and falls back to
	 * INVOICE_ISSUE_DATE when that gives no date.
	 */
	private String createPaymentTable = 
		" CREATE TABLE PAYMENT ( " +
		" _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
		" PAYMENT_DATETIME TEXT," +
		" REFUND_DATETIME TEXT," +
		" PAYMENT_TYPE_CODE TEXT," +
		" PAYMENT_TYPE_CODE_2 TEXT," +
		" SALES_FOR_PAYMENT_2 REAL," +
		" CUSTOMER_ID INTEGER," +
		" CUSTOMER_NAME TEXT,"  +
		" STYLIST_ID INTEGER," +
		" PAYMENT_NO INTEGER," +
		" MEMO TEXT,"  +
		" INVOICE_FLG TEXT," +
		" INVOICE_ISSUE_DATE TEXT," +
		" INVOICE_DUE_DATE TEXT," +
		" UPDATE_TSTAMP TEXT,"  +
		" REGISTER_TSTAMP TEXT )";

		/**
		 * seedDefaultData inserts ids 10 to 14 explicitly. AUTOINCREMENT records those explicit
		 * ids, so rows added later without an id start from 15.
		 */
		private String createPaymentMethodTable = 
			" CREATE TABLE PAYMENT_METHOD ( _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
			" VIEW_ORDER INTEGER," +
			" NAME TEXT," +
			" SURCHARGE REAL," +
			" PROCESS_TYPE_CODE TEXT," +
			" UPDATE_TSTAMP TEXT,"  +
			" REGISTER_TSTAMP TEXT," +
			"  DELETE_TSTAMP TEXT" +
		")";

	/**
	 * Created and copied by the below-68 rebuild only; nothing else in this class reads or alters
	 * it.
	 */
	private String createLicenseTable = 
		" CREATE TABLE LICENSE ( " +
		" _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
		" START_DATE TEXT,"  +
		" END_DATE TEXT," +
		" REGISTER_TSTAMP TEXT )";

	/**
	 * Link rows between BOOKING and SERVICE_MENU_MASTER with no key of their own, so the schema
	 * does not stop a duplicate pair.
	 */
	private String createServiceMenuTable = 
		" CREATE TABLE SERVICE_MENU ( " +
		" BOOKING_ID INTEGER,"  +
		" SERVICE_MENU_MASTER_ID INTEGER," +
		" REGISTER_TSTAMP TEXT )";

	/**
	 * GENDER_CODE is TEXT; prepareMigrationDatabase and the version 86 step remap its codes.
	 * TAX_TYPE_CODE is INTEGER here, while the other codes and flags in this schema are TEXT.
	 */
	private String createServiceMenuMasterTable = 
			" CREATE TABLE SERVICE_MENU_MASTER ( " +
			" _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
			" MENU TEXT," +
			" PRICE REAL," +
			" TAX_TYPE_CODE INTEGER," +
			" ICON TEXT," +
			" ICON_COLOR INTEGER," +
			" GENDER_CODE TEXT," +
			" VIEW_ORDER INTEGER,"  +
			" CATEGORY_ID INTEGER," +
			" DEFAULT_LENGTH REAL," +
			" SHOW_SHORTCUT_FLG TEXT," +
			" UPDATE_TSTAMP TEXT,"  +
			" REGISTER_TSTAMP TEXT," +
			"  DELETE_TSTAMP TEXT" +
		")";
	/**
	 * Created by onCreate and by the version 69 step, which also adds
	 * SERVICE_MENU_MASTER.CATEGORY_ID.
	 */
	private String createServiceMenuCategoryTable = 
		" CREATE TABLE SERVICE_MENU_CATEGORY ( " +
		" _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
		" CATEGORY_NAME TEXT," +
		"  VIEW_ORDER INTEGER," +
		"  REGISTER_TSTAMP TEXT," +
		" UPDATE_TSTAMP TEXT,"  +
		"  DELETE_TSTAMP TEXT)";

	/**
	 * Legacy tax history with one row per rate period. END_DATE is null on the row in force. The
	 * version 93 step reads TAX_TYPE "0" as the shared rate and "1" and "2" as the separate
	 * service and goods rates. getTaxRatesByType and findCurrentTaxRate read this table, and
	 * version 93 re-registers its rates through TaxRateMgr.
	 */
	private String createTaxRateTable = 
		" CREATE TABLE TAX_RATE ( _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
		" TAX_RATE REAL,"  +
		" END_DATE TEXT," +
		" TAX_TYPE TEXT," +
		" UPDATE_TSTAMP TEXT," +
		" REGISTER_TSTAMP TEXT ) " ;
	
	/**
	 * Named rates with separate SERVICE_DEFAULT_FLG and GOODS_DEFAULT_FLG columns and a
	 * DELETE_TSTAMP, rather than TAX_RATE's typed END_DATE history. The version 93 step creates it
	 * for older files.
	 */
	private String createTaxRate2Table = 
		" CREATE TABLE TAX_RATE_2 ( _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
		" VIEW_ORDER INTEGER," +
		" NAME TEXT," +
		" RATE REAL," +
		" SERVICE_DEFAULT_FLG TEXT,"  +
		" GOODS_DEFAULT_FLG TEXT,"  +
		" REGISTER_TSTAMP TEXT," +
		" UPDATE_TSTAMP TEXT," +
		" DELETE_TSTAMP TEXT" +
		" ) ";

	/**
	 * onCreate still creates this table, but the version 85 step copies its first row into
	 * Preferences and drops it. Files upgraded past 85 therefore lack it, while fresh files have
	 * it.
	 */
	private String createReceiptTable = 
		" CREATE TABLE RECEIPT ( " +
		" SALON_NAME_1 TEXT,"  +
		" SALON_NAME_2 TEXT,"  +
		" TEL_NO TEXT," +
		" BUSINESS_NO TEXT )";
	
	/**
	 * The version 72 and 88 steps added GENDER_CODE, DESEXED_FLG, VET, BREED and DECEASED_DATE to
	 * older files. GENDER_CODE goes through the same remaps as CUSTOMER.
	 */
	private String createPetTable = 
		" CREATE TABLE PET ( _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
		" CUSTOMER_ID INTEGER," +
		" NAME TEXT," +
		" BIRTHDAY TEXT," +
		" DECEASED_DATE TEXT," +
		" PET_TYPE TEXT," +
		" PET_TYPE_DETAIL TEXT," +
		" BREED TEXT," +
		" GENDER_CODE TEXT," +
		" DESEXED_FLG TEXT," +
		" VET TEXT," +
		" MEMO TEXT," +
		" UPDATE_TSTAMP TEXT," +
		" REGISTER_TSTAMP TEXT ) ";

	/**
	 * Links a PET to a BOOKING; unlike SERVICE_MENU it has its own _ID.
	 */
	private String createServicedPetTable = 
		" CREATE TABLE SERVICED_PET ( _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
		" PET_ID INTEGER," +
		" BOOKING_ID INTEGER," +
		" UPDATE_TSTAMP TEXT," +
		" REGISTER_TSTAMP TEXT ) ";
	
	/**
	 * Several rows may share one BOOKING_ID, each with its own COLOR, TONE and RATIO.
	 */
	private String createHairColorTable = 
		" CREATE TABLE HAIR_COLOR ( _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
		" BOOKING_ID INTEGER," +
		" COLOR TEXT," +
		" TONE TEXT," +
		" RATIO REAL," +
		" UPDATE_TSTAMP TEXT," +
		" REGISTER_TSTAMP TEXT ) ";
	
	/**
	 * Voucher definitions; GIFT_VOUCHER rows refer to them by GIFT_VOUCHER_MASTER_ID.
	 */
	private String createGiftVoucherMasterTable = 
		" CREATE TABLE GIFT_VOUCHER_MASTER ( _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
		" VIEW_ORDER INTEGER,"  +
		" NAME TEXT," +
		" PRICE REAL," +
		" VALUE REAL," +
		" VALID_DAYS INTEGER," +
		" UPDATE_TSTAMP TEXT," +
		" REGISTER_TSTAMP TEXT," +
		" DELETE_TSTAMP TEXT)";

	/**
	 * One row per voucher sold, tied to a PAYMENT and an OWNER_CUSTOMER_ID; GIFT_VOUCHER_REDEEM
	 * rows point back here.
	 */
	private String createGiftVoucherTable = 
		" CREATE TABLE GIFT_VOUCHER ( _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
		" GIFT_VOUCHER_MASTER_ID INTEGER," +
		" PAYMENT_ID INTEGER," +
		" OWNER_CUSTOMER_ID INTEGER," +
		" SALES REAL," +
		" DISCOUNT REAL," +
		" UPDATE_TSTAMP TEXT," +
		" REGISTER_TSTAMP TEXT ) ";

	/**
	 * A voucher may have several redemption rows, each with its own REDEEM_VALUE and PAYMENT_ID.
	 */
	private String createGiftVoucherRedeemTable = 
		" CREATE TABLE GIFT_VOUCHER_REDEEM ( _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
		" GIFT_VOUCHER_ID INTEGER," +
		" REDEEM_VALUE REAL," +
		" PAYMENT_ID INTEGER," +
		" UPDATE_TSTAMP TEXT," +
		" REGISTER_TSTAMP TEXT ) ";

	/**
	 * SERVICE_MENU_IDS keeps several ids in one TEXT column rather than as SERVICE_MENU rows.
	 * BOOKING_ID links to a BOOKING row, and the version 79 step added BOOKING.ONLINE_BOOKING_FLG
	 * alongside this table.
	 */
	private String createOnlineBookingTable = 
			" CREATE TABLE ONLINE_BOOKING ( _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
			" BOOKING_ID INTEGER," +
			" NAME TEXT," +
			" EMAIL TEXT," +
			" PHONE TEXT," +
			" BOOKING_DATETIME TEXT," +
			" REQUEST_DATETIME TEXT," +
			" STYLIST_ID INTEGER," +
			" SERVICE_MENU_IDS TEXT," +
			" MEMO TEXT," +
			" UPDATE_TSTAMP TEXT," +
			" REGISTER_TSTAMP TEXT ) ";

	/**
	 * Has no key, so the schema allows the same stylist and date to be stored more than once.
	 */
	private String createDayOffTable = 
			" CREATE TABLE DAY_OFF ( " +
			" STYLIST_ID INTEGER," +
			" OFF_DATE TEXT," +
			" REGISTER_TSTAMP TEXT ) ";
	
	/**
	 * Carries CUSTOMER_ID as well as PET_ID, so a lookup by customer needs no join through PET.
	 */
	private String createPetVaccinationTable = 
			" CREATE TABLE PET_VACCINATION ( _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
			" CUSTOMER_ID INTEGER," +
			" PET_ID INTEGER," +
			" VACCINATION TEXT," +
			" APPLY_DATE TEXT," +
			" EXPIRY_DATE TEXT," +
			"  MEMO TEXT," +
			" REGISTER_TSTAMP TEXT," +
			" UPDATE_TSTAMP TEXT," +
			" DELETE_TSTAMP TEXT ) ";
	
	/**
	 * The version 98 step creates it for older files, together with GOODS_MASTER.LOYALTY_POINT and
	 * the three CUSTOMER point columns.
	 */
	private final String createLoyaltyRewardTable = 
			" CREATE TABLE LOYALTY_REWARD ( _ID INTEGER PRIMARY KEY AUTOINCREMENT,"  +
			" CUSTOMER_ID INTEGER," +
			" POINT INTEGER," +
			" PAYMENT_ID INTEGER," +
			" GOODS_ID INTEGER," + 
			" DISCOUNT_RATE REAL," +
			" DISCOUNT_VALUE REAL," +
			" ACQUIRE_DATE TEXT," +
			" REDEEM_DATE TEXT," +
			" UPDATE_TSTAMP TEXT," +
			" REGISTER_TSTAMP TEXT) ";

	/* Initial data import statements. */
	private static String insertPaymentMethodSql = 
		"INSERT INTO PAYMENT_METHOD('_ID','NAME','VIEW_ORDER','UPDATE_TSTAMP','REGISTER_TSTAMP') values(?, ? , ? , datetime('now', 'localtime'),datetime('now', 'localtime'))";
	
	/**
	 * A shared prefix that callers extend with their own WHERE clause, so it must not contain one.
	 * readTaxRateEntry looks up exactly these column names.
	 */
	private static String selectTaxRateSql = "SELECT _ID, TAX_RATE, TAX_TYPE, END_DATE, UPDATE_TSTAMP, REGISTER_TSTAMP FROM TAX_RATE";

	/**
	 * Set in the constructor; onOpen passes it to seedDefaultData, and the version 93 step uses it
	 * for the localised tax-rate names.
	 */
	private Context context=null;

	/**
	 * Nothing is opened here. SQLiteOpenHelper runs onCreate or onUpgrade, then onOpen, on the
	 * first getWritableDatabase or getReadableDatabase call.
	 */
	public DatabaseHelper(Context context) {
		super(context,_DB_NAME, null,DATA_BASE_VERSION);
		this.context = context;
	}
	
	/**
	 * Joins with delim between items and none at the end: [A, B, C] with "," gives "A,B,C", one
	 * item gives just that item, and an empty list gives "".
	 */
	private static String join(List<String> list, String delim) {

		  StringBuilder buf = new StringBuilder();
		  int num = list.size();
		  for (int i = 0; i < num; i++) {
		    if (i != 0)
		      buf.append(delim);
		    buf.append((String)list.get(i));
		  }
		  return buf.toString();
	}

	/**
	 * Builds one TAX_TYPE's history newest first: the current row (null END_DATE) at index 0, then
	 * ended rows by END_DATE descending. findTaxRateForDate depends on this order. Example:
	 * current 10, a row of 8 ending on day E2 and a row of 5 ending on an earlier day E1 give [10,
	 * 8, 5]. With no current row, the latest ended row comes first.
	 */
	private static List<TaxRateEntry> getTaxRatesByType(String type, SQLiteDatabase db) {
		Cursor c = EntityMgrUtil.queryWithArg(selectTaxRateSql + " where TAX_TYPE = ? AND END_DATE is not null order by END_DATE desc",
				type, db, TAG);
		List<TaxRateEntry> ret = new ArrayList<TaxRateEntry>();
		// On an empty result isAfterLast is already true, so the loop is skipped.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			ret.add(readTaxRateEntry(c));
			c.moveToNext();
		}
		c.close();
		// The ordered query excludes null END_DATE, so the current row is fetched separately and
		// put at the front. If several rows have a null END_DATE, only the first one returned is
		// used.
		TaxRateEntry cur = findCurrentTaxRate(type, db);
		if (cur != null) {
			ret.add(0, cur);
		}
		return ret;
	}

	/**
	 * Returns the type's row with a null END_DATE, or null when there is none; the cursor is
	 * closed on both paths.
	 */
	private static TaxRateEntry findCurrentTaxRate(String type, SQLiteDatabase db) {
		Cursor c = EntityMgrUtil.queryWithArg(selectTaxRateSql + " where TAX_TYPE = ? and END_DATE is null",
				type, db, TAG);
		if ( c.getCount() == 0 ) {
			c.close();
			return null;
		}
		c.moveToFirst();

		TaxRateEntry ret = readTaxRateEntry(c);
		c.close();
		return ret;
	}

	/**
	 * Seed the database with default data.
	 */
	public static void seedDefaultData(SQLiteDatabase db, Context ctx) {

		// Taken from the current resource configuration, so the seeded rate follows the device
		// region at the time of seeding. An empty country matches none of the patterns and keeps
		// the 10 default.
		String countryCode = ctx.getResources().getConfiguration().locale.getCountry();
		AppLog.logDebugFormatted(TAG, "country code : %s", countryCode);
		
		// TaxRateMgr is called below without a database argument, so BaseMgr must point at this db
		// first.
		BaseMgr.setDatabase(db);

		// Runs on every open but registers rates only while TaxRateMgr.findAll(true) returns
		// nothing, so the defaults are added once.
		if ( TaxRateMgr.findAll(true).size() < 1 ) {

			// ISO 3166-1
			double taxRate = 10d;

			// String.matches tests the whole code against the alternation, so "GB" matches the
			// rate 20 pattern but "G" or "GBX" match nothing. Any code not listed keeps 10.
			// Example: "IN" falls through to 12.5.
			if ( countryCode != null ) {
				if ( countryCode.matches("HU") ) { // hungary 27
					taxRate = 27;
				} else if ( countryCode.matches("HR|SE|DK|NO") ) { // Croatia, Sweden, Denmark, Norway 25
					taxRate = 25;
				} else if ( countryCode.matches("IS|GR|FI") ) { // Iceland, Greece, Finland 24
					taxRate = 24;
				} else if ( countryCode.matches("IE|PL|PT") ) { // Ireland, Poland, Portugal 23
					taxRate = 23;
				} else if ( countryCode.matches("IT|SI|UY") ) { // Italy, Slovenia, Uruguay 22
					taxRate = 22;
				} else if ( countryCode.matches("NL|ES|CZ|BE|LV|LT|AR") ) { // Netherlands, Spain, Czech, Belgium, Latvia, Lithuania, Argentina 21
					taxRate = 21;
				} else if ( countryCode.matches("AL|AM|GB|FR|AT|UA|UZ|TJ|SK|EE|BG|MC|BY|MA") ) { // Albania, Armenia, United Kingdom, France, Austria, Ukraine, Uzbekistan, Tajikistan, Slovakia, Estonia, Bulgaria, Monaco, Belarus, Morocco 20
					taxRate = 20;
				} else if ( countryCode.matches("CY|DE|RO|CO|CL") ) { // Cyprus, Germany, Romania, Colombia, Chile 19
					taxRate = 19;
				} else if ( countryCode.matches("TR|AZ|GE|RU") ) { // Turkey, Azerbaijan, Georgia, Russia 18
					taxRate = 18;
				} else if ( countryCode.matches("BR|PE|CN|IL") ) { // Brazil, Peru, China, Israel 17
					taxRate = 17;
				} else if ( countryCode.matches("MX|PK|JO") ) { // Mexico, Pakistan, Jordan 16
					taxRate = 16;
				} else if ( countryCode.matches("LK|BD|HN|NZ") ) { // Sri Lanka, Bangladesh, Honduras, New Zealand 15
					taxRate = 15;
				} else if ( countryCode.matches("ZA") ) { // South Africa 14
					taxRate = 14;
				} else if ( countryCode.matches("EG|BO|CR") ) { // Egypt, Bolivia, Costa Rica 13
					taxRate = 13;
				} else if ( countryCode.matches("IN") ) { // India 12.5
					taxRate = 12.5;
				} else if ( countryCode.matches("PH") ) { // Philippines 12%
					taxRate = 12;
				} else if ( countryCode.matches("FJ") ) { // Fiji 9%
					taxRate = 9;
				} else if ( countryCode.matches("JP") ) { // Japan 8.0
					taxRate = 8;
				} else if ( countryCode.matches("CH") ) { // Switzerland 7.7
					taxRate = 7.7;
				} else if ( countryCode.matches("SG|TH") ) { // Singapore, Thailand 7
					taxRate = 7;
				} else if ( countryCode.matches("MY") ) { // Malaysia 6
					taxRate = 6;
				} else if ( countryCode.matches("TW|CA") ) { // Taiwan, Canada 5
					taxRate = 5;
				}
			}
			// First registered rate: the country rate, named from the localised tax_rate string
			// plus " 1", and the default for both goods and services.
			TaxRate rate = new TaxRate();
			rate.setName(String.format("%s 1", ctx.getString(R.string.tax_rate)));
			rate.setRate(taxRate);
			rate.setGoodsDefaultFlg(true);
			rate.setServiceDefaultFlg(true);
			TaxRateMgr.register(rate);

			// Second rate: 0, named from the tax_free string, with neither default flag set.
			TaxRate txFree = new TaxRate();
			txFree.setName(ctx.getString(R.string.tax_free));
			txFree.setRate(0d);
			txFree.setGoodsDefaultFlg(false);
			txFree.setServiceDefaultFlg(false);
			TaxRateMgr.register(txFree);
		}

		// payment method
		db.beginTransaction();
		// The emptiness check and all five inserts share one transaction. An exception skips
		// setTransactionSuccessful and endTransaction rolls the inserts back, so either all five
		// defaults are written or none.
		Cursor c = null;
		try{
			c = db.rawQuery("Select * from payment_method", null);

			// Fixed ids 10 to 14 with VIEW_ORDER 1 to 5. The check runs on every open, so a table
			// found empty later gets the same five rows again.
			if ( c.getCount() < 1) {
				db.execSQL(insertPaymentMethodSql, new String []{"10", ctx.getString(R.string.cash), "1"} );
				db.execSQL(insertPaymentMethodSql, new String []{"11", ctx.getString(R.string.visa_master), "2"} );
				db.execSQL(insertPaymentMethodSql, new String []{"12", ctx.getString(R.string.amex_jcb_diners), "3"} );
				db.execSQL(insertPaymentMethodSql, new String []{"13", ctx.getString(R.string.bank_card), "4"} );
				db.execSQL(insertPaymentMethodSql, new String []{"14", ctx.getString(R.string.cheque), "5"} );
				// getCount was taken before the inserts, so this logs 0.
				AppLog.logDebug(TAG, "initial data for payment_method created　: " + c.getCount());
			}
			db.setTransactionSuccessful();
		} finally {
			if ( c != null) {
				c.close();
			}
			db.endTransaction();
		}
	}
	
	/**
	 * Prepares a database file for data migration.
	 * @param dbFile
	 * 
	 * @throws IOException 
	 */
	public static void prepareMigrationDatabase(File dbFile) throws IOException {

		// Opened directly rather than through SQLiteOpenHelper, so none of this class's callbacks
		// run. The version set here is what SQLiteOpenHelper later compares with DATA_BASE_VERSION
		// when it opens this file.
		SQLiteDatabase tmpDb = SQLiteDatabase.openDatabase(dbFile.getPath(), null,SQLiteDatabase.OPEN_READWRITE);
		AppLog.logDebugFormatted(TAG, "current db version : tmp db version  %d", tmpDb.getVersion());

		// versions below 28 are treated as 68, so onUpgrade takes the incremental path
		if ( tmpDb.getVersion() < 28) {
			tmpDb.setVersion(68);
		}

		// 言語ロケールの対応 
		tmpDb.execSQL("CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT)");
		
		// android_metadata holds the locale row that SQLiteDatabase reads. A file without that row
		// gets Locale.getDefault(), and an existing row is left as it is.
		Cursor c = tmpDb.rawQuery("SELECT * FROM android_metadata", null);
		AppLog.logDebugFormatted(TAG, "android_metadata row count %d", c.getCount());
	    if ( c.getCount() < 1) {
			tmpDb.execSQL("INSERT INTO android_metadata (locale) VALUES(?)", new Object [] {Locale.getDefault().toString()});
			AppLog.logDebugFormatted(TAG,"no data in android_metadata, set loacle %s", Locale.getDefault().toString() );
	    }
		c.close();
		
		AppLog.logDebugFormatted(TAG, "current db version : tmp db version  %d", tmpDb.getVersion());
		
		// GenderCodeのコード変更
		String[] genderCodeSql = {
				"UPDATE CUSTOMER SET GENDER_CODE = '11' WHERE GENDER_CODE = '1'",
				"UPDATE CUSTOMER SET GENDER_CODE = '12' WHERE GENDER_CODE = '2'",
				"UPDATE CUSTOMER SET GENDER_CODE = '10' WHERE GENDER_CODE = '3'",
				"UPDATE PET SET GENDER_CODE = '11' WHERE GENDER_CODE = '1'",
				"UPDATE PET SET GENDER_CODE = '12' WHERE GENDER_CODE = '2'",
				"UPDATE PET SET GENDER_CODE = '10' WHERE GENDER_CODE = '3'",
				"UPDATE SERVICE_MENU_MASTER SET GENDER_CODE = '11' WHERE GENDER_CODE = '1'",
				"UPDATE SERVICE_MENU_MASTER SET GENDER_CODE = '12' WHERE GENDER_CODE = '2'",
				"UPDATE SERVICE_MENU_MASTER SET GENDER_CODE = '10' WHERE GENDER_CODE = '0'"
				};
		
		// Each target is a two-digit code that no later statement in the list matches, and each
		// table's source codes are distinct, so no row is remapped twice and the result does not
		// depend on the order. execSafely lets a file that lacks one of these tables skip that
		// statement and carry on.
		for ( int i = 0; i < genderCodeSql.length; i++) {
			execSafely(tmpDb, genderCodeSql[i]);
		}
		
		tmpDb.close();
	}
	
	/**
	 * Runs for a file with no version, and also from the below-68 branch of onUpgrade after the
	 * old tables are renamed. SQLiteOpenHelper already wraps this call in a transaction, so the
	 * one begun here nests: a failed CREATE leaves no partial schema and fails the outer
	 * transaction too. Each create string must already hold every column the upgrade steps add,
	 * because a fresh file never runs onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		/* テーブルの作成 */
		AppLog.logInfo(TAG,"onCreate");
		db.beginTransaction();
	    try {
			db.execSQL(createCustomerTable);
			db.execSQL(createStylistTable);
			db.execSQL(createCatalogPhotoTable);
			db.execSQL(createBookingTable);
			db.execSQL(createGoodsMasterTable);
			db.execSQL(createGoodsCategoryTable);
			db.execSQL(createGoodsSaleTable);
			db.execSQL(createExpenseTable);
			db.execSQL(createPaymentTable);
			db.execSQL(createPaymentMethodTable);
			db.execSQL(createExpenseCategoryTable);
			db.execSQL(createLicenseTable);
			db.execSQL(createServiceMenuTable);
			db.execSQL(createServiceMenuMasterTable);
			db.execSQL(createTaxRateTable);
			db.execSQL(createReceiptTable);
			db.execSQL(createPetTable);
			db.execSQL(createServicedPetTable);
			db.execSQL(createHairColorTable);
			
			db.execSQL(createGiftVoucherMasterTable);
			db.execSQL(createGiftVoucherTable);
			db.execSQL(createGiftVoucherRedeemTable);
			
			db.execSQL(createServiceMenuCategoryTable);
			db.execSQL(createOnlineBookingTable);
			
			db.execSQL(createDayOffTable);
			db.execSQL(createStylistCommissionTable);
			db.execSQL(createTaxRate2Table);
			db.execSQL(createPetVaccinationTable);
			
			db.execSQL(createLoyaltyRewardTable);
	        db.setTransactionSuccessful();
	    	AppLog.logDebug(TAG,"Database Created.");
	    } finally {
	        db.endTransaction();
	    }
	}
	
	/**
	 * Runs after onCreate or onUpgrade on each open, and seeding follows, so an empty tax-rate
	 * list or payment-method table is filled every time the database opens.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		
		AppLog.logDebug(TAG,"onOpen");
		
		// Only on API 28 and above is write-ahead logging switched off here; on earlier levels the
		// journal mode stays as the platform sets it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            db.disableWriteAheadLogging();
        }

		// context is the one from the constructor; seedDefaultData uses it for the locale country
		// and the localised names.
		seedDefaultData(db, context);
		AppLog.logDebug(TAG,"Database opened. ");
	}
	
	/**
	 * From 68 up, the "oldVersion < N" blocks run in ascending order, so a version 80 file runs
	 * the blocks for 81 to 98 and none earlier. Below 68, tables are rebuilt from the create
	 * strings and untyped TAX_RATE rows are split into typed copies. Most schema statements go
	 * through execSafely, so a column or table that already exists is logged and skipped without
	 * stopping the upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppLog.logDebug(TAG,String.format("onUpgrade: oldVersion=%d,newVersion=%d", oldVersion, newVersion));

		// Set before any step because the version 93 and 94 steps call TaxRateMgr and
		// AppDataCache, which take no database argument.
		BaseMgr.setDatabase(db);
		
		if ( oldVersion >= 68 ) {
			// original version upgrade 
			if ( oldVersion < 69 ) {
				AppLog.logDebug(TAG,"old ver < 69");
				AppLog.logDebug(TAG,"adding zipCode on customer,,,");
				// ADD COLUMN on a column that already exists throws SQLiteException, which
				// execSafely logs, so running a step a second time skips these statements.
				execSafely(db, "ALTER TABLE CUSTOMER ADD COLUMN ZIP_CODE TEXT");
				
				AppLog.logDebug(TAG,"creating service_menu_category table,,,");
				execSafely(db, createServiceMenuCategoryTable);
				
				AppLog.logDebug(TAG,"add category_id on service_menu_master,,,");
				execSafely(db, "ALTER TABLE SERVICE_MENU_MASTER ADD COLUMN CATEGORY_ID INTEGER");
			}
			if ( oldVersion < 70) {
				AppLog.logDebug(TAG,"old ver < 70");
				AppLog.logDebug(TAG,"adding replenishPoint on goodsMaster,,,");
				execSafely(db, "ALTER TABLE GOODS_MASTER ADD COLUMN REPLENISH_POINT INTEGER");
			}
			if ( oldVersion < 71 ) {
				AppLog.logDebug(TAG,"old ver < 71");
				AppLog.logDebug(TAG,"adding default_length, show_shortcut_flg on service menu master,,");
				execSafely(db, "ALTER TABLE SERVICE_MENU_MASTER ADD COLUMN DEFAULT_LENGTH REAL");
				// In SQLite, ALTER TABLE ... ADD without the word COLUMN is the same statement;
				// the later steps use this shorter form.
				execSafely(db, "ALTER TABLE SERVICE_MENU_MASTER ADD SHOW_SHORTCUT_FLG TEXT");
			}
			if ( oldVersion < 72) {
				AppLog.logDebug(TAG,"old ver < 72");
				AppLog.logDebug(TAG,"adding phone2 on customer, several fields on pet,,");
				execSafely(db, "ALTER TABLE CUSTOMER ADD PHONE2 TEXT");
				execSafely(db, "ALTER TABLE PET ADD GENDER_CODE TEXT");
				execSafely(db, "ALTER TABLE PET ADD DESEXED_FLG TEXT");
				execSafely(db, "ALTER TABLE PET ADD VET TEXT");
				execSafely(db, "ALTER TABLE PET ADD BREED TEXT");
			}
			if ( oldVersion < 73 ) {
				AppLog.logDebug(TAG,"old ver < 73");
				AppLog.logDebug(TAG,"adding process_type_code on payment_method ,,,");
				execSafely(db, "ALTER TABLE PAYMENT_METHOD ADD PROCESS_TYPE_CODE TEXT");
			}
			if ( oldVersion < 74 ) {
				AppLog.logDebug(TAG,"old ver < 74");
				AppLog.logDebug(TAG,"adding non_taxable_flg on goods_master ,,,");
				AppLog.logDebug(TAG,"adding payment_type_2, sales_for_payment_2 on payment ,,,");
				execSafely(db, "ALTER TABLE GOODS_MASTER ADD TAX_FREE_FLG TEXT");
				execSafely(db, "ALTER TABLE PAYMENT ADD PAYMENT_TYPE_CODE_2 TEXT");
				execSafely(db, "ALTER TABLE PAYMENT ADD SALES_FOR_PAYMENT_2 REAL");
			}
			if ( oldVersion < 75 ) {
				AppLog.logDebug(TAG,"old ver < 75");
				AppLog.logDebug(TAG,"adding referral_customer_id on customer ,,,");
				execSafely(db, "ALTER TABLE CUSTOMER ADD REFERRAL_CUSTOMER_ID INTEGER");
			}
			if ( oldVersion < 76 ) {
				AppLog.logDebug(TAG,"old ver < 76");
				AppLog.logDebug(TAG,"adding by day of week start end time on stylist ,,,");
				
				// Adds 14 columns, MON_START through SUN_END, one start/end pair per weekday.
				String[] weekday = {"MON", "TUE", "WED", "THU", "FRI", "SAT","SUN"};
				for ( int i = 0; i < weekday.length; i++) {
					execSafely(db, "ALTER TABLE STYLIST ADD " + weekday[i] + "_START TEXT");
					execSafely(db, "ALTER TABLE STYLIST ADD " + weekday[i] + "_END TEXT");
				}
			}
			if ( oldVersion < 77 ) {
				AppLog.logDebug(TAG,"old ver < 77");
				AppLog.logDebug(TAG,"adding processing time on booking");
				
				execSafely(db, "ALTER TABLE BOOKING ADD BREAK_OFFSET REAL");
				execSafely(db, "ALTER TABLE BOOKING ADD BREAK_LENGTH REAL");
			}
			if ( oldVersion < 78 ) {
				AppLog.logDebug(TAG,"old ver < 78");
				AppLog.logDebug(TAG,"adding photo_flg on goods_master");
				execSafely(db, "ALTER TABLE GOODS_MASTER ADD PHOTO_FLG TEXT");
			}
			if ( oldVersion < 79 ) {
				AppLog.logDebug(TAG,"old ver < 79");
				AppLog.logDebug(TAG,"creating online_booking table");
				execSafely(db, createOnlineBookingTable);
				
				AppLog.logDebug(TAG,"add online_booking_flg to booking");
				execSafely(db, "ALTER TABLE BOOKING ADD ONLINE_BOOKING_FLG TEXT");
			}
			if ( oldVersion < 80 ) {
				AppLog.logDebug(TAG,"old ver < 80");
				AppLog.logDebug(TAG,"adding receipt_flg on expense");
				execSafely(db, "ALTER TABLE EXPENSE ADD RECEIPT_FLG TEXT");
			}
			if ( oldVersion < 81 ) {
				AppLog.logDebug(TAG,"old ver < 81");
				AppLog.logDebug(TAG,"adding alert on customer");
				execSafely(db, "ALTER TABLE CUSTOMER ADD ALERT TEXT");
			}
			if ( oldVersion < 82 ) {
				AppLog.logDebug(TAG,"old ver < 82");
				AppLog.logDebug(TAG,"adding day_off table");
				execSafely(db, createDayOffTable);
			}
			if ( oldVersion < 83 ) {
				AppLog.logDebug(TAG,"old ver < 83");
				AppLog.logDebug(TAG,"adding commission related table/columns");
				execSafely(db, createStylistCommissionTable);
				execSafely(db, "ALTER TABLE GOODS_MASTER ADD COMMISSION_RATE REAL");
				execSafely(db, "ALTER TABLE PAYMENT ADD STYLIST_ID INTEGER");
			}
			if ( oldVersion < 84 ) {
				AppLog.logDebug(TAG,"old ver < 84");
				AppLog.logDebug(TAG,"adding icon_color on service_menu_master");
				execSafely(db, "ALTER TABLE SERVICE_MENU_MASTER ADD ICON_COLOR INTEGER");
			}
			if ( oldVersion < 85 ) {
				AppLog.logDebug(TAG,"old ver < 85");
				// RECEiPT table -> receipt detailed is deprecated, store them in preference
				try {
					AppLog.logDebug(TAG,"migrating receipt to preference");
					String select = "SELECT SALON_NAME_1, SALON_NAME_2, TEL_NO, BUSINESS_NO FROM RECEIPT";
							
					AppLog.logDebug(TAG, select);
					// Only the first RECEIPT row is copied into Preferences. A file without the
					// table throws here and the exception is caught. The table is dropped in
					// either case.
					Cursor c = db.rawQuery(select, null);
					// moveToFirst returns false on an empty table, and Preferences then stay
					// unchanged.
					if ( c.moveToFirst() ) {
						Preferences.setReceiptSalonName1(
								c.getString(c.getColumnIndex("SALON_NAME_1")));
						Preferences.setReceiptSalonName2(
								c.getString(c.getColumnIndex("SALON_NAME_2")));
						Preferences.setReceiptTelNo(
								c.getString(c.getColumnIndex("TEL_NO")));
						Preferences.setReceiptOtherInfo(
								c.getString(c.getColumnIndex("BUSINESS_NO")));
					}
					c.close();

				} catch(Exception e) {
					AppLog.logDebugFormatted(TAG, "error on reading RECEIPT table --> iOS data, OK. %s", e.getMessage());
				}
				
				// IF EXISTS keeps the drop from failing when the table is already gone, for
				// example on a file that never had it.
				String sql = "DROP TABLE IF EXISTS RECEIPT";
				AppLog.logDebug(TAG, sql);
				execSafely(db, sql);
			}
			if ( oldVersion < 86 ) {
				AppLog.logDebug(TAG,"old ver < 86");
				AppLog.logDebug(TAG,"changing genderCode for customer/pet/serviceMenu to matching Android and iOS");

				// Every target is a two-digit code that no source here matches, and each table's
				// sources are distinct, so list order has no effect. A file raised to 68 by
				// prepareMigrationDatabase gets both remaps: its CUSTOMER "1" already became "11"
				// there, and any "0" left becomes "11" here.
				String[] genderCodeSql = {
						"UPDATE CUSTOMER SET GENDER_CODE = '11' WHERE GENDER_CODE = '0'",
						"UPDATE CUSTOMER SET GENDER_CODE = '12' WHERE GENDER_CODE = '1'",
						"UPDATE CUSTOMER SET GENDER_CODE = '10' WHERE GENDER_CODE = '2'",
						"UPDATE PET SET GENDER_CODE = '11' WHERE GENDER_CODE = '0'",
						"UPDATE PET SET GENDER_CODE = '12' WHERE GENDER_CODE = '1'",
						"UPDATE PET SET GENDER_CODE = '10' WHERE GENDER_CODE = '2'",

						"UPDATE SERVICE_MENU_MASTER SET GENDER_CODE = '11' WHERE GENDER_CODE = '3'",
						"UPDATE SERVICE_MENU_MASTER SET GENDER_CODE = '12' WHERE GENDER_CODE = '4'",
						"UPDATE SERVICE_MENU_MASTER SET GENDER_CODE = '10' WHERE GENDER_CODE = '2'",
				
						"UPDATE CUSTOMER SET GENDER_CODE = '10' WHERE GENDER_CODE = '3'",
						"UPDATE PET SET GENDER_CODE = '10' WHERE GENDER_CODE = '3'",
						"UPDATE SERVICE_MENU_MASTER SET GENDER_CODE = '11' WHERE GENDER_CODE = '1'",
						"UPDATE SERVICE_MENU_MASTER SET GENDER_CODE = '10' WHERE GENDER_CODE = '0'"
						};
				
				for ( int i = 0; i < genderCodeSql.length; i++) {
					execSafely(db, genderCodeSql[i]);
				}
			}
			if ( oldVersion < 87 ) {
				AppLog.logDebug(TAG,"old ver < 87");
				AppLog.logDebug(TAG,"adding non_named_flg on booking");
				execSafely(db, "ALTER TABLE BOOKING ADD NON_NAMED_FLG TEXT");
			}
			if ( oldVersion < 88 ) {
				AppLog.logDebug(TAG,"old ver < 88");
				AppLog.logDebug(TAG,"adding deceased_date on pet");
				execSafely(db, "ALTER TABLE PET ADD DECEASED_DATE TEXT");
			}
			if ( oldVersion < 89 ) {
				AppLog.logDebug(TAG,"old ver < 89");
				AppLog.logDebug(TAG,"whatsapp line flg");
				execSafely(db, "ALTER TABLE CUSTOMER ADD WHATSAPP_FLG TEXT");
				execSafely(db, "ALTER TABLE CUSTOMER ADD LINE_FLG TEXT");
			}
			if ( oldVersion < 90 ) {
				AppLog.logDebug(TAG,"old ver < 90");
				AppLog.logDebug(TAG,"add invoice");
				execSafely(db, "ALTER TABLE PAYMENT ADD INVOICE_FLG TEXT");
				execSafely(db, "ALTER TABLE PAYMENT ADD INVOICE_DUE_DATE TEXT");
				execSafely(db, "ALTER TABLE PAYMENT ADD INVOICE_ISSUE_DATE TEXT");
			}
			if ( oldVersion < 91 ) {
				AppLog.logDebug(TAG, "old ver < 91");
				AppLog.logDebug(TAG, "backup/restore ver2");

				// Parallel arrays: index 0 pairs GOODS_MASTER with PHOTO, and index 1 pairs
				// EXPENSE with RECEIPT. The loop bound of 2 must change if either array grows.
				String[] tableList = { "GOODS_MASTER", "EXPENSE"};
				String[] flgList = {"PHOTO", "RECEIPT"};

				for ( int i = 0; i < 2; i++) {
					String table = tableList[i];
					String flg = flgList[i];

					execSafely(db, "ALTER TABLE " + table + " ADD " + flg + "_FILE TEXT"); 
					// rows flagged with a file get "<id>.jpg" as their file name
					String filePathSql = "UPDATE " + table + " set " +flg +"_FILE = ? WHERE _ID = ? ";

					// The flag columns are TEXT, so the integer 1 in the WHERE clause takes on
					// TEXT affinity and matches a stored "1". Example: GOODS_MASTER _ID 7 with
					// PHOTO_FLG "1" gets PHOTO_FILE "7.jpg".
					Cursor c = db.query(table, new String[] {"_ID"}, flg + "_FLG = 1", null, null, null, null);
					c.moveToFirst();
					while( !c.isAfterLast() ) {
						String id = Integer.toString(c.getInt(0));
						String filePath = id + ".jpg";
						AppLog.logDebugFormatted(TAG, "migrating %s %s", table, filePath);
						db.execSQL(filePathSql, new String[]{filePath, id});
						c.moveToNext();
					}
					c.close();
				}

				execSafely(db, "ALTER TABLE BOOKING ADD CALENDAR_EVENT_IDENTIFIER TEXT");
			}
			if ( oldVersion < 92) {
				AppLog.logDebug(TAG, "old ver < 92");
				AppLog.logDebug(TAG, "delete_tstamp on customer");
				execSafely(db, "ALTER TABLE CUSTOMER ADD DELETE_TSTAMP TEXT");
			}
			if ( oldVersion < 93 ) {
				AppLog.logDebug(TAG, "old ver < 93");
				AppLog.logDebug(TAG, "create tax_rate_2");
				
				execSafely(db, createTaxRate2Table);
				
				AppLog.logDebug(TAG, "flexible tax rate : add tax_rate_id on goods_master");
				execSafely(db, "ALTER TABLE GOODS_MASTER ADD TAX_RATE_ID INTEGER");
				// Ends as the id of the first rate registered from the history that applies to
				// goods: the current rate, or the latest ended one if none is current. It stays 0
				// when that history is empty.
				int txRateId = 0;
				
				// Preferences decides which legacy types to migrate: the shared type "0" when
				// goods and services used one rate, otherwise "1" for services and "2" for goods
				// as separate lists.
				if ( Preferences.isSameTaxrateGoodsServiceFlg()) { // migrate from type=0
					List<TaxRateEntry> rates = getTaxRatesByType("0", db);
					for ( int i = 0; i < rates.size(); i++) {
						TaxRateEntry txEntry = rates.get(i);
						double r = txEntry == null ? 0d : txEntry.getTaxRate().doubleValue();
						
						TaxRate rate = new TaxRate();
						
						// Numbered from 1 in history order, so the current rate becomes
						// "<tax_rate> 1" and older rates follow as 2, 3 and so on.
						String txName = String.format("%s %d", context.getString(R.string.tax_rate), i+1);
						
						rate.setName(txName);
						rate.setRate(r);
						// Only index 0 gets the default flags. Each older rate is registered with
						// its END_DATE as DELETE_TSTAMP.
						if ( i == 0 ) {
							rate.setServiceDefaultFlg(true);
							rate.setGoodsDefaultFlg(true);
						} else {
							rate.setDeleteTstamp(txEntry.getEndDate());
						}
						TaxRateMgr.register(rate);
						
						if ( i == 0 ) {
							txRateId = rate.getId();
						}
					}
				} else { // migrate service/goods
					// Services and goods are migrated as two lists. Only the goods list sets
					// txRateId, because only GOODS_MASTER receives a TAX_RATE_ID in this step.
					List<TaxRateEntry> serviceRates = getTaxRatesByType("1", db);
					for ( int i = 0; i < serviceRates.size(); i++) {
						TaxRateEntry txEntry = serviceRates.get(i);
						double r = txEntry == null ? 0d : txEntry.getTaxRate().doubleValue();
						
						TaxRate rate = new TaxRate();
						
						String txName = String.format("%s %d", context.getString(R.string.service), i+1);
						
						rate.setName(txName);
						rate.setRate(r);
						if ( i == 0 ) {
							rate.setServiceDefaultFlg(true);
						} else {
							rate.setDeleteTstamp(txEntry.getEndDate());
						}
						TaxRateMgr.register(rate);
					}
					List<TaxRateEntry> goodsRates = getTaxRatesByType("2", db);
					for ( int i = 0; i < goodsRates.size(); i++) {
						TaxRateEntry txEntry = goodsRates.get(i);
						double r = txEntry == null ? 0d : txEntry.getTaxRate().doubleValue();
						
						TaxRate rate = new TaxRate();
						
						String txName = String.format("%s %d", context.getString(R.string.goods), i+1);
						
						rate.setName(txName);
						rate.setRate(r);
						if ( i == 0 ) {
							rate.setGoodsDefaultFlg(true);
						} else {
							rate.setDeleteTstamp(txEntry.getEndDate());
						}
						TaxRateMgr.register(rate);
						
						if ( i == 0 ) {
							txRateId = rate.getId();
						}
					}
				}
				
				// TAX_FREE_FLG != 1 is not true for NULL, so goods with no flag keep a null
				// TAX_RATE_ID here; the version 94 step fills those in.
				String goodsSql = "UPDATE GOODS_MASTER SET TAX_RATE_ID = ? WHERE TAX_FREE_FLG != 1";
				
				db.execSQL(goodsSql, new String[] {Integer.toString(txRateId)});
				
				// The tax-free rate is registered last, and the id that register returns goes to
				// every goods row whose flag is 1.
				TaxRate txFree = new TaxRate();
				txFree.setName(context.getString(R.string.tax_free));
				txFree.setRate(0d);
				int id = TaxRateMgr.register(txFree);
				
				String freeSql = "UPDATE GOODS_MASTER SET TAX_RATE_ID = ? WHERE TAX_FREE_FLG = 1";
				db.execSQL(freeSql, new String[] {Integer.toString(id)});
				
				AppLog.logDebug(TAG, "add tax_rate on booking and goods_sale");
				execSafely(db, "ALTER TABLE BOOKING ADD TAX_RATE REAL");
				execSafely(db, "ALTER TABLE GOODS_SALE ADD TAX_RATE REAL");

				// An inner join, so goods sales with no matching PAYMENT row are not selected and
				// keep a null TAX_RATE.
				String goodsSaleSql = "SELECT GOODS_SALE._ID, PAYMENT_DATETIME,  INVOICE_ISSUE_DATE FROM GOODS_SALE, PAYMENT WHERE GOODS_SALE.PAYMENT_ID = PAYMENT._ID";
				Cursor cursor = db.rawQuery(goodsSaleSql, null);

				// Keyed by GOODS_SALE._ID; each value is the date used to pick the historical
				// rate.
				Map<Integer, Date> goodsIdMap = new HashMap<Integer, Date>();
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					int goodsSaleId = cursor.getInt(0);
					// PAYMENT_DATETIME is parsed as a date-time first. If that gives null,
					// INVOICE_ISSUE_DATE is parsed as a date, and a row with neither is only
					// logged and gets no rate.
					Date paymentTstamp = EntityMgrUtil.parseDateTime(cursor.getString(1));
					if ( paymentTstamp == null ) {
						// handling Invoice,,,
						paymentTstamp = EntityMgrUtil.parseDate(cursor.getString(2));
					}
					if ( paymentTstamp != null ) {
						goodsIdMap.put(goodsSaleId, paymentTstamp);
					} else {
						AppLog.logDebugFormatted(TAG,"unexpected migration data %d", goodsSaleId);
					}
					cursor.moveToNext();
				}
				cursor.close();
				// Chosen by the same Preferences flag as above: type "0" when rates are shared,
				// else the goods type "2". The rate is bound as Double.toString, for example
				// "10.0", which the REAL column stores as a number.
				List<TaxRateEntry> goodsUseTx = getTaxRatesByType((Preferences.isSameTaxrateGoodsServiceFlg()? "0" : "2"), db);
				for ( Map.Entry<Integer, Date> entry : goodsIdMap.entrySet() ) {
					String gs = "UPDATE GOODS_SALE SET TAX_RATE = ? WHERE _ID = ?";
					db.execSQL(gs, new String[] {findTaxRateForDate(entry.getValue(), goodsUseTx).toString(), Integer.toString(entry.getKey())});
				}
				AppLog.logDebugFormatted(TAG, "goods sale %d record migrated", goodsIdMap.size());
				
				// Same pattern for services: each booking is joined to its payment and dated the
				// same way.
				String serviceSql = "SELECT BOOKING._ID, PAYMENT_DATETIME,  INVOICE_ISSUE_DATE FROM BOOKING, PAYMENT WHERE BOOKING.PAYMENT_ID = PAYMENT._ID AND PAYMENT_ID IS NOT NULL";
				Cursor cur2 = db.rawQuery(serviceSql, null);

				Map<Integer, Date> bookingIdMap = new HashMap<Integer, Date>();
				cur2.moveToFirst();
				while(!cur2.isAfterLast()) {
					int bookingId = cur2.getInt(0);
					Date paymentTstamp = EntityMgrUtil.parseDateTime(cur2.getString(1));
					if ( paymentTstamp == null ) {
						// handling Invoice,,,
						paymentTstamp = EntityMgrUtil.parseDate(cur2.getString(2));
					}
					if ( paymentTstamp != null ) {
						bookingIdMap.put(bookingId, paymentTstamp);
					} else {
						AppLog.logDebugFormatted(TAG,"unexpected migration data %d", bookingId);
					}
					cur2.moveToNext();
				}
				cur2.close();

				// Service history is type "0" when rates are shared, otherwise type "1".
				List<TaxRateEntry> serviceUseTx = getTaxRatesByType((Preferences.isSameTaxrateGoodsServiceFlg() ? "0" : "1"), db);
				for ( Map.Entry<Integer, Date> entry : bookingIdMap.entrySet()) {
					String bs = "UPDATE BOOKING SET TAX_RATE = ? WHERE _ID = ?";
					db.execSQL(bs, new String[] {findTaxRateForDate(entry.getValue(), serviceUseTx).toString(), Integer.toString(entry.getKey())});
				}
				AppLog.logDebugFormatted(TAG, "service sale %d record migrated", bookingIdMap.size());
			}
			if ( oldVersion < 94 ) {
				AppLog.logDebug(TAG, "old ver < 94");

				// Sales of goods flagged tax-free get TAX_RATE 0, overriding any date-based rate
				// the version 93 step gave them.
				List<Integer> taxFreeGoodsSaleIds = new ArrayList<Integer>();
				String taxFreeIdSql = "SELECT GOODS_SALE._ID FROM GOODS_SALE, GOODS_MASTER WHERE GOODS_MASTER._ID = GOODS_SALE.GOODS_ID AND TAX_FREE_FLG = 1";
				Cursor c = db.rawQuery(taxFreeIdSql, null);
				c.moveToFirst();
				while(!c.isAfterLast()) {
					taxFreeGoodsSaleIds.add((Integer) c.getInt(0));
					c.moveToNext();
				}
				c.close();

				String freeTaxRateSql = "UPDATE GOODS_SALE SET TAX_RATE = 0 WHERE _ID = ?";
				
				for (Integer id : taxFreeGoodsSaleIds) {
					db.execSQL(freeTaxRateSql, new String[] {Integer.toString(id)});
				}
				AppLog.logDebugFormatted(TAG, "taxFree goods sales migrated : %d", taxFreeGoodsSaleIds.size());
				// Loaded after the GOODS_SALE updates and before getSecondaryAccount is read.
				// Goods that have neither a tax-free flag nor a rate id from step 93 get that
				// account's id.
				AppDataCache.loadAccounts();
				String freeTxStr = "UPDATE GOODS_MASTER SET TAX_RATE_ID = ? WHERE TAX_FREE_FLG IS NULL AND TAX_RATE_ID IS NULL";
				db.execSQL(freeTxStr, new String[] {Integer.toString(AppDataCache.getSecondaryAccount().getId())});
			}
			if ( oldVersion < 95 ) {
				AppLog.logDebug(TAG, "old ver < 95. Add Pet_Vaccination");
				execSafely(db, createPetVaccinationTable);
			}
			if ( oldVersion < 96 ) {
				AppLog.logDebug(TAG, "old ver < 96 Refund");
				execSafely(db, "ALTER TABLE BOOKING ADD FEE_REFUND REAL");
				execSafely(db, "ALTER TABLE BOOKING ADD TIP_REFUND REAL");
				execSafely(db, "ALTER TABLE GOODS_SALE ADD SALES_REFUND REAL");
				execSafely(db, "ALTER TABLE GOODS_SALE ADD QUANTITY_REFUND INTEGER");
				execSafely(db, "ALTER TABLE PAYMENT ADD REFUND_DATETIME TEXT");
			}
			if ( oldVersion < 97 ) {
				AppLog.logDebug(TAG, "old ver < 97 Expense -> Price with tax rate");
				execSafely(db, "ALTER TABLE EXPENSE ADD PRICE REAL");
				execSafely(db, "ALTER TABLE EXPENSE ADD TAX_RATE REAL");
				
				// Derives PRICE and a percentage TAX_RATE from NET and GST. Example: NET 100 and
				// GST 10 give PRICE 110 and TAX_RATE 10 (10 * 100 / 100). NET 0 takes the zero
				// branch and gets rate 0 instead of dividing by zero.
				Cursor c = db.rawQuery("SELECT _ID, NET, GST FROM EXPENSE", null);
				c.moveToFirst();
				while(!c.isAfterLast()) {
					int id = c.getInt(0);
					double net = c.getDouble(1);
					double gst = c.getDouble(2);
					double price = Double.valueOf(net + gst);
					double rate = net == 0 ? 0d : gst * 100/net;
					
					// Bound as Object values, so PRICE, TAX_RATE and _ID keep their numeric types.
					db.execSQL("UPDATE EXPENSE SET PRICE = ?, TAX_RATE = ? WHERE _ID = ? ", new Object[] {price, rate, id});
					
					c.moveToNext();
				}
				c.close();
			}
			if ( oldVersion < 98 ) {
				AppLog.logDebug(TAG, "old ver < 98 LOYALTY_POINT");
				// Existing CUSTOMER and GOODS_MASTER rows get NULL in the new point columns, since
				// the ALTER statements give no default.
				execSafely(db, createLoyaltyRewardTable);
				
				execSafely(db, "ALTER TABLE GOODS_MASTER ADD LOYALTY_POINT INTEGER");
				
				execSafely(db, "ALTER TABLE CUSTOMER ADD CURRENT_POINT INTEGER");
				execSafely(db, "ALTER TABLE CUSTOMER ADD LIFETIME_POINT INTEGER");
				execSafely(db, "ALTER TABLE CUSTOMER ADD LAST_POINT_ACQUIRE_DATE TEXT");
				
			}
		} else { 
			// restore old database --> old ver < 68
			String[] tableList = {"CUSTOMER", "BOOKING","CATALOG_PHOTO","STYLIST","GOODS_MASTER","GOODS_SALE","EXPENSE",
					"PAYMENT","EXPENSE_CATEGORY","LICENSE","SERVICE_MENU","SERVICE_MENU_MASTER","TAX_RATE",
					"RECEIPT", "PAYMENT_METHOD", "PET", "SERVICED_PET", "GOODS_CATEGORY", "HAIR_COLOR",
					"GIFT_VOUCHER_MASTER", "GIFT_VOUCHER", "GIFT_VOUCHER_REDEEM"};
			
			// All renames, the recreation and the copies share one transaction. The per-table
			// catch blocks stop one bad table from halting the rest, but an exception outside
			// them, such as from onCreate, rolls everything back. A table missing from the old
			// file fails its rename and is only logged.
			db.beginTransaction();
			try {
				for ( int i = 0; i < tableList.length; i++) {
					String tableName = tableList[i];
					try {
						AppLog.logDebug(TAG,"backup old table " + tableName);
						db.execSQL("ALTER TABLE " + tableName + " RENAME TO temp_" + tableName);
					} catch (Exception e) {
						AppLog.logWarning(TAG, tableName + "\n" + e.getMessage());
					}
				}
				AppLog.logDebug(TAG, "create new tables");
				// Creates every current table, including ones not in tableList; those start empty
				// because nothing is copied into them.
				onCreate(db);
				
				for ( int i = 0; i < tableList.length; i++) {
				 	String tableName = tableList[i];
				 	try {
	                	// retainAll keeps, in the old table's order, only the old columns the new
	                	// table also has; new columns stay NULL. Example: old (_ID, NAME, X) and
	                	// new (_ID, NAME, PHONE) copy _ID and NAME.
	                	List<String> temp = getColumnNames(db, "temp_" + tableName);
	                	temp.retainAll(getColumnNames(db, tableName));
	                	
	                	AppLog.logDebug(TAG,"copying old table data to new table : " + tableName);
	                	String cols = join(temp, ",");
	                	
	                	// moving data. Using strings w/o parameters
	                	db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", tableName, cols, cols, tableName));
	                	// temp_XX has served its purpose.
	                	db.execSQL("DROP TABLE temp_" + tableName);
		            } catch (Exception e) {
		                 AppLog.logWarning(TAG, tableName + "\n" + e.getMessage());
		            }
				}
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
	        // below are old ver < 68 TAX data
	        Cursor c = db.rawQuery("SELECT TAX_RATE, END_DATE from TAX_RATE where TAX_TYPE IS NULL", null);
	        AppLog.logDebug(TAG, "null type count :" + c.getCount());
	        // Each untyped legacy row is inserted three times with its rate and END_DATE, as types
	        // "0", "1" and "2". The untyped originals are deleted after the loop, and
	        // getTaxRatesByType reads the typed copies later.
	        c.moveToFirst();
	        while (!c.isAfterLast()) {
	        	String taxRate = c.getString(c.getColumnIndex("TAX_RATE"));
	        	String endDate = c.getString(c.getColumnIndex("END_DATE"));
	        	
	        	AppLog.logDebug(TAG, "rate : " + taxRate + " endDate : " + endDate);
	        
	        	db.execSQL("INSERT INTO TAX_RATE(TAX_RATE,END_DATE, TAX_TYPE, UPDATE_TSTAMP,REGISTER_TSTAMP) VALUES (?,?,?, datetime('now', 'localtime'), datetime('now', 'localtime'))" ,
	        			new String[]{taxRate, endDate, "0"} );
	        	db.execSQL("INSERT INTO TAX_RATE(TAX_RATE,END_DATE, TAX_TYPE, UPDATE_TSTAMP,REGISTER_TSTAMP) VALUES (?,?,?, datetime('now', 'localtime'), datetime('now', 'localtime'))" ,
	        			new String[]{taxRate, endDate, "1"} );
	        	db.execSQL("INSERT INTO TAX_RATE(TAX_RATE,END_DATE, TAX_TYPE, UPDATE_TSTAMP,REGISTER_TSTAMP) VALUES (?,?,?, datetime('now', 'localtime'), datetime('now', 'localtime'))" ,
	        			new String[]{taxRate, endDate, "2"} );
	
	        	c.moveToNext();
	        }
	        c.close();
	        db.execSQL("DELETE from TAX_RATE where TAX_TYPE IS NULL");
	        
	        // Only for files at version 60 or below: each payment takes the largest CUSTOMER_ID
	        // among its bookings. The pairs are collected first and then written with one UPDATE
	        // per payment, and any exception is printed without stopping the rest of the upgrade.
	        if ( oldVersion <= 60 ) {
	        	// copy each payment's customer id from its bookings
	        	try {
		        	Cursor d = db.rawQuery("select max(customer_id),  payment_id from booking where payment_id is not null group by payment_id", null);
	
		        	List<Integer[]> paymentData = new ArrayList<Integer[]>();
		        	
		        	while (d.moveToNext()) {
		        		paymentData.add(new Integer [] {d.getInt(0), d.getInt(1)});
		        		        		
		        		AppLog.logDebug(TAG,"found cust_id " + d.getInt(0) + " pay id : " + d.getInt(1));
		        	}
		        	
		        	d.close();
		        	
		        	for ( Integer[] p : paymentData ) {
		        		// p is {customer id, payment id}, matching the two placeholders in order.
		        		db.execSQL("update payment set customer_id = ? where _id = ?", p);
		        	}
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
	        }
		} 
	}
	
	/**
	 * Catches only SQLiteException and logs it at debug level. The upgrade steps rely on this when
	 * they re-add existing columns or tables, and any other SQL error in those statements is
	 * likewise only logged.
	 */
	private static void execSafely(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		}catch(SQLiteException e) {
			AppLog.logDebug(TAG, e.getMessage());
		}
	}

	/**
	 * Reads the names from a query limited to one row, which still reports columns for an empty
	 * table. A missing table makes rawQuery throw, and the rebuild's per-table catch handles that.
	 * The result is a mutable ArrayList, so callers can call retainAll on it.
	 */
	private static List<String> getColumnNames(SQLiteDatabase db, String tableName) {
		List<String> ar = null;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
			if (c != null) {
				ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return ar;
	}
	
	/**
	 * Expects the newest-first list from getTaxRatesByType. Walking from index 1, it returns the
	 * rate just newer than the first entry whose end day lies before the date, or the oldest rate
	 * if none does. Example with [10, 8 ending on E2, 5 ending on an earlier E1]: a date after E2
	 * gives 10, a date between the two gives 8, and a date on or before E1 gives 5.
	 */
	private static Double findTaxRateForDate(Date date, List<TaxRateEntry> list) {
		Date d = date;
		if ( d == null ) {
			// A null date is treated as the current time.
			d = new GregorianCalendar().getTime();
		}
		
		// With a single entry, whether a current rate or one ended rate, that rate is used for
		// every date.
		if ( list.size() == 1 ) { // case current > normally means using this tax
			return list.get(0).getTaxRate();
		}
		
		for ( int i = 1; i < list.size(); i++) {
			// an end date covers the whole day
			Date end = new Date(list.get(i).getEndDate().getTime() + 86399999L);
			if (d.after(end)) {
				// parm > newer.endDate -> use older's rate
				return list.get(i - 1).getTaxRate();
			}
		}
		return list.get(list.size() - 1).getTaxRate();
	}
	
    /**
     * Maps one TAX_RATE row by column name, so the cursor must return the six columns in
     * selectTaxRateSql. Numeric columns are read as strings and parsed by the CommonUtil and
     * EntityMgrUtil helpers.
     */
    private static TaxRateEntry readTaxRateEntry(Cursor cursor) {
    	TaxRateEntry entry = new TaxRateEntry();

        entry.setId(CommonUtil.parseInteger(cursor.getString(cursor.getColumnIndex("_ID"))));
        entry.setTaxRate(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("TAX_RATE"))));
        entry.setEndDate(EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex("END_DATE"))));
        entry.setTaxType(cursor.getString(cursor.getColumnIndex("TAX_TYPE")));      
        entry.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
        entry.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
        return entry;
    }
    
    /**
     * Holds one legacy TAX_RATE row for the migration lookups only. taxType is set but has no
     * getter, so nothing here reads it back.
     */
    private static class TaxRateEntry extends BaseEntity {
    	private static final long serialVersionUID = -1554330805657507235L;
    	
    	private Date endDate;
		private String taxType;
		private Double taxRate;
		
		public Date getEndDate() {
			return endDate;
		}
		public void setEndDate(Date endDate) {
			this.endDate = endDate;
		}
		public void setTaxType(String taxType) {
			this.taxType = taxType;
		}
		public Double getTaxRate() {
			return taxRate;
		}
		public void setTaxRate(Double taxRate) {
			this.taxRate = taxRate;
		}
		
    }

	/**
	 * Returns the schema version this helper opens with, the number SQLiteOpenHelper compares
	 * against a file's stored version.
	 */
	public static int getDatabaseVersion() {
		return DATA_BASE_VERSION;
	}
}
