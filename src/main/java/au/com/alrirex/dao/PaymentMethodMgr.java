/*
 * Maintains payment method rows, each with a name, surcharge, process type code and display order,
 * plus a delete timestamp for soft deletion. fromCursor maps rows from the three queries, which
 * differ only in their WHERE clause. listActive hides rows whose DELETE_TSTAMP is set, while
 * listAll and findById return them too. insert adds a method at the next view order, update
 * rewrites every editable column including the delete timestamp, and delete removes the row
 * outright.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.PaymentMethod;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodMgr extends BaseMgr{

	/**
	 * The view order is parsed through FormatUtil and the surcharge through parseDoubleOrNull. The
	 * three timestamps come from parseTstamp.
	 */
	private static PaymentMethod fromCursor(Cursor cursor){
		PaymentMethod pay = new PaymentMethod();
        pay.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
        pay.setViewOrder(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("VIEW_ORDER"))));
        pay.setName(cursor.getString(cursor.getColumnIndex("NAME")));
        pay.setSurcharge(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("SURCHARGE"))));
		pay.setProcessTypeCode(cursor.getString(cursor.getColumnIndex("PROCESS_TYPE_CODE")));
        pay.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
        pay.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
		pay.setDeleteTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("DELETE_TSTAMP"))));		
		return pay;
	}
	
	/**
	 * Hands both methods to EntityMgrUtil.updateViewOrder for the PAYMENT_METHOD table and does
	 * nothing else.
	 */
	public static void copy(PaymentMethod from, PaymentMethod to){
		EntityMgrUtil.updateViewOrder(from, to, "PAYMENT_METHOD", db);
	}
		
	/**
	 * Removes the row itself, unlike setting DELETE_TSTAMP through update, so it also vanishes
	 * from listAll and findById. The id is placed straight into the SQL text, so a null id gives
	 * "_id = null", which matches no row.
	 */
	public static void delete(Integer id){
		String query = "delete from PAYMENT_METHOD where _id = " + id ;
		db.execSQL(query);
		AppLog.logDebug("PaymentMethodMgr", "deleted : "+id );		
	}
	
	/**
	 * _ID is bound as null, leaving the id to the database. The item's own id and view order are
	 * ignored, and the new id is not read back onto the item.
	 */
	public static void insert(PaymentMethod item){		
		String query = "INSERT INTO PAYMENT_METHOD "
				+" (  "
				+"_ID, "
				+"VIEW_ORDER, "
				+ " NAME, "
				+"SURCHARGE, "
				+"PROCESS_TYPE_CODE, "
				+" UPDATE_TSTAMP, "
				+" REGISTER_TSTAMP"				
				+" ) "
				+" VALUES (?,?,?,?,?, "
				+"datetime('now', 'localtime'), "
				+"datetime('now', 'localtime'))";

		// The view order comes from getNextViewOrder, which decides where the new method falls in
		// lists sorted by VIEW_ORDER ascending.
		Integer viewOrder = EntityMgrUtil.getNextViewOrder("PAYMENT_METHOD", db, "PaymentMethodMgr");
		String [] values = new String[] { 
				null ,
				viewOrder.toString(),
				item.getName(),
				FormatUtil.doubleToString(item.getSurcharge()),
                item.getProcessTypeCode()
			};        
		db.execSQL(query, values);
	}
	
	/**
	 * Returns only methods with no delete timestamp, in view order.
	 */
	public static List<PaymentMethod> listActive(){
	    String query = " select "
	    		+" _ID, "
	    		+"VIEW_ORDER, "
	    		+"NAME, "
	    		+"SURCHARGE, "
				+"PROCESS_TYPE_CODE, "
	    		+"UPDATE_TSTAMP, "
	    		+"REGISTER_TSTAMP, "
	    		+"DELETE_TSTAMP "
	            +" FROM PAYMENT_METHOD"
	    		+" "
	            +" where delete_tstamp is null "
	    		+"order by VIEW_ORDER asc";
	    
	    AppLog.logDebug("PaymentMethodMgr", query);
	    Cursor cursor = db.rawQuery(query, null);
	    
	    List<PaymentMethod> payment_methodList = new ArrayList<PaymentMethod>();
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	payment_methodList.add(fromCursor(cursor));
	      cursor.moveToNext();
	    }
	    cursor.close();
	    
	    return payment_methodList;
	}
	
	/**
	 * Includes soft-deleted methods, so callers must check getDeleteTstamp themselves.
	 */
	public static List<PaymentMethod> listAll(){
		String query = " select "
	    		+" _ID, "
	    		+"VIEW_ORDER, "
	    		+"NAME, "
	    		+"SURCHARGE, "
				+"PROCESS_TYPE_CODE, "
	    		+"UPDATE_TSTAMP, "
	    		+"REGISTER_TSTAMP, "
	    		+"DELETE_TSTAMP "
	            +" FROM PAYMENT_METHOD"
	    		+" "
	    		+" order by VIEW_ORDER asc";
	    
		AppLog.logDebug("PaymentMethodMgr", query);
	    Cursor cursor = db.rawQuery(query, null);
	    
	    List<PaymentMethod> payment_methodList = new ArrayList<PaymentMethod>();
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	payment_methodList.add(fromCursor(cursor));
	      cursor.moveToNext();
	    }
	    cursor.close();
	    
	    return payment_methodList;
	}
	
	public static PaymentMethod findById(Integer id){		
		String query = " select "
	    		+" _ID, "
	    		+"VIEW_ORDER, "
	    		+"NAME, "
	    		+"SURCHARGE, "
				+"PROCESS_TYPE_CODE, "
	    		+"UPDATE_TSTAMP, "
	    		+"REGISTER_TSTAMP, "
	    		+"DELETE_TSTAMP "
	            +" FROM PAYMENT_METHOD"
	    		+" "
	            +" WHERE _ID = ? ";		
		// The id is passed for the single placeholder, and fromCursor reads the first row the
		// query returns.
		Cursor cursor = EntityMgrUtil.queryById(query, id, db, "PaymentMethodMgr");
	    cursor.moveToFirst();	  
	    PaymentMethod payment_method = fromCursor(cursor);	      
	    cursor.close();	    
		return payment_method;
	}
	
	/**
	 * Writes view order, name, surcharge, process type and delete timestamp from the item, and
	 * refreshes UPDATE_TSTAMP. Setting a delete timestamp on the item hides the method from
	 * listActive. REGISTER_TSTAMP is left as it was.
	 */
	public static void update(PaymentMethod item){		
		String query = "UPDATE PAYMENT_METHOD "
				+"SET "
				+" VIEW_ORDER = ?, "
				+" NAME = ?, "
				+"SURCHARGE = ?, "
				+"PROCESS_TYPE_CODE = ?, "
				+" UPDATE_TSTAMP = datetime('now', 'localtime'), "
				+" DELETE_TSTAMP = ? "
				+" WHERE _ID = ? ";
		String [] values = new String[] {
				FormatUtil.integerToString(item.getViewOrder()),
				item.getName(),
				FormatUtil.doubleToString(item.getSurcharge()),
                item.getProcessTypeCode(),
				EntityMgrUtil.formatTstamp(item.getDeleteTstamp()),
				item.getId().toString()
				};
		db.execSQL(query, values);
	}
}
