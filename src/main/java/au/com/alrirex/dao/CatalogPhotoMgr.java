/*
 * Stores and queries catalog photo entries, kept in the CATALOG_PHOTO table and returned as
 * StyleOption objects, through the db handle shared from BaseMgr. search builds extra WHERE
 * clauses from the flags of a sample StyleOption, appends them to baseQuery and turns each row
 * into an object with fromCursor. register places a new entry after the highest existing view
 * order and returns the highest _ID. update rewrites every editable column from the object.
 * changeViewOrder first shifts the entries between the old and new positions, then calls update to
 * store the moved entry at its new position.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.StyleOption;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

// CRUD
public class CatalogPhotoMgr extends BaseMgr {

	/**
	 * Shows only rows with no DELETE_TSTAMP and a PHOTO1. It ends in a complete condition, so
	 * search can add " and ..." clauses straight after it.
	 */
	private static String baseQuery = "SELECT _ID" + "," + "VIEW_ORDER" + ","
			+ "PHOTO1" + "," + "PHOTO2" + "," + "PHOTO3" + "," + "MEMO" + ", " + "MENS_FLG"
			+ "," + "LADIES_FLG" + "," + "SHORT_FLG" + "," + "MEDIUM_FLG" + "," + "LONG_FLG"
			+ "," + "PERMANENT_FLG" + "," + "STRAIGHT_FLG" + "," + "COLOR_FLG" + ","
			+ "EASY_STYLING_FLG" + "," + "WEDDING_FLG" + "," + "REGISTER_TSTAMP" + ","
			+ "UPDATE_TSTAMP" + " " + " FROM CATALOG_PHOTO "
			+ " WHERE DELETE_TSTAMP IS NULL " + " AND PHOTO1 IS NOT NULL ";

	/**
	 * Columns are found by name, so the cursor must carry every column of baseQuery. VIEW_ORDER is
	 * read as a string and passed to FormatUtil.parseInteger rather than read with getInt. Each
	 * flag column goes through EntityMgrUtil.hasValue.
	 */
	private static StyleOption fromCursor(Cursor cursor) {
		StyleOption so = new StyleOption();
		so.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
		so.setPhoto1(cursor.getString(cursor.getColumnIndex("PHOTO1")));
		so.setPhoto2(cursor.getString(cursor.getColumnIndex("PHOTO2")));
		so.setPhoto3(cursor.getString(cursor.getColumnIndex("PHOTO3")));
		so.setViewOrder(FormatUtil.parseInteger(cursor.getString(cursor
				.getColumnIndex("VIEW_ORDER"))));
		so.setMemo(cursor.getString(cursor.getColumnIndex("MEMO")));
		so.setMensFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("MENS_FLG"))));
		so.setLadiesFlg(EntityMgrUtil.hasValue(cursor.getString(cursor
				.getColumnIndex("LADIES_FLG"))));
		so.setShortFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("SHORT_FLG"))));
		so.setMediumFlg(EntityMgrUtil.hasValue(cursor.getString(cursor
				.getColumnIndex("MEDIUM_FLG"))));
		so.setLongFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("LONG_FLG"))));
		so.setPermanentFlg(EntityMgrUtil.hasValue(cursor.getString(cursor
				.getColumnIndex("PERMANENT_FLG"))));
		so.setStraightFlg(EntityMgrUtil.hasValue(cursor.getString(cursor
				.getColumnIndex("STRAIGHT_FLG"))));
		so.setColorFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("COLOR_FLG"))));
		so.setEasyToStyleFlg(EntityMgrUtil.hasValue(cursor.getString(cursor
				.getColumnIndex("EASY_STYLING_FLG"))));
		so.setWeddingFlg(EntityMgrUtil.hasValue(cursor.getString(cursor
				.getColumnIndex("WEDDING_FLG"))));
		so.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor
				.getColumnIndex("REGISTER_TSTAMP"))));
		so.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor
				.getColumnIndex("UPDATE_TSTAMP"))));
		return so;
	}

	/**
	 * Moves styleOption to the position of targetStyleOption. With orders 1 to 5, moving 5 to 2
	 * adds one to rows 2, 3 and 4, then saves the moved row as 2. Moving 2 to 5 subtracts one from
	 * rows 3, 4 and 5, then saves it as 5. The strict comparison keeps the moved row out of the
	 * shift. When both orders are equal, no row matches, and update only rewrites the row.
	 */
	public static void changeViewOrder(StyleOption styleOption, StyleOption targetStyleOption) {
		// Returns without changing any row when either order is missing.
		if (styleOption.getViewOrder() == null || targetStyleOption.getViewOrder() == null) {
			AppLog.logDebug("CatalogPhotoMgr", "View Order NULL, can not change order ");
			return;
		}
		if (styleOption.getViewOrder() > targetStyleOption.getViewOrder()) {
			String sql = "update catalog_photo set  view_order = view_order + 1  where VIEW_ORDER < "
					+ styleOption.getViewOrder() + " AND VIEW_ORDER >= "
					+ targetStyleOption.getViewOrder() + " AND DELETE_TSTAMP IS NULL";
			AppLog.logDebug("CatalogPhotoMgr", sql);
			db.execSQL(sql);
		} else {
			String sql = "update catalog_photo set  view_order = view_order -1  where VIEW_ORDER > "
					+ styleOption.getViewOrder() + " AND VIEW_ORDER <= "
					+ targetStyleOption.getViewOrder() + " AND DELETE_TSTAMP IS NULL";
			AppLog.logDebug("CatalogPhotoMgr", sql);
			db.execSQL(sql);
		}
		AppLog.logDebug("CatalogPhotoMgr",
				"updating view order " + styleOption.getViewOrder() + " -> "
						+ targetStyleOption.getViewOrder());
		// update writes every field of styleOption, not only the order, so any unsaved edits on
		// the object are stored as well.
		styleOption.setViewOrder(targetStyleOption.getViewOrder());
		update(styleOption);
	}

	/**
	 * Removes the row outright by _ID rather than setting DELETE_TSTAMP. getId must be non-null.
	 */
	public static void delete(StyleOption stylist) {
		String sql = "DELETE FROM CATALOG_PHOTO WHERE _ID = ? ";
		String[] values = new String[] { stylist.getId().toString() };
		db.execSQL(sql, values);
		AppLog.logDebug("CatalogPhotoMgr", "catalog photo updated : " + stylist.getId());
	}

	/**
	 * MAX runs over all rows, soft-deleted ones included, so a new entry goes after every order
	 * already used. A maximum of 7 gives 8.
	 */
	private static int nextViewOrder() {
		String sql = "SELECT MAX(VIEW_ORDER) FROM CATALOG_PHOTO ";
		AppLog.logDebug("CatalogPhotoMgr", sql);
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.getCount() == 0) {
			return 1;
		}
		cursor.moveToFirst();
		int orderMax = cursor.getInt(0);
		cursor.close();
		return orderMax + 1;
	}

	public static int count() {
		return EntityMgrUtil.countRows("CATALOG_PHOTO", db);
	}

	public static int register(StyleOption st) {
		String sql = "insert into catalog_photo (" + "VIEW_ORDER" + "," + "PHOTO1"
				+ "," + "PHOTO2" + "," + "PHOTO3" + "," + "MEMO" + ", " + "MENS_FLG" + ","
				+ "LADIES_FLG" + "," + "SHORT_FLG" + "," + "MEDIUM_FLG" + "," + "LONG_FLG" + ","
				+ "PERMANENT_FLG" + "," + "STRAIGHT_FLG" + "," + "COLOR_FLG" + ","
				+ "EASY_STYLING_FLG" + "," + "WEDDING_FLG" + "," + "REGISTER_TSTAMP" + ","
				+ "UPDATE_TSTAMP" + " )" + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
				+ "datetime('now', 'localtime')" + "," + "datetime('now', 'localtime')" + ")";

		// Values bind to the placeholders in column order: view order, the three photos, the memo,
		// then the ten flags. Both timestamps come from SQLite's local time, and any view order
		// already set on st is ignored.
		String[] values = new String[] { Integer.toString(nextViewOrder()), st.getPhoto1(),
				st.getPhoto2(), st.getPhoto3(), st.getMemo(),
				EntityMgrUtil.booleanToFlag(st.isMensFlg()),
				EntityMgrUtil.booleanToFlag(st.isLadiesFlg()),
				EntityMgrUtil.booleanToFlag(st.isShortFlg()),
				EntityMgrUtil.booleanToFlag(st.isMediumFlg()),
				EntityMgrUtil.booleanToFlag(st.isLongFlg()),
				EntityMgrUtil.booleanToFlag(st.isPermanentFlg()),
				EntityMgrUtil.booleanToFlag(st.isStraightFlg()),
				EntityMgrUtil.booleanToFlag(st.isColorFlg()),
				EntityMgrUtil.booleanToFlag(st.isEasyToStyleFlg()),
				EntityMgrUtil.booleanToFlag(st.isWeddingFlg()) };
		db.execSQL(sql, values);

		// The id found here is returned but never written back into st.
		int newId;
		// the newest row has the highest _ID
		String sql2 = "SELECT MAX(_ID) FROM CATALOG_PHOTO";
		Cursor cursor = db.rawQuery(sql2, null);
		cursor.moveToFirst();
		newId = cursor.getInt(0);
		AppLog.logDebug("CatalogPhotoMgr", "catalog photo registered : " + newId);
		cursor.close();
		return newId;
	}

	/**
	 * Covers every row, including soft-deleted rows and rows without PHOTO1. Each row adds its
	 * non-null paths in the order PHOTO1, PHOTO2, PHOTO3, so a row holding only PHOTO1 and PHOTO3
	 * adds two entries.
	 */
	public static List<String> photoPaths() {
		String sql = "SELECT PHOTO1, PHOTO2, PHOTO3 from CATALOG_PHOTO ";
		Cursor cursor = db.rawQuery(sql, null);
		List<String> pathList = new ArrayList<String>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (cursor.getString(0) != null)
				pathList.add(cursor.getString(0));
			if (cursor.getString(1) != null)
				pathList.add(cursor.getString(1));
			if (cursor.getString(2) != null)
				pathList.add(cursor.getString(2));
			cursor.moveToNext();
		}
		cursor.close();
		return pathList;
	}

	/**
	 * A null cat adds no conditions and lists every active entry that has a photo. Each flag is
	 * compared with the literal '1'.
	 */
	public static List<StyleOption> search(StyleOption cat) {

		StringBuffer conditionSql = new StringBuffer();
		if (cat != null) {

			// men's and ladies
			StringBuffer tempSql = new StringBuffer();
			// With both genders chosen, either one may match. With one chosen, only that one may
			// match. With neither, gender is not filtered.
			if (cat.isLadiesFlg() && cat.isMensFlg()) {
				tempSql.append(" and ").append(" (").append(" LADIES_FLG = '1'").append(" or ")
						.append("MENS_FLG = '1' ").append(") ");
			} else {

				// men's only
				if (cat.isMensFlg()) {
					tempSql.append(" and ").append("MENS_FLG = '1' ");
				}
				// ladies only
				if (cat.isLadiesFlg()) {
					tempSql.append(" and ").append("LADIES_FLG = '1' ");
				}
			}
			conditionSql.append(tempSql);

			tempSql = new StringBuffer();
			// The length flags are joined with OR inside one bracket, which the first chosen flag
			// opens. Choosing short and long gives " and ( SHORT_FLG = '1'  or LONG_FLG = '1'  )
			// ".
			if (cat.isShortFlg()) {
				tempSql.append(" and ").append("( ").append("SHORT_FLG = '1' ");
			}
			if (cat.isMediumFlg()) {
				// A non-empty buffer means the bracket is already open, so only " or " is needed.
				if (tempSql.length() != 0) {
					tempSql.append(" or ").append("MEDIUM_FLG = '1' ");
				} else {
					tempSql.append(" and ").append("( ").append("MEDIUM_FLG = '1' ");
				}
			}
			if (cat.isLongFlg()) {
				if (tempSql.length() != 0) {
					tempSql.append(" or ").append("LONG_FLG = '1' ");
				} else {
					tempSql.append(" and ").append("( ").append("LONG_FLG = '1' ");
				}
			}
			// if none selected , skip this(select any).
			if (tempSql.length() != 0) {
				tempSql.append(" ) ");
			}

			conditionSql.append(tempSql);

			// Each chosen treatment flag is joined with AND, so a row must carry all of them.
			tempSql = new StringBuffer();
			if (cat.isColorFlg()) {
				tempSql.append(" and ").append("COLOR_FLG = '1' ");
			}
			if (cat.isPermanentFlg()) {
				tempSql.append(" and ").append("PERMANENT_FLG = '1' ");
			}
			if (cat.isStraightFlg()) {
				tempSql.append(" and ").append("STRAIGHT_FLG = '1' ");
			}
			if (cat.isEasyToStyleFlg()) {
				tempSql.append(" and ").append("EASY_STYLING_FLG = '1' ");
			}
			if (cat.isWeddingFlg()) {
				tempSql.append(" and ").append("WEDDING_FLG = '1' ");
			}
			conditionSql.append(tempSql);
		}

		// send query
		String sql = baseQuery + conditionSql + " order by view_order desc";
		AppLog.logDebug("CatalogPhotoMgr", sql);
		Cursor cursor = db.rawQuery(sql, null);

		// Rows arrive highest view_order first, and the list keeps that order.
		List<StyleOption> styleOptionList = new ArrayList<StyleOption>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			StyleOption so = fromCursor(cursor);
			styleOptionList.add(so);
			cursor.moveToNext();
		}
		cursor.close();
		AppLog.logDebug("CatalogPhotoMgr", "catalog hit size: " + styleOptionList.size());
		return styleOptionList;
	}

	/**
	 * Overwrites VIEW_ORDER, the photos, the memo and every flag with the values on st, and sets
	 * UPDATE_TSTAMP to the current local time. REGISTER_TSTAMP and DELETE_TSTAMP are left as they
	 * are. getId must be non-null.
	 */
	public static void update(StyleOption st) {
		String sql = "UPDATE CATALOG_PHOTO SET " + "VIEW_ORDER" + " = ?, " + "PHOTO1"
				+ " = ?," + "PHOTO2" + " = ?," + "PHOTO3" + " = ?," + "MEMO" + " = ?, "
				+ "MENS_FLG" + " = ?," + "LADIES_FLG" + " = ?," + "SHORT_FLG" + " = ?,"
				+ "MEDIUM_FLG" + " = ?," + "LONG_FLG" + " = ?," + "PERMANENT_FLG" + " = ?, "
				+ "STRAIGHT_FLG" + " = ?, " + "COLOR_FLG" + " = ?," + "EASY_STYLING_FLG" + " = ?,"
				+ "WEDDING_FLG" + " = ?," + "UPDATE_TSTAMP" + " = " + "datetime('now', 'localtime')"
				+ " " + "WHERE _ID = ? ";

		String[] values = new String[] { FormatUtil.integerToString(st.getViewOrder()),
				st.getPhoto1(), st.getPhoto2(), st.getPhoto3(), st.getMemo(),
				EntityMgrUtil.booleanToFlag(st.isMensFlg()),
				EntityMgrUtil.booleanToFlag(st.isLadiesFlg()),
				EntityMgrUtil.booleanToFlag(st.isShortFlg()),
				EntityMgrUtil.booleanToFlag(st.isMediumFlg()),
				EntityMgrUtil.booleanToFlag(st.isLongFlg()),
				EntityMgrUtil.booleanToFlag(st.isPermanentFlg()),
				EntityMgrUtil.booleanToFlag(st.isStraightFlg()),
				EntityMgrUtil.booleanToFlag(st.isColorFlg()),
				EntityMgrUtil.booleanToFlag(st.isEasyToStyleFlg()),
				EntityMgrUtil.booleanToFlag(st.isWeddingFlg()), st.getId().toString() };
		db.execSQL(sql, values);
		AppLog.logDebug("CatalogPhotoMgr", "catalog photo updated : " + st.getId());

	}

}
