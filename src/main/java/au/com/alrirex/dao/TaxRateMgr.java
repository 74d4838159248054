/*
 * Stores tax rates in the TAX_RATE_2 table as TaxRate objects. register and update clear a default
 * flag on every row before writing a rate that holds that flag. After each write,
 * normalizeDefaults gives a flag to the active rate with the lowest view order whenever no active
 * rate holds it. reorder, delete, register and update all end by calling
 * AppDataCache.loadAccounts, so cached data is refreshed after every change.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.TaxRate;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class TaxRateMgr extends BaseMgr {

	/**
	 * Every statement in this class is built from this table name.
	 */
	private static String table = "TAX_RATE_2";
	public static String selectQuery = "SELECT _ID, NAME,VIEW_ORDER,RATE, SERVICE_DEFAULT_FLG, GOODS_DEFAULT_FLG, UPDATE_TSTAMP, REGISTER_TSTAMP,DELETE_TSTAMP FROM TAX_RATE_2";

	/**
	 * Columns are found by name, so the cursor must carry every column of selectQuery. _ID and
	 * VIEW_ORDER are read as strings and passed to FormatUtil.parseInteger.
	 */
	public static TaxRate fromCursor(Cursor cursor) {
		TaxRate taxRate = new TaxRate();
		taxRate.setId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("_ID"))));
		taxRate.setName(cursor.getString(cursor.getColumnIndex("NAME")));
		taxRate.setViewOrder(FormatUtil.parseInteger(cursor.getString(cursor
				.getColumnIndex("VIEW_ORDER"))));
		taxRate.setRate(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor
				.getColumnIndex("RATE"))));
		taxRate.setServiceDefaultFlg(EntityMgrUtil.hasValue(cursor.getString(cursor
				.getColumnIndex("SERVICE_DEFAULT_FLG"))));
		taxRate.setGoodsDefaultFlg(EntityMgrUtil.hasValue(cursor.getString(cursor
				.getColumnIndex("GOODS_DEFAULT_FLG"))));
		taxRate.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor
				.getColumnIndex("REGISTER_TSTAMP"))));
		taxRate.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor
				.getColumnIndex("UPDATE_TSTAMP"))));
		taxRate.setDeleteTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor
				.getColumnIndex("DELETE_TSTAMP"))));
		return taxRate;
	}

	/**
	 * The move itself is done by EntityMgrUtil.updateViewOrder, and the cache is reloaded
	 * afterwards.
	 */
	public static void reorder(TaxRate item, TaxRate target) {
		EntityMgrUtil.updateViewOrder(item, target, table, db);
		AppDataCache.loadAccounts();
	}

	/**
	 * true picks the service flag and false the goods flag. The reset applies to every row,
	 * deleted ones included.
	 */
	private static void clearDefaultFlag(boolean serviceOrGoods) {
		String column = serviceOrGoods ? "SERVICE_DEFAULT_FLG" : "GOODS_DEFAULT_FLG";
		String sql = "UPDATE " + table + " SET " + column + " = 0";
		db.execSQL(sql);
	}

	/**
	 * Normalizing afterwards hands a default on to another active rate when the deleted row held
	 * one.
	 */
	public static void delete(Integer id) {
		EntityMgrUtil.deleteById(id, table, db);
		normalizeDefaults();
		AppDataCache.loadAccounts();
	}

	/**
	 * Flags are cleared before the insert, so the new row ends up the only one carrying the
	 * defaults it asks for. The view order from getNextViewOrder replaces any value already set.
	 * getRate must be non-null. The new id from getLastSequence is written back into taxRate.
	 */
	public static int register(TaxRate taxRate) {
		if (taxRate.isServiceDefault())
			clearDefaultFlag(true);
		if (taxRate.isGoodsDefault())
			clearDefaultFlag(false);
		taxRate.setViewOrder(EntityMgrUtil.getNextViewOrder(table, db, "TaxRateMgr"));
		String sql = "INSERT INTO " + table
				+ "(NAME, VIEW_ORDER, RATE, SERVICE_DEFAULT_FLG, GOODS_DEFAULT_FLG, UPDATE_TSTAMP,"
				+ "REGISTER_TSTAMP, DELETE_TSTAMP) VALUES (?,?,?,?,?, " + "datetime('now', 'localtime')"
				+ ", " + "datetime('now', 'localtime')" + ", ?)";

		// Values bind to the placeholders in this order: name, view order, rate, service flag,
		// goods flag, delete timestamp.
		String[] values = new String[] { taxRate.getName(),
				Integer.toString(taxRate.getViewOrder().intValue()), taxRate.getRate().toString(),
				EntityMgrUtil.booleanToFlag(taxRate.isServiceDefault()),
				EntityMgrUtil.booleanToFlag(taxRate.isGoodsDefault()),
				EntityMgrUtil.formatTstamp(taxRate.getDeleteTstamp()) };

		db.execSQL(sql, values);

		taxRate.setId(EntityMgrUtil.getLastSequence(table, db, "TaxRateMgr"));
		AppLog.logDebug("TaxRateMgr", "tax rate registered : " + taxRate.getName());
		normalizeDefaults();
		AppDataCache.loadAccounts();
		return taxRate.getId();
	}

	/**
	 * With activeFlag true, soft-deleted rates are left out. Results are sorted by ascending view
	 * order.
	 */
	public static List<TaxRate> findAll(boolean activeFlag) {
		String query = selectQuery;
		query += activeFlag ? " WHERE DELETE_TSTAMP IS NULL " : "";
		query += " order by VIEW_ORDER asc";
		AppLog.logDebug("TaxRateMgr", query);
		Cursor cursor = db.rawQuery(query, null);

		List<TaxRate> taxRateList = new ArrayList<TaxRate>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TaxRate taxRate = fromCursor(cursor);
			taxRateList.add(taxRate);
			cursor.moveToNext();
		}
		cursor.close();
		return taxRateList;
	}

	// makes sure each default flag is set on at least one rate
	private static void normalizeDefaults() {
		// Each flag is checked on its own. If no active row holds it, the row at the smallest
		// active view order gets it. With active orders 2, 5 and 9 and no service default, the row
		// at 2 gets it. With no active rows, MIN is NULL and nothing changes.
		for (String defaultFlag : new String[] { "SERVICE_DEFAULT_FLG", "GOODS_DEFAULT_FLG" }) {
			String sql = "SELECT COUNT(*) FROM " + table + " WHERE " + defaultFlag + " = 1 AND DELETE_TSTAMP IS NULL";
			Cursor cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			if (cursor.getInt(0) < 1) {
				sql = "UPDATE " + table + " SET " + defaultFlag + " = 1" + " WHERE VIEW_ORDER = " + "(" + "SELECT MIN(VIEW_ORDER) FROM "
						+ table + " WHERE DELETE_TSTAMP IS NULL" + ")";
				db.execSQL(sql);
			}
			cursor.close();
		}
	}

	/**
	 * Clearing the flags first keeps a default on only this row. DELETE_TSTAMP is also written
	 * from the object, so this method both edits and soft-deletes a rate. Running
	 * normalizeDefaults afterwards reassigns a default that this rate dropped or lost by deletion.
	 * getViewOrder, getRate and getId must be non-null.
	 */
	public static void update(TaxRate taxRate) {
		if (taxRate.isServiceDefault())
			clearDefaultFlag(true);
		if (taxRate.isGoodsDefault())
			clearDefaultFlag(false);
		String sql = "UPDATE " + table
				+ " set NAME = ?, VIEW_ORDER = ?, RATE = ?, SERVICE_DEFAULT_FLG = ?,"
				+ " GOODS_DEFAULT_FLG = ?, UPDATE_TSTAMP = " + "datetime('now', 'localtime')"
				+ ", DELETE_TSTAMP = ? WHERE _ID = ?";
		String[] values = new String[] { taxRate.getName(),
				Integer.toString(taxRate.getViewOrder().intValue()), taxRate.getRate().toString(),
				EntityMgrUtil.booleanToFlag(taxRate.isServiceDefault()),
				EntityMgrUtil.booleanToFlag(taxRate.isGoodsDefault()),
				EntityMgrUtil.formatTstamp(taxRate.getDeleteTstamp()), taxRate.getId().toString() };
		db.execSQL(sql, values);
		normalizeDefaults();
		AppDataCache.loadAccounts();
		AppLog.logDebug("TaxRateMgr", "tax rate updated : " + taxRate.getName());
	}

}
