/*
 * Opens a time picker seeded with the stored auto-reminder hour and minute, in 24-hour style when
 * the time format code is "0", and keeps the fragment and its shared calendar so that
 * TimeSetListener can update them after a time is picked.
 */
package au.com.alrirex.activity.marketing;

import android.app.TimePickerDialog;
import android.view.View;

import au.com.alrirex.util.Preferences;

import java.util.Calendar;

class TimePickerClickListener implements View.OnClickListener {
    final ReminderSendFragment fragment;
    final Calendar calendar;

    TimePickerClickListener(ReminderSendFragment reminderSendFragment, Calendar cal) {
        this.fragment = reminderSendFragment;
        this.calendar = cal;
    }

    @Override
    public void onClick(View v) {
        // time format code "0" means 24 hour format
        boolean is24HourFormat = "0".equals(Preferences.getTimeFormatCode());
        TimePickerDialog timePickerDialog = new TimePickerDialog(fragment.getActivity(), new TimeSetListener(this), Preferences.getAutoReminderSendTime(), Preferences.getAutoReminderSendMinutes(), is24HourFormat);
        timePickerDialog.show();
    }
}
