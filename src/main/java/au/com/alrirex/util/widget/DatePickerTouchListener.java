/*
 * Turns a touch on a date text view into a date picker dialog seeded from the view's current text.
 * On each ACTION_UP it parses the text as a full date, a date with weekday or a year and month,
 * and builds a HideDayDatePickerDialog whose DateSetListener shares this listener and the seeded
 * Calendar. It then wires Set, Cancel and an optional Clear button, applies the optional bounds
 * and shows the dialog. The dateSetEnabled flag is the state shared with DateSetListener: opening
 * sets it, and Cancel and Clear reset it.
 */
package au.com.alrirex.util.widget;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.TextView;

import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.tapgroom.R;

class DatePickerTouchListener implements OnTouchListener{
	final TextView textView;
	final boolean yearMonth;
	final boolean withWeekday;
	final DatePickerUtil.DateSetCallback callback;
	final boolean allowClear;
	final Date minDate;
	final Date maxDate;
	
	/**
	 * Read by DateSetListener, which ignores onDateSet while this is false, so after Cancel or
	 * Clear a later onDateSet for the same dialog does not write the text.
	 */
	boolean dateSetEnabled;
	
	DatePickerTouchListener(TextView v, boolean ym, boolean wd, DatePickerUtil.DateSetCallback fn, boolean ac, Date min, Date max){
		textView = v;
		yearMonth = ym;
		withWeekday = wd;
		callback = fn;
		allowClear = ac;
		minDate = min;
		maxDate = max;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_UP:
			dateSetEnabled = true;
			AppLog.logDebug("DatePickerUtil", "Action down");
			// Defaults to now; it stays so when the text is empty, and a text that parses to null
			// also falls back to now below.
			Calendar cal = new GregorianCalendar();

			final DatePickerUtil.HideDayDatePickerDialog datePicker;
			Date date;
			if(! FormatUtil.isEmpty(textView.getText().toString())){
				if(!yearMonth){
					if(!withWeekday){
						date = FormatUtil.parseLocalDate(textView.getText().toString());
					}else{						
						date = FormatUtil.parseDateWithWeekday(textView.getText().toString());
					}
				}else{
					date = FormatUtil.parseYearMonth(textView.getText().toString());
				}
				if(date == null){
					date = new Date();
				}
				cal.setTime(date);
			}
			datePicker = new DatePickerUtil().new HideDayDatePickerDialog(textView.getContext(), 
					new DateSetListener(this, cal),
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),
					yearMonth);
			// The dialog itself handles Set; as a DatePickerDialog it reports the picked date to
			// the DateSetListener passed above.
			datePicker.setButton(DatePickerDialog.BUTTON_POSITIVE, v.getContext().getString(R.string.set), datePicker);
			datePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, v.getContext().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dateSetEnabled = false;
					AppLog.logDebug("DatePickerUtil", "cancelled");
				}
			});
			if(allowClear){
				datePicker.setButton(DatePickerDialog.BUTTON_NEUTRAL, v.getContext().getString(R.string.clear), 
						new DialogInterface.OnClickListener() {			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dateSetEnabled = false;
								AppLog.logDebug("DatePickerUtil", "clearing : " + textView.getText().toString());
								textView.setText(null);
							}
						});
			}
			if(minDate != null){
				datePicker.getDatePicker().setMinDate(minDate.getTime());
			}
			AppLog.logDebugFormatted("DatePickerUtil", "setting max date for datepicker : %b %s", (maxDate == null), FormatUtil.formatDate(maxDate));
			if(maxDate != null){
				datePicker.getDatePicker().setMaxDate(maxDate.getTime());
			}
			datePicker.show();				
			break;
		default:
			// Returning true for every other action, ACTION_DOWN included, keeps the gesture's
			// later events, and so ACTION_UP, coming to this listener.
			return true;
		}		
		return false;
	}
	
}
