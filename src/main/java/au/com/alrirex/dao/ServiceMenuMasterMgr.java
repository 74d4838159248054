/*
 * Manages the service menu master table. The list and find methods join SERVICE_MENU_MASTER to
 * SERVICE_MENU_CATEGORY and turn each row into a ServiceMenu carrying a GoodsCategory built from
 * the joined columns. save, deleteById, insert and update each call AppDataCache.loadItems() after
 * writing, so cached menu items follow the table. A menu can be removed outright by deleteById or
 * marked through DELETE_TSTAMP by update; only listByGenderCode, and so listAll, leaves marked
 * rows out.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import au.com.alrirex.model.GoodsCategory;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

public class ServiceMenuMasterMgr extends BaseMgr {

	/**
	 * Expects the column set of the join queries below, including the CATEGORY_VIEW_ORDER alias.
	 * With the left outer join, a menu with no matching category still gets a GoodsCategory whose
	 * id is the menu's CATEGORY_ID and whose name and order are read from null columns.
	 */
	private static ServiceMenu fromCursor(final Cursor cursor) {
		ServiceMenu serviceMenu = new ServiceMenu();
		serviceMenu.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
		serviceMenu.setMenu(cursor.getString(cursor.getColumnIndex("MENU")));
		serviceMenu.setPrice(cursor.getDouble(cursor.getColumnIndex("PRICE")));
		serviceMenu.setIcon(cursor.getString(cursor.getColumnIndex("ICON")));
		serviceMenu.setIconColor(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("ICON_COLOR"))));
		// Logs the parsed colour beside the raw stored text for comparison.
		AppLog.logDebugFormatted("ServiceMenuMasterMgr", "color : %d org : %s", serviceMenu.getIconColor(), cursor.getString(cursor.getColumnIndex("ICON_COLOR")));
		serviceMenu.setGenderCode(cursor.getString(cursor.getColumnIndex("GENDER_CODE")));
		serviceMenu.setViewOrder(cursor.getInt(cursor.getColumnIndex("VIEW_ORDER")));
		serviceMenu.setCategoryId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("CATEGORY_ID"))));
		serviceMenu.setDefaultLength(cursor.getDouble(cursor.getColumnIndex("DEFAULT_LENGTH")));
		serviceMenu.setShowShortcutFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("SHOW_SHORTCUT_FLG"))));
		serviceMenu.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
		serviceMenu.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
		serviceMenu.setDeleteTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("DELETE_TSTAMP"))));
		GoodsCategory category = new GoodsCategory();
		category.setId(serviceMenu.getCategoryId());
		category.setCategoryName(cursor.getString(cursor.getColumnIndex("CATEGORY_NAME")));
		category.setViewOrder(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("CATEGORY_VIEW_ORDER"))));
		serviceMenu.setCategory(category);
		return serviceMenu;
	}

	/**
	 * Passes both menus to EntityMgrUtil.updateViewOrder, then reloads the cache so the order seen
	 * through AppDataCache follows the table.
	 */
	public static void save(ServiceMenu sm1, ServiceMenu sm2) {
		EntityMgrUtil.updateViewOrder(sm1, sm2, "SERVICE_MENU_MASTER", database);
		AppDataCache.loadItems();
	}
	
	/**
	 * Deletes the row itself, unlike update, which only sets DELETE_TSTAMP. The reload drops the
	 * removed menu from the cached items.
	 */
	public static void deleteById(final Integer id) {
		String query = "delete from SERVICE_MENU_MASTER where _id = " + id;
		database.execSQL(query);
		AppLog.logDebug("ServiceMenuMasterMgr", "deleted : " + id);
		AppDataCache.loadItems();
	}

	/**
	 * Returns one more than the largest VIEW_ORDER, e.g. highest 4 gives 5, so a new menu sorts
	 * after every existing menu of its category.
	 */
	private static int nextViewOrder() {
		final String query = "SELECT MAX(VIEW_ORDER) FROM SERVICE_MENU_MASTER";
		AppLog.logDebug("ServiceMenuMasterMgr", query);

		int nextOrder = 1;
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.getCount() == 0) {
			return nextOrder;
		}

		cursor.moveToFirst();
		nextOrder = cursor.getInt(0) + 1;
		cursor.close();
		return nextOrder;
	}

	public static void insert(final ServiceMenu serviceMenu) {
		// The model's view order is not used on insert; the row takes the position computed here.
		final int nextOrder = nextViewOrder();

		final String query = "INSERT INTO SERVICE_MENU_MASTER "
				+ " ( "
				+ " _ID,"
				+ " MENU,"
				+ " PRICE,"
				+ " ICON,"
				+ " ICON_COLOR,"
				+ " GENDER_CODE,"
				+ " VIEW_ORDER,"
				+ " CATEGORY_ID,"
				+ " DEFAULT_LENGTH,"
				+ " SHOW_SHORTCUT_FLG,"
				+ " \tUPDATE_TSTAMP, \tREGISTER_TSTAMP"
				+ " ) "
				+ " VALUES (null,?,?,?,?,?,?,?,?,?, datetime('now', 'localtime'), datetime('now', 'localtime'))";
		// _ID is bound as null instead of taken from the model, and both timestamps come from
		// SQLite's local clock. The price must be non-null because toString is called on it.
		database.execSQL(
				query,
				new String[] {
						serviceMenu.getMenu(),
						serviceMenu.getPrice().toString(),
						serviceMenu.getIcon(),
						FormatUtil.integerToString(serviceMenu.getIconColor()),
						serviceMenu.getGenderCode(),
						Integer.toString(nextOrder),
						FormatUtil.integerToString(serviceMenu.getCategoryId()),
						FormatUtil.doubleToString(serviceMenu.getDefaultLength()),
						EntityMgrUtil.booleanToFlag(serviceMenu.isShowShortcutFlg())
				});
		
		AppDataCache.loadItems();
	}

	public static List<ServiceMenu> listAll() {
		return listByGenderCode(null);
	}

	/**
	 * Code 11 drops rows whose GENDER_CODE is 12, and code 12 drops rows whose GENDER_CODE is 11.
	 * Null or any other value adds no condition, which is how listAll gets every menu not marked
	 * deleted.
	 */
	public static List<ServiceMenu> listByGenderCode(String genderCode) {
		// leave out menus that belong only to the other gender code
		String genderCond = "";
		if ("11".equals(genderCode)) {
			genderCond = " AND GENDER_CODE != 12";
		} else if ("12".equals(genderCode)) {
			genderCond = " AND GENDER_CODE != 11";
		}
		// Ordered by category order, then menu order. SQLite sorts nulls first in ascending order,
		// so menus without a matching category come first.
		String query = " select "
				+ " SERVICE_MENU_MASTER._ID, MENU, PRICE, ICON, ICON_COLOR, GENDER_CODE, SERVICE_MENU_MASTER.VIEW_ORDER, CATEGORY_ID, CATEGORY_NAME, DEFAULT_LENGTH, "
				+ " SHOW_SHORTCUT_FLG, SERVICE_MENU_CATEGORY.VIEW_ORDER AS CATEGORY_VIEW_ORDER, "
				+ " SERVICE_MENU_MASTER.UPDATE_TSTAMP, SERVICE_MENU_MASTER.REGISTER_TSTAMP, SERVICE_MENU_MASTER.DELETE_TSTAMP "
				+ " FROM SERVICE_MENU_MASTER left outer join SERVICE_MENU_CATEGORY "
				+ " on SERVICE_MENU_MASTER.CATEGORY_ID = SERVICE_MENU_CATEGORY._ID " + " where SERVICE_MENU_MASTER.delete_tstamp is null "
				+ genderCond
				+ " order by SERVICE_MENU_CATEGORY.VIEW_ORDER, SERVICE_MENU_MASTER.VIEW_ORDER asc";
		AppLog.logDebug("ServiceMenuMasterMgr", query);
		Cursor cursor = database.rawQuery(query, null);

		final List<ServiceMenu> serviceMenuList = new ArrayList<ServiceMenu>();
		cursor.moveToFirst();

		while (cursor.isAfterLast() == false) {
			serviceMenuList.add(fromCursor(cursor));
			cursor.moveToNext();
		}

		cursor.close();
		return serviceMenuList;
	}

	/**
	 * Same join and order as listByGenderCode but without the delete_tstamp condition, so menus
	 * marked deleted are included.
	 */
	public static List<ServiceMenu> listAllWithCategory() {
		String query = " select "
				+ " SERVICE_MENU_MASTER._ID, MENU, PRICE, ICON, ICON_COLOR, GENDER_CODE, SERVICE_MENU_MASTER.VIEW_ORDER, CATEGORY_ID, CATEGORY_NAME, DEFAULT_LENGTH, "
				+ " SHOW_SHORTCUT_FLG, SERVICE_MENU_CATEGORY.VIEW_ORDER AS CATEGORY_VIEW_ORDER, "
				+ " SERVICE_MENU_MASTER.UPDATE_TSTAMP, SERVICE_MENU_MASTER.REGISTER_TSTAMP, SERVICE_MENU_MASTER.DELETE_TSTAMP "
				+ " FROM SERVICE_MENU_MASTER left outer join SERVICE_MENU_CATEGORY "
				+ " on SERVICE_MENU_MASTER.CATEGORY_ID = SERVICE_MENU_CATEGORY._ID "
				+ " order by SERVICE_MENU_CATEGORY.VIEW_ORDER, SERVICE_MENU_MASTER.VIEW_ORDER asc";
		AppLog.logDebug("ServiceMenuMasterMgr", query);
		Cursor cursor = database.rawQuery(query, null);

		final List<ServiceMenu> serviceMenuList = new ArrayList<ServiceMenu>();
		cursor.moveToFirst();

		while (cursor.isAfterLast() == false) {
			serviceMenuList.add(fromCursor(cursor));
			cursor.moveToNext();
		}

		cursor.close();
		return serviceMenuList;
	}

	/**
	 * id must be non-null, as it is bound via toString. No delete_tstamp condition or order
	 * applies. The finally block closes the cursor even if mapping a row throws.
	 */
	public static List<ServiceMenu> listByCategory(Integer id) {
		String query = " select "
				+ " SERVICE_MENU_MASTER._ID, MENU, PRICE, ICON, ICON_COLOR, GENDER_CODE, SERVICE_MENU_MASTER.VIEW_ORDER, CATEGORY_ID, CATEGORY_NAME, DEFAULT_LENGTH, "
				+ " SHOW_SHORTCUT_FLG, SERVICE_MENU_CATEGORY.VIEW_ORDER AS CATEGORY_VIEW_ORDER, "
				+ " SERVICE_MENU_MASTER.UPDATE_TSTAMP, SERVICE_MENU_MASTER.REGISTER_TSTAMP, SERVICE_MENU_MASTER.DELETE_TSTAMP "
				+ " FROM SERVICE_MENU_MASTER left outer join SERVICE_MENU_CATEGORY "
				+ " on SERVICE_MENU_MASTER.CATEGORY_ID = SERVICE_MENU_CATEGORY._ID "
				+ " WHERE" + " CATEGORY_ID = ? ";
		final Cursor cursor = EntityMgrUtil.queryWithArg(query, id.toString(), database, "ServiceMenuMasterMgr");
		final List<ServiceMenu> serviceMenuList = new ArrayList<ServiceMenu>();
		try {
			cursor.moveToFirst();

			while (cursor.isAfterLast() == false) {
				serviceMenuList.add(fromCursor(cursor));
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		AppLog.logDebug("ServiceMenuMasterMgr", "ServiceMenuMaster by category List : " + serviceMenuList.size());
		return serviceMenuList;
	}

	/**
	 * Returns null when no row has the id; menus marked deleted are found too, since DELETE_TSTAMP
	 * is not checked.
	 */
	public static ServiceMenu findById(final Integer serviceMenuId) {
		String query = " select "
				+ " SERVICE_MENU_MASTER._ID, MENU, PRICE, ICON, ICON_COLOR, GENDER_CODE, SERVICE_MENU_MASTER.VIEW_ORDER, CATEGORY_ID, CATEGORY_NAME, DEFAULT_LENGTH, "
				+ " SHOW_SHORTCUT_FLG, SERVICE_MENU_CATEGORY.VIEW_ORDER AS CATEGORY_VIEW_ORDER, "
				+ " SERVICE_MENU_MASTER.UPDATE_TSTAMP, SERVICE_MENU_MASTER.REGISTER_TSTAMP, SERVICE_MENU_MASTER.DELETE_TSTAMP "
				+ " FROM SERVICE_MENU_MASTER left outer join SERVICE_MENU_CATEGORY "
				+ " on SERVICE_MENU_MASTER.CATEGORY_ID = SERVICE_MENU_CATEGORY._ID "
				+ " WHERE SERVICE_MENU_MASTER._ID = ?";

		final Cursor cursor = EntityMgrUtil.queryById(query, serviceMenuId, database, "ServiceMenuMasterMgr");
		try {
			if (cursor.moveToFirst()) {
				return fromCursor(cursor);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Writes every editable column from the model, VIEW_ORDER and DELETE_TSTAMP included, so a
	 * caller marks or restores a menu by setting deleteTstamp before calling. UPDATE_TSTAMP comes
	 * from SQLite's local clock and REGISTER_TSTAMP keeps its stored value. The id must be
	 * non-null because it is bound via toString.
	 */
	public static void update(final ServiceMenu serviceMenu) {
		final String query = "UPDATE SERVICE_MENU_MASTER SET " + " MENU = ?," + " PRICE = ?," + " ICON = ?," + " ICON_COLOR = ?,"
				+ " GENDER_CODE = ?," + " VIEW_ORDER = ?," + " CATEGORY_ID = ?," + " DEFAULT_LENGTH = ?," + " SHOW_SHORTCUT_FLG = ?,"
				+ " UPDATE_TSTAMP = datetime('now', 'localtime'), " + " DELETE_TSTAMP = ? " + " WHERE _ID = ? ";
		final String[] args = new String[] {
				serviceMenu.getMenu(),
				FormatUtil.doubleToString(serviceMenu.getPrice()),
				serviceMenu.getIcon(),
				FormatUtil.integerToString(serviceMenu.getIconColor()),
				serviceMenu.getGenderCode(),
				Integer.toString(serviceMenu.getViewOrder()),
				FormatUtil.integerToString(serviceMenu.getCategoryId()),
				FormatUtil.doubleToString(serviceMenu.getDefaultLength()),
				EntityMgrUtil.booleanToFlag(serviceMenu.isShowShortcutFlg()),
				EntityMgrUtil.formatTstamp(serviceMenu.getDeleteTstamp()), 
				serviceMenu.getId().toString()
		};
		AppLog.logDebugFormatted("ServiceMenuMasterMgr", "%s, %s", query, Arrays.toString(args));
		database.execSQL(query, args);
		AppDataCache.loadItems();
	}

}
