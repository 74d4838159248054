/*
 * Backs the appointment edit screen. It inflates the layout, reads the Booking passed in the
 * activity's intent, and wires the time pickers, the repeat controls and the cancel button.
 * Subclasses attach save and delete behaviour. getStartEndDateTime turns the date and time text
 * views back into an ordered start/end pair. repeatBooking writes follow-up copies of an
 * already-saved booking under a shared master id, and deleteBooking removes the current booking
 * and closes the screen. onCreateView must run before any other method, because it sets the
 * booking, views, spinners and calendarSync that they all read.
 */
package au.com.alrirex.activity.schedule;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.model.Booking;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.DateFormatter;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.PetUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.MinuteIntervalTimePickerDialog;
import au.com.alrirex.util.widget.StylistSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

public class AppointmentCommonFragment extends BaseFragment {
	private static final String TAG = "AppointmentCommonFragment";

	/**
	 * Set from the intent extra in onCreateView and then changed in place by save and repeat
	 * logic, so every method works on the same instance.
	 */
	protected Booking booking;

	protected StylistSpinner stylistSpinner;
	protected Button saveButton;
	protected Button deleteButton;
	TextView bookDateView;
	TextView bookStartTimeView;
	TextView bookEndTimeView;
	EditText memoEdit;
	/**
	 * Created in onCreateView only when the host activity is present; used to mirror inserts,
	 * updates and deletes when Google Calendar sync is enabled.
	 */
	GoogleCalendarSync calendarSync;
    CheckBox repeatCheckBox;

	// for booking availability
	Button serviceRecordButton;
	/**
	 * When the booking has no stylist assigned, getStartEndDateTime reads these availability views
	 * instead of the single book date and time views.
	 */
	TextView startDateView;
	TextView startTimeView;
	TextView endDateView;
	TextView endTimeView;
    LinearLayout kennelTimeLayout;

	protected AppointmentActivity activity;
	/**
	 * Position 0 repeats on the same day of the month and position 1 on the same weekday
	 * occurrence; position p of 2 or more repeats every p-1 weeks.
	 */
	private Spinner repeatSpinner;
	/**
	 * Selected position p means p+2 occurrences in total, counting the original booking.
	 */
	private Spinner repeatTimesSpinner;

    /**
     * Shared by the start and end time views. It opens a picker seeded from the view's current
     * text and writes the chosen time back into that same view.
     */
    View.OnClickListener timeClickListener = new View.OnClickListener() {
        MinuteIntervalTimePickerDialog dialog;

        @Override
        public void onClick(View v) {
            final TextView timeView = (TextView)v;
            // Holding the last dialog prevents a second picker opening while one is still showing;
            // an empty view never opens a picker.
            if ((dialog != null && dialog.isShowing()) || FormatUtil.isEmpty(timeView)) {
                return;
            }
            final Calendar cal = Calendar.getInstance();
            Date dt = FormatUtil.parseTime(timeView.getText().toString());
            // If the text cannot be parsed as a time, the view is left unchanged and no dialog
            // appears.
            if (dt == null) {
                return;
            }
            cal.setTime(dt);
            TimePickerDialog.OnTimeSetListener listener = (view, hourOfDay, minute) -> {
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                timeView.setText(FormatUtil.formatTime(cal.getTime()));
            };
            // The last argument is true only when the stored time format code is "0".
            dialog = new MinuteIntervalTimePickerDialog(getActivity(), listener,
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), "0".equals(Preferences.getTimeFormatCode()));
            dialog.show();
        }
    };

	/**
	 * Creates repeatCount-1 new bookings after the original. For example, times position 3 gives
	 * repeatCount 5, so 4 copies are made. start and end carry forward from one iteration to the
	 * next, so each copy is stepped from the previous copy. Returns the start time of each copy in
	 * epoch milliseconds. Relies on the booking already having an id.
	 */
	List<Long> repeatBooking() {
        List<Long> startDates = new ArrayList<>();
        AppLog.logDebug(TAG,"repeat booking : master id "+booking.getId());
        // The original takes its own id as master id, so it and every copy share one master id,
        // which the delete-all path queries.
        booking.setMasterBookingId(booking.getId());
        BookingDao.updateBooking(booking);
        // Pets are only looked up for the TapGroom flavor; otherwise this stays null and is never
        // used.
        List petRecords = null;
        if (AppFlavor.isTapGroom()) {
            petRecords = PetUtil.findPetsByBooking(booking);
        }
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        start.setTime(booking.getStartDateTime());
        end.setTime(booking.getEndDateTime());
        int repeatCount = repeatTimesSpinner.getSelectedItemPosition() + 2; // 1st booking included
        AppLog.logDebug(TAG, "repeat " + repeatCount + "times");
        // These values are captured once from the original, so every step aims at the original's
        // pattern rather than drifting from a clamped date.
        int weekday = start.get(Calendar.DAY_OF_WEEK);
        int weekOfMonth = start.get(Calendar.DAY_OF_WEEK_IN_MONTH);
        int dayOfMonth = start.get(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < repeatCount - 1; i++) { // -1 for minus first execution
            // Example: an original on the 31st of January gives dayOfMonth 31. Adding a month
            // clamps the date to 28 February; the month maximum 28 is below 31, so the 28th is
            // kept. The next step reaches 28 March, whose maximum of 31 lets the date go back to
            // the 31st.
            if (repeatSpinner.getSelectedItemPosition() == 0) { // every day of month
                start.add(Calendar.MONTH, 1);
                end.add(Calendar.MONTH, 1);
                if (start.getActualMaximum(Calendar.DAY_OF_MONTH) < dayOfMonth) {
                    start.set(Calendar.DAY_OF_MONTH, start.getActualMaximum(Calendar.DAY_OF_MONTH));
                    end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                } else {
                    start.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    end.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                }
            } else if (repeatSpinner.getSelectedItemPosition() == 1) { // fixed date
                // Targets the same weekday occurrence, such as the 2nd Tuesday, in the next month.
                start.add(Calendar.MONTH, 1);
                start.set(Calendar.DAY_OF_WEEK, weekday);
                start.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth);
                AppLog.logDebug(TAG,"fixed repeat date1 : "+start.getTime());
                end.add(Calendar.MONTH, 1);
                end.set(Calendar.DAY_OF_WEEK, weekday);
                end.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth);
                // Only start is checked. If the month lacks that occurrence (for example a 5th
                // Friday), the resolved date lands in a later month with a different occurrence
                // number. Both calendars are then moved back one month and set to occurrence
                // weekOfMonth-1 instead.
                if (start.get(Calendar.DAY_OF_WEEK_IN_MONTH) != weekOfMonth) {
                    AppLog.logDebug(TAG, "Date Not Exist");
                    start.add(Calendar.MONTH, -1);
                    start.set(Calendar.DAY_OF_WEEK, weekday);
                    start.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth - 1);
                    end.add(Calendar.MONTH, -1);
                    end.set(Calendar.DAY_OF_WEEK, weekday);
                    end.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth - 1);
                    AppLog.logDebug(TAG,"fixed repeat date2 : "+start.getTime());
                }
            } else if (repeatSpinner.getSelectedItemPosition() > 1) {
                // Position 2 adds 1 week, 3 adds 2 weeks and 11 adds 10 weeks, matching the "every
                // week", "fortnightly" and "every x weeks" labels.
                int weeks = repeatSpinner.getSelectedItemPosition() - 1;
                start.add(Calendar.WEEK_OF_YEAR, weeks);
                end.add(Calendar.WEEK_OF_YEAR, weeks);
            }
            // Each copy is a separate insert with its own id. It is mirrored to Google Calendar
            // per copy when sync is on.
            Booking repeatBooking = booking.copyBasics();
            repeatBooking.setStartDateTime(start.getTime());
            repeatBooking.setEndDateTime(end.getTime());
            AppLog.logDebug(TAG, "repeat : " + repeatBooking.getStartDateTime());
            BookingDao.insertBooking(repeatBooking);
            AppLog.logDebugFormatted(TAG, "repeat booking id %d created ", repeatBooking.getId());

            if (AppFlavor.isTapGroom()) {
                PetUtil.savePetsForBooking(petRecords, repeatBooking, false);
            }

            // sync with google calendar
            if (Preferences.isSyncGoogleCalendarFlg()) {
                calendarSync.insertEvent(repeatBooking);
            }
            startDates.add(repeatBooking.getStartDateTime().getTime());
        }
        return startDates;
    }

    /**
     * Deletes only the current booking, and its calendar event when sync is on, then closes the
     * screen; other bookings in a repeat series are untouched.
     */
    void deleteBooking() {
        // delete booking
        BookingDao.deleteBooking(booking);

        // sync with google calendar
        if (Preferences.isSyncGoogleCalendarFlg()) {
            calendarSync.deleteEvent(booking);
        }
        Toast.makeText(getActivity(), R.string.msg_deleted, Toast.LENGTH_SHORT).show();

        // close this screen
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    // for booking
	Calendar[] getStartEndDateTime() {
		// chose relevant date/time field - normal vs available booking
        TextView actualStartDateView = booking.isStylistUnassigned() ? startDateView : bookDateView;
        // Assigned bookings use one date view for both ends, so start and end fall on the same
        // day; unassigned bookings have separate start and end dates.
        TextView actualEndDateView = booking.isStylistUnassigned() ? endDateView : bookDateView;
        TextView actualBookStartTimeView = booking.isStylistUnassigned() ? startTimeView : bookStartTimeView;
        TextView actualBookEndTimeView = booking.isStylistUnassigned() ? endTimeView : bookEndTimeView;

        // set DateTimes
		Calendar start = new GregorianCalendar();
		// Each end is built by parsing the time text into a calendar and then overwriting its
		// year, month and day with those of the parsed date text, so time-of-day comes only from
		// the time view.
		Calendar date = new GregorianCalendar();
		date.setTime(FormatUtil.parseDateWithWeekday(actualStartDateView.getText().toString()));
        AppLog.logDebug(TAG,"startDateCal cal :"+FormatUtil.parseDateWithWeekday(actualStartDateView.getText().toString()));
		start.setTime(FormatUtil.parseTime(actualBookStartTimeView.getText().toString()));
		start.set(Calendar.YEAR, date.get(Calendar.YEAR));
		start.set(Calendar.MONTH, date.get(Calendar.MONTH));
		start.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
        AppLog.logDebug(TAG,"bookstart : "+actualBookStartTimeView.getText().toString());

		Calendar end = new GregorianCalendar();
		date = new GregorianCalendar();
        date.setTime(FormatUtil.parseDateWithWeekday(actualEndDateView.getText().toString()));
        AppLog.logDebug(TAG,"endDateCal cal :"+FormatUtil.parseDateWithWeekday(actualEndDateView.getText().toString()));
		end.setTime(FormatUtil.parseTime(actualBookEndTimeView.getText().toString()));
        AppLog.logDebug(TAG,"end time" + FormatUtil.parseTime(actualBookEndTimeView.getText().toString()));
		end.set(Calendar.YEAR, date.get(Calendar.YEAR));
		end.set(Calendar.MONTH, date.get(Calendar.MONTH));
		end.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));

		// Out-of-order input is swapped rather than rejected. For example, start 10:00 and end
		// 9:00 on the same day return 9:00 to 10:00. Equal values pass through unchanged for the
		// caller to check.
		if (start.after(end)) {
			Calendar tmp = end;
			end = start;
			start = tmp;
		}
		AppLog.logDebugFormatted(TAG, "getStartEndDateTime %s %s to %s %s", actualStartDateView.getText(), actualBookStartTimeView.getText(), actualEndDateView.getText(), actualBookEndTimeView.getText());
		AppLog.logDebugFormatted(TAG, "getStartEndDateTime start:%s end:%s", FormatUtil.formatDateTime(start.getTime()), FormatUtil.formatDateTime(end.getTime()));
		return new Calendar[] {start, end};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is held by the base fragment, and subclasses read it after calling this method.
		rootView = inflater.inflate(R.layout.appointment, container, false);

        activity = ((AppointmentActivity) getActivity());
		// Without a host activity the bare view is returned, and booking, views and spinners all
		// stay null.
		if (activity == null) {
			// TODO show error if possible
			return rootView;
		}
        // get selected booking
        Intent intent = activity.getIntent();
        // Everything below dereferences booking, so the launching intent must supply it under the
        // key "booking".
        booking = (Booking) intent.getSerializableExtra("booking");

		if (activity != null) {
			calendarSync = new GoogleCalendarSync(activity);
		}

        serviceRecordButton = (Button) rootView.findViewById(R.id.button_service_record);
		bookDateView = (TextView) rootView.findViewById(R.id.book_date);
		bookStartTimeView = (TextView) rootView.findViewById(R.id.book_start_time);
		bookEndTimeView = (TextView) rootView.findViewById(R.id.book_end_time);
		memoEdit = (EditText) rootView.findViewById(R.id.memo);
        kennelTimeLayout = rootView.findViewById(R.id.kennel_time_layout);

		stylistSpinner = (StylistSpinner) rootView.findViewById(R.id.stylist_book_spinner);
		bookEndTimeView.setOnClickListener(timeClickListener);
		bookStartTimeView.setOnClickListener(timeClickListener);

		saveButton = (Button) rootView.findViewById(R.id.button_save);
		deleteButton = (Button) rootView.findViewById(R.id.button_delete);
        Button cancel_button = (Button) rootView.findViewById(R.id.button_cancel);

		final LinearLayout repeat_content = (LinearLayout) rootView.findViewById(R.id.repeat_content);
		repeatCheckBox = (CheckBox) rootView.findViewById(R.id.repeat_cb);
		repeatCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (isChecked) {
					repeat_content.setVisibility(LinearLayout.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the repeat controls' space reserved in the
					// layout.
					repeat_content.setVisibility(LinearLayout.INVISIBLE);
				}
			}
		});

		repeatSpinner = (Spinner) rootView.findViewById(R.id.repeat_spinner);
		Calendar start = new GregorianCalendar();
		// Used only to pick the ordinal suffixes for the two monthly labels.
		start.setTime(booking.getStartDateTime());
        DateFormatter df_month;
        DateFormatter df_week_month;
		// For languages other than Japanese, the ordinal suffix and "monthly" text are quoted as
		// literals inside the date pattern; Japanese uses fixed patterns with no suffix.
		if (!"ja".equals(Preferences.getLanguageCode())) {
            Locale locale = new Locale(Preferences.getLanguageCode());
            df_month = new DateFormatter("d'" + FormatUtil.ordinalSuffix(start.get(Calendar.DAY_OF_MONTH)) + " " + getString(R.string.monthly) + "'");
            df_week_month = new DateFormatter("F'" + FormatUtil.ordinalSuffix(start.get(Calendar.DAY_OF_WEEK_IN_MONTH)) + "' EEEE '" + getString(R.string.monthly) + "'", locale);
		} else {
            df_month = new DateFormatter("毎月 d日");
            df_week_month = new DateFormatter("毎月第 F EEEE");
		}
		// Order must match the positions repeatBooking tests: 0 is day-of-month, 1 is
		// weekday-occurrence, and 2 to 11 are intervals of 1 to 10 weeks.
		String[] options = {
				df_month.format(booking.getStartDateTime()),
				df_week_month.format(booking.getStartDateTime()),
				getString(R.string.every_week),
				getString(R.string.fortnightly),
				getString(R.string.every_x_weeks,3),
				getString(R.string.every_x_weeks,4),
				getString(R.string.every_x_weeks,5),
				getString(R.string.every_x_weeks,6),
				getString(R.string.every_x_weeks,7),
				getString(R.string.every_x_weeks,8),
				getString(R.string.every_x_weeks,9),
				getString(R.string.every_x_weeks,10)};
		ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, options);
		repeatSpinner.setAdapter(adapter1);

		repeatTimesSpinner = (Spinner) rootView.findViewById(R.id.repeat_times);
		// Labels run from "2" to "30", so the label always equals position+2, the count
		// repeatBooking uses.
		String[] items = new String[29];
		for (int i = 0; i < items.length; i++) {
			items[i] = Integer.toString(i + 2);
		}
		ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
		repeatTimesSpinner.setAdapter(adapter2);
		// Position 3 preselects "5" occurrences.
		repeatTimesSpinner.setSelection(3);

        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close this screen
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

		return rootView;
	}

}
