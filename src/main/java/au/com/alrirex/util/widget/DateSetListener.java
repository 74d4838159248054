/*
 * Writes the date picked in one dialog back to the touch listener's text view, formatted in the
 * same mode it was parsed, then notifies the optional callback. A new instance is made for each
 * opened dialog; it reads dateSetEnabled from the touch listener and keeps its own fired flag.
 */
package au.com.alrirex.util.widget;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.Calendar;

class DateSetListener implements DatePickerDialog.OnDateSetListener{
	final DatePickerTouchListener touchListener;
	final Calendar cal;	
	private boolean fired;
	
	DateSetListener(DatePickerTouchListener touchListener, Calendar cal){
		this.touchListener = touchListener;
		this.cal = cal;
		fired = false;
	}

	@Override
	public void onDateSet(DatePicker view, int year,
			int monthOfYear, int dayOfMonth) {
		AppLog.logDebug("DatePickerUtil", "fired:" + fired + " needDateSet:" + touchListener.dateSetEnabled);
	    if(!touchListener.dateSetEnabled){
	    	return;
	    }
	    // fired limits the text and callback update to at most once for this dialog.
	    if(fired) {
	        return;
	    }
	    AppLog.logDebug("DatePickerUtil", "date set");
		// Only the date fields change; the Calendar is the one seeded when the dialog opened.
		cal.set(year, monthOfYear, dayOfMonth);
		if(!touchListener.yearMonth){
			if(!touchListener.withWeekday){
				touchListener.textView.setText(FormatUtil.formatDate(cal.getTime()));
			}else{
				touchListener.textView.setText(FormatUtil.formatWeekday(cal.getTime()));
			}
		}else{
			touchListener.textView.setText(FormatUtil.formatMonthYear(cal.getTime()));				
		}
		if(touchListener.callback != null) touchListener.callback.onDateSelected();
	    fired = true;		
	}
}
