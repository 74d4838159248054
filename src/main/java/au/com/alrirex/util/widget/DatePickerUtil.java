/*
 * Date-picking helpers for text views, plus a spinner of preset date ranges. The setDatePicker
 * overloads fill in defaults and end in one method that makes an EditText keyboard-free and
 * attaches a DatePickerTouchListener, which opens the nested HideDayDatePickerDialog. When asked
 * for year and month only, that dialog hides its day column by reflection. setPresetTerm maps the
 * selected spinner label to a from/to Date pair computed with a Calendar and hands the pair to a
 * DateRangeListener.
 */
package au.com.alrirex.util.widget;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import net.tapgroom.R;

public class DatePickerUtil {
	
	public interface DateSetCallback{
		public void onDateSelected();
	}
	
	public interface DateRangeListener {
		public void onRangeSelected(Date fromDate, Date toDate);
	}
	
	/**
	 * DatePickerDialog that can hide the day column and calendar view and show a fixed title, for
	 * picking a month; as an inner class it is created through a DatePickerUtil instance.
	 */
	public class HideDayDatePickerDialog extends DatePickerDialog{
		boolean hideDay;
		Context context;
		public HideDayDatePickerDialog(Context context, OnDateSetListener callBack,
				int year, int monthOfYear, int dayOfMonth, boolean yearMonthOnly) {			
			super(context, callBack, year, monthOfYear, dayOfMonth);			
			AppLog.logDebugFormatted("DatePickerUtil", "instantiate TSDatePickerDialog hideDay %b", yearMonthOnly);
			hideDay = yearMonthOnly;
			this.context = context;
			
			if(hideDay) {
				try {
					// getting day picker from datepicker
					DatePicker picker = getDatePicker();
					// Searches only the fields declared by the picker's runtime class; a name
					// match is made accessible and hidden, and any exception is printed and
					// swallowed, leaving the day column visible.
					Field[] f = picker.getClass().getDeclaredFields();
					for (Field field : f){
						AppLog.logDebugFormatted("DatePickerUtil", "dayPicker %s", field.getName());
						if ("mDayPicker".equals(field.getName()) || "mDaySpinner".equals(field.getName())){
							AppLog.logDebug("DatePickerUtil", "mDayPicker found");
							field.setAccessible(true);
							Object dayPicker = field.get(picker);
							((View)dayPicker).setVisibility(View.GONE);
						}					
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				setTitle(context.getString(R.string.select));

				// hide calendar view
				getDatePicker().setCalendarViewShown(false);
			}
		}
		
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The fixed title is set again after the superclass handling of each date change.
			super.onDateChanged(view, year, monthOfYear, dayOfMonth);
			if(hideDay) {
				setTitle(context.getString(R.string.select));
			}
		}		
	}
	
	public static void setDatePicker(TextView textView){
		// Each shorter overload passes false for the missing flags and null for both bounds,
		// ending in the seven-argument form.
		setDatePicker(textView, null, false);
	}

	public static void setDatePicker(TextView textView, DateSetCallback callback){
		setDatePicker(textView, callback, false);
	}

	public static void setDatePicker(TextView textView, DateSetCallback callback, boolean allowClear){
		setDatePicker(textView, callback, allowClear, false);
	}

	public static void setDatePicker(TextView textView, DateSetCallback callback, boolean allowClear, boolean yearMonthOnly){
		setDatePicker(textView, callback, allowClear, yearMonthOnly, false, null, null);
	}

	public static void setDatePicker(TextView textView, DateSetCallback callback, boolean allowClear, boolean yearMonthOnly, boolean withWeekday){
		setDatePicker(textView, callback, allowClear, yearMonthOnly, withWeekday, null, null);
	}

	@SuppressLint("ClickableViewAccessibility")
	public static void setDatePicker(TextView textView, DateSetCallback callback, boolean allowClear, boolean yearMonthOnly, boolean withWeekday, Date minDate, Date maxDate){
		AppLog.logDebug("DatePickerUtil", "setDatePickerOnEditText");
		if(textView instanceof EditText){
			EditText editText = (EditText)textView;
			// TYPE_NULL and no focus keep the soft keyboard and cursor away, so a touch only
			// reaches the date picker listener.
			editText.setInputType(InputType.TYPE_NULL);
			editText.setFocusable(false);
			editText.setGravity(Gravity.CENTER);
		}
		textView.setOnTouchListener(new DatePickerTouchListener(textView, yearMonthOnly, withWeekday, callback, allowClear, minDate, maxDate));
	}

	public static void setPresetTerm(Spinner spinner, final Context context, final DateRangeListener listener){

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,  int position, long id) {
				AppLog.logDebugFormatted("DatePickerUtil", "presetTerm onItemSelected %d", position);
				// Position 0 sends nothing; any other label picks a range, and both Dates keep the
				// current time of day because no time field is cleared.
				if(position == 0){
					return;
				}
				Date tsFromDate = null;
				Date tsToDate = null;
				Calendar cal = Calendar.getInstance();
				String term = parent.getItemAtPosition(position).toString();
				int firstMonthOfFiscalYear = Preferences.getFinancialYearStartMonth();
				
				if(term.equals(context.getString(R.string.today))
						|| term.equals(context.getString(R.string.yesterday))){
					if(term.equals(context.getString(R.string.yesterday))){
						cal.add(Calendar.DAY_OF_YEAR,  -1);
					}
					tsFromDate = cal.getTime();
					tsToDate = tsFromDate;					
				}else if(term.equals(context.getString(R.string.this_week)) || 
						term.equals(context.getString(R.string.last_week))){
					// Moves to the locale's first day of the current week, then the range spans
					// seven days, e.g. Monday to Sunday where weeks start on Monday.
					cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
					if(term.equals(context.getString(R.string.last_week))){
						cal.add(Calendar.DAY_OF_YEAR, -7);
					}
					tsFromDate = cal.getTime();
					cal.add(Calendar.DAY_OF_YEAR, 6);
					tsToDate = cal.getTime();
				}else{
					// Each remaining term starts on day 1 of a month and ends on the last day of
					// the month reached below; a label matching no case leaves fromDate null and
					// toDate at the end of the current month.
					cal.set(Calendar.DATE, 1);
					if(term.equals(context.getString(R.string.this_month)) ||
							term.equals(context.getString(R.string.last_month))){
						if(term.equals(context.getString(R.string.last_month))){
							cal.add(Calendar.MONTH, -1);
						}
						tsFromDate = cal.getTime();
					}else if(term.equals(context.getString(R.string.this_quarter)) ||
							term.equals(context.getString(R.string.last_quarter))){
						if(term.equals(context.getString(R.string.last_quarter))){
							cal.add(Calendar.MONTH, -3);
						}
						// Integer division snaps to the quarter's first month: August (7) gives
						// 7/3*3 = 6, July, so after adding two months the range is July 1 to
						// September 30.
						cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
						tsFromDate = cal.getTime();
						cal.add(Calendar.MONTH, 2);
					}else if(term.equals(context.getString(R.string.this_half_year)) ||
							term.equals(context.getString(R.string.last_half_year))){
						if(term.equals(context.getString(R.string.last_half_year))){
							cal.add(Calendar.MONTH, -6);
						}
						// Same snapping by halves: month 7 gives 6, so the range is July 1 to
						// December 31.
						cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 6 * 6);
						tsFromDate = cal.getTime();
						cal.add(Calendar.MONTH, 5);
					}else if(term.equals(context.getString(R.string.this_year)) ||
							term.equals(context.getString(R.string.last_year))){
						if(term.equals(context.getString(R.string.last_year))){
							cal.add(Calendar.YEAR, -1);
						}
						cal.set(Calendar.MONTH, 0);
						tsFromDate = cal.getTime();
						cal.add(Calendar.MONTH, 11);
					}else if(term.equals(context.getString(R.string.this_financial_year)) ||
							term.equals(context.getString(R.string.last_financial_year))){
						// Months are zero-based as in Calendar; with the year starting at month 6
						// (July) and today in March, the year steps back, so this financial year
						// runs from July 1 last year to June 30.
						if(cal.get(Calendar.MONTH) < firstMonthOfFiscalYear){
							cal.add(Calendar.YEAR, -1);
						}
						cal.set(Calendar.MONTH, firstMonthOfFiscalYear);
						if(term.equals(context.getString(R.string.last_financial_year))){
							cal.add(Calendar.YEAR, -1);
						}
						tsFromDate = cal.getTime();
						cal.add(Calendar.MONTH, 11);
					}else if(term.equals(context.getString(R.string.this_financial_half_year)) ||
							term.equals(context.getString(R.string.last_financial_half_year))){
						if(cal.get(Calendar.MONTH) < firstMonthOfFiscalYear){
							cal.add(Calendar.YEAR, -1);
						}
						cal.set(Calendar.MONTH, firstMonthOfFiscalYear);
						// Candidate second half starts six months after the year start; if it lies
						// after the first of the current month, the first half is current. E.g.
						// start July, today October 2024: January 2025 is later than October 1, so
						// the range steps back to July to December 2024.
						cal.add(Calendar.MONTH, 6);
						// if current date before 'this half', get previous half
						Calendar calNow = Calendar.getInstance();
						calNow.set(Calendar.DATE, 1);
						if(cal.getTimeInMillis() > calNow.getTimeInMillis()){
							cal.add(Calendar.MONTH, -6);
						}
						if(term.equals(context.getString(R.string.last_financial_half_year))){
							cal.add(Calendar.MONTH, -6);
						}
						tsFromDate = cal.getTime();
						cal.add(Calendar.MONTH, 5);
					}
					// getActualMaximum gives 28 to 31 for the end month, e.g. 29 for a leap-year
					// February.
					cal.set(Calendar.DATE,  cal.getActualMaximum(Calendar.DAY_OF_MONTH));
					tsToDate = cal.getTime();
				}
				AppLog.logDebugFormatted("DatePickerUtil", "%s from %s to %s", term, FormatUtil.formatDate(tsFromDate), FormatUtil.formatDate(tsToDate));
				listener.onRangeSelected(tsFromDate, tsToDate);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
