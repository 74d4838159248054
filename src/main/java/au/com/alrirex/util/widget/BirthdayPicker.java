package au.com.alrirex.util.widget;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.EditText;

import au.com.alrirex.util.FormatUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Turns a text field into a birthday picker: the field takes no typing, and a touch opens a
 * date dialog starting at the birthday shown (or today). The chosen date is written back in the
 * birthday format, which keeps only the day and the month.
 */
public class BirthdayPicker {

	@SuppressLint("ClickableViewAccessibility")
	public void attachTo(final EditText field) {
		field.setInputType(InputType.TYPE_NULL);
		field.setFocusable(false);
		field.setOnTouchListener((v, event) -> {
			if (event.getAction() != MotionEvent.ACTION_UP) {
				return true;
			}
			Calendar cal = new GregorianCalendar();
			Date current = FormatUtil.parseBirthday(field.getText().toString());
			if (current != null) {
				Calendar parsed = new GregorianCalendar();
				parsed.setTime(current);
				cal.set(Calendar.MONTH, parsed.get(Calendar.MONTH));
				cal.set(Calendar.DAY_OF_MONTH, parsed.get(Calendar.DAY_OF_MONTH));
			}
			new DatePickerDialog(field.getContext(), (view, year, month, dayOfMonth) -> {
				Calendar chosen = new GregorianCalendar(year, month, dayOfMonth);
				field.setText(FormatUtil.formatBirthday(chosen.getTime()));
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			return false;
		});
	}
}
