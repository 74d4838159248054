/*
 * Builds commission listings of payments made in a date range, one list per stylist, from either
 * bookings (service fees) or goods sales whose goods carry a positive commission rate. query picks
 * one of the two base queries, adds inclusive date bounds and the shared ordering, then walks the
 * rows. It groups them by stylist id in an insertion-ordered map. Each item also records the total
 * of the earlier sales by the same stylist in the same calendar month.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.SaleItem;
import au.com.alrirex.util.AppLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommissionMgr extends BaseMgr {

	/**
	 * Chooses which base query query runs, and so which optional columns exist.
	 */
	enum CommissionMode {

		MODE_SERVICE, MODE_GOODS
	}

	// GOODS_SALE
	private static String goodsSalesQuery = "SELECT "
			+ " STYLIST._ID AS STYLIST_ID, STYLIST.NAME AS STYLIST_NAME, STYLIST."
			+ "VIEW_ORDER" + ", GOODS_SALE.SALES AS SALES, " + "PAYMENT_DATETIME,"
			+ " GOODS_MASTER.NAME AS ITEM_NAME, PAYMENT._ID AS PAYMENT_ID, QUANTITY,"
			+ " COMMISSION_RATE " + " FROM GOODS_SALE, STYLIST, GOODS_MASTER, PAYMENT "
			+ " WHERE GOODS_SALE.GOODS_ID = GOODS_MASTER._ID AND "
			+ " GOODS_SALE.PAYMENT_ID = PAYMENT._ID AND " + " PAYMENT.STYLIST_ID = STYLIST._ID AND "
			+ " GOODS_MASTER.COMMISSION_RATE > 0 ";

	// BOOKINGS
	private static String serviceSalesQuery = "SELECT "
			+ " STYLIST._ID AS STYLIST_ID, STYLIST.NAME AS STYLIST_NAME, STYLIST."
			+ "VIEW_ORDER" + ","
			+ " FEE AS SALES, PAYMENT_DATETIME, CUSTOMER.NAME AS ITEM_NAME, "
			+ "PAYMENT._ID AS PAYMENT_ID " + " FROM "
			+ " STYLIST, PAYMENT,        BOOKING LEFT OUTER JOIN CUSTOMER ON "
			+ "CUSTOMER._ID = BOOKING.CUSTOMER_ID " + " WHERE "
			+ "BOOKING.PAYMENT_ID = PAYMENT._ID AND " + " BOOKING.STYLIST_ID = STYLIST._ID  ";

	/**
	 * Rows come sorted by stylist and then by payment time, so the rows for one stylist and month
	 * are contiguous, which the running total in query needs.
	 */
	private static String orderClause = " ORDER BY STYLIST." + "VIEW_ORDER"
			+ ", PAYMENT_DATETIME ";

	/**
	 * Both queries share the leading columns. QUANTITY and COMMISSION_RATE exist only in the goods
	 * query. getColumnIndex gives -1 for a missing column, so service items skip those setters.
	 */
	private static SaleItem fromCursor(Cursor cursor) {
		SaleItem item = new SaleItem();
		item.setStylistId(cursor.getInt(cursor.getColumnIndex("STYLIST_ID")));
		item.setStylistName(cursor.getString(cursor.getColumnIndex("STYLIST_NAME")));
		item.setViewOrder(cursor.getInt(cursor.getColumnIndex("VIEW_ORDER")));
		item.setSales(cursor.getDouble(cursor.getColumnIndex("SALES")));
		item.setPaymentDateTime(EntityMgrUtil.parseDateTime(cursor.getString(cursor
				.getColumnIndex("PAYMENT_DATETIME"))));
		item.setItemName(cursor.getString(cursor.getColumnIndex("ITEM_NAME")));
		item.setPaymentId(cursor.getInt(cursor.getColumnIndex("PAYMENT_ID")));
		int qty = cursor.getColumnIndex("QUANTITY");
		if (qty > 0) {
			item.setQty(cursor.getInt(qty));
		}
		int rate = cursor.getColumnIndex("COMMISSION_RATE");
		if (rate > 0) {
			item.setCommissionRate(cursor.getDouble(rate));
		}
		return item;
	}

	private static Map<Integer, List<SaleItem>> query(Date startDate, Date endDate,
			CommissionMode mode) {

		String sql = (mode == CommissionMode.MODE_SERVICE) ? serviceSalesQuery : goodsSalesQuery;
		// Covers midnight of startDate up to 23:59 of endDate, both ends included.
		sql += " AND " + "PAYMENT_DATETIME" + " >= " + "'"
				+ EntityMgrUtil.formatDate(startDate) + " 00:00' ";
		sql += " AND " + "PAYMENT_DATETIME" + " <= " + "'"
				+ EntityMgrUtil.formatDate(endDate) + " 23:59' ";
		sql += orderClause;

		// A LinkedHashMap keeps stylists in the order they first appear, which is their view
		// order.
		Map<Integer, List<SaleItem>> ret = new LinkedHashMap<Integer, List<SaleItem>>();
		// -1 : no set yet
		Integer stylId = -1;
		// Each month is keyed as year times 12 plus the month index. December and the following
		// January differ by one, and the same month in different years never collides.
		int month = -1;
		double immedSales = 0;
		SaleItem item;
		AppLog.logDebug("CommissionMgr", sql);
		Cursor c = db.rawQuery(sql, null);
		AppLog.logDebug("CommissionMgr", "query end.");
		Calendar cal = Calendar.getInstance();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			item = fromCursor(c);
			cal.setTime(item.getPaymentDateTime());
			// if changing stylist or month, accumulation reset to zero
			if (cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH) != month
					|| !stylId.equals(item.getStylistId())) {
				immedSales = 0;
			}

			List<SaleItem> itemList = ret.get(item.getStylistId());
			if (itemList == null) {
				itemList = new ArrayList<SaleItem>();
				ret.put(item.getStylistId(), itemList);
			}
			// The stored value excludes the current item. Sales of 100, 50 and 30 by one stylist
			// in one month get 0, 100 and 150.
			item.setImmediateSales(immedSales);
			itemList.add(item);
			immedSales += item.getSales();
			stylId = item.getStylistId();
			month = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
			c.moveToNext();
		}
		c.close();
		AppLog.logDebug("CommissionMgr", "return result.");
		return ret;
	}

	public static Map<Integer, List<SaleItem>> goodsCommissions(Date startDate, Date endDate) {
		return query(startDate, endDate, CommissionMode.MODE_GOODS);
	}

	public static Map<Integer, List<SaleItem>> serviceCommissions(Date startDate, Date endDate) {
		return query(startDate, endDate, CommissionMode.MODE_SERVICE);
	}

}
