/*
 * Stores gift voucher templates in GIFT_VOUCHER_MASTER through the BaseMgr database handle, with
 * each row's VIEW_ORDER fixing its display position. Inserts append at the end via
 * getNextViewOrder, and reorder delegates to EntityMgrUtil.updateViewOrder. A DELETE_TSTAMP marks
 * a voucher inactive but keeps the row, while deleteById removes it.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.GiftVoucherMaster;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class GiftVoucherMasterMgr extends BaseMgr {


  /**
   * DELETE_TSTAMP is null for active vouchers. VALID_DAYS is read as a primitive int, not parsed
   * from text like the other numbers.
   */
  private static GiftVoucherMaster fromCursor(Cursor cursor) {
    GiftVoucherMaster voucherMaster = new GiftVoucherMaster();
    voucherMaster.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
    voucherMaster.setViewOrder(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("VIEW_ORDER"))));
    voucherMaster.setName(cursor.getString(cursor.getColumnIndex("NAME")));
    voucherMaster.setValue(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("VALUE"))));
    voucherMaster.setPrice(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("PRICE"))));
    voucherMaster.setValidDays(cursor.getInt(cursor.getColumnIndex("VALID_DAYS")));
    voucherMaster.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
    voucherMaster.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
    voucherMaster.setDeleteTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("DELETE_TSTAMP"))));

    return voucherMaster;
  }

  /**
   * Moves lvm1 to lvm2's position; lvm2 is not set directly but is shifted by one along with the
   * rows between.
   */
  public static void reorder(GiftVoucherMaster lvm1, GiftVoucherMaster lvm2) {
    EntityMgrUtil.updateViewOrder(lvm1, lvm2, "GIFT_VOUCHER_MASTER", database);
  }

  /**
   * Removes the row outright, unlike setting DELETE_TSTAMP, which keeps it in the table.
   */
  public static void deleteById(Integer id) {
    EntityMgrUtil.deleteById(id, "GIFT_VOUCHER_MASTER", database);
  }

  /**
   * The new voucher gets the next VIEW_ORDER so it lists last. The id SQLite assigns is not read
   * back into gvm.
   */
  public static void insert(GiftVoucherMaster gvm) {

    String query =
        "INSERT INTO GIFT_VOUCHER_MASTER " + "(VIEW_ORDER, NAME, PRICE, VALUE, VALID_DAYS, UPDATE_TSTAMP, REGISTER_TSTAMP) "
            + "VALUES ( ?, ?, ?, ?, ?," + " datetime('now', 'localtime'), datetime('now', 'localtime'))";
    String[] args =
        new String[] {FormatUtil.integerToString(EntityMgrUtil.getNextViewOrder("GIFT_VOUCHER_MASTER", database, "GiftVoucherMasterMgr")),
                      gvm.getName(), FormatUtil.doubleToString(gvm.getPrice()), FormatUtil.doubleToString(gvm.getValue()), Integer.toString(gvm.getValidDays())};
    database.execSQL(query, args);

    AppLog.logDebug("GiftVoucherMasterMgr", "gift voucher master registered : id : " + gvm.getId());

  }

  /**
   * With activeOnly set, only rows whose DELETE_TSTAMP is null are returned; either way they come
   * in VIEW_ORDER.
   */
  public static List<GiftVoucherMaster> listVouchers(boolean activeOnly) {

    String query =
        " SELECT " + " _ID, " + " VIEW_ORDER, " + " NAME, " + " PRICE, "
            + " VALUE, VALID_DAYS, UPDATE_TSTAMP, REGISTER_TSTAMP, " + " DELETE_TSTAMP " + " FROM GIFT_VOUCHER_MASTER ";
    if (activeOnly) {
      query += " WHERE DELETE_TSTAMP IS NULL ";
    }

    query += " order by GIFT_VOUCHER_MASTER.VIEW_ORDER asc";

    AppLog.logDebug("GiftVoucherMasterMgr", query);

    Cursor cursor = database.rawQuery(query, null);

    List<GiftVoucherMaster> list = new ArrayList<GiftVoucherMaster>();
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      GiftVoucherMaster voucherMaster = fromCursor(cursor);
      list.add(voucherMaster);
      cursor.moveToNext();
    }
    cursor.close();

    return list;
  }

  /**
   * Writes VIEW_ORDER and DELETE_TSTAMP from gvm. Setting a delete timestamp hides the voucher
   * from active lists, and a null one, bound as NULL by formatTstamp, makes it active again.
   */
  public static void update(GiftVoucherMaster gvm) {

    String query =
        "UPDATE  GIFT_VOUCHER_MASTER SET  VIEW_ORDER = ?, NAME=?," + " PRICE = ? , VALUE = ?, VALID_DAYS =?,"
            + "  UPDATE_TSTAMP = datetime('now', 'localtime'), " + " DELETE_TSTAMP = ? WHERE _ID = ? ";
    String[] args =
        new String[] {FormatUtil.integerToString(gvm.getViewOrder()), gvm.getName(),
                      FormatUtil.doubleToString(gvm.getPrice()), FormatUtil.doubleToString(gvm.getValue()), Integer.toString(gvm.getValidDays()), EntityMgrUtil.formatTstamp(gvm.getDeleteTstamp()),
                      gvm.getId().toString()};
    database.execSQL(query, args);

    AppLog.logDebug("GiftVoucherMasterMgr", "gift voucher master updated : id : " + gvm.getId());

  }
}
