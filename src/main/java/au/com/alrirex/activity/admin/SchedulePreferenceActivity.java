/*
 * Builds the schedule preferences screen. Each control is loaded from Preferences during setup and
 * written back as soon as it changes; the screen has no save step. Booking length and calendar
 * start day are chosen in NumberPicker dialogs opened from read-only fields. StartDayClickListener
 * and StartDayPickListener handle the start day and write into calendarStartWeekday. Turning on
 * calendar sync first goes through CalendarPermissionHelper, and onRequestPermissionsResult passes
 * the result back to it. Only checkCalendarSync stores the sync flag as true.
 */
package au.com.alrirex.activity.admin;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Toast;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.MessageTemplateActivity;
import au.com.alrirex.activity.schedule.GoogleCalendarSync;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.tapgroom.R;

public class SchedulePreferenceActivity extends BaseActivity {

    CompoundButton syncCalendarCheck;
    CompoundButton sendConfirmationCheck;
    EditText bookingLengthField;
    EditText calendarStartWeekday;
    /**
     * Display labels for the default booking length. Position i stands for (i + 1) quarter hours,
     * so an index and the stored hours convert with *4 - 1 and (i + 1) / 4.
     */
    ArrayList<String> bookingLengthOptions;

    /**
     * The template editor is told which template to show through the "messageType" extra, here the
     * SMS confirmation type.
     */
    private void openConfirmationTemplate() {
        Intent intent = new Intent(this, ConfirmationMessageTemplateActivity.class);
        intent.putExtra("messageType", MessageTemplateActivity.MessageTemplateType.SmsConfirmation);
        startActivity(intent);
    }

    @Override
    protected void initLayout() {
        setTitle(R.string.schedule_booking);
        setContentView(R.layout.schedule_prefs);

        findViewById(R.id.business_day_hour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BusinessDayHourDialogFragment dlg = new BusinessDayHourDialogFragment();
                dlg.show(getSupportFragmentManager(), "businessDayHourDialogFragment");
            }
        });

        findViewById(R.id.kennel_layout).setVisibility(AppFlavor.isTapGroom() ? View.VISIBLE : View.GONE);

        // checkbox
        CompoundButton cbNoName = (CompoundButton) findViewById(R.id.non_named_booking);
        CompoundButton cbKennel = (CompoundButton) findViewById(R.id.use_kennel);
        syncCalendarCheck = (CompoundButton) findViewById(R.id.sync_google_calendar);
        sendConfirmationCheck = (CompoundButton) findViewById(R.id.send_confirmation_message);

        // Every state is set before any listener is attached. Loading the screen therefore writes
        // nothing back and does not request calendar permission.
        sendConfirmationCheck.setChecked(Preferences.isSendConfirmationMessage());
        cbNoName.setChecked(Preferences.isShowNonNamedStylist());
        cbKennel.setChecked(Preferences.isUseKennelFlg());
        syncCalendarCheck.setChecked(Preferences.isSyncGoogleCalendarFlg());

        // sendConfirmationCheck is not given this shared listener; it gets its own listener
        // further down.
        cbNoName.setOnCheckedChangeListener(checkedChangeListener);
        cbKennel.setOnCheckedChangeListener(checkedChangeListener);
        syncCalendarCheck.setOnCheckedChangeListener(checkedChangeListener);

        ((ImageView) findViewById(R.id.no_name_help)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelp(360000884253L);
            }
        });

        ((ImageView) findViewById(R.id.copy_google_calendar_help)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelp(360000884233L);
            }
        });

        findViewById(R.id.kennel_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelp(360007983713L);
            }
        });

        // default booking length

        bookingLengthField = (EditText) findViewById(R.id.default_booking_length);

        // The loops cover 0:00 to 6:45 in quarter steps, 28 values. Dropping 0:00 and 6:15–6:45
        // leaves 24 options, 0:15 (index 0) through 6:00 (index 23).
        bookingLengthOptions = new ArrayList<>();
        final String[] quarters = {"00", "15", "30", "45"};
        for (int hours = 0; hours < 7; hours++) {
            for (int quarter = 0; quarter < 4; quarter++) {
                String hourString = hours == 0 && quarter == 0 ?
                        getString(R.string.not_available) :
                        String.format(getString(R.string.time_len_format), Integer.toString(hours), quarters[quarter]);

                // 0 hour 00 minute => no booking length
                if (hours == 0 && quarter == 0)
                    continue;
                // don't allow 6 hour 15|30|45 minutes
                if (hours == 6 && quarter > 0)
                    continue;

                bookingLengthOptions.add(hourString);
            }
        }

        // Example: a stored 1.5 hours gives 1.5*4 - 1 = 5, which is "1:30". This expects a stored
        // value from 0.25 to 6 in quarter steps; anything else gives an index outside the list.
        int savedBookingLength = (int)(Preferences.getDefaultBookingLength()*4.0f) - 1;
        bookingLengthField.setText(bookingLengthOptions.get(savedBookingLength));

        // use number picker instead of keyboard input
        bookingLengthField.setInputType(InputType.TYPE_NULL);
        bookingLengthField.setFocusable(false);
        bookingLengthField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeaderAlertDialogBuilder dlg = new HeaderAlertDialogBuilder(SchedulePreferenceActivity.this);

                final NumberPicker picker = new NumberPicker(SchedulePreferenceActivity.this);
                picker.setMinValue(0);
                // The picker's 0..size-1 range maps one-to-one onto bookingLengthOptions indexes.
                picker.setMaxValue(bookingLengthOptions.size() - 1);
                picker.setDisplayedValues(bookingLengthOptions.toArray(new String[bookingLengthOptions.size()]));
                picker.setWrapSelectorWheel(false);
                picker.setValue((int)(Preferences.getDefaultBookingLength() * 4.0f - 1));
                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                dlg.setView(picker);
                dlg.setTitle(getString(R.string.default_booking_length));
                dlg.setCancelable(true);
                dlg.setNegativeButton(R.string.cancel, null);
                dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        int index = picker.getValue();
                        bookingLengthField.setText(bookingLengthOptions.get(index));
                        // This reverses the conversion in the setup code. For example, index 5
                        // gives 6/4 = 1.5 hours.
                        float serviceLength = (index + 1) / 4.0f;
                        AppLog.logDebugFormatted(logTag, "service length %s %f", bookingLengthField.getText(), serviceLength);
                        Preferences.setDefaultBookingLength(serviceLength);
                    }
                });
                dlg.create().show();
            }
        });

        findViewById(R.id.schedule_cell_colors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScheduleCellColorDialogFragment dlg = new ScheduleCellColorDialogFragment();
                dlg.show(getSupportFragmentManager(), "scheduleCellColorDialogFragment");
            }
        });

        // The choice is saved first. If it was turned on and both confirmation template bodies are
        // empty, the template editor opens so that a message exists.
        sendConfirmationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                Preferences.setSendConfirmationMessage(checked);
                // check message is set
                if (checked && FormatUtil.isEmpty(Preferences.getTemplateConfirmationSmsBody1()) && FormatUtil.isEmpty(Preferences.getTemplateConfirmationOthersBody1()))
                    openConfirmationTemplate();
            }
        });

        findViewById(R.id.confirmation_message_template).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openConfirmationTemplate();
            }
        });

        calendarStartWeekday = (EditText)findViewById(R.id.calendar_start_weekday);
        calendarStartWeekday.setInputType(InputType.TYPE_NULL);
        calendarStartWeekday.setFocusable(false);
        // Setting DAY_OF_WEEK moves to that weekday within the current week. Only its "EEEE" name
        // in the default locale is used. The stored value is a Calendar day constant.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, Preferences.getCalendarStartDayOfWeek());
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");
        calendarStartWeekday.setText(dateFormat.format(calendar.getTime()));

        List<String> weekdays = new ArrayList<>();
        // The list starts at Sunday (Calendar value 1), so entry i is the name for Calendar value
        // i + 1. StartDayPickListener relies on this when it subtracts 1.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        for (int i = 0; i < 7; ++i) {
            weekdays.add(dateFormat.format(calendar.getTime()));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        calendarStartWeekday.setOnClickListener(new StartDayClickListener(this, weekdays));
    }

    /**
     * Shared handler for the no-name, kennel and sync checkboxes. Turning sync off is saved
     * immediately; turning it on only starts the permission request, and the flag is stored later.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton cb, boolean checked) {
            if (cb.getId() == R.id.sync_google_calendar) {
                if (checked)
                    CalendarPermissionHelper.requestCalendarPermission(SchedulePreferenceActivity.this);
                else
                    Preferences.setSyncGoogleCalendarFlg(false);
            } else if (cb.getId() == R.id.non_named_booking) {
                Preferences.setShowNonNamedStylist(checked);
            } else if (cb.getId() == R.id.use_kennel) {
                Preferences.setUseKennelFlg(checked);
            }
        }
    };

    /**
     * Sync is kept on only if GoogleCalendarSync finds no stylist without a calendar. Otherwise
     * the missing names are listed in an error, and both the checkbox and the stored flag are
     * cleared.
     */
    void checkCalendarSync() {
        try {
            List<KennelSchedule> notSynced = new GoogleCalendarSync(SchedulePreferenceActivity.this).getStylistsWithoutCalendar();
            if (notSynced.size() > 0) {
                StringBuffer nameBuffer = new StringBuffer();
                for (KennelSchedule kennel : notSynced) {
                    nameBuffer.append(kennel.getName()).append(", ");
                }
                // remove the trailing ", "
                nameBuffer.delete(nameBuffer.length() - 2, nameBuffer.length());
                showError(getString(R.string.msg_no_calendar_for_stylist, nameBuffer, getString(R.string.stylist)));
                syncCalendarCheck.setChecked(false);
                Preferences.setSyncGoogleCalendarFlg(false);
            } else {
                syncCalendarCheck.setChecked(true);
                Preferences.setSyncGoogleCalendarFlg(true);
            }
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
            AppLog.logDebug(logTag, "Calendar not supported");
            showErrorRes(R.string.msg_calendar_not_supported);
            syncCalendarCheck.setChecked(false);
            Preferences.setSyncGoogleCalendarFlg(false);
        }
    }

    void showNeverAskMessage() {
        Toast.makeText(this, "never ask", Toast.LENGTH_SHORT).show();
    }

    void showPermissionDenied() {
        Toast.makeText(this, R.string.msg_need_permission_to_operate, Toast.LENGTH_SHORT).show();
        // Unchecking fires the shared listener, which stores the sync flag as false.
        syncCalendarCheck.setChecked(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The super call runs first; then the calendar helper interprets the grant results for
        // this request code.
        CalendarPermissionHelper.handleCalendarPermissionResult(this, requestCode, grantResults);
    }
}
