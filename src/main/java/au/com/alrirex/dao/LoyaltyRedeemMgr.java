/*
 * Reads and writes loyalty reward rows for a customer, joined to the goods master so each reward
 * also carries the name of any goods item it grants. Rewards reach the database through toValues
 * and come back through fromCursor. insert stores the generated row id on the passed reward so a
 * later update can find the row by _ID. The list query starts from baseQuery, adds optional
 * conditions for unredeemed, unexpired rewards and for discount or item rewards, then sorts by
 * acquisition date. Every method uses the static db handle inherited from BaseMgr.
 */
package au.com.alrirex.dao;

import android.content.ContentValues;
import android.database.Cursor;

import au.com.alrirex.model.LoyaltyReward;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 
 * this is a class for LoyaltyRedeem
 *
 */
public class LoyaltyRedeemMgr extends BaseMgr{
	
	/**
	 * Selects which rewards listByCustomerAndFilter keeps: Discount keeps rows with a rate or a
	 * value, Item keeps rows with a goods id, and ALL adds no condition.
	 */
	public enum RedeemFilter {Discount, Item, ALL};
	
	/**
	 * _ID and both timestamps are qualified with LOYALTY_REWARD because the join also brings in
	 * GOODS_MASTER._ID. The left outer join keeps rewards that have no goods item, and GOODS_NAME
	 * is then null.
	 */
	private static final String baseQuery = "SELECT "
		       +FormatUtil.joinArray( new String[]{
		    		   "LOYALTY_REWARD._ID",
		    		   "POINT",
		    		   "CUSTOMER_ID",
		    		   "PAYMENT_ID",		    		   
		    		   "GOODS_ID",
		    		   "GOODS_MASTER.NAME AS GOODS_NAME",
		    		   "DISCOUNT_RATE",
		    		   "DISCOUNT_VALUE",
		    		   "ACQUIRE_DATE",
		    		   "REDEEM_DATE",
		    		   "LOYALTY_REWARD.UPDATE_TSTAMP",
			           "LOYALTY_REWARD.REGISTER_TSTAMP"
		    		  }, ", ")
		    		  +" FROM LOYALTY_REWARD LEFT OUTER JOIN GOODS_MASTER ON GOODS_ID = GOODS_MASTER._ID ";
	
	/**
	 * Maps the row the cursor is on to a reward without moving the cursor. Numbers, dates and
	 * timestamps are read as text and converted by the FormatUtil and EntityMgrUtil parsers.
	 */
	private static LoyaltyReward fromCursor(Cursor cursor){
		LoyaltyReward loyaltyReward = new LoyaltyReward();
		loyaltyReward.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
		loyaltyReward.setPoint(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("POINT"))));
		loyaltyReward.setCustomerId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("CUSTOMER_ID"))));
		loyaltyReward.setPaymentId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("PAYMENT_ID"))));
		loyaltyReward.setGoodsId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("GOODS_ID"))));
		loyaltyReward.setGoodsName(cursor.getString(cursor.getColumnIndex("GOODS_NAME")));
		loyaltyReward.setDiscountRate(FormatUtil.parseDouble(cursor.getString(cursor.getColumnIndex("DISCOUNT_RATE"))));
		loyaltyReward.setDiscountValue(FormatUtil.parseDouble(cursor.getString(cursor.getColumnIndex("DISCOUNT_VALUE"))));
		loyaltyReward.setAcquireDate(EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex("ACQUIRE_DATE"))));
		loyaltyReward.setRedeemDate(EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex("REDEEM_DATE"))));
		loyaltyReward.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("REGISTER_TSTAMP"))));
		loyaltyReward.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor.getColumnIndex("UPDATE_TSTAMP"))));
		return loyaltyReward;
	}
	
	
	/**
	 * Builds the column values shared by insert and update. GOODS_NAME is left out because it
	 * comes from GOODS_MASTER. Dates and timestamps are stored as the text produced by
	 * EntityMgrUtil's formatters.
	 */
	private static ContentValues toValues(LoyaltyReward loyaltyReward){
		ContentValues values = new ContentValues();
		values.put("_ID", loyaltyReward.getId());
		values.put("POINT", loyaltyReward.getPoint());
		values.put("CUSTOMER_ID", loyaltyReward.getCustomerId());
		values.put("PAYMENT_ID", loyaltyReward.getPaymentId());
		values.put("GOODS_ID", loyaltyReward.getGoodsId());
		values.put("DISCOUNT_RATE", loyaltyReward.getDiscountRate());
		values.put("DISCOUNT_VALUE", loyaltyReward.getDiscountValue());
		values.put("REDEEM_DATE", EntityMgrUtil.formatDate(loyaltyReward.getRedeemDate()));
		values.put("ACQUIRE_DATE", EntityMgrUtil.formatDate(loyaltyReward.getAcquireDate()));		
		values.put("UPDATE_TSTAMP", EntityMgrUtil.formatTstamp(loyaltyReward.getUpdateTstamp()));
		values.put("REGISTER_TSTAMP", EntityMgrUtil.formatTstamp(loyaltyReward.getRegisterTstamp()));	
		return values;
	}
	
	
	public static void insert(LoyaltyReward loyaltyReward) {
		// The id returned by insertRow is narrowed to int before it is stored on the reward.
		long id = EntityMgrUtil.insertRow(toValues(loyaltyReward), "LOYALTY_REWARD", db, "LoyaltyRedeemMgr");
		loyaltyReward.setId((int)id);
	}
	
	/**
	 * Lists every reward of the customer, redeemed or not and of any kind.
	 */
	public static List<LoyaltyReward> listByCustomer(Integer customerId){
		return listByCustomerAndFilter(customerId, false, RedeemFilter.ALL);
	}
	
	/**
	 * Builds the query from baseQuery plus optional conditions and returns the matching rewards,
	 * newest acquisition first.
	 */
	public static List<LoyaltyReward> listByCustomerAndFilter(Integer customerId, boolean isNew, RedeemFilter filter){
		String query = baseQuery + " where CUSTOMER_ID = ? ";
		// only rewards not yet redeemed and, if an expiry is set, not expired
		if(isNew){
			query += " AND REDEEM_DATE IS NULL ";
			// With an expiry of 6, the cutoff date is six months before now. The comparison is
			// strict, so a reward acquired on the cutoff date itself is dropped. An expiry of zero
			// or less turns the check off.
			if(Preferences.getLoyaltyPointExpiry() > 0){
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MONTH, Preferences.getLoyaltyPointExpiry()*(-1));
				query += " AND ACQUIRE_DATE > \"" + EntityMgrUtil.formatDate(cal.getTime()) + "\" ";
			}
		} 

		if(filter == RedeemFilter.Discount){
			// A reward counts as a discount when at least one of rate or value is set.
			query += " AND ( DISCOUNT_RATE IS NOT NULL OR DISCOUNT_VALUE IS NOT NULL ) ";
		} else if(filter == RedeemFilter.Item){
			query += " AND GOODS_ID IS NOT NULL ";
		}

		// The _ID tie-break puts the higher id first among rewards acquired on the same date.
		query += " ORDER BY ACQUIRE_DATE DESC ,LOYALTY_REWARD._ID DESC ";
			
		// customerId is passed for the single placeholder in the WHERE clause.
		Cursor cursor = EntityMgrUtil.queryById(query, customerId, db, "LoyaltyRedeemMgr");
		
		List<LoyaltyReward> rewardList = new ArrayList<LoyaltyReward>();
		
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			rewardList.add(fromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		
		return rewardList;		
	}
	
	/**
	 * Rewrites every column of the row with the reward's id, taking all values from the object as
	 * they stand. Null fields and stale timestamps are written unchanged.
	 */
	public static void update(LoyaltyReward loyaltyReward){
		String where = "_ID = ?";
		EntityMgrUtil.updateRowById(toValues(loyaltyReward), "LOYALTY_REWARD", where, loyaltyReward.getId(), db, "LoyaltyRedeemMgr");
	}	
	
}
