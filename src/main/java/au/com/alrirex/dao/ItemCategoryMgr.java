/*
 * Manages category rows in one of three tables, with the table chosen by an int type passed to
 * every method. Categories carry a VIEW_ORDER for display order and an optional DELETE_TSTAMP.
 * listActive and findByName skip rows where that stamp is set, while listAll and findById include
 * them. deleteCategory removes the row outright, whereas updateCategory can set or clear the
 * delete stamp.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.GoodsCategory;
import au.com.alrirex.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class ItemCategoryMgr extends BaseMgr{

	/**
	 * Maps the current row and logs its id and view order each time it is called.
	 */
	private static GoodsCategory toItemCategory(Cursor cursor){
		GoodsCategory category = new GoodsCategory();
		category.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
		category.setCategoryName(cursor.getString(cursor.getColumnIndex("CATEGORY_NAME")));
		category.setViewOrder(cursor.getInt(cursor.getColumnIndex("VIEW_ORDER")));
		category.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
		category.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
		category.setDeleteTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("DELETE_TSTAMP"))));
		
		AppLog.logDebug("ItemCategoryMgr", "catId : " + category.getId()
				 + " vOrder : " + category.getViewOrder());
		
		return category;
	}
	
	/**
	 * Delegates view-order changes between the two categories to EntityMgrUtil for the table
	 * selected by type.
	 */
	public static void copyCategory(GoodsCategory target, GoodsCategory toOut, int type){
		EntityMgrUtil.updateViewOrder(target, toOut, tableName(type), db);
	}
	
	/**
	 * Permanent delete by id, unlike the soft delete that updateCategory can record through
	 * DELETE_TSTAMP.
	 */
	public static void deleteCategory(GoodsCategory category, int type){
		String sql = "DELETE FROM " + tableName(type) + " WHERE _ID =?";

		db.execSQL(sql, new String[]{category.getId().toString()});
		AppLog.logDebug("ItemCategoryMgr", "ITEM_CATEGORY deleted : " + category.getCategoryName() + " " + category.getId());
	}
	
	/**
	 * The insert is positional, so the table's column order must match: id, name, view order, two
	 * timestamps, then a trailing null. The next view order is fetched before the insert so it can
	 * be stored, and the id is read back afterwards so the caller's object holds both.
	 */
	public static void insertCategory(GoodsCategory category, int type){
		String sql = "INSERT INTO " + tableName(type) + " VALUES" +
			" (null, ?,?, datetime('now', 'localtime'), datetime('now', 'localtime'),null)";		
		category.setViewOrder(EntityMgrUtil.getNextViewOrder(tableName(type), db, "ItemCategoryMgr"));
		db.execSQL(sql, new String[]{category.getCategoryName(), Integer.toString(category.getViewOrder())});		
		category.setId(EntityMgrUtil.getLastSequence(tableName(type), db, "ItemCategoryMgr"));
		AppLog.logDebug("ItemCategoryMgr", "ItemCategory registered : " + category.getCategoryName());
	}
	
	/**
	 * Returns the row even when it is soft-deleted.
	 */
	public static GoodsCategory findById(Integer id, int type){
		Cursor cursor = EntityMgrUtil.queryWithArg(" select _id, CATEGORY_NAME, VIEW_ORDER," +
				"register_tstamp, update_tstamp, delete_tstamp " +
				" from " + tableName(type) + " where _ID = ? ", id.toString(), db, "ItemCategoryMgr");
		cursor.moveToFirst();
		GoodsCategory category = toItemCategory(cursor);
		cursor.close();
		return category;
	}
	
	/**
	 * Only rows without a delete stamp, ordered by VIEW_ORDER for display.
	 */
	public static List<GoodsCategory> listActive(int type){
		String sql = " select _id, CATEGORY_NAME, VIEW_ORDER," +
			"register_tstamp, update_tstamp, delete_tstamp " +
			" from " + tableName(type) +
			" where delete_tstamp is null" +
			" order by VIEW_ORDER asc";
    	Cursor cursor = db.rawQuery(sql, null);
		List<GoodsCategory> actual = new ArrayList<GoodsCategory>();
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			actual.add(toItemCategory(cursor));
		}
		cursor.close();
		return actual;
	}
	
	/**
	 * Includes soft-deleted rows, ordered the same way as listActive.
	 */
	public static List<GoodsCategory> listAll(int type){
		String sql = " select _id, CATEGORY_NAME, VIEW_ORDER," +
		"register_tstamp, update_tstamp, delete_tstamp " +
		" from " + tableName(type) +
		" order by VIEW_ORDER asc";
		Cursor cursor = db.rawQuery(sql, null);
		List<GoodsCategory> actual = new ArrayList<GoodsCategory>();
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			actual.add(toItemCategory(cursor));
		}
		cursor.close();
		return actual;			
	}
	
	/**
	 * Name matching ignores deleted rows. If several active rows share the name, the highest _id
	 * wins; null is returned when none match.
	 */
	public static GoodsCategory findByName(String name, int type){
		Cursor cursor = EntityMgrUtil.queryWithArg(" select _id, CATEGORY_NAME, VIEW_ORDER," +
				"register_tstamp, update_tstamp, delete_tstamp " +
				" from " + tableName(type) + " where delete_tstamp is null and CATEGORY_NAME = ? order by _id desc",
				name, db, "ItemCategoryMgr");
		GoodsCategory category = null;
		if(cursor.moveToFirst()){
			category = toItemCategory(cursor);
		}
		cursor.close();
		return category;
	}
	
	/**
	 * Writes DELETE_TSTAMP from the object as well, so passing a category with a null delete stamp
	 * clears any earlier soft delete.
	 */
	public static void updateCategory(GoodsCategory category, int type){
		String sql = "UPDATE " + tableName(type) 
			+ " SET CATEGORY_NAME = ?, VIEW_ORDER = ?, UPDATE_TSTAMP = datetime('now', 'localtime'), DELETE_TSTAMP =? " 
			+ " WHERE _ID =?";

		db.execSQL(sql, new String[]{category.getCategoryName(), category.getViewOrder().toString(), 
				EntityMgrUtil.formatTstamp(category.getDeleteTstamp()), category.getId().toString()});
		
		AppLog.logDebug("ItemCategoryMgr", "ItemCategory updated : " + category.getCategoryName() + " " + category.getId());
		
	}
	
	// 1: goods, 2: expense, otherwise service menu
	private static String tableName(int type){
		// Any type other than 1 or 2, including 0 or a negative value, selects the service menu
		// table without raising an error.
		if(type == 1)return "GOODS_CATEGORY";
		else if(type == 2)return "EXPENSE_CATEGORY";
		else return "SERVICE_MENU_CATEGORY";
	}

}
