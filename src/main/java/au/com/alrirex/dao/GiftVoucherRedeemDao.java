/*
 * Stores and queries redeems, each a redeemed amount tied to one gift voucher and one payment. The
 * finders join each redeem to its payment and voucher rows, sort by redeem row id, and build each
 * result in fromCursor. fromCursor attaches a minimal payment and loads the owning voucher with
 * its redeems off. sumRedeemValue totals redeemed amounts over a range of payment days.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import au.com.alrirex.model.GiftVoucherRedeem;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

public class GiftVoucherRedeemDao extends BaseMgr {

    public static void delete(Integer id) {
        EntityMgrUtil.deleteById(id, "GIFT_VOUCHER_REDEEM", db);
    }

    /**
     * Only the three foreign values are bound and no id is read back after the insert, so the
     * logged id is whatever the redeem object held beforehand.
     */
    public static void insert(GiftVoucherRedeem redeem) {
        // insert
        String sql = "INSERT INTO GIFT_VOUCHER_REDEEM"
                + " (GIFT_VOUCHER_ID"
                + ", REDEEM_VALUE"
                + ", PAYMENT_ID"
                + ", UPDATE_TSTAMP"
                + ", REGISTER_TSTAMP"
                + ") VALUES ( ?, ?, ?, datetime('now', 'localtime'), datetime('now', 'localtime'))";
        db.execSQL(sql, new String[] { //
                FormatUtil.integerToString(redeem.getGiftVoucherId()), //
                        FormatUtil.doubleToString(redeem.getRedeemValue()), //
                        FormatUtil.integerToString(redeem.getPaymentId()), //
                });
        AppLog.logDebug("GiftVoucherRedeemMgr", "gift voucher redeem registered : id : " + redeem.getId());
    }

    public static List<GiftVoucherRedeem> findByGiftVoucherId(Integer voucherId) {
        // Columns that GIFT_VOUCHER also has (_ID, PAYMENT_ID and the timestamps) are qualified
        // with the redeem table, so the names fromCursor reads come from the redeem row. The inner
        // joins leave out redeems whose payment or voucher row is missing.
        String sql = " SELECT GIFT_VOUCHER_REDEEM._ID ,  GIFT_VOUCHER_ID , REDEEM_VALUE , PAYMENT_DATETIME, GIFT_VOUCHER_REDEEM.PAYMENT_ID ,"
                + "GIFT_VOUCHER_REDEEM.UPDATE_TSTAMP ,GIFT_VOUCHER_REDEEM.REGISTER_TSTAMP "
                + " FROM GIFT_VOUCHER_REDEEM, PAYMENT, GIFT_VOUCHER "
                + " WHERE GIFT_VOUCHER_REDEEM.PAYMENT_ID = PAYMENT._ID "
                + " AND GIFT_VOUCHER_ID = GIFT_VOUCHER._ID "
                + " AND GIFT_VOUCHER_ID = ? "
                + "ORDER BY GIFT_VOUCHER_REDEEM._ID ASC ";

        Cursor cursor = EntityMgrUtil.queryById(sql, voucherId, db, "GiftVoucherRedeemMgr");
        List<GiftVoucherRedeem> list = new ArrayList<GiftVoucherRedeem>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;

    }

    /**
     * A null payment id returns null rather than an empty list, so callers must check for it
     * before iterating.
     */
    public static List<GiftVoucherRedeem> findByPaymentId(Integer paymentId) {
        if (paymentId == null) {
            return null;
        }
        String sql = " SELECT GIFT_VOUCHER_REDEEM._ID ,  GIFT_VOUCHER_ID , REDEEM_VALUE , PAYMENT_DATETIME, GIFT_VOUCHER_REDEEM.PAYMENT_ID ,"
                + "GIFT_VOUCHER_REDEEM.UPDATE_TSTAMP ,GIFT_VOUCHER_REDEEM.REGISTER_TSTAMP "
                + " FROM GIFT_VOUCHER_REDEEM, PAYMENT, GIFT_VOUCHER "
                + " WHERE GIFT_VOUCHER_REDEEM.PAYMENT_ID = PAYMENT._ID "
                + " AND GIFT_VOUCHER_ID = GIFT_VOUCHER._ID "
                + " AND GIFT_VOUCHER_REDEEM.PAYMENT_ID = ? "
                + "ORDER BY GIFT_VOUCHER_REDEEM._ID ASC ";

        Cursor cursor = EntityMgrUtil.queryById(sql, paymentId, db, "GiftVoucherRedeemMgr");
        List<GiftVoucherRedeem> list = new ArrayList<GiftVoucherRedeem>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;

    }

    // total redeem value of payments made between the given dates
    public static double sumRedeemValue(Date from, Date to) {
        String sql = "SELECT  SUM(REDEEM_VALUE) ";
        sql += " FROM GIFT_VOUCHER_REDEEM, PAYMENT ";
        // Only the date part of the payment time is compared, so both ends count as whole days,
        // inclusive, whatever the time of day.
        sql += " WHERE strftime('%Y-%m-%d', PAYMENT_DATETIME) >=  ?  ";
        sql += "AND strftime('%Y-%m-%d', PAYMENT_DATETIME) <=  ?  ";
        sql += "AND PAYMENT_ID = PAYMENT._ID ";
        // find by day
        String start = EntityMgrUtil.formatDate(from);
        String end = EntityMgrUtil.formatDate(to);
        Cursor cursor = EntityMgrUtil.rawQueryLogged(sql, new String[] { start, end }, db, "GiftVoucherRedeemMgr");
        try {
            // SUM without GROUP BY returns one row even when nothing matches, so the total is read
            // from that single row.
            if (cursor.moveToFirst()) {
                return cursor.getDouble(0);
            }
        } finally {
            cursor.close();
        }
        return 0d;
    }

    /**
     * Builds an Invoice that holds only the payment id and payment time; its other fields stay
     * unset.
     */
    private static GiftVoucherRedeem fromCursor(Cursor cursor) {
        GiftVoucherRedeem redeem = new GiftVoucherRedeem();
        redeem.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
        redeem.setGiftVoucherId(cursor.getInt(cursor.getColumnIndex("GIFT_VOUCHER_ID")));
        redeem.setRedeemValue(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("REDEEM_VALUE"))));
        redeem.setPaymentId(cursor.getInt(cursor.getColumnIndex("PAYMENT_ID")));
        redeem.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
        redeem.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
        Invoice invoice = new Invoice();
        invoice.setId(redeem.getPaymentId());
        invoice.setPaymentDateTime(EntityMgrUtil.parseDateTime(cursor.getString(cursor.getColumnIndex("PAYMENT_DATETIME"))));
        redeem.setPayment(invoice);
        // Each redeem costs one more query here. Passing false stops findById from loading
        // redeems, which would call back into this class for every redeem.
        redeem.setGiftVoucher(GiftVoucherDao.findById(redeem.getGiftVoucherId(), false)); // add only gift voucher.

        return redeem;
    }

}
