/*
 * Reads and writes sale lines in the GOODS_SALE table through the shared db handle from BaseMgr,
 * and builds date-range sales reports from them. Most lookups append their own filter to one
 * three-table join of sale, goods and payment rows, so a sale only comes back when its goods and
 * payment rows both exist. Each returned row is turned by toSale into a SaleItem2 with an attached
 * Goods. The report methods instead build lightweight result objects that carry only the summed
 * fields.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.activity.stats.SalesRankingFragment;
import au.com.alrirex.activity.stats.SalesRankingFragment.SalesRankingItem;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.SaleItem2;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.PriceCalculator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsSaleMgr extends BaseMgr{

	// select item detail + item master data
	private static final String selectGoodsSale = 
		" select "
		+ " GOODS_SALE._ID, GOODS_ID, QUANTITY, "
		+ " QUANTITY_REFUND, "
		+ " SALES, SALES_REFUND, TAX_RATE, DISCOUNT, PAYMENT_ID, "
		+ " PRICE, BARCODE, NAME, STOCK, "
		+ " PAYMENT_DATETIME, PAYMENT_TYPE_CODE, GOODS_SALE.UPDATE_TSTAMP, GOODS_SALE.REGISTER_TSTAMP "
		+ " FROM GOODS_SALE, GOODS_MASTER, PAYMENT "
		+ " WHERE GOODS_SALE.GOODS_ID = GOODS_MASTER._ID "
		+ " AND GOODS_SALE.PAYMENT_ID = PAYMENT._ID ";

	/**
	 * Maps the current cursor row and does not move the cursor, so callers own iteration and
	 * closing. "_ID" resolves to GOODS_SALE._ID because the select names that table's id.
	 * SALES_REFUND is held in subtotal and QUANTITY_REFUND in staffId, matching how insertSale and
	 * updateSale write them back, so a record round-trips unchanged.
	 */
	private static SaleItem2 toSale(Cursor cursor){
		SaleItem2 item = new SaleItem2();
		
		item.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
		item.setSales(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("SALES"))));
		item.setSubtotal(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("SALES_REFUND"))));
		item.setTaxRate(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("TAX_RATE"))));
		item.setDiscount(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("DISCOUNT"))));
		item.setPaymentId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("PAYMENT_ID"))));
		item.setGoodsId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("GOODS_ID"))));
		item.setSaleDate(EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex("PAYMENT_DATETIME"))));
		item.setQuantity(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("QUANTITY"))));
		item.setStaffId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("QUANTITY_REFUND"))));
		item.setPaymentTypeCode(cursor.getString(cursor.getColumnIndex("PAYMENT_TYPE_CODE")));
		item.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
		item.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
		
		// set masterdata
		Goods good = new Goods();
		// The Goods id is copied from the sale's GOODS_ID rather than read from GOODS_MASTER._ID,
		// which the join makes equal.
		good.setId(item.getGoodsId());
		good.setPrice(cursor.getDouble(cursor.getColumnIndex("PRICE")));
		good.setName(cursor.getString(cursor.getColumnIndex("NAME")));
		good.setBarcode(cursor.getString(cursor.getColumnIndex("BARCODE")));
		good.setStock(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("STOCK"))));
		item.setGoods(good);
		
		return item;
	}
	
	/**
	 * Hard delete by primary key. A missing id deletes nothing and raises no error.
	 */
	public static void deleteSale(Integer id){
		db.execSQL("delete from GOODS_SALE where _id = ? ", new Integer[]{id});
		AppLog.logDebug("GoodsSaleMgr", "deleted : " + id);
	}
	
	/**
	 * Passing null for _ID lets SQLite assign the next rowid, and both timestamps come from SQLite
	 * local time rather than the item. The generated id is not written back to item. goodsId must
	 * be non-null because toString is called on it directly.
	 */
	public static void insertSale(SaleItem2 item){
		db.execSQL("INSERT INTO GOODS_SALE " +
				" (  _ID, GOODS_ID, QUANTITY, QUANTITY_REFUND,"
				+ " SALES, SALES_REFUND, TAX_RATE, DISCOUNT, PAYMENT_ID, "
				+ "	UPDATE_TSTAMP, "
				+ "	REGISTER_TSTAMP ) " +
				" VALUES (null,?,?,?,?,?,?,?,?, datetime('now', 'localtime'), datetime('now', 'localtime'))", 
				new String[]{item.getGoodsId().toString(), FormatUtil.integerToString(item.getQuantity()), FormatUtil.integerToString(item.getStaffId()),	
				FormatUtil.doubleToString(item.getSales()), FormatUtil.doubleToString(item.getSubtotal()), 
				FormatUtil.doubleToString(item.getTaxRate()), FormatUtil.doubleToString(item.getDiscount()),
				FormatUtil.integerToString(item.getPaymentId())
			});
		
		AppLog.logDebug("GoodsSaleMgr", "GoodsSale created : " + item.getGoodsId() + " : " + item.getSales());		
	}

	/**
	 * Lists every sale line on any payment for the customer, newest payment first. A customer with
	 * no sales yields an empty list.
	 */
	public static List<SaleItem2> listByCustomerId(Integer id){
		Cursor cursor = EntityMgrUtil.queryWithArg(selectGoodsSale + " AND PAYMENT.CUSTOMER_ID = ? order by PAYMENT_DATETIME desc ", id.toString(), db, "GoodsSaleMgr");
		
		List<SaleItem2> actual = new ArrayList<SaleItem2>();
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			SaleItem2 bs = toSale(cursor);
			actual.add(bs);
		}
		cursor.close();
		return actual;	
	}
	
	/**
	 * Lists sale lines for one goods item. The result has no ORDER BY, so row order is whatever
	 * SQLite returns.
	 */
	public static List<SaleItem2> listByGoodsId(Integer goodsId){
		Cursor cursor = EntityMgrUtil.queryById(selectGoodsSale + " and payment_id is not null  and GOODS_ID = ? ", goodsId, db, "GoodsSaleMgr");
		List<SaleItem2> actual = new ArrayList<SaleItem2>();
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			actual.add(toSale(cursor));
		}
		cursor.close();
		return actual;	
	}
	
	/**
	 * Returns null when no row matches. The finally block closes the cursor on the early return as
	 * well.
	 */
	public static SaleItem2 findById(Integer id){
		Cursor cursor = EntityMgrUtil.queryWithArg(selectGoodsSale + " AND GOODS_SALE._ID = ? ", id.toString(), db, "GoodsSaleMgr");
		try{
			if(cursor.moveToFirst()) return toSale(cursor);
		}finally{
			if(cursor != null)cursor.close();
		}
		return null;
	}
	
	/**
	 * Returns all lines of one payment, for example the items of a single receipt.
	 */
	public static List<SaleItem2> listByPaymentId(Integer paymentId){
		Cursor cursor = EntityMgrUtil.queryWithArg(selectGoodsSale + " and PAYMENT_ID = ? ", paymentId.toString(), db, "GoodsSaleMgr");
		
		List<SaleItem2> actual = new ArrayList<SaleItem2>();
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			actual.add(toSale(cursor));
		}
		cursor.close();
		return actual;
	}
	
	/*
	 * returns {0: netTotal, 1: taxTotal, 2: grossTotal} of the sales paid from date from to date to
	 */
	public static Map<Integer,Double> totalsBetween(Date from, Date to){
		// strftime keeps only the day part of PAYMENT_DATETIME, and the comparison uses >= and <=,
		// so both the from and to days are included in full.
		Cursor cursor = EntityMgrUtil.rawQueryLogged("SELECT "
				+ " SALES, TAX_RATE, PAYMENT_DATETIME "
				+ " FROM GOODS_SALE, GOODS_MASTER, PAYMENT "
				+ " WHERE strftime('%Y-%m-%d', PAYMENT_DATETIME) >= "
				+ " ? "		//select actual between date
				+ " AND strftime('%Y-%m-%d', PAYMENT_DATETIME) <= "
				+ " ? "		//select actual between date	
				+ " AND GOODS_SALE.PAYMENT_ID = PAYMENT._ID "
				+ " AND GOODS_SALE.GOODS_ID = GOODS_MASTER._ID ", 
				new String[]{EntityMgrUtil.formatDate(from), EntityMgrUtil.formatDate(to)}, db, "GoodsSaleMgr");
	
		// sum up the totals over all rows
		Double grossTotal = 0.0;
		// All three totals start at zero, so a range with no sales returns 0.0 for each key rather
		// than leaving keys out.
		Double taxTotal = 0.0;
		Double netTotal = 0.0;
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex("PAYMENT_DATETIME")));
			Double total = EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("SALES")));
			Double taxRate = EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("TAX_RATE")));
			// SALES is treated as tax-inclusive. Tax is extracted from it and net is what remains;
			// for example, a 110 sale whose extracted tax is 10 adds 100 to net, 10 to tax and 110
			// to gross.
			Double tax = PriceCalculator.extractTax(total, taxRate);	
			Double net = total - tax;
			
			grossTotal +=total;
			taxTotal += tax;
			netTotal += net;			
			cursor.moveToNext();
		}
		cursor.close();
		
		Map<Integer, Double> result = new HashMap<Integer, Double>();
		result.put(0, netTotal);
		result.put(1, taxTotal);
		result.put(2, grossTotal);
		
		return result;
	}
	
	/**
	 * Produces one ranking row per goods item sold in the date range, with summed SALES and
	 * QUANTITY. The LEFT OUTER JOIN keeps goods that have no category, and those rows carry a null
	 * category name. The day bounds are padded to 00:00 and 23:59 and compared as text against
	 * PAYMENT_DATETIME.
	 */
	public static List<SalesRankingItem> reportByGoods(Date start, Date end){
		String sql = "SELECT "
			+ " SUM(SALES) AS SALES, SUM(QUANTITY) AS QTY, GOODS_ID, NAME, CATEGORY_NAME "
			+ " from GOODS_SALE, PAYMENT, GOODS_MASTER"
			+ " LEFT OUTER JOIN GOODS_CATEGORY ON CATEGORY_ID = GOODS_CATEGORY._ID "
			+ " WHERE GOODS_MASTER._ID = GOODS_ID "
			+ " AND PAYMENT._ID = GOODS_SALE.PAYMENT_ID "
			+ " AND PAYMENT_DATETIME >= '"
			+ EntityMgrUtil.formatDate(start)
			+ " 00:00' "
			+ " AND PAYMENT_DATETIME <= '"
			+ EntityMgrUtil.formatDate(end)
			+ " 23:59' "
			+ " group by GOODS_ID";
		AppLog.logDebug("GoodsSaleMgr", sql);
		Cursor cursor = db.rawQuery(sql, null);
		
		List<SalesRankingItem> ranking = new ArrayList<SalesRankingItem>();
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			// SalesRankingItem is a non-static inner class, so each item needs an enclosing
			// SalesRankingFragment instance, and a new one is created per row.
			SalesRankingItem item = new SalesRankingFragment().new SalesRankingItem();
			item.setSales(cursor.getDouble(cursor.getColumnIndex("SALES")));
			item.setQuantity(cursor.getInt(cursor.getColumnIndex("QTY")));
			item.setName(cursor.getString(cursor.getColumnIndex("NAME")));
			item.setCategory(cursor.getString(cursor.getColumnIndex("CATEGORY_NAME")));
			ranking.add(item);
		}
		cursor.close();
		return ranking;
	}
	
	/**
	 * Sums SALES per payment over the same padded day range as reportByGoods. Each resulting
	 * SaleItem2 has only sales and paymentId set and no Goods attached.
	 */
	public static List<SaleItem2> reportByPayment(Date start, Date end){
		String sql = "select SUM(SALES) AS SALES, PAYMENT_ID "
			+ " from GOODS_SALE, PAYMENT "
			+ " where PAYMENT._ID = GOODS_SALE.PAYMENT_ID "
			+ " AND PAYMENT_DATETIME >= '"
			+ EntityMgrUtil.formatDate(start)
			+ " 00:00' "
			+ " AND PAYMENT_DATETIME <= '"
			+ EntityMgrUtil.formatDate(end)
			+ " 23:59' "
			+ " group by PAYMENT_ID";
		AppLog.logDebug("GoodsSaleMgr", sql);
		Cursor cursor = db.rawQuery(sql, null);
		List<SaleItem2> list = new ArrayList<SaleItem2>();
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			SaleItem2 item = new SaleItem2();
			item.setSales(cursor.getDouble(cursor.getColumnIndex("SALES")));
			item.setPaymentId(cursor.getInt(cursor.getColumnIndex("PAYMENT_ID")));
			list.add(item);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Rewrites every editable column of the row with the given _ID. REGISTER_TSTAMP is left
	 * untouched and UPDATE_TSTAMP is refreshed. Both id and goodsId must be non-null.
	 */
	public static void updateSale(SaleItem2 item){
		db.execSQL(" UPDATE GOODS_SALE "
				+ " SET "
				+ " GOODS_ID = ?, QUANTITY = ?, QUANTITY_REFUND = ?,"
				+ " SALES =?, SALES_REFUND =?, TAX_RATE =?, DISCOUNT =?, PAYMENT_ID=?, "
				+ "	UPDATE_TSTAMP = datetime('now', 'localtime') "
				+ "	WHERE _ID = ? "	,
    			new String[]{item.getGoodsId().toString(), FormatUtil.integerToString(item.getQuantity()), FormatUtil.integerToString(item.getStaffId()),
					FormatUtil.doubleToString(item.getSales()), FormatUtil.doubleToString(item.getSubtotal()), 
					FormatUtil.doubleToString(item.getTaxRate()), FormatUtil.doubleToString(item.getDiscount()),
					FormatUtil.integerToString(item.getPaymentId()),
    				item.getId().toString()

    			});
		
		AppLog.logDebug("GoodsSaleMgr", "GoodsSale updated : " + item.getId() + " : " + item.getGoodsId() + " : " + item.getSales());
	}

}
