/*
 * Carries the sales figure for one sale date together with week, month and year totals, plus tests
 * for whether that date is a Sunday, the last day of its month or the last day of the year. The
 * day, weekday and month getters share one Calendar field and reset it from saleDate on every
 * call, so each reflects the current saleDate in the default time zone. A null saleDate makes them
 * throw.
 */
package au.com.alrirex.model;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DailySales extends BaseEntity {

	private static final long serialVersionUID = -722772737547838399L;
	private Double monthTotal;
	private Date saleDate;
	private Double sales;
	private Double weekTotal;
	private Double yearTotal;
	private Integer stylistId;

	/**
	 * Shared by getDayOfMonth, getDayOfWeek and getMonth. isLastDayOfMonth uses its own local
	 * instance instead.
	 */
	Calendar cal = new GregorianCalendar();

	public Double getMonthTotal() {
		return monthTotal;
	}

	public Date getSaleDate() {
		return saleDate;
	}

	public int getDayOfMonth() {
		cal.setTime(saleDate);
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	public int getDayOfWeek() {
		cal.setTime(saleDate);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	public int getMonth() {
		cal.setTime(saleDate);
		// Zero-based, which matches the Calendar.JANUARY to Calendar.DECEMBER constants used in
		// isYearEnd.
		return cal.get(Calendar.MONTH);
	}

	public Double getSales() {
		return sales;
	}

	public Double getWeekTotal() {
		return weekTotal;
	}

	public Double getYearTotal() {
		return yearTotal;
	}

	public boolean isLastDayOfMonth() {
		Calendar cal = new GregorianCalendar();
		cal.setTime(getSaleDate());
		// Adds a day and checks whether the result is the 1st. The 30th of a 30-day month rolls
		// over to the 1st and returns true, while the 30th of a 31-day month becomes the 31st and
		// returns false.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.get(Calendar.DAY_OF_MONTH) == 1;
	}

	public boolean isSunday() {
		return getDayOfWeek() == Calendar.SUNDAY;
	}

	public boolean isYearEnd() {
		return getMonth() == Calendar.DECEMBER && getDayOfMonth() == 31;
	}

	public void setMonthTotal(Double monthTotal) {
		this.monthTotal = monthTotal;
	}

	public void setSaleDate(Date saleDate) {
		this.saleDate = saleDate;
	}

	public void setSales(Double sales) {
		this.sales = sales;
	}

	public void setWeekTotal(Double weekTotal) {
		this.weekTotal = weekTotal;
	}

	public void setYearTotal(Double yearTotal) {
		this.yearTotal = yearTotal;
	}
}
