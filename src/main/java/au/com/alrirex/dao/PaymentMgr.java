/*
 * Stores and reads payments (the Invoice model) in SQLite, and keeps the bookings, goods sales,
 * product stock and gift vouchers they touch in step with them. Reads use one shared SELECT that
 * left-joins per-payment sums of booking, goods, voucher sale and voucher redeem amounts.
 * readPayment maps each row and can also load the detail lists from the other DAOs. insert stores
 * the PAYMENT row first so its new id can be put on bookings, goods sales and vouchers, while
 * delete and updateWithRestock first undo the stock and booking effects of the stored details. All
 * methods are static and share the db handle inherited from BaseMgr.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.Booking;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.model.PaymentMethod;
import au.com.alrirex.model.SaleItem2;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.PriceCalculator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PaymentMgr extends BaseMgr {
	
	private static final String TAG = "PaymentMgr";

	/**
	 * Ends in a WHERE clause that is always true for registered rows, so each query appends its
	 * own filters starting with " AND". Being a static field, the join SQL and its rounding digits
	 * are built once, when the class loads, unlike sumByDateRange, which rebuilds them on each
	 * call.
	 */
	private static final String baseSelect = " SELECT "
		  + " PAYMENT._ID"
		  + " , PAYMENT_DATETIME"
		  + " , REFUND_DATETIME"
		  + " , PAYMENT_TYPE_CODE"
		  + ", PAYMENT_METHOD_1.NAME AS PAYMENT_METHOD_NAME"
		  + ", PAYMENT_TYPE_CODE_2, PAYMENT_METHOD_2.NAME AS PAYMENT_METHOD_NAME_2, SALES_FOR_PAYMENT_2"
		  + ", CUSTOMER_NAME, PAYMENT.CUSTOMER_ID"
		  + ", PAYMENT.STYLIST_ID"
		  + ", PAYMENT_NO"
		  + ", PAYMENT.MEMO"
		  + ", INVOICE_FLG, " // 1/0
		  + " INVOICE_DUE_DATE, " // yyyy-MM-dd
		  + " INVOICE_ISSUE_DATE, " // yyyy-MM-dd
		  + " SUM_BOOKING_FEE"
		  + ", SUM_BOOKING_FEE_REFUND"
		  + ", SUM_BOOKING_TAX"
		  + ", SUM_BOOKING_TIP"
		  + ", SUM_BOOKING_TIP_REFUND"
		  + ", SUM_GOODS_SALES"
		  + ", SUM_GOODS_SALES_REFUND"
		  + ", SUM_GOODS_TAX"
		  + ", SUM_VOUCHER_SALES"
		  + ", SUM_VOUCHER_REDEEM"
		  + ",  PAYMENT.UPDATE_TSTAMP"
		  + ", PAYMENT.REGISTER_TSTAMP "
		  + buildJoinSql() 
		  + " WHERE PAYMENT.REGISTER_TSTAMP IS NOT NULL ";
	
	
	/**
	 * Maps the current cursor row, without moving the cursor, so callers position it first. The
	 * sum columns come from left joins and are null for a payment with no rows of that kind, which
	 * Cursor.getDouble reads as 0. With includeDetails set, four more queries run per payment to
	 * fill the booking, goods sale, voucher sale and voucher redeem lists.
	 */
	private static Invoice readPayment(Cursor cursor, boolean includeDetails) {
		Invoice payment = new Invoice();
		payment.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
		payment.setPaymentTypeCode(cursor.getString(cursor.getColumnIndex("PAYMENT_TYPE_CODE")));
		payment.setPaymentTypeCode2(cursor.getString(cursor.getColumnIndex("PAYMENT_TYPE_CODE_2")));
		payment.setSalesForPayment2(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("SALES_FOR_PAYMENT_2"))));
		payment.setPaymentDateTime(EntityMgrUtil.parseDateTime(cursor.getString(cursor.getColumnIndex("PAYMENT_DATETIME"))));
		payment.setRefundDateTime(EntityMgrUtil.parseDateTime(cursor.getString(cursor.getColumnIndex("REFUND_DATETIME"))));
		payment.setCustomerName(cursor.getString(cursor.getColumnIndex("CUSTOMER_NAME")));
		payment.setCustomerId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("CUSTOMER_ID"))));
		payment.setStylistId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("STYLIST_ID"))));
		payment.setPaymentNo(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("PAYMENT_NO"))));
		payment.setMemo(cursor.getString(cursor.getColumnIndex("MEMO")));
		payment.setSumBookingFee(cursor.getDouble(cursor.getColumnIndex("SUM_BOOKING_FEE")));
		payment.setSumBookingTax(cursor.getDouble(cursor.getColumnIndex("SUM_BOOKING_TAX")));
		payment.setSumBookingTip(cursor.getDouble(cursor.getColumnIndex("SUM_BOOKING_TIP")));
		payment.setSumGoodsSales(cursor.getDouble(cursor.getColumnIndex("SUM_GOODS_SALES")));
		payment.setSumGoodsTax(cursor.getDouble(cursor.getColumnIndex("SUM_GOODS_TAX")));
		payment.setSumVoucherSales(cursor.getDouble(cursor.getColumnIndex("SUM_VOUCHER_SALES")));
		payment.setSumVoucherRedeem(cursor.getDouble(cursor.getColumnIndex("SUM_VOUCHER_REDEEM")));
		payment.setSumBookingFeeRefund(cursor.getDouble(cursor.getColumnIndex("SUM_BOOKING_FEE_REFUND")));
		payment.setSumBookingTipRefund(cursor.getDouble(cursor.getColumnIndex("SUM_BOOKING_TIP_REFUND")));
		payment.setSumGoodsSalesRefund(cursor.getDouble(cursor.getColumnIndex("SUM_GOODS_SALES_REFUND")));
		payment.setInvoiceFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("INVOICE_FLG"))));
		payment.setInvoiceDueDate(EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex("INVOICE_DUE_DATE"))));
		payment.setInvoiceIssueDate(EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex("INVOICE_ISSUE_DATE"))));
		payment.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
		payment.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
		// A PaymentMethod is built only when a type code is present, and Integer.valueOf requires
		// that code to be a numeric string, because it doubles as the PAYMENT_METHOD id.
		if ( payment.getPaymentTypeCode() != null ) {
			PaymentMethod paymentMethod = new PaymentMethod();
			paymentMethod.setName(cursor.getString(cursor.getColumnIndex("PAYMENT_METHOD_NAME")));
			paymentMethod.setId(Integer.valueOf(payment.getPaymentTypeCode()));
			payment.setPaymentMethod(paymentMethod);
		}
		if ( payment.getPaymentTypeCode2() != null ) {
			PaymentMethod paymentMethod2 = new PaymentMethod();
			paymentMethod2.setName(cursor.getString(cursor.getColumnIndex("PAYMENT_METHOD_NAME_2")));
			paymentMethod2.setId(Integer.valueOf(payment.getPaymentTypeCode2()));
			payment.setPaymentMethod2(paymentMethod2);
		}
		
		if ( includeDetails ) {
			//read Booking Sale
			payment.setServiceSaleList(BookingDao.getBookingsByPaymentId(payment.getId()));
			//read Goods Sale here
			payment.setGoodsSaleList(GoodsSaleMgr.listByPaymentId(payment.getId()));
			//read Voucher Sale here
			payment.setVoucherSaleList(GiftVoucherDao.findByPaymentId(payment.getId()));
			//read Voucher Redeem here		
			payment.setVoucherRedeemList(GiftVoucherRedeemDao.findByPaymentId(payment.getId()));
		}
		
		return payment;
	}
	
	/**
	 * Must run after the payment id is set, because each voucher is linked to the payment object
	 * before it is inserted. The owner is copied from the payment's customer.
	 */
	private static void bindVouchers(Invoice payment) {
	    for (GiftVoucher voucher : payment.getVoucherSaleList()) {
	        voucher.setPayment(payment);
	        voucher.setOwnerCustomerId(payment.getCustomerId());
	        voucher.setOwnerCustomerName(payment.getCustomerName());
	        GiftVoucherDao.insert(voucher);
	    }
	}
	
    /**
     * insertRow sends a null _ID so SQLite assigns one, and the id is read back before the detail
     * steps, since each of them stores the payment id on its rows.
     */
    public static void insert(Invoice payment) {
        insertRow(payment);
        
        Integer paymentId = EntityMgrUtil.getLastSequence("PAYMENT", db, TAG);
        payment.setId(paymentId);
        
        applyGoodsSaleStock(payment);
        
        bindVouchers(payment);
    }

    /**
     * Also reused by updateWithRestock after revertDetails, where it re-attaches the new bookings
     * and re-inserts the new goods sales.
     */
    private static void applyGoodsSaleStock(Invoice payment) {
        // attach bookings
        for (Booking booking : payment.getServiceSaleList()) {
            booking.setPaymentId(payment.getId());
            BookingDao.updateBooking(booking);
        }
        // insert goods
        for (SaleItem2 goodsSale : payment.getGoodsSaleList()) {
            goodsSale.setPaymentId(payment.getId());
            GoodsSaleMgr.insertSale(goodsSale);
            // reduce stock
            Goods goods = GoodsMasterMgr.findById(goodsSale.getGoodsId());
            AppLog.logDebug(TAG, "goodsSale stock purchase 1: " + goods.getStock());
            AppLog.logDebug(TAG, "goodsSale stock purchase 2: " + goodsSale.getQuantity());
            // Each sold quantity is taken off the product's stored stock, e.g. stock 10 and
            // quantity 3 saves 7.
            goods.setStock(goods.getStock() - goodsSale.getQuantity());
            AppLog.logDebug(TAG, "goodsSale stock purchase 3: " + goods.getStock());
            GoodsMasterMgr.update(goods);
        }
    }
	   
    /**
     * Removes only the PAYMENT row. Detail rows are handled by the callers.
     */
    private static void deleteRow(Integer paymentId) {
        String sql = "DELETE FROM PAYMENT WHERE _ID = ? ";
        db.execSQL(sql, new String[] { paymentId.toString() });
        AppLog.logDebug(TAG, "deleted : " + paymentId);
    }
    
    /**
	 * removes the payment, its goods sales and vouchers sold, and detaches its bookings
	 * @param payment
	 */
	public static void delete(Invoice payment) {
		// remove payment row itself
        deleteRow(payment.getId());
        
        // revert booking & goods sale
        revertDetails(payment);
        
        // remove attached vouchers sold
        for (GiftVoucher voucher : payment.getVoucherSaleList()) {
            // The voucher list comes from the in-memory payment, so it must hold the stored
            // vouchers (as findById loads them) for this to remove them.
            GiftVoucherDao.delete(voucher.getId());
        }
	}
	
    /**
     * Each booking is returned to its unpaid state by clearing fee, customer, payment id, discount
     * and tip. Each goods sale row is deleted and its quantity is added back to stock.
     */
    private static void revertDetails(Invoice payment) {
        // bookings
        for ( Booking booking : payment.getServiceSaleList() ) {
            // The in-memory booking is cleared and then saved, so the caller's Booking objects are
            // changed as well.
            booking.setFee(null);
            booking.setCustomerId(null);
            booking.setPaymentId(null);
            booking.setDiscount(null);
            booking.setTip(null);
            BookingDao.updateBooking(booking);
        }
        
        // goods
        for ( SaleItem2 goodsSale : payment.getGoodsSaleList()) {
            // The goods sale row is deleted, not just detached, and its quantity goes back to
            // stock, e.g. stock 7 and quantity 3 saves 10.
            GoodsSaleMgr.deleteSale(goodsSale.getId());
            // recover stock
            Goods goods = GoodsMasterMgr.findById(goodsSale.getGoodsId());
            AppLog.logDebug(TAG, "goodsSale stock return 1: " + goods.getStock());
            AppLog.logDebug(TAG, "goodsSale stock return 2: " + goodsSale.getQuantity());
            goods.setStock(goods.getStock() + goodsSale.getQuantity());
            AppLog.logDebug(TAG, "goodsSale stock return 3: " + goods.getStock());
            GoodsMasterMgr.update(goods);
        }
    }
	 
    /**
     * Left-joins four subqueries, each grouped by payment id so that each gives at most one row
     * per payment, and keeps payments that have no bookings, goods or vouchers. Tax is taken out
     * of a tax-inclusive amount as rounded amount minus rounded amount divided by (1 + rate/100).
     * With 2 digits, fee 110 and rate 10 that is 110 - 100 = 10.
     */
    private static String buildJoinSql() {
        // join with inner table for each type of sales
        int decimalDigit = PriceCalculator.decimalPlaces();
        String joinSql = 
            " FROM PAYMENT " +
            " \tLEFT OUTER JOIN PAYMENT_METHOD PAYMENT_METHOD_1 "+
            "  ON PAYMENT.PAYMENT_TYPE_CODE = PAYMENT_METHOD_1._ID " +
            "   LEFT OUTER JOIN PAYMENT_METHOD PAYMENT_METHOD_2 " +
            "  ON PAYMENT.PAYMENT_TYPE_CODE_2 = PAYMENT_METHOD_2._ID "+
            "\tleft join "+
            "(select payment_id" + 
            ", sum(round(fee, %d)) as SUM_BOOKING_FEE" +
            ", sum( round(fee, %d) - round( round(fee, %d)/(1+tax_rate/100), %d) ) as SUM_BOOKING_TAX" +
            ", sum(tip) as SUM_BOOKING_TIP"
            + ", sum(fee_refund) as SUM_BOOKING_FEE_REFUND"
            + ", sum(tip_refund) as SUM_BOOKING_TIP_REFUND"
            + " from booking join payment on payment._id = booking.payment_id group by payment._id) td1 on payment._id = td1.payment_id" + 
            "\tleft join " +
            "(select payment_id" + 
            ", sum(round(sales, %d)) as SUM_GOODS_SALES" +
            ", sum(round(sales, %d) - round( (round(sales, %d)/(1+tax_rate/100)), %d)) as SUM_GOODS_TAX"
            + ", sum(sales_refund) as SUM_GOODS_SALES_REFUND"
            + " from goods_sale join payment on payment._id = goods_sale.payment_id group by payment._id) td2 on payment._id = td2.payment_id " + 
            " \tleft join " +
            "(select payment_id" + 
            ", sum(round(sales, %d)) as SUM_VOUCHER_SALES from gift_voucher join payment on payment._id = gift_voucher.payment_id group by payment._id) td3 on payment._id = td3.payment_id " + 
            " \tleft join " +
            "(select payment_id" + 
            ", sum(redeem_value) as SUM_VOUCHER_REDEEM from gift_voucher_redeem join payment on payment._id = gift_voucher_redeem.payment_id group by payment._id) td4 on payment._id = td4.payment_id";
        	// The SQL has nine %d placeholders (four for bookings, four for goods, one for
        	// vouchers), and every one gets the same digit count. Locale.ENGLISH keeps the
        	// formatted digits ASCII.
        	return String.format(Locale.ENGLISH, joinSql, decimalDigit, decimalDigit, decimalDigit, decimalDigit, decimalDigit, decimalDigit, decimalDigit, decimalDigit, decimalDigit);
    }
	
	/**
	 * A predicted next id from the last assigned sequence plus one; nothing is reserved, so a
	 * later insert can take a different value.
	 */
	public static Integer nextId() {
		return EntityMgrUtil.getLastSequence("PAYMENT", db, TAG)+1;
	}
	public static int count() {
		return EntityMgrUtil.countRows("PAYMENT", db);
	}
	
	// inserts the payment row only
    private static String insertSql = "INSERT INTO PAYMENT("
            + " _ID"
            + " , PAYMENT_DATETIME"
            + " , REFUND_DATETIME"
            + " , PAYMENT_TYPE_CODE"
            + ", PAYMENT_TYPE_CODE_2"
            + ", SALES_FOR_PAYMENT_2"
            + ", CUSTOMER_NAME"
            + ", CUSTOMER_ID"
            + ", STYLIST_ID"
            + ", PAYMENT_NO"
            + ", MEMO"
            + ",  INVOICE_FLG" // 1/0
            + ",  INVOICE_DUE_DATE" // yyyy-MM-dd
            + ",  INVOICE_ISSUE_DATE" // yyyy-MM-dd
            + ",  UPDATE_TSTAMP"
            + ", REGISTER_TSTAMP) "
            + " VALUES ( null, ?,?,?,?,?,?,?,?,?,?,?,?,?, datetime('now', 'localtime'),datetime('now', 'localtime')) ";

	/**
	 * The 13 values must follow the column order of insertSql. UPDATE_TSTAMP and REGISTER_TSTAMP
	 * are filled by SQLite with local time, so the registered-row filter in baseSelect matches
	 * every inserted row.
	 */
	private static void insertRow(Invoice payment) {
		db.execSQL(insertSql, new String[]{
		    EntityMgrUtil.formatDateTime(payment.getPaymentDateTime())
		    , EntityMgrUtil.formatDateTime(payment.getRefundDateTime())
		    , payment.getPaymentTypeCode()
		    , payment.getPaymentTypeCode2()
		    , FormatUtil.doubleToString(payment.getSalesForPayment2())
            , payment.getCustomerName()
            , FormatUtil.integerToString(payment.getCustomerId())
            , FormatUtil.integerToString(payment.getStylistId())
            , FormatUtil.integerToString(payment.getPaymentNo())
            , payment.getMemo()
            , EntityMgrUtil.booleanToFlag(payment.isInvoiceFlg())
            , EntityMgrUtil.formatDate(payment.getInvoiceDueDate())	// null-able
            , EntityMgrUtil.formatDate(payment.getInvoiceIssueDate())// null-able
		    });
        AppLog.logDebug(TAG, "inserted : " + payment.getId());
	}
	
	/**
	 * return true if any payment uses the given payment method.
	 * @param paymentMethodId
	 */
	public static boolean hasPaymentsFor(String paymentMethodId) {
		// Both method slots are checked, so a method used only as the second payment of a split
		// still counts.
		String sql = baseSelect
				+ " AND ( PAYMENT.PAYMENT_TYPE_CODE = ? OR PAYMENT.PAYMENT_TYPE_CODE_2 = ? ) ";
		AppLog.logDebug(TAG, sql);
		Cursor cursor = null;
		try {
		    cursor = EntityMgrUtil.rawQueryLogged(sql, new String[]{paymentMethodId, paymentMethodId}, db, TAG);
		    // Only the row count is used, though the full joined select with its sums still runs.
		    boolean result = cursor.getCount() > 0;
		    return result;
		} finally {
		    if (cursor != null)
		        cursor.close();
		}
	}
	
	/**
	 * Returns null when no row matches. Otherwise the payment comes with all four detail lists,
	 * which delete and updateWithRestock rely on.
	 */
	public static Invoice findById(Integer id) {
		String sql = baseSelect+ " AND PAYMENT._ID = ? ";
		Cursor cursor = EntityMgrUtil.queryById(sql, id, db, TAG);
		
		Invoice customer = null;
		if ( cursor.moveToFirst()) {
			customer = readPayment(cursor, true);
		}
		cursor.close();
		return customer;
	}
	
	/**
	 * paymentTypeCode matches either method slot, and a null or empty code skips that filter.
	 * includeDetails controls the per-payment detail queries.
	 */
	public static List<Invoice> findByDateRange(Date fromDate, Date toDate, String paymentTypeCode, boolean includeDetails) {
		String sql = baseSelect;
		List<String> args = new ArrayList<String>();
		sql += " AND PAYMENT_DATETIME >=  ?  AND PAYMENT_DATETIME <=  ? ";
		// payment type is optional
		if (!FormatUtil.isEmpty(paymentTypeCode)) {
            sql += " and ( PAYMENT_TYPE_CODE = ? OR PAYMENT_TYPE_CODE_2 = ? ) ";
            args.add(paymentTypeCode);
            args.add(paymentTypeCode);
		}
        // The date bounds are inserted at the front so that they precede any type-code arguments,
        // matching placeholder order, e.g. [code, code] becomes [from, to, code, code]. Adding
        // 00:00 and 23:59 to the date strings stretches the text comparison over whole days.
        args.add(0, EntityMgrUtil.formatDate(fromDate)+" 00:00");
        args.add(1, EntityMgrUtil.formatDate(toDate)+" 23:59");

		sql += " order by PAYMENT_DATETIME asc ";

		Cursor cursor = EntityMgrUtil.queryWithArgs(sql, args, db, TAG);
		
	    List<Invoice> paymentList = new ArrayList<Invoice>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			paymentList.add(readPayment(cursor, includeDetails));
			cursor.moveToNext();
		}
		cursor.close();
		return paymentList;
	}
	
    /**
     * Returns only rows flagged as invoices, filtered by issue date, paid or not, each with its
     * details loaded.
     */
    public static List<Invoice> findAllByDates(Date fromDate, Date toDate) {
        return findInvoicesByIssueDate(fromDate, toDate, false);
    }
    
    /**
     * Issue dates are compared as date strings with no time part, so both ends of the range are
     * included. Unpaid means no primary payment method is set, which resetPaymentFields produces.
     */
    public static List<Invoice> findInvoicesByIssueDate(Date fromDate, Date toDate, boolean unpaidOnly) {
        String sql = " AND INVOICE_FLG = 1  AND INVOICE_ISSUE_DATE >=  ?  AND INVOICE_ISSUE_DATE <=  ? ";
        if (unpaidOnly) {
            // only invoices not paid yet
            sql += " AND PAYMENT_TYPE_CODE is null ";
        }
        
        List<String> args = new ArrayList<String>();
        args.add(EntityMgrUtil.formatDate(fromDate));
        args.add(EntityMgrUtil.formatDate(toDate));
        
        sql = baseSelect + sql + " order by INVOICE_ISSUE_DATE asc ";

        Cursor cursor = EntityMgrUtil.queryWithArgs(sql, args, db, TAG);

        List<Invoice> paymentList = new ArrayList<Invoice>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            paymentList.add(readPayment(cursor, true));
            cursor.moveToNext();
        }
        cursor.close();
        return paymentList;
    }
    
	/**
	 * Returns a single Invoice holding totals over every payment in the range. Unlike baseSelect,
	 * it has no registered-row filter, and refund sums are not read.
	 */
	public static Invoice sumByDateRange(Date fromDate, Date toDate) {
		// extract sum data for each sales source from inner table
		String selectSql = "SELECT "
			+ " SUM(SUM_BOOKING_FEE), SUM(SUM_BOOKING_TAX), SUM(SUM_BOOKING_TIP)"
			+ ", SUM(SUM_GOODS_SALES), SUM(SUM_GOODS_TAX)"
			+ ", SUM(SUM_VOUCHER_SALES), SUM(SUM_VOUCHER_REDEEM) "
			+ buildJoinSql()
			+ " WHERE PAYMENT_DATETIME >=  ?  AND PAYMENT_DATETIME <=  ? ";
    	List<String> args = new ArrayList<String>();
    	// to include whole day, we add time
        args.add(EntityMgrUtil.formatDate(fromDate)+" 00:00");
        args.add(EntityMgrUtil.formatDate(toDate)+" 23:59");
		Cursor cursor = EntityMgrUtil.queryWithArgs(selectSql, args, db, TAG);
		// An aggregate select always gives one row. With no matching payments each SUM is null and
		// reads as 0. The positions 0 to 6 follow the order of the select list.
		cursor.moveToFirst();
		Invoice sum = new Invoice();
		sum.setSumBookingFee(cursor.getDouble(0));
		sum.setSumBookingTax(cursor.getDouble(1));
        sum.setSumBookingTip(cursor.getDouble(2));
        sum.setSumGoodsSales(cursor.getDouble(3));
        sum.setSumGoodsTax(cursor.getDouble(4));
        sum.setSumVoucherSales(cursor.getDouble(5));
        sum.setSumVoucherRedeem(cursor.getDouble(6));
        cursor.close();
		return sum;
	}
	
	// to update payment row AND details
	public static void updateWithDetails(Invoice payment) {
		// update bookings
		for ( Booking booking : payment.getServiceSaleList()) {
			// Bookings are saved as given, with no attach or detach step.
			BookingDao.updateBooking(booking);
		}
		
		// update goodssale
		for ( SaleItem2 gst : payment.getGoodsSaleList()) {
            //  adjust stock quantity by comparing old sales
            SaleItem2 oldSale = GoodsSaleMgr.findById(gst.getId());
            // update record
			GoodsSaleMgr.updateSale(gst);
            // adjust stock by the change in quantity
            int oldQ = oldSale.getQuantity();
            int newQ = gst.getQuantity();
            Goods goods = GoodsMasterMgr.findById(gst.getGoodsId());
            AppLog.logDebug(TAG, "goodsSale stock purchase 1: " + goods.getStock());
            AppLog.logDebug(TAG, "goodsSale stock purchase 2: " + gst.getQuantity());
            // Stock changes by old minus new quantity, e.g. stock 7, old 3 and new 5 saves 5.
            goods.setStock(goods.getStock() + (oldQ - newQ));
            AppLog.logDebug(TAG, "goodsSale stock purchase 3: " + goods.getStock());
            GoodsMasterMgr.update(goods);
		}

		// update payment row itself
		updateRow(payment);
	}
	
	// detaches payments from the given customer
    public static void clearCustomer(Integer customerId) {
        // A null id returns before any SQL runs.
        if ( customerId == null) {
            return;
        }
        AppLog.logDebugFormatted(TAG, "removing customer info for id %d", customerId);
        String updateSql = "UPDATE PAYMENT SET CUSTOMER_ID = NULL WHERE CUSTOMER_ID = ?";
        AppLog.logDebug(TAG, updateSql);
        db.execSQL(updateSql, new String[]{customerId.toString()});
	}
	
	// clears the payment fields and saves the row
    public static void resetPaymentFields(Invoice payment) {
        // Only the payment fields are cleared. Customer, memo and invoice fields are kept, so an
        // invoice row goes back to matching the unpaid filter.
        payment.setPaymentDateTime(null);
        payment.setPaymentTypeCode(null);
        payment.setPaymentTypeCode2(null);
        payment.setSalesForPayment2(null);
        payment.setPaymentNo(null);
        updateRow(payment);
    }
    
	/**
	 * Holds 13 value placeholders plus the id as the 14th. REGISTER_TSTAMP is never changed, and
	 * UPDATE_TSTAMP is set by SQLite.
	 */
	private static final String updateSql = "UPDATE PAYMENT SET "
		  +" PAYMENT_DATETIME = ?"
		  +", REFUND_DATETIME = ?"
		  +", PAYMENT_TYPE_CODE  = ?"
		  +", PAYMENT_TYPE_CODE_2 = ?"
		  +", SALES_FOR_PAYMENT_2 = ?"
		  +", CUSTOMER_NAME  = ?"
		  +", CUSTOMER_ID = ?"
		  +", STYLIST_ID = ?"
		  +", PAYMENT_NO  = ?"
		  +", MEMO = ?"
		  +", INVOICE_FLG = ?" // 1/0
		  +",  INVOICE_DUE_DATE = ?" // yyyy-MM-dd
		  +",  INVOICE_ISSUE_DATE = ?" // yyyy-MM-dd
		  +",  UPDATE_TSTAMP  = datetime('now', 'localtime') "
		  + " WHERE _ID = ?";

	/**
	 * Writes every column from the object, so a null field clears its column. The payment id must
	 * be non-null, because it is converted with toString for the WHERE clause.
	 */
	public final static void updateRow( Invoice payment){
		db.execSQL(updateSql, new String[]{
		      EntityMgrUtil.formatDateTime(payment.getPaymentDateTime())
		    , EntityMgrUtil.formatDateTime(payment.getRefundDateTime())
		    , payment.getPaymentTypeCode()
		    , payment.getPaymentTypeCode2()
		    , FormatUtil.doubleToString(payment.getSalesForPayment2())
            , payment.getCustomerName()
            , FormatUtil.integerToString(payment.getCustomerId())
            , FormatUtil.integerToString(payment.getStylistId())
            , FormatUtil.integerToString(payment.getPaymentNo())
            , payment.getMemo()
            , EntityMgrUtil.booleanToFlag(payment.isInvoiceFlg())
            , EntityMgrUtil.formatDate(payment.getInvoiceDueDate())	// null-able
            , EntityMgrUtil.formatDate(payment.getInvoiceIssueDate())// null-able
            , payment.getId().toString()
		    });
        AppLog.logDebug(TAG, "updated : " + payment.getId());
	}
	
	/**
	 * Vouchers that have an id are updated and those without one are inserted. Any stored voucher
	 * whose id is missing from the new list is then deleted. For example, stored ids 4 and 5
	 * against a new list holding 5 and one unsaved voucher update 5, insert the new one and delete
	 * 4.
	 */
	private static void syncVouchers(Invoice payment, List<GiftVoucher> vouchersBeforeUpdate) {
	    for (GiftVoucher newVoucher : payment.getVoucherSaleList()) {
	        AppLog.logDebug(TAG, "check voucher id : " + newVoucher.getId());
	        newVoucher.setPayment(payment);
	        newVoucher.setOwnerCustomerId(payment.getCustomerId());
	        // check voucher to see if it's stored in database already
	        if (newVoucher.getId() != null) {
	            // already stored - update
	            GiftVoucherDao.update(newVoucher);
	        } else {
	            //  new record - insert
	            GiftVoucherDao.insert(newVoucher);
	        }
	    }
	    // find deleted vouchers to remove from database
	    for (GiftVoucher oldVoucher: vouchersBeforeUpdate) {
	        boolean found = false;
	        for (GiftVoucher newVoucher: payment.getVoucherSaleList()) {
	            // Each stored voucher is compared against every new one by id, and vouchers
	            // without an id never match.
	            if (oldVoucher.getId().equals(newVoucher.getId())) {
	                // found in new vouchers - do nothing
	                found = true;
	            }
	        }
	        if (found == false) {
	            // the old voucher is not included in the new voucher list
	            // remove from the database
	            AppLog.logDebug(TAG, "voucher ID: " + oldVoucher.getId() + " removed");
	            GiftVoucherDao.delete(oldVoucher.getId());
	        }
	    }
	}
	
	/**
	 * The stored state is read before updateRow, because revertDetails needs the old booking and
	 * goods sale lists. Reverting clears the old bookings, deletes the old goods sale rows and
	 * returns their stock. applyGoodsSaleStock then re-attaches and re-inserts the new lists. For
	 * example, stock 7 after an old sale of 3 returns to 10, and a new sale of 5 leaves 5.
	 */
	public static void updateWithRestock(Invoice payment) {
	    // get payment BEFORE update with details
	    Invoice paymentBeforeUpdate = findById(payment.getId());
	    // revert stock first
	    revertDetails(paymentBeforeUpdate);
	    // update payment
	    updateRow(payment);
	    // decrement stock
	    applyGoodsSaleStock(payment);
	    // update voucher
	    syncVouchers(payment, paymentBeforeUpdate.getVoucherSaleList());
	}

	

}
