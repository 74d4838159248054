/*
 * Reads and writes goods rows in the SQLite GOODS_MASTER table through the static db handle,
 * joining each row to its category and tax rate. Every query starts from the SELECT text, and
 * fromCursor turns each result row into a Goods that also carries a GoodsCategory and a TaxRate
 * built from the joined columns. insert asks EntityMgrUtil for the next view order before writing
 * and reads the new id back afterwards. Marking goods deleted goes through update via
 * DELETE_TSTAMP, while delete removes the row.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.Goods;
import au.com.alrirex.model.GoodsCategory;
import au.com.alrirex.model.TaxRate;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class GoodsMasterMgr extends BaseMgr{
	private static final String TAG = "GoodsMasterMgr";

	/**
	 * Goods and category both have VIEW_ORDER, and goods and tax rate both have NAME, so those
	 * columns are aliased for fromCursor to tell apart. The category join is a left outer join, so
	 * goods without a matching category still appear; the tax rate join sits in the WHERE clause,
	 * so goods whose TAX_RATE_ID has no TAX_RATE_2 row never appear. Because the text ends inside
	 * a WHERE clause, callers narrow it by appending " AND ...".
	 */
	private static final String SELECT = " select  GOODS_MASTER._ID, GOODS_MASTER.VIEW_ORDER AS GOODS_VIEW_ORDER, BARCODE, GOODS_MASTER.NAME, PRICE, " +
			"TAX_RATE_ID,TAX_RATE_2.NAME AS TAX_RATE_NAME,TAX_RATE_2.RATE AS TAX_RATE, STOCK, REPLENISH_POINT, COMMISSION_RATE, MEMO, PHOTO_FILE, CATEGORY_ID, " +
			"CATEGORY_NAME, GOODS_CATEGORY.VIEW_ORDER AS CATEGORY_VIEW_ORDER, LOYALTY_POINT, " +
			" GOODS_MASTER.UPDATE_TSTAMP, GOODS_MASTER.REGISTER_TSTAMP, GOODS_MASTER.DELETE_TSTAMP " +
			" FROM GOODS_MASTER left outer join GOODS_CATEGORY " +
			" on GOODS_MASTER.CATEGORY_id = GOODS_CATEGORY._ID,TAX_RATE_2 WHERE TAX_RATE_ID = TAX_RATE_2._ID ";

	/**
	 * Reads only the current row and never moves the cursor. Columns are looked up by name, so the
	 * aliases in SELECT must keep matching these strings; most numeric columns are read as strings
	 * and converted by the helper parsers.
	 */
	private static Goods fromCursor(Cursor c){
		Goods goods = new Goods();
		goods.setId(c.getInt(c.getColumnIndex("_ID")));
		goods.setViewOrder(FormatUtil.parseInteger(c.getString(c.getColumnIndex("GOODS_VIEW_ORDER"))));
		goods.setBarcode(c.getString(c.getColumnIndex("BARCODE")));
		goods.setName(c.getString(c.getColumnIndex("NAME")));
		goods.setPrice(EntityMgrUtil.parseDoubleOrNull(c.getString(c.getColumnIndex("PRICE"))));
    	goods.setTaxRateId(c.getInt(c.getColumnIndex("TAX_RATE_ID")));
    	goods.setCommissionRate(EntityMgrUtil.parseDoubleOrNull(c.getString(c.getColumnIndex("COMMISSION_RATE"))));
		goods.setStock(FormatUtil.parseInteger(c.getString(c.getColumnIndex("STOCK"))));
		goods.setReplenishPoint(FormatUtil.parseInteger(c.getString(c.getColumnIndex("REPLENISH_POINT"))));
		goods.setMemo(c.getString(c.getColumnIndex("MEMO")));
		String categoryId = c.getString(c.getColumnIndex("CATEGORY_ID"));
		goods.setPhotoFile(c.getString(c.getColumnIndex("PHOTO_FILE")));
		goods.setCategoryId(FormatUtil.parseInteger(categoryId));
		goods.setLoyaltyPoint(FormatUtil.parseInteger(c.getString(c.getColumnIndex("LOYALTY_POINT"))));
		goods.setRegisterTstamp(EntityMgrUtil.parseTstamp(c.getString(c.getColumnIndex("REGISTER_TSTAMP"))));
		goods.setUpdateTstamp(EntityMgrUtil.parseTstamp(c.getString(c.getColumnIndex("UPDATE_TSTAMP"))));
		goods.setDeleteTstamp(EntityMgrUtil.parseTstamp(c.getString(c.getColumnIndex("DELETE_TSTAMP"))));

		// Built even when the left join found no category; its fields then come from the null
		// category columns.
		GoodsCategory goodsCategory = new GoodsCategory();
		goodsCategory.setId(goods.getCategoryId());
		goodsCategory.setCategoryName(c.getString(c.getColumnIndex("CATEGORY_NAME")));
		goodsCategory.setViewOrder(FormatUtil.parseInteger(c.getString(c.getColumnIndex("CATEGORY_VIEW_ORDER"))));
		goods.setCategory(goodsCategory);
		
		TaxRate taxRate = new TaxRate();
		taxRate.setId(goods.getTaxRateId());
		taxRate.setName(c.getString(c.getColumnIndex("TAX_RATE_NAME")));
		taxRate.setRate(c.getDouble(c.getColumnIndex("TAX_RATE")));
		goods.setTaxRate(taxRate);
		
		return goods;
		
	}
	
	/**
	 * Delegates entirely to EntityMgrUtil.updateViewOrder for the GOODS_MASTER table.
	 */
	public static void copy(Goods before, Goods after) {
		EntityMgrUtil.updateViewOrder(before, after, "GOODS_MASTER", db);
	}
	
	/**
	 * Removes the row outright, so unlike a DELETE_TSTAMP set through update, even listAll no
	 * longer returns it. A null id becomes "_id = null", which matches no row.
	 */
	public static void delete(Integer id){
		String sql = "delete from GOODS_MASTER where _id = "+ id;
		db.execSQL(sql);
		AppLog.logDebug(TAG, "deleted : " + id);
	}

	public static void insert(Goods goods) {
		AppLog.logDebug(TAG, "insert : " + FormatUtil.integerToString(goods.getCategoryId()));

		// Must run before sqlArgs is built, since the first argument reads this value; any view
		// order the caller set is replaced.
		goods.setViewOrder(EntityMgrUtil.getNextViewOrder("GOODS_MASTER" , db, TAG));

		// Entries must stay in the same order as the twelve placeholders and column names below.
		// DELETE_TSTAMP is not written, and SQLite fills both timestamps with local time.
		String[] sqlArgs = new String[] {
				Integer.toString(goods.getViewOrder()), // view order
				goods.getBarcode(),
				goods.getName(),
				FormatUtil.doubleToString(goods.getPrice()),
				Integer.toString(goods.getTaxRateId()),
				FormatUtil.integerToString(goods.getStock()),
				FormatUtil.integerToString(goods.getReplenishPoint()),
				FormatUtil.doubleToString(goods.getCommissionRate()), // commission rate
				goods.getMemo(),
				FormatUtil.integerToString(goods.getCategoryId()), // category id
				FormatUtil.integerToString(goods.getLoyaltyPoint()), // loyalty point
				goods.getPhotoFile() // photo file
		};

		db.execSQL("INSERT INTO GOODS_MASTER"
				+ "  (  "
				+ "VIEW_ORDER"
				+ ",  "
				+ "BARCODE"
				+ ", "
				+ "NAME"
				+ ", "
				+ "PRICE"
				+ ", "
				+ "TAX_RATE_ID"
				+ ", "
				+ "STOCK"
				+ ", "
				+ "REPLENISH_POINT"
				+ ", "
				+ "COMMISSION_RATE"
				+ ", "
				+ "MEMO"
				+ ", "
				+ "CATEGORY_ID"
				+ ","
				+ "LOYALTY_POINT"
				+ ", "
				+ "PHOTO_FILE"
				+  ", "
				+ "\tUPDATE_TSTAMP"
				+ ", "
				+ "\tREGISTER_TSTAMP"
				+ " ) " 
				+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,?, " 
				+ "datetime('now', 'localtime'), "
				+ "datetime('now', 'localtime'))",
				sqlArgs
				);
		// Reads the generated id back so the caller's object can be used with update or findById;
		// it has to follow the insert on the same db.
		goods.setId(EntityMgrUtil.getLastSequence("GOODS_MASTER", db, TAG));
	}

	// goods that are not deleted
	public static List<Goods> list() {
		// Sorts by category view order first, then goods view order. SQLite puts NULLs first in
		// ascending order, so goods without a category lead the list.
		String sql = SELECT + " AND GOODS_MASTER.delete_tstamp is null order by GOODS_CATEGORY.VIEW_ORDER, GOODS_MASTER.VIEW_ORDER asc";
		AppLog.logDebug(TAG, sql);

		Cursor cursor = db.rawQuery(sql, null);
		List<Goods> gmList = new ArrayList<Goods>();
		// On an empty result isAfterLast is already true, so the loop is skipped and an empty list
		// is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			gmList.add(fromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return gmList;
	}
	
	// all goods, deleted ones included
	public static List<Goods> listAll() {
		// No DELETE_TSTAMP filter here, so goods marked deleted are included.
		String sql = SELECT + " order by GOODS_CATEGORY.VIEW_ORDER, GOODS_MASTER.VIEW_ORDER asc";
		AppLog.logDebug(TAG, sql);

		Cursor cursor = db.rawQuery(sql, null);
		List<Goods> gmList = new ArrayList<Goods>();
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			gmList.add(fromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return gmList;
	}

	public static Goods findByBarcode(String barcode) {
		// Returns null without querying when the barcode is empty.
		if(FormatUtil.isEmpty(barcode)) return null;
		String selectionArgs = "BARCODE = ? ";

		Cursor cursor = EntityMgrUtil.queryWithArg(SELECT + " AND " + selectionArgs, barcode, db, TAG);
		try{
			// No ORDER BY and no delete filter, so if several rows share the barcode, whichever
			// SQLite returns first wins, deleted or not.
			if(cursor.moveToFirst()){
				return fromCursor(cursor);
			}else{
				return null;
			}
		}finally{
			cursor.close();
		}
	}

	public static List<Goods> listByCategory(Integer categoryId) {
		String selectionArgs = "CATEGORY_ID = ? ";
		// A null categoryId throws NullPointerException here. Deleted goods are included and rows
		// come back in no set order.
		Cursor cursor = EntityMgrUtil.queryWithArg(SELECT + " AND " + selectionArgs, categoryId.toString(), db, TAG);

		List<Goods> list  = new ArrayList<Goods>();
		try{
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				list.add(fromCursor(cursor));
				cursor.moveToNext();
			}
		}finally{
			cursor.close();
		}
		AppLog.logDebug(TAG, "GoodsMaster List : " + list.size());
		return list;
	}

	public static Goods findById(Integer id) {
		String selectionArgs = "GOODS_MASTER._ID = ? ";
		// A null id throws NullPointerException; goods marked deleted can still be returned.
		Cursor cursor = EntityMgrUtil.queryWithArg(SELECT + " AND " + selectionArgs, id.toString(), db, TAG);
		try{
			if(cursor.moveToFirst()){
				return fromCursor(cursor);
			}else{
				return null;
			}
		}finally{
			cursor.close();
		}
	}

	public static List<Goods> listByTaxRate(Integer taxRateId) {
		String sql = SELECT + " AND TAX_RATE_ID = ?" +
					" order by GOODS_CATEGORY.VIEW_ORDER, GOODS_MASTER.VIEW_ORDER asc";
		AppLog.logDebug(TAG, sql);

		// Unlike list, this keeps goods marked deleted.
		Cursor cursor = EntityMgrUtil.queryById(sql, taxRateId, db, TAG);
		List<Goods> list = new ArrayList<Goods>();
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			list.add(fromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Keeps only undeleted goods with a positive loyalty point, ordered by that point alone rather
	 * than by category.
	 */
	public static List<Goods> listWithLoyaltyPoints() {
		String sql = SELECT 
				+ " AND LOYALTY_POINT IS NOT NULL AND LOYALTY_POINT > 0 AND GOODS_MASTER.DELETE_TSTAMP IS NULL"
				+ " ORDER BY LOYALTY_POINT ASC";
		AppLog.logDebug(TAG, sql);

		Cursor cursor = db.rawQuery(sql, null);
		List<Goods> gmList = new ArrayList<Goods>();
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			gmList.add(fromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return gmList;
		
	}
	
	/**
	 * Every listed column is overwritten from the object, so a caller changing one field should
	 * start from a fully loaded Goods such as one from findById. Setting DELETE_TSTAMP hides the
	 * goods from list and listWithLoyaltyPoints; clearing it brings them back. REGISTER_TSTAMP is
	 * never touched, and a null id throws NullPointerException when the arguments are built.
	 */
	public static void update(Goods goods) {
		db.execSQL("UPDATE GOODS_MASTER"
				+ " SET  "
				+ "VIEW_ORDER = ?,  " // view order
				+ "BARCODE = ?, " // barcode
				+ "NAME = ?, " // name
				+ "PRICE = ?, " // price
				+ "TAX_RATE_ID = ?, " // tax id
				+ "STOCK = ?, " // stock
				+ "REPLENISH_POINT = ?, "
				+ "COMMISSION_RATE = ?, " // commission rate
				+ "MEMO = ?, "
				+ "CATEGORY_ID = ?," // category id
				+ "LOYALTY_POINT = ?,  "
				+ "PHOTO_FILE = ?, \t" // photo file
				+ "UPDATE_TSTAMP = datetime('now', 'localtime'),  \t"
				+ "DELETE_TSTAMP = ? \t"
				+ "WHERE _ID = ? ",
				new String[] {
						FormatUtil.integerToString(goods.getViewOrder()),
						goods.getBarcode(),
						goods.getName(),
						FormatUtil.doubleToString(goods.getPrice()),
						Integer.toString(goods.getTaxRateId()),
						FormatUtil.integerToString(goods.getStock()),
						FormatUtil.integerToString(goods.getReplenishPoint()),
						FormatUtil.doubleToString(goods.getCommissionRate()),
						goods.getMemo(),
						FormatUtil.integerToString(goods.getCategoryId()),
						FormatUtil.integerToString(goods.getLoyaltyPoint()),
						goods.getPhotoFile(),
						EntityMgrUtil.formatTstamp(goods.getDeleteTstamp()),
						goods.getId().toString()
						}
				);
	}
}
