/*
 * Turns numbers and dates into display text and reads user input back. Numbers go through a
 * DecimalFormat with US symbols and half-up rounding, so the decimal mark and grouping ignore the
 * device locale. Dates go through DateFormatter in the default locale, with a pattern picked from
 * the date and time format preferences on every call. Parsers strip grouping commas and whitespace
 * and return null instead of throwing. Also covers string and phone clean-up, a lazily loaded icon
 * typeface with spans that apply it, and a helper that shrinks text to fit a width.
 */
package au.com.alrirex.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import au.com.alrirex.BaseApplication;
import net.tapgroom.R;

/**
 * Display formatting and lenient parsing. Dates follow the date format code ("0" year-month-day,
 * "1" day-month-year, "2" month-day-year) and times the time format code ("1" 12-hour, else
 * 24-hour). Numbers use the roundoff preference's decimal places, half-up. Parsers return null on
 * empty or bad input, and each parser reads back what the matching formatter writes.
 */
public class FormatUtil {

	/**
	 * Loaded on the first call to getIconTypeface and kept for the life of the class.
	 */
	private static Typeface iconTypeface;

	// ---- empty checks and validation

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEmpty(TextView view) {
		// Spaces count as content here; isEmptyInput trims them first.
		return view == null || isEmpty(view.getText().toString());
	}

	public static boolean isEmptyInput(TextView view) {
		return view == null || isEmpty(view.getText().toString().trim());
	}

	public static boolean isBlank(TextView view) {
		return isEmptyInput(view);
	}

	public static boolean isValidEmail(String email) {
		return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** True when the text can stand as one URL path segment. */
	public static boolean isValidUrl(String str) {
		// Only unreserved URL characters are allowed, so "a b" and "a/b" both fail.
		return !isEmpty(str) && str.matches("[A-Za-z0-9._~-]+");
	}

	private static final String GSM_CHARS = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
			+ "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà^{}\\[~]|€\f";

	/** True when every character is in the GSM 7-bit alphabet (basic set and extension). */
	public static boolean isGsmText(String str) {
		// Null counts as fitting the alphabet.
		if (str == null)
			return true;
		for (int i = 0; i < str.length(); i++) {
			// Each character is looked up in the set; the first one missing returns false.
			if (GSM_CHARS.indexOf(str.charAt(i)) < 0)
				return false;
		}
		return true;
	}

	/** True when the text still holds an object replacement character (an embedded image span). */
	public static boolean hasObjectReplacement(String str) {
		return str != null && str.indexOf('\uFFFC') >= 0;
	}

	public static boolean isSameDay(Date d1, Date d2) {
		if (d1 == null || d2 == null)
			return false;
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2);
		// Compares calendar fields in the default time zone, so two instants only hours apart can
		// fall on different days.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	// ---- numbers

	private static DecimalFormat decimalFormat(String pattern) {
		DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
		// Half-up rounding makes 2.5 formatted with no places give "3", where the default
		// half-even mode would give "2".
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df;
	}

	private static String placesPattern(String base, int places) {
		StringBuilder sb = new StringBuilder(base);
		// Zero or negative places give a whole-number pattern; 2 places turn "#,##0" into
		// "#,##0.00".
		if (places > 0) {
			sb.append('.');
			for (int i = 0; i < places; i++)
				sb.append('0');
		}
		return sb.toString();
	}

	public static String formatNumber(Double value) {
		return value == null ? "" : formatNumber(value.doubleValue());
	}

	public static String formatNumber(double value) {
		// The number of places is read on each call. For example, 1234.5 with 2 places gives
		// "1,234.50".
		return decimalFormat(placesPattern("#,##0", PriceCalculator.decimalPlaces())).format(value);
	}

	public static String formatNoDecimal(Double value) {
		return value == null ? "" : decimalFormat("#,##0").format(value);
	}

	/** Up to two places with no grouping, so edit fields parse it back. */
	public static String formatMoney(Double value) {
		// For example, 1234.5 gives "1234.5" and 3.0 gives "3".
		return value == null ? "" : decimalFormat("0.##").format(value);
	}

	public static String formatMoney(double value) {
		return formatMoney(Double.valueOf(value));
	}

	/** The currency symbol before the number when symbolFirst, else after it. */
	public static String formatNumberWithCurrency(Double value, boolean symbolFirst) {
		if (value == null)
			return "";
		String symbol = Preferences.getDefaultCurrencySymbol();
		// The symbol gets no space when it comes first and one space when it follows, e.g.
		// "$1,234.50" or "1,234.50 $".
		return symbolFirst ? symbol + formatNumber(value) : formatNumber(value) + " " + symbol;
	}

	public static String formatCurrency(double value, boolean symbolFirst) {
		return formatNumberWithCurrency(value, symbolFirst);
	}

	public static String formatPercent(Double rate) {
		return rate == null ? "" : decimalFormat("0.##").format(rate) + "%";
	}

	public static String formatFileSize(long bytes) {
		// Values below 1024 are shown as whole bytes with no rounding.
		if (bytes < 1024)
			return bytes + " B";
		String[] units = { "KB", "MB", "GB", "TB" };
		double size = bytes;
		int unit = -1;
		// unit starts at -1 so the first division selects KB. The loop divides until the value is
		// below 1024 or the unit reaches TB, so 1536 bytes gives "1.5 KB".
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return decimalFormat("0.#").format(size) + " " + units[unit];
	}

	/** A length in hours (quarter-hour steps) as hours and minutes; none shows as not available. */
	public static String formatDuration(Double hours, Context context) {
		if (hours == null || hours <= 0)
			return context.getString(R.string.not_available);
		// Rounded to whole minutes: 1.75 hours gives 105 minutes, passed on as "1" and "45".
		int minutes = (int) Math.round(hours * 60);
		return context.getString(R.string.time_len_format, Integer.toString(minutes / 60),
				String.format(Locale.US, "%02d", minutes % 60));
	}

	public static String integerToString(Integer value) {
		return value == null ? null : value.toString();
	}

	public static String doubleToString(Double value) {
		return value == null ? null : value.toString();
	}

	public static String padInteger(Integer value, int width) {
		if (value == null)
			return "";
		// Zero-padded to the given width, so 7 at width 3 gives "007".
		return String.format(Locale.US, "%0" + width + "d", value);
	}

	public static String ordinalSuffix(int n) {
		// Endings 11 to 13 take "th" even though they end in 1 to 3, so 112 gives "th" while 102
		// gives "nd".
		if (n % 100 >= 11 && n % 100 <= 13)
			return "th";
		switch (n % 10) {
		case 1:
			return "st";
		case 2:
			return "nd";
		case 3:
			return "rd";
		default:
			return "th";
		}
	}

	/** Grouping commas are ignored, so formatNumber output parses back. */
	public static Double parseDouble(String str) {
		if (str == null)
			return null;
		// Commas are removed before trimming, so "1,234.5 " parses as 1234.5.
		String s = str.replace(",", "").trim();
		if (s.length() == 0)
			return null;
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Integer parseInteger(String str) {
		if (str == null)
			return null;
		String s = str.replace(",", "").trim();
		if (s.length() == 0)
			return null;
		try {
			// Decimals fail Integer.valueOf, so "1.5" returns null rather than 1.
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Double parseEditDouble(TextView view) {
		return view == null ? null : parseDouble(view.getText().toString());
	}

	public static Integer parseEditInteger(TextView view) {
		return view == null ? null : parseInteger(view.getText().toString());
	}

	/** An amount field: empty or bad input counts as 0. */
	public static Double getEditAmount(TextView view) {
		Double d = parseEditDouble(view);
		return d == null ? 0d : d;
	}

	// ---- dates

	private static String datePattern(String ymd, String dmy, String mdy) {
		// Codes "0" and "2" pick their own patterns; any other value, null included, falls back to
		// day-month-year.
		String code = Preferences.getDefaultDateFormatCode();
		if ("0".equals(code))
			return ymd;
		if ("2".equals(code))
			return mdy;
		return dmy;
	}

	private static boolean is12Hour() {
		return "1".equals(Preferences.getTimeFormatCode());
	}

	private static String timePattern() {
		return is12Hour() ? "h:mm a" : "HH:mm";
	}

	private static String format(String pattern, Date date) {
		// A new formatter is built on each call, so a change to the format preferences shows at
		// the next call.
		return date == null ? "" : new DateFormatter(pattern, Locale.getDefault()).format(date);
	}

	private static Date parse(String pattern, String str) {
		if (isEmpty(str))
			return null;
		try {
			// The input is trimmed first; a ParseException gives null.
			return new DateFormatter(pattern, Locale.getDefault()).parse(str.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	private static String dateOnlyPattern() {
		return datePattern("yyyy/MM/dd", "dd/MM/yyyy", "MM/dd/yyyy");
	}

	private static String dayMonthPattern() {
		// Year-month-day and month-day-year both put the month first once the year is dropped.
		return datePattern("MM/dd", "dd/MM", "MM/dd");
	}

	public static String formatDate(Date date) {
		return format(dateOnlyPattern(), date);
	}

	public static String formatDateShort(Date date) {
		return format(datePattern("yy/MM/dd", "dd/MM/yy", "MM/dd/yy"), date);
	}

	public static String formatTime(Date date) {
		return format(timePattern(), date);
	}

	public static String formatDateTime(Date date) {
		return format(dateOnlyPattern() + " " + timePattern(), date);
	}

	public static String formatDateTimeShort(Date date) {
		return format(datePattern("yy/MM/dd", "dd/MM/yy", "MM/dd/yy") + " " + timePattern(), date);
	}

	public static String formatDateTimeSeconds(Date date) {
		return format(dateOnlyPattern() + " " + (is12Hour() ? "h:mm:ss a" : "HH:mm:ss"), date);
	}

	private static String weekdayPattern() {
		return datePattern("yyyy/MM/dd (EEE)", "EEE dd/MM/yyyy", "EEE MM/dd/yyyy");
	}

	public static String formatWeekday(Date date) {
		return format(weekdayPattern(), date);
	}

	private static String monthYearPattern() {
		// Only the year-first code puts the year first; the other two codes share month/year.
		return datePattern("yyyy/MM", "MM/yyyy", "MM/yyyy");
	}

	public static String formatMonthYear(Date date) {
		return format(monthYearPattern(), date);
	}

	public static String formatDayMonth(Date date) {
		return format(dayMonthPattern(), date);
	}

	public static String formatYearMonthIso(Date date) {
		// Fixed US locale and ISO order, so this text ignores the date format preference.
		return date == null ? "" : new DateFormatter("yyyy-MM", Locale.US).format(date);
	}

	public static String formatBirthday(Date date) {
		// Same pattern as formatDayMonth, so birthdays show without a year.
		return format(dayMonthPattern(), date);
	}

	public static String formatBirthdayTime(Date date) {
		return format(dayMonthPattern() + " " + timePattern(), date);
	}

	public static Date parseLocalDate(String str) {
		return parse(dateOnlyPattern(), str);
	}

	public static Date parseTime(String str) {
		Date d = parse(timePattern(), str);
		// Falls back to the other clock style, so "14:30" is read under the 12-hour setting and
		// "2:30 PM" under the 24-hour one.
		return d != null ? d : parse(is12Hour() ? "HH:mm" : "h:mm a", str);
	}

	public static Date parseDateWithWeekday(String str) {
		return parse(weekdayPattern(), str);
	}

	public static Date parseYearMonth(String str) {
		return parse(monthYearPattern(), str);
	}

	public static Date parseBirthday(String str) {
		return parse(dayMonthPattern(), str);
	}

	/** Whole years, months and days from one date to the other, e.g. "1 year 2 months". */
	public static String formatDateDifference(Date from, Date to, Locale locale) {
		if (from == null || to == null)
			return "";
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		// The two dates are put in order first, so the result is the same whichever is earlier.
		start.setTime(from.before(to) ? from : to);
		end.setTime(from.before(to) ? to : from);
		// Counts calendar months, taking one off when the end day falls earlier in its month. For
		// example, 15 Jan to 10 Mar gives 2 - 1 = 1.
		int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
		if (end.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH))
			months--;
		// Moving the start by the whole months leaves a remainder to count in days. From 15 Jan it
		// moves to 15 Feb, and 10 Mar is 23 days later in a non-leap year.
		start.add(Calendar.MONTH, months);
		// Rounding absorbs an hour gained or lost at a daylight-saving change.
		int days = (int) Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / 86400000d);
		int years = months / 12;
		months = months % 12;
		// At most two units are shown: days are dropped once there is a year, and a zero second
		// unit is left out.
		if (years > 0)
			return months > 0 ? unit(locale, years, "year") + " " + unit(locale, months, "month") : unit(locale, years, "year");
		if (months > 0)
			return days > 0 ? unit(locale, months, "month") + " " + unit(locale, days, "day") : unit(locale, months, "month");
		// With no whole month, days are shown even when zero, as "0 days".
		return unit(locale, days, "day");
	}

	private static String unit(Locale locale, int n, String word) {
		// The unit words are English whatever the locale, which only formats the number. An "s" is
		// added unless n is exactly 1.
		return String.format(locale, "%d %s%s", n, word, n == 1 ? "" : "s");
	}

	public static String formatAge(Date birth, Date to, Context context) {
		return formatDateDifference(birth, to, context.getResources().getConfiguration().locale);
	}

	// ---- strings

	public static String toFileName(String str) {
		// Each path-unsafe character or whitespace character becomes an underscore, so "a/b c"
		// gives "a_b_c".
		return str == null ? null : str.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
	}

	/** Digits, with a leading + kept. */
	public static String stripPhone(String phone) {
		if (phone == null)
			return null;
		String digits = keepDigits(phone);
		// The plus counts only at the start after trimming, so "+1 (23) 45" gives "+12345".
		return phone.trim().startsWith("+") ? "+" + digits : digits;
	}

	public static String keepDigits(String str) {
		return str == null ? "" : str.replaceAll("[^0-9]", "");
	}

	public static String joinArray(String[] items, String separator) {
		if (items == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				sb.append(separator);
			// A null entry is appended as the text "null".
			sb.append(items[i]);
		}
		return sb.toString();
	}

	public static String joinList(List<String> items, String separator) {
		// A null list gives an empty string, as joinArray does for a null array.
		return items == null ? "" : joinArray(items.toArray(new String[0]), separator);
	}

	public static String joinCommaList(List<?> items) {
		if (items == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (Object o : items) {
			// The separator depends on the builder's length, so an item that prints as empty adds
			// no comma before the next one.
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(o);
		}
		return sb.toString();
	}

	/** Comma-separated values, trimmed, empty ones left out. */
	public static List<String> splitCsv(String str) {
		List<String> list = new ArrayList<String>();
		if (str == null)
			return list;
		// For example, " a, ,b" gives [a, b].
		for (String s : str.split(",")) {
			if (s.trim().length() > 0)
				list.add(s.trim());
		}
		return list;
	}

	// ---- icon font

	/** The icon font from assets, or the default typeface where it is missing. */
	public static Typeface getIconTypeface() {
		if (iconTypeface == null) {
			try {
				// Any runtime failure while loading the asset leaves the default typeface, which
				// is then cached in the same way.
				iconTypeface = Typeface.createFromAsset(BaseApplication.getAppContext().getAssets(), "fontawesome-webfont.ttf");
			} catch (RuntimeException e) {
				iconTypeface = Typeface.DEFAULT;
			}
		}
		return iconTypeface;
	}

	/**
	 * As a metric-affecting span it sets the font for measuring as well as drawing, so layout
	 * widths match the icons.
	 */
	public static class IconTypefaceSpan extends MetricAffectingSpan {
		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setTypeface(getIconTypeface());
		}

		@Override
		public void updateMeasureState(TextPaint tp) {
			tp.setTypeface(getIconTypeface());
		}
	}

	public static void appendTypefaceAndColor(SpannableStringBuilder builder, String text, int color) {
		int start = builder.length();
		builder.append(text);
		// Exclusive bounds keep text appended later out of the icon font and the colour.
		builder.setSpan(new IconTypefaceSpan(), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/** Lowers the text size until the widest line fits the width, down to 6px. */
	public static void shrinkTextToWidth(TextView view, int width) {
		// Measuring uses a copy of the view's paint, so the view's own text size changes only once
		// at the end.
		Paint paint = new Paint(view.getPaint());
		float size = view.getTextSize();
		// Steps down one pixel per pass. When the loop reaches 6 it stops without a further check,
		// so 6px is used even if the text still does not fit.
		while (size > 6) {
			paint.setTextSize(size);
			float widest = 0;
			for (String line : view.getText().toString().split("\n"))
				widest = Math.max(widest, paint.measureText(line));
			if (widest <= width)
				break;
			size--;
		}
		// Set in pixels, because getTextSize reports pixels.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
