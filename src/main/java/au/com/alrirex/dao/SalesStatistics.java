/*
 * Builds SQLite report queries over bookings, stylists, goods sales, payments and customers, runs
 * them on the static db field from BaseMgr, and turns the rows into chart or table models. The
 * period, weekday and hour methods are thin public wrappers that pass a strftime format to a
 * private query builder. That builder appends optional id, date-range and completion filters and
 * hands the SQL to parseStatsMap or queryStylistStats, both of which group rows into lists keyed
 * by stylist or goods id. The daily methods feed buildDailySales, which fills date gaps and
 * attaches running week, month and year totals, while customerSalesByGender and customerRanking
 * read their own cursors into SalesSummary lists. Every method is static and the class keeps no
 * state of its own.
 */
package au.com.alrirex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import au.com.alrirex.model.DailySales;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.SalesSummary;
import au.com.alrirex.model.SeatPosition;
import au.com.alrirex.activity.stats.CustomerAnalysisActivity;
import au.com.alrirex.util.DateFormatter;
import au.com.alrirex.util.LabelLookup;
import au.com.alrirex.util.AppLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.tapgroom.R;

public class SalesStatistics extends BaseMgr {
	
	// stylist stats
	
	public static Map<Integer, List<SeatPosition>> stylistCountsByDay(Integer stylistId, boolean isCurrentOnly) { 
		// Day buckets: strftime yields keys like 2021-03-15, which parseStatsMap turns into that
		// day's local midnight in millis. The month, week and year variants below differ only in
		// the format string, and parseStatsMap's switch maps each format to its parser.
		return queryStylistCounts("%Y-%m-%d", stylistId, isCurrentOnly);
	}
	
	public static Map<Integer, List<SeatPosition>> stylistCountsByMonth(Integer stylistId, boolean isCurrentOnly) { 
		return queryStylistCounts("%Y-%m", stylistId, isCurrentOnly);
	}
	
	public static Map<Integer, List<SeatPosition>> stylistCountsByWeek(Integer stylistId, boolean isCurrentOnly) { 
		// %W numbers weeks from the year's first Monday and gives keys like 2021-03, so
		// parseStatsMap sends them to weekStart instead of a date pattern.
		return queryStylistCounts("%Y-%W", stylistId, isCurrentOnly);
	}
	
	public static Map<Integer, List<SeatPosition>> stylistCountsByYear(Integer stylistId, boolean isCurrentOnly) { 
		return queryStylistCounts("%Y", stylistId, isCurrentOnly);
	}
	
	/**
	 * Counts bookings per period per stylist. The left outer join keeps bookings whose stylist_id
	 * has no stylist row and leaves their name null; parseStatsMap relabels that case for id -11.
	 */
	private static Map<Integer, List<SeatPosition>> queryStylistCounts(String format, Integer stylistId, boolean isCurrentOnly) { 
		String query = " select strftime('" + format +
												"', start_datetime), count(*), stylist.name, stylist_id" +
												"  from booking left outer join stylist on ( stylist_id=stylist._id ) ";
		// Ordering by stylist_id first keeps each stylist's rows together, and within a stylist
		// the periods come in date order, so each list in the result map is chronological.
		String countlBooked =  " group by strftime('" + format + "', start_datetime)," + "  stylist_id order by stylist_id, start_datetime";
		
		// Bookings without a customer are never counted. A null stylistId leaves all stylists in,
		// and a given id is concatenated straight into the SQL.
		String noStylist = " where customer_id is not null ";
		if(stylistId != null) {
			noStylist = " where customer_id is not null " + " and stylist_id = " + stylistId;
		}
		
		// Both branches start with the where clause built above, so the extra conditions can begin
		// with and. With isCurrentOnly, only bookings not flagged complete whose end_datetime is
		// at or before now are counted, compared as text against EntityMgrUtil.formatDateTime
		// output.
		String queryStatement = query + (isCurrentOnly ? noStylist + " and service_complete_flg != '1'" + " and end_datetime <= '" + EntityMgrUtil.formatDateTime(new Date()) + "' " : noStylist) + countlBooked;
		AppLog.logDebug("StatsMgr", queryStatement);
				
		return parseStatsMap(queryStatement, format);
	}
	
	// booking stats
	public static Map<Integer, List<SeatPosition>> bookingByDay(Integer stylistId) { 
		return bookingByPeriod("%Y-%m-%d", stylistId);	
	}
	
	public static Map<Integer, List<SeatPosition>> bookingByMonth(Integer stylistId) { 
		return bookingByPeriod("%Y-%m", stylistId);	
	}
	
	public static Map<Integer, List<SeatPosition>> bookingByWeek(Integer stylistId) { 
		return bookingByPeriod("%Y-%W", stylistId);	
	}
	
	public static Map<Integer, List<SeatPosition>> bookingByYear(Integer stylistId) { 
		return bookingByPeriod("%Y", stylistId);	
	}
	
	/**
	 * Same shape as queryStylistCounts, but y is fee plus tip. In SQLite, total(tip) gives 0.0
	 * rather than NULL when a group has no tips, so missing tips do not null out the fee sum.
	 */
	private static Map<Integer, List<SeatPosition>> bookingByPeriod(String format, Integer stylistId) { 
		String query = " select strftime('" + format +
												"', start_datetime) as DATE_RANGE," +
												"  sum(fee) + total(tip) as SUM_FEE, stylist.name, stylist_id" +
												"  from booking left outer join stylist on (stylist_id=stylist._id) ";
		// Grouping and ordering use the DATE_RANGE alias, so lists come out by stylist and then by
		// period.
		String queryGroup =  " group by DATE_RANGE, stylist_id " +
												" order by stylist_id, DATE_RANGE";
		
		String noStylist = " where customer_id is not null ";
		if(stylistId != null) {
			noStylist = " where customer_id is not null " + " and stylist_id = " + stylistId;
		}
				
		String queryStatement = query + noStylist + queryGroup;
		AppLog.logDebug("StatsMgr", queryStatement);
		
		return parseStatsMap(queryStatement, format);
	}
	
	// goods stats
	public static Map<Integer, List<SeatPosition>> goodsByDay(Integer goodsId) { 
		return queryGoodsPeriodSales("%Y-%m-%d", goodsId);
	}
	
	public static Map<Integer, List<SeatPosition>> goodsByMonth(Integer goodsId) { 
		return queryGoodsPeriodSales("%Y-%m", goodsId);
	}
	
	public static Map<Integer, List<SeatPosition>> goodsByWeek(Integer goodsId) { 
		return queryGoodsPeriodSales("%Y-%W", goodsId);
	}
	
	public static Map<Integer, List<SeatPosition>> goodsByYear(Integer goodsId) { 
		return queryGoodsPeriodSales("%Y", goodsId);
	}
	
	/**
	 * Sums goods sales per period per goods item through an inner join of the three tables. Only
	 * payments with a payment time count, and the result is keyed by GOODS_ID, not by stylist.
	 */
	private static Map<Integer, List<SeatPosition>> queryGoodsPeriodSales(String format, Integer goodsId) {
		
		String query = " select strftime('" + format +
												"', PAYMENT_DATETIME) as DATE_RANGE," +
												"  sum(sales) as SUM_SALES, " +
												" NAME, GOODS_ID" +
												"  from GOODS_SALE, PAYMENT, GOODS_MASTER ";
		String proddFilter = " where PAYMENT_DATETIME IS NOT NULL " +
												" AND PAYMENT._ID = GOODS_SALE.PAYMENT_ID " +
												" and GOODS_ID = GOODS_MASTER._ID ";
		String queryGroup =  " group by DATE_RANGE, GOODS_ID " +
												" order by GOODS_ID, DATE_RANGE";
		
		if(goodsId != null) {
			// Appended to the where clause that proddFilter already opened.
			proddFilter += " and goods_id = " + goodsId;
		}
		String queryStatement = query + proddFilter + queryGroup;
		AppLog.logDebug("StatsMgr", queryStatement);
		
		return parseStatsMap(queryStatement, format);
		
	}
	
	/**
	 * Runs a period query whose columns are, in order, period text, value, name and id, and groups
	 * the rows into lists by id. The id is both the map key and the seat id. An empty result never
	 * enters the loop and returns an empty map.
	 */
	private static Map<Integer, List<SeatPosition>> parseStatsMap(String queryStatement, String format) { 
		
		DateFormatter df = null; 		
		
		// The format decides how column 0 becomes epoch millis, and each pattern mirrors its
		// strftime format. Locale.US keeps parsing independent of the device's default locale,
		// which the catch below logs on failure. Any unlisted format falls back to the day
		// pattern.
		switch(format) {
		case "%Y-%m-%d" :
			df = new DateFormatter("yyyy-MM-dd", Locale.US);
			break;
		case "%Y-%m" :
			df = new DateFormatter("yyyy-MM", Locale.US);
			break;
		case "%Y-%W" :
			df = null; // Monday-based SQLite weeks: see weekStart
			break;
		case "%Y" :
			df = new DateFormatter("yyyy", Locale.US);
			break;
		default :
			df = new DateFormatter("yyyy-MM-dd", Locale.US);
		}
		
		Cursor cursor = db.rawQuery(queryStatement, null);
		cursor.moveToFirst();
		
		Map<Integer, List<SeatPosition>> seatMap = new HashMap<Integer, List<SeatPosition>>();
		
		while(!cursor.isAfterLast()) {
			SeatPosition seat = new SeatPosition();
			try{
				// x is the local start of the period in millis, from weekStart when df is null; y
				// is the count or summed amount read as a long.
				seat.setX(df == null ? weekStart(cursor.getString(0)) : df.parse(cursor.getString(0)).getTime());
				seat.setY(cursor.getLong(1));
				seat.setName(cursor.getString(2));
				seat.setId(cursor.getInt(3));
				// This applies only when the join found no name; a stylist row that exists for id
				// -11 keeps its own name.
				if(Integer.valueOf(-11).equals(seat.getId()) && seat.getName() == null){ // case of kennel stylist id is -11
					seat.setName(LabelLookup.getLabelById(R.string.kennel));
				}
				
				// The first row for an id creates its list and later rows append to it, so each
				// list keeps query order. The HashMap gives no order across ids.
				if(seatMap.containsKey(seat.getId())) {
					seatMap.get(seat.getId()).add(seat);
				} else {
					List<SeatPosition> seatList = new ArrayList<SeatPosition>();
					seatList.add(seat);
					seatMap.put(seat.getId(), seatList);	
				}
			} catch (ParseException e) {
				// A row whose period fails to parse is logged and dropped, and the loop moves on
				// to the next row; only ParseException is caught here.
				AppLog.logException(e);
				AppLog.logError("StatsMgr", e.getMessage() + " lang:" + Locale.getDefault().getLanguage() + " country:" + Locale.getDefault().getCountry() + " variant:" + Locale.getDefault().getVariant());
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return seatMap;
	} 
	
	/**
	 * Start of an SQLite "%Y-%W" week: week 01 begins on the year's first Monday, and week 00 holds
	 * the days before it, from 1 January.
	 */
	private static long weekStart(String yearWeek) {
		// The calendar starts at local midnight on 1 January of the year in the first four
		// characters, and the week number is everything after the dash. Example: for 2021-03, 1
		// January 2021 is a Friday, so the loop moves to Monday 4 January and then adds 14 days to
		// reach 18 January. Week 00 skips the loop and returns 1 January.
		Calendar cal = new GregorianCalendar(Integer.parseInt(yearWeek.substring(0, 4)), Calendar.JANUARY, 1);
		int week = Integer.parseInt(yearWeek.substring(5));
		if (week > 0) {
			while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			cal.add(Calendar.DAY_OF_MONTH, (week - 1) * 7);
		}
		return cal.getTimeInMillis();
	}

	public static Map<Integer, List<SeatPosition>> bookingCountByWeekday(Integer stylistId, boolean isCurrentOnly, Date fromDate, Date toDate) { 
		return queryBookingCounts("%w", stylistId, isCurrentOnly, fromDate, toDate);
	}
	
	public static Map<Integer, List<SeatPosition>> goodsSalesByWeekday(Integer goodsId, Date fromDate, Date toDate) { 
		return queryGoodsSales("%w", goodsId, fromDate, toDate);
	}
	
	public static Map<Integer, List<SeatPosition>> bookingFeesByWeekday(Integer stylistId, Date fromDate, Date toDate) { 
		return queryBookingFees("%w", stylistId, fromDate, toDate);
	}
	
	/**
	 * Counts bookings per weekday (%w, 0 for Sunday through 6) or per hour (%H, 00 through 23) for
	 * each stylist, from fromDate's 00:00 to toDate's 23:59. The bounds are text comparisons
	 * against formatDate output.
	 */
	private static Map<Integer, List<SeatPosition>> queryBookingCounts(String format, Integer stylistId, boolean isCurrentOnly, Date fromDate, Date toDate) {
		String query = "select strftime('" + format +
												"', start_datetime), count(*)," +
												"stylist.name, stylist_id" +
												"  from booking left outer join stylist on (stylist_id=stylist._id) " +
												" where " +
												"      customer_id is not null " +
												" and start_datetime >= '" + EntityMgrUtil.formatDate(fromDate) + " 00:00' "+
												" and start_datetime <= '" + EntityMgrUtil.formatDate(toDate) + " 23:59' ";
		
		if(stylistId != null) {
			query += " and stylist_id = " + stylistId;
		}
		
		query = isCurrentOnly ? query + " and service_complete_flg != '1'" + " and end_datetime <= '" + EntityMgrUtil.formatDateTime(new Date()) + "' " : query;
		
		// No order by is added, so the order within each list is whatever order SQLite returns the
		// groups in.
		query += " group by strftime('" + format + "', start_datetime), stylist_id";
		
		AppLog.logDebug("StatsMgr", query);
		
		return queryStylistStats(query);
	}
	
	/**
	 * Like queryBookingCounts, but sums fee plus tip, skips bookings with no fee and has no
	 * isCurrentOnly filter.
	 */
	private static Map<Integer, List<SeatPosition>> queryBookingFees(String format, Integer stylistId, Date fromDate, Date toDate) {
		String query = "select strftime('" + format +
												"', start_datetime), sum(fee) + total(tip) " +
												",stylist.name, stylist_id" +
												"  from booking left outer join stylist on (stylist_id=stylist._id) " +
												" where " +
												"      customer_id is not null " +
												" and start_datetime >= '" + EntityMgrUtil.formatDate(fromDate) + " 00:00' "+
												" and start_datetime <= '" + EntityMgrUtil.formatDate(toDate) + " 23:59' " +
												" and fee is not null ";
		
		if(stylistId != null) {
			query += " and stylist_id = " + stylistId;
		}
		
		query += " group by strftime('" + format + "', start_datetime), stylist_id";
		
		AppLog.logDebug("StatsMgr", query);
		
		return queryStylistStats(query);
	}
	
	/**
	 * Sums goods sales per weekday or hour over payments in the date range. Rows with null sales
	 * are excluded, and results are keyed by goods_id with the goods name.
	 */
	private static Map<Integer, List<SeatPosition>> queryGoodsSales(String format, Integer goodsId, Date fromDate, Date toDate) {
		
		String query = "select strftime('" + format +
												"', payment_datetime), sum(sales) " +
												", name, goods_id" +
												"  from goods_master, goods_sale, payment " +
												" where goods_master._id=goods_id and goods_sale.payment_id=payment._id " +
												" and PAYMENT_DATETIME IS NOT NULL "+
												" and payment_datetime >= '" + EntityMgrUtil.formatDate(fromDate) + " 00:00' "+
												" and payment_datetime <= '" + EntityMgrUtil.formatDate(toDate) + " 23:59' " +
												" and sales is not null " ;
		
		if(goodsId != null) {
			query += " and goods_id = " + goodsId;
		}
		
		query += " group by strftime('" + format + "', payment_datetime), goods_id";
		
		AppLog.logDebug("StatsMgr", query);
		
		return queryStylistStats(query);
	}
	
	/**
	 * Reads rows shaped like parseStatsMap's, but column 0 is a bare number, so Long.parseLong
	 * gives x: hour 09 becomes 9, and weekday 0 stays 0 for Sunday.
	 */
	private static Map<Integer, List<SeatPosition>> queryStylistStats(String query) { 
		Cursor cursor = db.rawQuery(query, null);
		
		cursor.moveToFirst();
		
		Map<Integer, List<SeatPosition>> seatMapResult = new HashMap<Integer, List<SeatPosition>>();
		
		while(!cursor.isAfterLast()) {
			SeatPosition seat = new SeatPosition();
			seat.setX(Long.parseLong(cursor.getString(0)));
			seat.setY(cursor.getLong(1));
			seat.setName(cursor.getString(2));
			seat.setId(cursor.getInt(3));
			// As in parseStatsMap, only an unnamed id -11 gets the kennel label.
			if(Integer.valueOf(-11).equals(seat.getId()) && seat.getName() == null){ // case of kennel stylist id is -11
				seat.setName(LabelLookup.getLabelById(R.string.kennel));
			}
			
			if(seatMapResult.containsKey(seat.getId())) {
				seatMapResult.get(seat.getId()).add(seat);
			} else {
				List<SeatPosition> seatList = new ArrayList<SeatPosition>();
				seatList.add(seat);
				seatMapResult.put(seat.getId(), seatList);	
			}
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return seatMapResult;
	}
	
	public static Map<Integer, List<SeatPosition>> bookingCountByHour(Integer stylistId, boolean isCurrentOnly, Date fromDate, Date toDate) { 
		return queryBookingCounts("%H", stylistId, isCurrentOnly, fromDate, toDate);
	}
	
	public static Map<Integer, List<SeatPosition>> goodsSalesByHour(Integer goodsId, Date fromDate, Date toDate) { 
		return queryGoodsSales("%H", goodsId, fromDate, toDate);
	}
	
	public static Map<Integer, List<SeatPosition>> bookingFeesByHour(Integer stylistId, Date fromDate, Date toDate) { 
		return queryBookingFees("%H", stylistId, fromDate, toDate);
	}
	
	/**
	 * Totals fees and counts bookings per customer gender code for paid bookings (PAYMENT_ID set)
	 * that start in the range. The inner join leaves out bookings that have no matching customer
	 * row.
	 */
	public static List<SalesSummary> customerSalesByGender(Date fromDate, Date toDate) { 
		String query = "SELECT SUM(FEE) AS SALES, COUNT(*) AS COUNT, GENDER_CODE FROM BOOKING, CUSTOMER" +
				" WHERE BOOKING.CUSTOMER_ID = CUSTOMER._ID " +
				" and START_DATETIME >= '" + EntityMgrUtil.formatDate(fromDate) + " 00:00' "+
				" and START_DATETIME <= '" + EntityMgrUtil.formatDate(toDate) + " 23:59' " +
				" and PAYMENT_ID is not null" +
				" GROUP BY GENDER_CODE";
		
		List<SalesSummary> summaryList = new ArrayList<SalesSummary>();
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		
		AppLog.logDebug("StatsMgr", query);
		
		while(!cursor.isAfterLast()) {
			
			SalesSummary summary = new SalesSummary();
			
			// Columns are looked up by alias, so their order in the select does not matter.
			summary.setSales(cursor.getDouble(cursor.getColumnIndex("SALES")));
			summary.setCount(cursor.getInt(cursor.getColumnIndex("COUNT")));
			summary.setGenderCode(cursor.getString(cursor.getColumnIndex("GENDER_CODE")));
			
			summaryList.add(summary);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return summaryList;
		
	}
	
	/**
	 * Builds per-day booking counts for buildDailySales. The count is aliased SUM_FEE because
	 * buildDailySales reads that column for every caller.
	 */
	public static List<DailySales> dailyBookingSales(Integer displayDate, KennelSchedule kennelSchedule, boolean isCurrentOnly){ 
		
		String additinalWhereClause = "";
		if(displayDate != null) {
			// displayDate is matched as a text prefix of start_datetime, so 2021 keeps only
			// bookings that start in 2021.
			additinalWhereClause += " and start_datetime like '" + displayDate + "%'";
		}
		
		if(kennelSchedule != null && kennelSchedule.getId() != null){
			additinalWhereClause += " and stylist_id = " + kennelSchedule.getId();
		}

		
		String query = "SELECT strftime('%Y-%m-%d', start_datetime) as SALE_DATE," +
				"        count(*) as SUM_FEE" +
				"\t\tfrom booking " +
				"        where customer_id is not null ";
				
		// additinalWhereClause begins with and, so it can follow the fixed where. isCurrentOnly
		// adds the same not-complete, already-ended filter used in queryStylistCounts.
		query += isCurrentOnly ? additinalWhereClause + " and service_complete_flg != '1'" + " and end_datetime <= '" + EntityMgrUtil.formatDateTime(new Date()) + "' " : additinalWhereClause;
				
		query += "      group by sale_date" +
				" order by sale_date asc ";
				
				
		return buildDailySales(query);
	}
	
	/**
	 * Builds per-day goods sales totals for buildDailySales from goods sales joined to their
	 * payments.
	 */
	public static List<DailySales> dailyGoodsSales(Integer goodsId, Integer displayDate){
		
		String additinalWhereClause = "";
		if(displayDate != null) {
			additinalWhereClause = " and payment_datetime like '" + displayDate + "%'";
		}
				
		// SQLite accepts the SALE_DATE alias in the where clause, so days without a payment time
		// are dropped.
		String query = "SELECT strftime('%Y-%m-%d', PAYMENT_DATETIME) as SALE_DATE," +
				"        sum(SALES) as SUM_FEE" +
				"\t\tfrom goods_sale, payment " +
				"\t    where payment._id = goods_sale.payment_id" +
				"        and SALE_DATE is not null ";
		// The displayDate filter is appended in both branches; goodsId narrows the result to one
		// goods item only when it is given.
		query += (goodsId != null ? additinalWhereClause + " and GOODS_ID = " + goodsId: additinalWhereClause)+			
				"      group by sale_date" +
				" order by sale_date asc ";
		
		return buildDailySales(query);
	}
	
	/**
	 * Builds per-day fee plus tip totals, optionally narrowed to a year prefix and a schedule's
	 * stylist id. Unlike dailyBookingSales, it has no completion filter.
	 */
	public static List<DailySales> dailyFeeSales(Integer displayDate, KennelSchedule kennelSchedule){
		
		String additinalWhereClause = "";
		if(displayDate != null) {
			additinalWhereClause = " and start_datetime like '" + displayDate + "%'";
		}
		
		if(kennelSchedule != null){
			if(kennelSchedule.getId() != null) {
				additinalWhereClause += " and stylist_id = " + kennelSchedule.getId();
			}
		}
		
		String query = "SELECT strftime('%Y-%m-%d', start_datetime) as SALE_DATE," +
				"        sum(fee) + total(tip) as SUM_FEE" +
				"\t\tfrom booking " +
				"        where customer_id is not null " +
				additinalWhereClause +			
				"      group by sale_date" +
				" order by sale_date asc ";
		
		return buildDailySales(query);
	}
	
	/**
	 * Expects rows with SALE_DATE and SUM_FEE in ascending date order. It returns one DailySales
	 * per calendar day from the first row to the last, newest first. Gap days carry no sales
	 * value, and running week, month and year totals are stored on the day that closes each period
	 * and then reset.
	 */
	private static List<DailySales> buildDailySales(String query){ 
		SQLiteDatabase db = BaseMgr.db;
		Cursor cursor = db.rawQuery(query, null);
		AppLog.logDebug("StatsMgr", query);
		cursor.moveToFirst();
		
		List<DailySales> salesList = new ArrayList<DailySales>();
		
		Date previousSaleDate = null;
		Date oneDayBeforeSaleDate = null;
		
		Calendar cal = new GregorianCalendar();
		
		double monthTotal = 0;
		double yearTotal = 0;
		double weekTotal = 0;
		
		while(!cursor.isAfterLast()) {
			
			AppLog.logDebug("StatsMgr", cursor.getString(cursor.getColumnIndex("SALE_DATE")));
			
			DailySales sales = new DailySales();
			sales.setSaleDate(EntityMgrUtil.parseDate(cursor.getString(cursor.getColumnIndex("SALE_DATE"))));
			sales.setSales(cursor.getDouble(cursor.getColumnIndex("SUM_FEE")));
			
			// The day before this row is compared with the previous row's date; if they are equal,
			// the two days are adjacent and no filler days are needed.
			cal.setTime(sales.getSaleDate());
			cal.add(Calendar.DAY_OF_MONTH, -1);
			oneDayBeforeSaleDate = cal.getTime();
			
			
			// fill the days without sales between the previous sale date and this one
			if(previousSaleDate != null && !oneDayBeforeSaleDate.equals(previousSaleDate)) {
				
				AppLog.logDebug("StatsMgr", "oneDayBeforeSaleDate : " + EntityMgrUtil.formatDate(oneDayBeforeSaleDate) + " test mili: " + oneDayBeforeSaleDate.getTime());
				AppLog.logDebug("StatsMgr", "previousSaleDate : " + EntityMgrUtil.formatDate(previousSaleDate) + " test mili: " + previousSaleDate.getTime());
				
				// Example: with a previous row on 1 March and this row on 4 March, the day before
				// is 3 March, diff rounds to 2, and the loop adds 2 and 3 March. Rounding absorbs
				// days of 23 or 25 hours around daylight-saving changes.
				long diff = Math.round((oneDayBeforeSaleDate.getTime() - previousSaleDate.getTime()) / (24.0*60*60*1000));
				
				AppLog.logDebug("StatsMgr", "vacant days : " + diff);
				
				cal.setTime(previousSaleDate);
				for(int i=0; i<diff; i++) {
					DailySales byYearSales = new DailySales();
					cal.add(Calendar.DATE, 1);
					byYearSales.setSaleDate(cal.getTime());
					
					// Filler days can close a period too, so they carry and reset totals exactly
					// as real rows do.
					if(byYearSales.isYearEnd()) {
						byYearSales.setYearTotal(yearTotal);
						yearTotal = 0;
					}
					
					if(byYearSales.isLastDayOfMonth()) {
						byYearSales.setMonthTotal(monthTotal);
						monthTotal = 0;
					}
					
					if(byYearSales.isSunday()) {
						byYearSales.setWeekTotal(weekTotal);
						weekTotal = 0;
					}
					
					salesList.add(byYearSales);
				}
				
			}
			
			// Totals are added before the boundary checks, so a closing day includes its own
			// sales.
			yearTotal += sales.getSales();
			monthTotal += sales.getSales();
			weekTotal += sales.getSales();
			
			AppLog.logDebug("StatsMgr", sales.getSaleDate().toString() + " week: "+ weekTotal);
			
			// The last row also flushes all three totals, so the newest day carries the partial
			// year, month and week sums.
			if(sales.isYearEnd() || cursor.isLast()) {
				sales.setYearTotal(yearTotal);
				yearTotal = 0;
			}
			
			if(sales.isLastDayOfMonth() || cursor.isLast()) {
				sales.setMonthTotal(monthTotal);	
				monthTotal = 0;
			}
			
			if(sales.isSunday() || cursor.isLast()) {
				sales.setWeekTotal(weekTotal);
				weekTotal = 0;
			}
			
			salesList.add(sales);
			previousSaleDate = sales.getSaleDate();
			
			cursor.moveToNext();
		}
		
		AppLog.logDebug("StatsMgr", "salesList size : " + salesList.size());
		cursor.close();
		
		// Reversed so the newest day comes first.
		Collections.reverse(salesList);
		
		return salesList;
	}
	
	/**
	 * Picks one ranking query for sortType. Each query must expose VALUE, NAME and CST_ID, because
	 * the loop below reads only those aliases. If no branch matches, query stays empty.
	 */
	public static List<SalesSummary> customerRanking(CustomerAnalysisActivity.SortType sortType) {
		
		String query = "";
		
		if(sortType == CustomerAnalysisActivity.SortType.mostPaidTotal) {
			
			// total booking fee
			
			query = "SELECT SUM(FEE) AS VALUE, NAME, CUSTOMER._ID AS CST_ID " +
							"FROM BOOKING, CUSTOMER " +
							"WHERE BOOKING.CUSTOMER_ID = CUSTOMER._ID " +
							"AND FEE > 0 AND CUSTOMER_ID IS NOT NULL AND CUSTOMER_ID > 0 " +
							" GROUP BY CUSTOMER_ID ORDER BY VALUE DESC";
							
		} else if(sortType == CustomerAnalysisActivity.SortType.mostPaidAverage) {
			
			// Average fee per booking: the fee sum divided by the number of bookings that have a
			// positive fee.
			query = "SELECT SUM(FEE) AS SUM, COUNT() AS CNT, (SUM(FEE)/COUNT()) AS VALUE, CUSTOMER_ID, NAME, CUSTOMER._ID AS CST_ID " +
					"FROM BOOKING, CUSTOMER " +
					"WHERE BOOKING.CUSTOMER_ID = CUSTOMER._ID " +
					"AND FEE > 0 AND CUSTOMER_ID IS NOT NULL AND CUSTOMER_ID > 0 " +
					" GROUP BY CUSTOMER_ID ORDER BY VALUE DESC";
			
		} else if(sortType == CustomerAnalysisActivity.SortType.mostTipTotal) {
			
			query = "SELECT SUM(TIP) AS VALUE, CUSTOMER_ID, NAME, CUSTOMER._ID AS CST_ID " +
					"FROM BOOKING, CUSTOMER " +
					"WHERE BOOKING.CUSTOMER_ID = CUSTOMER._ID " +
					"AND CUSTOMER_ID IS NOT NULL AND CUSTOMER_ID > 0 AND TIP > 0 " +
					" GROUP BY CUSTOMER_ID ORDER BY VALUE DESC";
							
		} else if(sortType == CustomerAnalysisActivity.SortType.mostTipAverage) {
			
			query = "SELECT SUM(TIP) AS SUM, COUNT() AS CNT, (SUM(TIP)/COUNT()) AS VALUE, CUSTOMER_ID, NAME, CUSTOMER._ID AS CST_ID " +
					"FROM BOOKING, CUSTOMER " +
					"WHERE BOOKING.CUSTOMER_ID = CUSTOMER._ID " +
					"AND CUSTOMER_ID IS NOT NULL AND CUSTOMER_ID > 0 AND TIP > 0 " +
					" GROUP BY CUSTOMER_ID ORDER BY VALUE DESC";
		} else if(sortType == CustomerAnalysisActivity.SortType.mostGoodsPurchase) {
			
			// Goods spend per customer through their payments; unlike the booking queries, it has
			// no customer id filter.
			query = "SELECT SUM(SALES) AS VALUE, SUM(QUANTITY), NAME, CUSTOMER._ID AS CST_ID " +
					"FROM GOODS_SALE, CUSTOMER, PAYMENT " +
					"WHERE GOODS_SALE.PAYMENT_ID = PAYMENT._ID " +
					"AND PAYMENT.CUSTOMER_ID = CUSTOMER._ID " +
					" GROUP BY CUSTOMER_ID ORDER BY VALUE DESC";
			
		} else if(sortType == CustomerAnalysisActivity.SortType.mostVisit) {
			
			// Counts only bookings with SERVICE_COMPLETE_FLG = 1 as visits.
			query = "SELECT COUNT(*) AS VALUE, CUSTOMER_ID, NAME, CUSTOMER._ID AS CST_ID " +
							"FROM BOOKING, CUSTOMER WHERE BOOKING.CUSTOMER_ID = CUSTOMER._ID " +
							"AND SERVICE_COMPLETE_FLG = 1 AND CUSTOMER_ID IS NOT NULL AND CUSTOMER_ID > 0 " +
							" GROUP BY CUSTOMER_ID " +
							"ORDER BY VALUE DESC";
			
		} else if(sortType == CustomerAnalysisActivity.SortType.shortIntervalVisit) {
			
			// Average days between a customer's first and last completed visit: the span in
			// seconds divided by the number of gaps, then by seconds per day. Example: a first
			// visit on 1 January, a last on 31 January and 4 visits give 2592000 / 3 / 60 / 60 /
			// 24 = 10. HAVING COUNT(*) > 2 requires at least three visits, which keeps the divisor
			// above zero. Ascending order puts the shortest interval first.
			query = "SELECT (STRFTIME('%s',STRFTIME('%Y-%m-%d %H:%M:%S', MAX(START_DATETIME))) - STRFTIME('%s',STRFTIME('%Y-%m-%d %H:%M:%S', MIN(START_DATETIME)))) / (COUNT(*) - 1) /60/60/24 AS VALUE " +
							", MAX(START_DATETIME),  "+
							"MIN(START_DATETIME), COUNT(*), NAME, CUSTOMER._ID AS CST_ID FROM BOOKING, CUSTOMER " +
							"WHERE CUSTOMER_ID = CUSTOMER._ID " +
							"AND SERVICE_COMPLETE_FLG = 1 " +
							"AND CUSTOMER_ID > 0 " +
							" GROUP BY CUSTOMER_ID HAVING COUNT(*) > 2 " +
							" ORDER BY VALUE ASC";
		} else if(sortType == CustomerAnalysisActivity.SortType.mostCustomerReferral){
			
			// Self-join: CST1 rows are referred customers and CST2 is the referrer each points at.
			// VALUE counts how many customers each referrer brought, and NAME and CST_ID describe
			// the referrer.
			query = "SELECT COUNT(CST1.REFERRAL_CUSTOMER_ID) AS VALUE, CST1.REFERRAL_CUSTOMER_ID, CST2.NAME, CST2._ID AS CST_ID FROM CUSTOMER AS CST1, CUSTOMER AS CST2 " +
					"WHERE CST1.REFERRAL_CUSTOMER_ID IS NOT NULL " +
					"AND CST2._ID = CST1.REFERRAL_CUSTOMER_ID " +
					" GROUP BY CST1.REFERRAL_CUSTOMER_ID" +
					" ORDER BY VALUE DESC";			
		}
		
		List<SalesSummary> summaryList = new ArrayList<SalesSummary>();
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		
		AppLog.logDebug("StatsMgr", query);
		
		while(!cursor.isAfterLast()) {
			
			SalesSummary summary = new SalesSummary();
			
			// Visit, interval and referral rankings are read as whole numbers into count; the
			// money rankings go to sales as doubles.
			if(sortType == CustomerAnalysisActivity.SortType.mostVisit || sortType == CustomerAnalysisActivity.SortType.shortIntervalVisit || sortType == CustomerAnalysisActivity.SortType.mostCustomerReferral ) {
				summary.setCount(cursor.getInt(cursor.getColumnIndex("VALUE")));
			} else {
				summary.setSales(cursor.getDouble(cursor.getColumnIndex("VALUE")));
			}
			
			summary.setName(cursor.getString(cursor.getColumnIndex("NAME")));
			summary.setId(cursor.getInt(cursor.getColumnIndex("CST_ID")));
			
			summaryList.add(summary);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return summaryList;
		
	}

}
