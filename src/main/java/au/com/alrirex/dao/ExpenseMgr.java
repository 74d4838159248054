/*
 * Maps EXPENSE rows to Expense objects and back, joining EXPENSE_CATEGORY to get the category
 * name, through the database handle inherited from BaseMgr. Reads share baseQuery and fromCursor
 * and add their own filters and ordering. Writes bind Expense fields as strings through FormatUtil
 * and EntityMgrUtil, with payment dates stored as yyyy-MM-dd text. Insert and update take their
 * timestamps from SQLite's datetime('now', 'localtime') rather than from Java. Two sum methods
 * compute net and tax totals for a date range in SQL.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.Expense;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExpenseMgr extends BaseMgr {

  /**
   * The implicit inner join drops any expense whose CATEGORY_ID matches no category row. _ID
   * exists in both tables, so it and the timestamp columns are qualified with EXPENSE to read the
   * expense's own values.
   */
  final static private String baseQuery =
      "SELECT  " + "EXPENSE._ID," + " CATEGORY_ID ," + "PRICE," + "TAX_RATE," + " PAYMENT_DATE ," + " MEMO ," + " SUPPLIER,"
          + " RECEIPT_FILE," + " EXPENSE.UPDATE_TSTAMP ," + " EXPENSE.REGISTER_TSTAMP, " + "  CATEGORY_NAME " + " FROM EXPENSE, EXPENSE_CATEGORY "
          + " WHERE EXPENSE_CATEGORY._ID = CATEGORY_ID ";

  /**
   * Reads columns by name, so it works with any select that returns these names. Price and tax
   * rate are read as text and parsed, so an empty value becomes null rather than 0.
   */
  private static Expense fromCursor(Cursor cursor) {
    Expense expense = new Expense();

    expense.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
    expense.setPaymentDate(EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex("PAYMENT_DATE"))));
    expense.setPrice(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("PRICE"))));
    expense.setTaxRate(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("TAX_RATE"))));
    expense.setCategoryId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("CATEGORY_ID"))));
    expense.setCategoryName(cursor.getString(cursor.getColumnIndex("CATEGORY_NAME")));
    expense.setMemo(cursor.getString(cursor.getColumnIndex("MEMO")));
    expense.setSupplier(cursor.getString(cursor.getColumnIndex("SUPPLIER")));
    expense.setReceiptFile(cursor.getString(cursor.getColumnIndex("RECEIPT_FILE")));
    expense.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
    expense.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));

    return expense;
  }

  public static void deleteById(Integer Id) {
    String sql = "DELETE FROM EXPENSE WHERE _ID = ? ";
    database.execSQL(sql, new String[] {Id.toString()});
    AppLog.logDebug("ExpenseMgr", "deleted : " + Id);
  }

  /**
   * _ID is passed as null so SQLite assigns it. The new id is then read from sqlite_sequence and
   * written back into expense. This needs EXPENSE to be an AUTOINCREMENT table, with no other
   * EXPENSE insert between the two steps.
   */
  public static void insert(final Expense expense) {
    AppLog.logDebug("ExpenseMgr",
        "inserting : catId " + expense.getCategoryId() + " net:" + expense.getTotalCost() + " date:" + EntityMgrUtil.formatDate(expense.getPaymentDate()));
    String sql =
        "INSERT INTO EXPENSE ( _ID,"
            + " CATEGORY_ID ,"
            + "PRICE,"
            + "TAX_RATE,"
            + " PAYMENT_DATE ,"
            + " MEMO ,"
            + " SUPPLIER,"
            + "  RECEIPT_FILE,"
            + " UPDATE_TSTAMP,"
            + " REGISTER_TSTAMP)  VALUES (null,?,?,?,?,?,?,?,  datetime('now', 'localtime'), datetime('now', 'localtime')) ";

    // Order must follow the seven ? placeholders: category, price, tax rate, payment date, memo,
    // supplier, receipt file.
    String[] params =
        new String[] {FormatUtil.integerToString(expense.getCategoryId()), FormatUtil.doubleToString(expense.getPrice()),
            FormatUtil.doubleToString(expense.getTaxRate()), EntityMgrUtil.formatDate(expense.getPaymentDate()), expense.getMemo(),
            expense.getSupplier(), expense.getReceiptFile() };

    database.execSQL(sql, params);
    Integer lastId = EntityMgrUtil.getLastSequence("EXPENSE", database, "ExpenseMgr");
    expense.setId(lastId);

    AppLog.logDebugFormatted("ExpenseMgr", "inserted : %d", expense.getId());
  }

  /**
   * There is no ORDER BY, so rows come in whatever order SQLite returns.
   */
  public static List<Expense> listAll() {
    Cursor cursor = database.rawQuery(baseQuery, null);

    List<Expense> list = new ArrayList<Expense>();
    try {
      // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
      // skipped and an empty list is returned. The finally block closes the cursor even if mapping
      // throws.
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        Expense expense = fromCursor(cursor);
        list.add(expense);
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }

    AppLog.logDebug("ExpenseMgr", "Expense List : " + list.size());
    return list;
  }


  /**
   * categoryId must not be null. Rows are sorted by payment date, with ties broken by id.
   */
  public static List<Expense> listByCategory(Integer categoryId) {
      String sql = baseQuery + " AND CATEGORY_ID = ? " ;
      sql += " order by PAYMENT_DATE, EXPENSE._ID asc ";
      Cursor cursor = EntityMgrUtil.queryWithArg(sql, categoryId.toString(), database, "ExpenseMgr");

      List<Expense> list = new ArrayList<Expense>();
      try {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          Expense expense = fromCursor(cursor);
          list.add(expense);
          cursor.moveToNext();
        }
      } finally {
        cursor.close();
      }

      AppLog.logDebug("ExpenseMgr", "Expense List : " + list.size());
      return list;
  }


  /**
   * Both ends are inclusive. Dates are compared as zero-padded yyyy-MM-dd text, which sorts in
   * calendar order, so every expense dated on toDate is included.
   */
  public static List<Expense> listByDateRange(Date fromDate, Date toDate) {
      String sql = baseQuery + " AND PAYMENT_DATE >=  ? "  + " AND PAYMENT_DATE <=  ? ";
      sql += " order by PAYMENT_DATE, EXPENSE._ID asc ";
      String[] params = new String[] { EntityMgrUtil.formatDate(fromDate), EntityMgrUtil.formatDate(toDate) } ;
      Cursor cursor = EntityMgrUtil.rawQueryLogged(sql, params, database, "ExpenseMgr");

      List<Expense> list = new ArrayList<Expense>();
      try {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          Expense expense = fromCursor(cursor);
          list.add(expense);
          cursor.moveToNext();
        }
      } finally {
        cursor.close();
      }

      AppLog.logDebug("ExpenseMgr", "Expense List : " + list.size());
      return list;
  }

  /**
   * Returns one entry per expense row, so a supplier repeats once per expense. Null suppliers are
   * included and sorted first by SQLite.
   */
  public static List<String> listSuppliers() {

    List<String> list = new ArrayList<String>();

    String sql = "select supplier from expense order by supplier";
    AppLog.logDebug("ExpenseMgr", sql);
    Cursor cursor = database.rawQuery(sql, null);

    try {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        list.add(cursor.getString(0));
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }

    AppLog.logDebug("ExpenseMgr", "Supplier name List : " + list.size());
    return list;
  }

    /**
     * Prices are treated as tax-inclusive: each row adds PRICE minus PRICE / (1 + TAX_RATE/100),
     * so a price of 110 at rate 10 contributes 110 - 100 = 10. strftime turns PAYMENT_DATE into
     * yyyy-MM-dd before it is compared with the bound dates, and both ends are inclusive.
     */
    public static Double sumTax(Date fromDate, Date toDate) {
        String query =  "SELECT  SUM (" +
                "PRICE - ( PRICE / ( 1 + TAX_RATE/100 ) )) " +
                " FROM Expense "  +
                " WHERE strftime('%Y-%m-%d', PAYMENT_DATE) >= " +
                " ? " +
                " AND strftime('%Y-%m-%d', PAYMENT_DATE) <= " +
                " ? ";

        Cursor cursor = EntityMgrUtil.rawQueryLogged(
                query
                , new String[] {EntityMgrUtil.formatDate(fromDate), EntityMgrUtil.formatDate(toDate)}
                , database, "ExpenseMgr");
        cursor.moveToFirst();
        AppLog.logDebug("ExpenseMgr", "SELECT  SUM (" +
                "PRICE - ( PRICE / ( 1 + TAX_RATE/100 ) )) " +
                " FROM Expense "  +
                " WHERE strftime('%Y-%m-%d', PAYMENT_DATE) >= " +
                " ? " +
                " AND strftime('%Y-%m-%d', PAYMENT_DATE) <= " +
                " ? ");
        Double total = cursor.getDouble(0);
        cursor.close();
        AppLog.logDebug("ExpenseMgr", total.toString());
        return total;
    }

    /**
     * Sums the tax-exclusive part of each price, so 110 at rate 10 gives 100. Over the same range,
     * sumNet plus sumTax equals the sum of PRICE.
     */
    public static Double sumNet(Date fromDate, Date toDate) {
        String query =  "SELECT  SUM (" +
                " PRICE/(1 + TAX_RATE/100 )) " +
                " FROM Expense "  +
                " WHERE strftime('%Y-%m-%d', PAYMENT_DATE) >= " +
                " ? " +
                " AND strftime('%Y-%m-%d', PAYMENT_DATE) <= " +
                " ? ";

        Cursor cursor = EntityMgrUtil.rawQueryLogged(
                query
                , new String[] {EntityMgrUtil.formatDate(fromDate), EntityMgrUtil.formatDate(toDate)}
                , database, "ExpenseMgr");
        cursor.moveToFirst();
        AppLog.logDebug("ExpenseMgr", "SELECT  SUM (" +
                " PRICE/(1 + TAX_RATE/100 )) " +
                " FROM Expense "  +
                " WHERE strftime('%Y-%m-%d', PAYMENT_DATE) >= " +
                " ? " +
                " AND strftime('%Y-%m-%d', PAYMENT_DATE) <= " +
                " ? ");
        Double total = cursor.getDouble(0);
        cursor.close();
        AppLog.logDebug("ExpenseMgr", total.toString());
        return total;
    }

  /**
   * Rewrites every editable column of the row matching expense's id, which must be non-null.
   * REGISTER_TSTAMP keeps its value and SQLite sets UPDATE_TSTAMP.
   */
  public static void update(Expense expense) {
    String sql =
        "UPDATE EXPENSE SET "
            + " CATEGORY_ID = ?,"
            + " PRICE = ?,"
            + " TAX_RATE = ?,"
            + " PAYMENT_DATE = ?,"
            + " MEMO = ?,"
            + " SUPPLIER = ?,"
            + " RECEIPT_FILE = ?,"
            + " UPDATE_TSTAMP = datetime('now', 'localtime') "
            + " WHERE _ID = ? ";
    String[] params =
        new String[] {FormatUtil.integerToString(expense.getCategoryId()), FormatUtil.doubleToString(expense.getPrice()),
            FormatUtil.doubleToString(expense.getTaxRate()), EntityMgrUtil.formatDate(expense.getPaymentDate()), expense.getMemo(),
            expense.getSupplier(), expense.getReceiptFile(), expense.getId().toString()};
    database.execSQL(sql, params);
    AppLog.logDebug("ExpenseMgr", "updated : " + expense.getId());
  }

}
