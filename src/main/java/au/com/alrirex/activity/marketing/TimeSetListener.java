/*
 * Saves the picked auto-reminder time to Preferences and reschedules the alarm when the mode is
 * semi auto (1) or full auto (2). It then reads the stored hour and minute back into the
 * fragment's shared calendar and shows them in the send-time field, so the field reflects what was
 * saved. For example, picking 18:30 stores hour 18 and minute 30, and the field is re-formatted
 * from them.
 */
package au.com.alrirex.activity.marketing;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import au.com.alrirex.util.AutoBookingReminderReceiver;
import au.com.alrirex.util.CommonUtil;
import au.com.alrirex.util.Preferences;

import java.util.Calendar;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final TimePickerClickListener clickListener;

    TimeSetListener(TimePickerClickListener timePickerClickListener) {
        this.clickListener = timePickerClickListener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        Preferences.setAutoReminderSendMinutes(minute);
        Preferences.setAutoReminderSendTime(hour);
        // reschedule when auto reminder is full auto (2) or semi auto (1)
        if (Preferences.getAutoReminderMode() == 2
                || Preferences.getAutoReminderMode() == 1) {
            AutoBookingReminderReceiver.scheduleAlarm(clickListener.fragment.getActivity().getApplicationContext());
        }
        clickListener.calendar.set(Calendar.HOUR_OF_DAY, Preferences.getAutoReminderSendTime());
        clickListener.calendar.set(Calendar.MINUTE, Preferences.getAutoReminderSendMinutes());
        clickListener.fragment.autoSendTimeInput.setText(CommonUtil.formatTime(clickListener.calendar.getTime()));
    }
}
