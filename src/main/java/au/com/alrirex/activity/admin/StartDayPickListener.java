package au.com.alrirex.activity.admin;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import au.com.alrirex.util.Preferences;

/**
 * On OK, shows the chosen weekday name in the activity's field and stores the picker value as the
 * calendar start day.
 */
class StartDayPickListener implements DialogInterface.OnClickListener {
    final NumberPicker picker;
    final StartDayClickListener clickListener;

    StartDayPickListener(StartDayClickListener l, NumberPicker picker) {
        this.clickListener = l;
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dlg, int id) {
        // Subtracting 1 turns the 1-based Calendar value into a list index; for example, value 1
        // is index 0, Sunday.
        clickListener.activity.calendarStartWeekday.setText((String)clickListener.weekdays.get(picker.getValue() - 1));
        Preferences.setCalendarStartDayOfWeek(picker.getValue());
    }
}
