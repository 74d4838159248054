/*
 * Holds a stylist's day off and treats two records as equal when their dates print the same as
 * yyyy-MM-dd.
 */
package au.com.alrirex.model;

import java.util.Date;
import java.util.Locale;

import au.com.alrirex.util.DateFormatter;
import au.com.alrirex.util.FormatUtil;

public class StylistOffDay extends BaseEntity {

	private static final DateFormatter DATE_FORMATTER = new DateFormatter(
			"yyyy-MM-dd", Locale.US);

	private Integer stylistId;
	private Date offDate;

	public StylistOffDay() {
	}

	/**
	 * Returns null for a null date, which equals relies on to match two dateless records.
	 */
	static String formatDate(Date offDate) {
		if (offDate == null) {
			return null;
		}
		return DATE_FORMATTER.format(offDate);
	}

	public Date getOffDate() {
		return offDate;
	}

	public Integer getStylistId() {
		return stylistId;
	}

	public void setOffDate(Date offDate) {
		this.offDate = offDate;
	}

	public void setStylistId(Integer stylistId) {
		this.stylistId = stylistId;
	}

	// 日付 (yyyy-MM-dd) が同じなら等しいとみなす
	@Override
	public boolean equals(Object another) {
		// stylistId is not compared, so off days of different stylists on one date are equal; the
		// time of day is dropped by the format.
		if (another instanceof StylistOffDay) {
			String anotherDate = formatDate(((StylistOffDay) another).offDate);
			return anotherDate == null ? offDate == null
					: anotherDate.equals(formatDate(offDate));
		}
		return false;
	}

	@Override
	public String toString() {
		return FormatUtil.formatDate(offDate);
	}

	public StylistOffDay(Integer stylistId, Date offDate) {
		this.stylistId = stylistId;
		this.offDate = offDate;
	}
}
