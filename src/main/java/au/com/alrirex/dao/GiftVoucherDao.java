/*
 * Reads and writes gift voucher rows in SQLite through the db handle inherited from BaseMgr, all
 * as static methods. Every finder runs the same select and differs only in its WHERE filter. That
 * select joins each voucher to its master and payment rows and left-joins the owning customer.
 * Each row becomes a GiftVoucher through fromCursor. When redeems are wanted, fromCursor asks
 * GiftVoucherRedeemDao for the voucher's redeem history, and that DAO loads each redeem's voucher
 * through findById with redeems off, so the two DAOs do not call each other without end. Insert
 * and update bind every value as a string and let SQLite stamp the timestamps from its local
 * clock.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.model.GiftVoucherRedeem;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

public class GiftVoucherDao extends BaseMgr {

    /**
     * Removes the voucher row by primary key through EntityMgrUtil; redeem rows that point at this
     * voucher are not touched here.
     */
    public static void delete(Integer id) {
        EntityMgrUtil.deleteById(id, "GIFT_VOUCHER", db);
    }

    /**
     * The voucher must carry a master and a payment object, because their ids are read with no
     * null check. Both timestamps come from SQLite's local time, not from the object.
     */
    public static void insert(GiftVoucher voucher) {
        // insert
        String sql = "INSERT INTO GIFT_VOUCHER"
                + " (GIFT_VOUCHER_MASTER_ID"
                + ", SALES"
                + ", DISCOUNT"
                + ", OWNER_CUSTOMER_ID"
                + ", PAYMENT_ID"
                + ", UPDATE_TSTAMP"
                + ", REGISTER_TSTAMP"
                + ") VALUES (?, ?, ?, ?, ?, datetime('now', 'localtime'), datetime('now', 'localtime'))";
        // The generated key is read back only after this statement has run, so the voucher holds
        // its new id before the debug log below prints it.
        db.execSQL(sql, new String[] { //
                FormatUtil.integerToString(voucher.getGiftVoucherMaster().getId()), //
                        FormatUtil.doubleToString(voucher.getSales()), //
                        FormatUtil.doubleToString(voucher.getDiscount()), //
                        FormatUtil.integerToString(voucher.getOwnerCustomerId()), //
                        FormatUtil.integerToString(voucher.getPayment().getId()), //
                });
        // set id
        voucher.setId(EntityMgrUtil.getLastSequence("GIFT_VOUCHER", db, "GiftVoucherMgr"));
        AppLog.logDebug("GiftVoucherMgr", "gift voucher registered : id : " + voucher.getId());
    }

    /**
     * Returns the first matching row or null. A voucher whose payment or master row is missing
     * also gives null, since those two are inner joins, while a missing owner customer only leaves
     * the owner name null. The finally block closes the cursor even when fromCursor throws.
     */
    public static GiftVoucher findById(Integer id, boolean includeRedeems) {
        // The customer's NAME is aliased to OWNER_CUSTOMER_NAME so the bare NAME column read in
        // fromCursor is the master's name. CUSTOMER_NAME and CUSTOMER_ID are stored on the payment
        // object, apart from the owner fields.
        String sql = " SELECT GIFT_VOUCHER._ID ,  GIFT_VOUCHER_MASTER_ID , PAYMENT_ID , SALES , DISCOUNT, "
                + " OWNER_CUSTOMER_ID, CUSTOMER.NAME AS OWNER_CUSTOMER_NAME, "
                + "PAYMENT_DATETIME , INVOICE_ISSUE_DATE, INVOICE_FLG, CUSTOMER_NAME, CUSTOMER_ID, "
                + "GIFT_VOUCHER_MASTER.NAME, VALUE, PRICE, VALID_DAYS,"
                + "GIFT_VOUCHER.UPDATE_TSTAMP ,GIFT_VOUCHER.REGISTER_TSTAMP "
                + " FROM GIFT_VOUCHER, GIFT_VOUCHER_MASTER, PAYMENT "
                + " LEFT OUTER JOIN CUSTOMER ON OWNER_CUSTOMER_ID = CUSTOMER._ID "
                + " WHERE PAYMENT_ID = PAYMENT._ID "
                + " AND GIFT_VOUCHER_MASTER_ID = GIFT_VOUCHER_MASTER._ID "
                + " AND GIFT_VOUCHER._ID = ?";

        Cursor cursor = EntityMgrUtil.queryById(sql, id, db, "GiftVoucherMgr");
        try {
            if (cursor.moveToNext()) {
                return fromCursor(cursor, includeRedeems);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Lists every voucher sold from one master, oldest payment first, each with its redeem
     * history, so one extra query runs per voucher. An empty result gives an empty list, because
     * moveToFirst on an empty cursor leaves it after the last row and the loop never runs.
     */
    public static List<GiftVoucher> findByMasterId(Integer masterId) {
        String sql = " SELECT GIFT_VOUCHER._ID ,  GIFT_VOUCHER_MASTER_ID , PAYMENT_ID , SALES , DISCOUNT, "
                + " OWNER_CUSTOMER_ID, CUSTOMER.NAME AS OWNER_CUSTOMER_NAME, "
                + "PAYMENT_DATETIME , INVOICE_ISSUE_DATE, INVOICE_FLG, CUSTOMER_NAME, CUSTOMER_ID, "
                + "GIFT_VOUCHER_MASTER.NAME, VALUE, PRICE, VALID_DAYS,"
                + "GIFT_VOUCHER.UPDATE_TSTAMP ,GIFT_VOUCHER.REGISTER_TSTAMP "
                + " FROM GIFT_VOUCHER, GIFT_VOUCHER_MASTER, PAYMENT "
                + " LEFT OUTER JOIN CUSTOMER ON OWNER_CUSTOMER_ID = CUSTOMER._ID "
                + " WHERE PAYMENT_ID = PAYMENT._ID "
                + " AND GIFT_VOUCHER_MASTER_ID = GIFT_VOUCHER_MASTER._ID ";
        // This filter is appended after the shared join conditions, so its placeholder is the only
        // bound argument.
        sql += "AND GIFT_VOUCHER_MASTER_ID = ? order by PAYMENT_DATETIME asc ";

        Cursor cursor = EntityMgrUtil.queryById(sql, masterId, db, "GiftVoucherMgr");
        List<GiftVoucher> list = new ArrayList<GiftVoucher>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(fromCursor(cursor, true)); // include redeem history
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Same shape as findByMasterId but filtered on the owning customer. Vouchers with no owner
     * never match, because a NULL owner id is not equal to any bound value.
     */
    public static List<GiftVoucher> findByOwnerCustomerId(Integer id) {
        String sql = " SELECT GIFT_VOUCHER._ID ,  GIFT_VOUCHER_MASTER_ID , PAYMENT_ID , SALES , DISCOUNT, "
                + " OWNER_CUSTOMER_ID, CUSTOMER.NAME AS OWNER_CUSTOMER_NAME, "
                + "PAYMENT_DATETIME , INVOICE_ISSUE_DATE, INVOICE_FLG, CUSTOMER_NAME, CUSTOMER_ID, "
                + "GIFT_VOUCHER_MASTER.NAME, VALUE, PRICE, VALID_DAYS,"
                + "GIFT_VOUCHER.UPDATE_TSTAMP ,GIFT_VOUCHER.REGISTER_TSTAMP "
                + " FROM GIFT_VOUCHER, GIFT_VOUCHER_MASTER, PAYMENT "
                + " LEFT OUTER JOIN CUSTOMER ON OWNER_CUSTOMER_ID = CUSTOMER._ID "
                + " WHERE PAYMENT_ID = PAYMENT._ID "
                + " AND GIFT_VOUCHER_MASTER_ID = GIFT_VOUCHER_MASTER._ID ";
        sql += "AND OWNER_CUSTOMER_ID = ? order by PAYMENT_DATETIME asc ";

        Cursor cursor = EntityMgrUtil.queryById(sql, id, db, "GiftVoucherMgr");
        List<GiftVoucher> list = new ArrayList<GiftVoucher>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(fromCursor(cursor, true)); // include redeem history
            cursor.moveToNext();
        }
        cursor.close();
        return list;

    }

    /**
     * Matches the payment that sold the voucher through GIFT_VOUCHER.PAYMENT_ID, not a payment in
     * which the voucher was later redeemed.
     */
    public static List<GiftVoucher> findByPaymentId(Integer paymentId) {

        String sql = " SELECT GIFT_VOUCHER._ID ,  GIFT_VOUCHER_MASTER_ID , PAYMENT_ID , SALES , DISCOUNT, "
                + " OWNER_CUSTOMER_ID, CUSTOMER.NAME AS OWNER_CUSTOMER_NAME, "
                + "PAYMENT_DATETIME , INVOICE_ISSUE_DATE, INVOICE_FLG, CUSTOMER_NAME, CUSTOMER_ID, "
                + "GIFT_VOUCHER_MASTER.NAME, VALUE, PRICE, VALID_DAYS,"
                + "GIFT_VOUCHER.UPDATE_TSTAMP ,GIFT_VOUCHER.REGISTER_TSTAMP "
                + " FROM GIFT_VOUCHER, GIFT_VOUCHER_MASTER, PAYMENT "
                + " LEFT OUTER JOIN CUSTOMER ON OWNER_CUSTOMER_ID = CUSTOMER._ID "
                + " WHERE PAYMENT_ID = PAYMENT._ID "
                + " AND GIFT_VOUCHER_MASTER_ID = GIFT_VOUCHER_MASTER._ID ";
        sql += "AND PAYMENT_ID = ? order by PAYMENT_DATETIME asc ";

        Cursor cursor = EntityMgrUtil.queryById(sql, paymentId, db, "GiftVoucherMgr");
        List<GiftVoucher> list = new ArrayList<GiftVoucher>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(fromCursor(cursor, true)); // include redeem history
            cursor.moveToNext();
        }
        cursor.close();
        return list;

    }

    /**
     * With asInvoiceIssue false, only vouchers with a PAYMENT_DATETIME inside the range are
     * returned. With it true, vouchers with no payment time are also matched on their invoice
     * issue date.
     */
    public static List<GiftVoucher> findByPeriod(Date from, Date toDate, boolean asInvoiceIssue) {
        String sql = " SELECT GIFT_VOUCHER._ID ,  GIFT_VOUCHER_MASTER_ID , PAYMENT_ID , SALES , DISCOUNT, "
                + " OWNER_CUSTOMER_ID, CUSTOMER.NAME AS OWNER_CUSTOMER_NAME, "
                + "PAYMENT_DATETIME , INVOICE_ISSUE_DATE, INVOICE_FLG, CUSTOMER_NAME, CUSTOMER_ID, "
                + "GIFT_VOUCHER_MASTER.NAME, VALUE, PRICE, VALID_DAYS,"
                + "GIFT_VOUCHER.UPDATE_TSTAMP ,GIFT_VOUCHER.REGISTER_TSTAMP "
                + " FROM GIFT_VOUCHER, GIFT_VOUCHER_MASTER, PAYMENT "
                + " LEFT OUTER JOIN CUSTOMER ON OWNER_CUSTOMER_ID = CUSTOMER._ID "
                + " WHERE PAYMENT_ID = PAYMENT._ID "
                + " AND GIFT_VOUCHER_MASTER_ID = GIFT_VOUCHER_MASTER._ID ";
        List<String> paramList = new ArrayList<String>();
        if (asInvoiceIssue) {
            // unpaid invoices are matched by their issue date
            sql += " AND (( PAYMENT_DATETIME IS NOT NULL AND PAYMENT_DATETIME >=  ?  AND PAYMENT_DATETIME <=  ? )";
            sql += " OR ( PAYMENT_DATETIME IS NULL AND INVOICE_ISSUE_DATE >=  ?  AND INVOICE_ISSUE_DATE <=  ? )) ";
            // These plain dates are added first, and the two inserts at index 0 and 1 below push
            // them back. With asInvoiceIssue the list ends as [from 00:00, to 23:59, from, to],
            // which matches the payment-time pair of placeholders and then the issue-date pair.
            paramList.add(EntityMgrUtil.formatDate(from));
            paramList.add(EntityMgrUtil.formatDate(toDate));

        } else {
            sql += " AND (( PAYMENT_DATETIME IS NOT NULL AND PAYMENT_DATETIME >=  ?  AND PAYMENT_DATETIME <=  ? )";
            sql += " ) ";

        }

        sql += " order by PAYMENT_DATETIME asc ";
        // Both branches insert at the front. Without asInvoiceIssue these are the only two entries
        // and fill the payment-time range. The time suffixes turn plain dates into bounds running
        // from the start of the first day to 23:59 on the last.
        paramList.add(0, EntityMgrUtil.formatDate(from) + " 00:00");
        paramList.add(1, EntityMgrUtil.formatDate(toDate) + " 23:59");
        Cursor cursor = EntityMgrUtil.queryWithArgs(sql, paramList, db, "GiftVoucherMgr");
        List<GiftVoucher> list = new ArrayList<GiftVoucher>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(fromCursor(cursor, true)); // include redeem history
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Takes the id as text and returns null for anything Integer.valueOf rejects, including a null
     * string, which it reports as NumberFormatException. A valid id always loads the redeems.
     */
    public static GiftVoucher findByIdString(String id) {
        try {
            return findById(Integer.valueOf(id), true);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Rewrites every stored column except REGISTER_TSTAMP, which keeps its insert time. The
     * voucher's id must be set, because toString is called on it for the WHERE key. An id with no
     * row updates nothing and raises no error.
     */
    public static void update(GiftVoucher voucher) {
        // update
        String sql = "UPDATE  GIFT_VOUCHER SET ";
        sql += " GIFT_VOUCHER_MASTER_ID = ?, ";
        sql += "SALES = ?, DISCOUNT = ?, ";
        sql += "OWNER_CUSTOMER_ID = ?, PAYMENT_ID = ?, UPDATE_TSTAMP"
                + " = datetime('now', 'localtime') ";
        sql += " WHERE _ID = ? ";
        db.execSQL(sql, new String[] { //
                FormatUtil.integerToString(voucher.getGiftVoucherMaster().getId()), //
                        FormatUtil.doubleToString(voucher.getSales()), //
                        FormatUtil.doubleToString(voucher.getDiscount()), //
                        FormatUtil.integerToString(voucher.getOwnerCustomerId()), //
                        FormatUtil.integerToString(voucher.getPayment().getId()), //
                        voucher.getId().toString(), //
                });
        AppLog.logDebug("GiftVoucherMgr", "gift voucher updated : id : " + voucher.getId());
    }

    /**
     * Reads columns by name, so any of the finder queries can use it as long as they keep the same
     * select list and aliases. It fills the master and payment objects that a new GiftVoucher
     * already holds, setting only the ids and the few fields the join returns.
     */
    private static GiftVoucher fromCursor(Cursor cursor, boolean includeRedeem) {
        GiftVoucher voucher = new GiftVoucher();
        voucher.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
        voucher.getGiftVoucherMaster().setId(cursor.getInt(cursor.getColumnIndex("GIFT_VOUCHER_MASTER_ID")));
        voucher.setSales(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("SALES"))));
        voucher.setDiscount(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("DISCOUNT"))));
        voucher.setOwnerCustomerId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("OWNER_CUSTOMER_ID"))));
        voucher.setOwnerCustomerName(cursor.getString(cursor.getColumnIndex("OWNER_CUSTOMER_NAME")));
        voucher.getPayment().setId(cursor.getInt(cursor.getColumnIndex("PAYMENT_ID")));
        voucher.getPayment().setPaymentDateTime(EntityMgrUtil.parseDateTime(cursor.getString(cursor.getColumnIndex("PAYMENT_DATETIME"))));
        voucher.getPayment().setCustomerName(cursor.getString(cursor.getColumnIndex("CUSTOMER_NAME")));
        voucher.getPayment().setCustomerId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("CUSTOMER_ID"))));
        voucher.getPayment().setInvoiceFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("INVOICE_FLG"))));
        voucher.getPayment().setInvoiceIssueDate(EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex("INVOICE_ISSUE_DATE"))));
        voucher.getGiftVoucherMaster().setName(cursor.getString(cursor.getColumnIndex("NAME")));
        voucher.getGiftVoucherMaster().setValue(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("VALUE"))));
        voucher.getGiftVoucherMaster().setPrice(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("PRICE"))));
        voucher.getGiftVoucherMaster().setValidDays(cursor.getInt(cursor.getColumnIndex("VALID_DAYS")));
        voucher.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
        voucher.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));

        // Redeem loading must stay off when the call comes from a redeem's own voucher.
        // GiftVoucherRedeemDao.fromCursor passes false through findById; otherwise each voucher
        // and each redeem would keep loading the other.
        if (includeRedeem) {
            List<GiftVoucherRedeem> redeems = GiftVoucherRedeemDao.findByGiftVoucherId(voucher.getId());
            voucher.setGiftVoucherRedeemList(redeems);
        }

        return voucher;
    }
}
