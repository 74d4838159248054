/*
 * Opens a weekday picker dialog for the calendar's first day of the week. Picker values 1 to 7 are
 * Calendar day-of-week numbers, with the names from weekdays shown in their place. Pressing OK
 * passes control to StartDayPickListener.
 */
package au.com.alrirex.activity.admin;

import android.view.View;
import android.widget.NumberPicker;

import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import java.util.List;

import net.tapgroom.R;

class StartDayClickListener implements View.OnClickListener {

    final SchedulePreferenceActivity activity;
    final List weekdays;

    StartDayClickListener(SchedulePreferenceActivity activity, List list) {
        this.activity = activity;
        this.weekdays = list;
    }

    @Override
    public void onClick(View v) {
        HeaderAlertDialogBuilder dlg = new HeaderAlertDialogBuilder(activity);

        final NumberPicker picker = new NumberPicker(activity);
        // setDisplayedValues needs as many names as the 1..7 range holds, so weekdays must contain
        // seven names starting with Sunday. For example, value 2 shows weekdays[1], Monday.
        picker.setMinValue(1);
        picker.setMaxValue(7);
        picker.setDisplayedValues((String[]) weekdays.toArray(new String[weekdays.size()]));
        picker.setWrapSelectorWheel(false);
        // The stored start day must lie between 1 and 7, or the picker cannot show it.
        picker.setValue(Preferences.getCalendarStartDayOfWeek());
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        dlg.setView(picker);
        dlg.setTitle(activity.getString(R.string.start_day_of_week_on_calendar));
        dlg.setCancelable(true);
        dlg.setNegativeButton(R.string.cancel, null);
        dlg.setPositiveButton(R.string.ok, new StartDayPickListener(this, picker));
        dlg.create().show();
    }

}
