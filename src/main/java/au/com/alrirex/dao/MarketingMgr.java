/*
 * Builds lists of customers for marketing from one aggregate query over registered customers,
 * their bookings and the payments for those bookings. Each list method appends its own WHERE
 * conditions, HAVING filter and ORDER BY to baseQuery and groupByClause. queryCustomers runs the
 * resulting text and maps each row to a Customer with latest visit, visit count, total sales and
 * birthday. Conditions placed before the group by limit which bookings are aggregated, while
 * HAVING filters whole customers after aggregation. listReferrals runs a separate self-join and
 * fills only contact fields and a referral count.
 */
package au.com.alrirex.dao;

import android.database.Cursor;

import au.com.alrirex.model.Customer;
import au.com.alrirex.util.AppLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Creates lists of customers to use for marketing.
 *
 */
public class MarketingMgr extends BaseMgr {
	
    // registered customers with their visits and sales
	private static String baseQuery = " select "
            + " customer._id, name, phone, email, birthday, "
            + " max(strftime('%Y-%m-%d', start_datetime)) as LATEST_VISIT, "
            + " count(booking._id) as VISIT_COUNT, "
            + " sum(fee) as TOTAL_SALES "
            + " from customer "
            + " left outer join booking "
            + " on customer._id = booking.customer_id "
			+ " left outer join PAYMENT "
			+ " on PAYMENT._id = BOOKING.PAYMENT_ID "
            + " where customer.register_tstamp is not null ";


	/**
	 * Grouping by customer collapses the joined booking rows into one row per customer, so max,
	 * count and sum are per customer. Each method puts this after its WHERE conditions and before
	 * any HAVING or ORDER BY, as SQL requires.
	 */
	private static String groupByClause = " group by customer._id ";

	/**
	 * Runs the finished text with no bind arguments. LATEST_VISIT is yyyy-mm-dd text from
	 * strftime, and it is null for a customer with no bookings. VISIT_COUNT counts booking ids, so
	 * a customer with no bookings gets 0.
	 */
	private static List<Customer> queryCustomers(String query) {
		AppLog.logDebug("MarketingMgr", query);
		Cursor cursor = db.rawQuery(query, null);

		List<Customer> customerList = new ArrayList<Customer>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Customer customer = new Customer();
			customer.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
			customer.setName(cursor.getString(cursor.getColumnIndex("NAME")));
			customer.setPhoneNumber(cursor.getString(cursor.getColumnIndex("PHONE")));
			customer.setEmail(cursor.getString(cursor.getColumnIndex("EMAIL")));
			customer.setLatestVisitDate(EntityMgrUtil.parseDate((cursor.getString
                    (cursor.getColumnIndex("LATEST_VISIT")))));
			customer.setVisitCount(cursor.getInt(cursor.getColumnIndex("VISIT_COUNT")));
			customer.setTotalSales(cursor.getDouble(cursor.getColumnIndex("TOTAL_SALES")));
            customer.setBirthday(EntityMgrUtil.parseMonthDay(cursor.getString(cursor.getColumnIndex("BIRTHDAY"))));
			customerList.add(customer);
			cursor.moveToNext();
		}
		cursor.close();
		return customerList;
	}

    public static List<Customer> listByVisitCount() {
        // The trailing semicolon ends the statement, so no further clause can be appended to this
        // query.
        String orderByClause = " order by count(booking._id) desc;";

        String query = baseQuery + groupByClause + orderByClause;
        return queryCustomers(query);
    }
	
	/**
	 * Filters on each customer's latest visit, not on any single booking. The dates are compared
	 * as text and both bounds are inclusive. Customers with no bookings have a null LATEST_VISIT,
	 * fail both tests and are left out.
	 */
	public static List<Customer> listByLatestVisit(Date from, Date to) {
		
		String havingClause = " having LATEST_VISIT >= '" + EntityMgrUtil.formatDate(from) + "' "
				+ " and  LATEST_VISIT <= '" + EntityMgrUtil.formatDate(to) + "' ";
		String orderByClause = " ORDER BY LATEST_VISIT DESC";
		
		String query = baseQuery + groupByClause + havingClause + orderByClause;
        return queryCustomers(query);
	}
	
	/**
	 * The flag and start-time conditions sit before the group by, so only new-customer bookings
	 * from the last days days are counted. Customers with no such booking drop out. For days = 7,
	 * the cutoff is seven days back at 00:00, and LATEST_VISIT, VISIT_COUNT and TOTAL_SALES cover
	 * only those bookings.
	 */
	public static List<Customer> listNewCustomers(int days) {
		Calendar endDate = new GregorianCalendar();
		endDate.add(Calendar.DATE, days*(-1));
		
		String startDateClause = " and new_customer_flg = 1"
					+ " and START_DATETIME >= '" + EntityMgrUtil.formatDate(endDate.getTime()) + " 00:00' ";
		String orderByClause = " ORDER BY LATEST_VISIT DESC";
		
		String query = baseQuery + startDateClause + groupByClause + orderByClause;
        return queryCustomers(query);
	}
	
	/**
	 * Keeps customers whose latest visit is on or before days ago and who have at least visitCount
	 * joined rows. count(*) counts joined rows, unlike VISIT_COUNT, which counts booking ids. With
	 * visitCount 3 and days 90, a customer needs three rows and no visit in the last 90 days. No
	 * ORDER BY is added, so row order is unspecified.
	 */
	public static List<Customer> listLapsed(int visitCount, int days) {
		Calendar endDate = new GregorianCalendar();
		endDate.add(Calendar.DATE, days*(-1));
		
		String havingClause = " having LATEST_VISIT <= '" + EntityMgrUtil.formatDate(endDate.getTime()) + "' "
							+ " and count(*) >= " + visitCount;

		String query = baseQuery + groupByClause + havingClause;
        return queryCustomers(query);
	}
	
	/**
	 * Only bookings starting from 00:00 on from through 23:59 on to are aggregated, so the visit
	 * count and sales cover that range. Customers with no booking in the range are excluded.
	 */
	public static List<Customer> listByStartDate(Date from, Date to) {
		
		
		String startDateClause = " and START_DATETIME >= '" + EntityMgrUtil.formatDate(from) + " 00:00' "
				+ " and " + " START_DATETIME <= '" + EntityMgrUtil.formatDate(to) + " 23:59' ";
		String orderByClause = " ORDER BY LATEST_VISIT DESC";
		
		String query = baseQuery + startDateClause + groupByClause + orderByClause;
        return queryCustomers(query);		
	}

	/**
	 * Lists all registered customers alphabetically, with lifetime visit and sales totals.
	 */
	public static List<Customer> listByName() {
		String orderByClause = " ORDER BY NAME ";
		String query = baseQuery + groupByClause + orderByClause;
        return queryCustomers(query);
	}

	/**
	 * Pads the month to two digits and matches birthdays starting with that month. For example, 3
	 * becomes "03" and the pattern is '03-%'.
	 */
	public static List<Customer> listByBirthMonth(int month) {
        String monthStr = Integer.toString(month);
        if(monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }
        String startDateClause = " and BIRTHDAY like '" + monthStr + "-%' ";
        String orderByClause = " ORDER BY LATEST_VISIT DESC";
        String query = baseQuery + startDateClause + groupByClause + orderByClause;
        return queryCustomers(query);

	}

    /**
     * The self-join pairs each referred customer with the customer they name as referrer. Grouping
     * by the referrer id makes REFERRAL_COUNT the number of customers naming that referrer,
     * largest first. Unlike baseQuery, this query does not filter on register_tstamp.
     */
    public static List<Customer> listReferrals() {
        String query = "select "
                + " count(*) as REFERRAL_COUNT, "
                + " customer.referral_customer_id AS REFERRAL_ID, "
                + "customer2.name AS NAME, "
                + " customer2.phone AS PHONE, "
                + " customer2.email AS EMAIL "
                + " from customer, customer as customer2 " // customer2 - customer who gets referral
                + " where customer.referral_customer_id is not null "
                + " and customer.referral_customer_id = customer2._id "
                + " group by customer.referral_customer_id "
                + " order by REFERRAL_COUNT desc";

        Cursor cursor = db.rawQuery(query, null);
        List<Customer> customerList = new ArrayList<Customer>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Customer customer = new Customer();
            customer.setId(cursor.getInt(cursor.getColumnIndex("REFERRAL_ID")));
            customer.setName(cursor.getString(cursor.getColumnIndex("NAME")));
            customer.setPhoneNumber(cursor.getString(cursor.getColumnIndex("PHONE")));
            customer.setEmail((cursor.getString
                    (cursor.getColumnIndex("EMAIL"))));
            customer.setReferralCount(cursor.getInt(cursor.getColumnIndex("REFERRAL_COUNT")));
            customerList.add(customer);
            cursor.moveToNext();
        }
        cursor.close();
        return customerList;
    }

    /**
     * Only bookings whose payment falls between 00:00 on from and 23:59 on to are aggregated.
     * Customers are ordered by sales in that range, highest first.
     */
    public static List<Customer> listByPaymentDate(Date from, Date to) {
        String startDatetimeClause = " AND PAYMENT_DATETIME >= '" + EntityMgrUtil.formatDate(from) + " 00:00'"
                + " and " + " PAYMENT_DATETIME <= '" + EntityMgrUtil.formatDate(to) + " 23:59' ";
        String orderByClause = " ORDER BY TOTAL_SALES DESC";

        String query = baseQuery + startDatetimeClause + groupByClause + orderByClause;
        return queryCustomers(query);

    }
	
}
