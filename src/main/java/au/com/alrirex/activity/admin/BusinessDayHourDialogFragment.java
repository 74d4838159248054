/*
 * Edits the weekly business hours and closed dates in a dialog, writing each change straight into
 * Preferences or ClosedDateDao and then calling OnlineBookingUtil.refreshMasterIfNeeded. Seven
 * checkboxes set each weekday's closed flag. Fourteen time labels open a picker whose result is
 * kept only if every day's open/close pair passes validation. A multi-select calendar both stores
 * single closed dates and disables dates that fall on closed weekdays. onCreateDialog wires all of
 * this up in order, and the target fragment is told when the dialog is dismissed.
 */
package au.com.alrirex.activity.admin;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.dao.ClosedDateDao;
import au.com.alrirex.model.StylistOffDay;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.OnlineBookingUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemTimeUtil;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.MinuteIntervalTimePickerDialog;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.tapgroom.R;

public class BusinessDayHourDialogFragment extends DialogFragment {
	TextView monStart;
	TextView tueStart;
	TextView wedStart;
	TextView thuStart;
	TextView friStart;
	TextView satStart;
	TextView sunStart;
	TextView monEnd;
	TextView tueEnd;
	TextView wedEnd;
	TextView thuEnd;
	TextView friEnd;
	TextView satEnd;
	TextView sunEnd;
	MaterialCalendarView calendar;
	View contentView;

	/**
	 * When true, checkbox changes still save the flags and off labels but skip redrawing the
	 * calendar. It is raised only while onCreateDialog applies the stored flags, which happens
	 * before calendar is assigned, so markClosedDays would otherwise run on a null calendar.
	 */
	boolean ignoreChecks = false;
	/**
	 * Shared by all seven weekday checkboxes and dispatched on the view id. A checked box means
	 * the day is open, so the stored close flag is the inverse, and the day's off label shows only
	 * while the box is unchecked.
	 */
	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton carButton, boolean isChecked) {
			// business day flg
			if(carButton.getId() == R.id.mon) {
				Preferences.setMonCloseFlg(!isChecked);
				contentView.findViewById(R.id.mon_off_label).setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
			else if(carButton.getId() == R.id.tue) {
				Preferences.setTueCloseFlg(!isChecked);
				contentView.findViewById(R.id.tue_off_label).setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
			else if(carButton.getId() == R.id.wed) {
				Preferences.setWedCloseFlg(!isChecked);
				contentView.findViewById(R.id.wed_off_label).setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
			else if(carButton.getId() == R.id.thu) {
				Preferences.setThuCloseFlg(!isChecked);
				contentView.findViewById(R.id.thu_off_label).setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
			else if(carButton.getId() == R.id.fri) {
				Preferences.setFriCloseFlg(!isChecked);
				contentView.findViewById(R.id.fri_off_label).setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
			else if(carButton.getId() == R.id.sat) {
				Preferences.setSatCloseFlg(!isChecked);
				contentView.findViewById(R.id.sat_off_label).setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
			else if(carButton.getId() == R.id.sun) {
				Preferences.setSunCloseFlg(!isChecked);
				contentView.findViewById(R.id.sun_off_label).setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
			if(!ignoreChecks) {
				AppLog.logDebug("BusinessDayHourDialogFragment", "onCheckedChange when not clearing");
				// Redraws the closed-weekday markings for the month the calendar is showing, so
				// toggling a weekday disables or re-enables its dates at once.
				markClosedDays(calendar.getCurrentDate().getDate());
			}
			// This call also runs during the initial flag setup, because ignoreChecks guards only
			// the calendar redraw.
			OnlineBookingUtil.refreshMasterIfNeeded();
		}
	};

	/**
	 * One listener serves all fourteen time labels; the label that was clicked decides which
	 * stored time is edited.
	 */
	View.OnClickListener timeClickListener = new View.OnClickListener() {
		// Holds the last picker created, so a second tap while it is still showing opens nothing.
		MinuteIntervalTimePickerDialog dialog;

		// Writes the picked time into the label before saving, because saveTime validates by
		// reading the labels. If validation fails, the old text is restored. For example, if
		// Monday is 09:00 to 17:00 and 08:00 is picked as Monday's close, the Monday pair fails
		// the open-before-close check and the label goes back to 17:00.
		private void applyTime(Calendar selected, TextView targetView, TimePicker picker, int h, int m) {
			selected.set(Calendar.HOUR_OF_DAY, h);
			selected.set(Calendar.MINUTE, m);
			String current = targetView.getText().toString();
			targetView.setText(FormatUtil.formatTime(selected.getTime()));
			if (!saveTime(targetView)) {
				targetView.setText(current);
			}
		}

		@Override
		public void onClick(View v) {
			TextView targetView = (TextView) v;
			if (dialog != null && dialog.isShowing()) {
				return;
			}
			// An empty label, or text that FormatUtil.parseTime cannot read, leaves nothing to
			// edit, so no picker opens.
			if (FormatUtil.isEmpty(targetView)) {
				return;
			}
			Calendar selected = Calendar.getInstance();
			Date date = FormatUtil.parseTime(targetView.getText().toString());
			if (date == null) {
				return;
			}
			// The listener captures this Calendar and applyTime changes only its hour and minute,
			// so the rest of the value comes from the parsed label.
			selected.setTime(date);
			TimePickerDialog.OnTimeSetListener listener = (p, h, m) -> applyTime(selected, targetView, p, h, m);
			// The picker starts at the label's current time. Its last argument is true only when
			// the stored time-format code is "0".
			dialog = new MinuteIntervalTimePickerDialog(getActivity(),
					listener, selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE),
					"0".equals(Preferences.getTimeFormatCode()));
			dialog.show();
		}
	};

	/**
	 * Checks all seven open/close pairs, not just the edited day, using the labels' current text.
	 * When all pairs pass, it stores only the tapped label's time and returns true. Otherwise it
	 * shows an error alert and returns false, which applyTime uses to roll the label back. A view
	 * id that matches none of the fourteen stores nothing but still returns true.
	 */
	private boolean saveTime(TextView timeView) {
		// validate open and close time
		if (true
				&& isRangeValid(monStart, monEnd)
				&& isRangeValid(tueStart, tueEnd)
				&& isRangeValid(wedStart, wedEnd)
				&& isRangeValid(thuStart, thuEnd)
				&& isRangeValid(friStart, friEnd)
				&& isRangeValid(satStart, satEnd)
				&& isRangeValid(sunStart, sunEnd)
		) {
			// Parses the text applyTime just wrote, so the stored value is exactly what the label
			// shows.
			Date date = FormatUtil.parseTime(timeView.getText().toString());
			if (timeView.getId() == R.id.mon_start) {
				Preferences.setMonOpenTime(date);
			} else if (timeView.getId() == R.id.tue_start) {
				Preferences.setTueOpenTime(date);
			} else if (timeView.getId() == R.id.wed_start) {
				Preferences.setWedOpenTime(date);
			} else if (timeView.getId() == R.id.thu_start) {
				Preferences.setThuOpenTime(date);
			} else if (timeView.getId() == R.id.fri_start) {
				Preferences.setFriOpenTime(date);
			} else if (timeView.getId() == R.id.sat_start) {
				Preferences.setSatOpenTime(date);
			} else if (timeView.getId() == R.id.sun_start) {
				Preferences.setSunOpenTime(date);
			} else if (timeView.getId() == R.id.mon_end) {
				Preferences.setMonCloseTime(date);
			} else if (timeView.getId() == R.id.tue_end) {
				Preferences.setTueCloseTime(date);
			} else if (timeView.getId() == R.id.wed_end) {
				Preferences.setWedCloseTime(date);
			} else if (timeView.getId() == R.id.thu_end) {
				Preferences.setThuCloseTime(date);
			} else if (timeView.getId() == R.id.fri_end) {
				Preferences.setFriCloseTime(date);
			} else if (timeView.getId() == R.id.sat_end) {
				Preferences.setSatCloseTime(date);
			} else if (timeView.getId() == R.id.sun_end) {
				Preferences.setSunCloseTime(date);
			}
			OnlineBookingUtil.refreshMasterIfNeeded();
			return true;
		}
		// Reached when any pair fails. The OK button has no listener and only closes the alert.
		HeaderAlertDialogBuilder alertDialogBuilder = new HeaderAlertDialogBuilder(getContext());
		alertDialogBuilder.setTitle(R.string.error);
		alertDialogBuilder.setMessage(R.string.msg_open_must_before_close);
		alertDialogBuilder.setPositiveButton(R.string.ok, null);
		Dialog dialog = alertDialogBuilder.create();
		dialog.show();
		return false;
	}

	/**
	 * Serves any day's pair despite the parameter names. The end time goes to
	 * SystemTimeUtil.isTimeAfter as the first argument and the start time as the second.
	 */
	private boolean isRangeValid(TextView monStart, TextView monEnd) {
		return SystemTimeUtil.isTimeAfter(FormatUtil.parseTime(monEnd.getText().toString()), FormatUtil.parseTime(monStart.getText().toString()));
	}

	/**
	 * Collects every date in the month of the given date whose weekday Preferences.isDayClosed
	 * reports as closed. It then replaces all calendar decorators with one that disables exactly
	 * those dates. Removing the old decorators first stops a previous month's or previous
	 * setting's days from staying disabled.
	 */
	private void markClosedDays(Date date) {
		List<CalendarDay> daysOff = new ArrayList<>();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The number of days in the month, for example 28 or 29 for February, so the loop below
		// visits each date once starting from the 1st.
		int lastDate = cal.getActualMaximum(Calendar.DATE);
		// move to first day of month
		cal.set(Calendar.DAY_OF_MONTH, 1);
		AppLog.logDebugFormatted("BusinessDayHourDialogFragment", "first day of month %s", cal.getTime().toString());
		for (int i = 1; i <= lastDate; i++) {
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and this is the value
			// isDayClosed receives.
			if (Preferences.isDayClosed(cal.get(Calendar.DAY_OF_WEEK))) {
				CalendarDay calendarDay = CalendarDay.from(cal);
				AppLog.logDebugFormatted("BusinessDayHourDialogFragment", "off %s", calendarDay.toString());
				daysOff.add(calendarDay);
			}
			// After the last date, add rolls into the next month, but the loop ends at lastDate
			// before that date is checked.
			cal.add(Calendar.DATE, 1);
		}
		final List<CalendarDay> disabledDays = daysOff;
		calendar.removeDecorators();
		calendar.addDecorator(new DayViewDecorator() {
			@Override
			public boolean shouldDecorate(CalendarDay day) {
				return disabledDays.contains(day);
			}

			@Override
			public void decorate(DayViewFacade view) {
				view.setDaysDisabled(true);
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		HeaderAlertDialogBuilder alertDialogBuilder = new HeaderAlertDialogBuilder(getActivity());
		// Inflated with no parent and then wrapped in a ScrollView, so the long form can scroll
		// inside the dialog.
		contentView = getActivity().getLayoutInflater().inflate(R.layout.work_hour, null);
		contentView.setBackgroundColor(Color.WHITE);
		// Sets left, top and bottom padding of 20, 10 and 20 scaled by screen density, with no
		// right padding; at density 2.0 that is 40, 20 and 40 pixels.
		contentView.setPadding((int) (20f * BaseApplication.density),
				(int) (10f * BaseApplication.density), 0, (int) (20f * BaseApplication.density));
		alertDialogBuilder.setTitle(R.string.business_hours);

		ScrollView scroll = new ScrollView(getActivity());
		scroll.addView(contentView);
		alertDialogBuilder.setView(scroll);

		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});

		TextView otherCloseLabel = ((TextView) contentView.findViewById(R.id.other_off_dates_label));
		otherCloseLabel.setText(R.string.other_close_dates);

		// get elements
		CheckBox monButton = (CheckBox) contentView.findViewById(R.id.mon);
		CheckBox tueButton = (CheckBox) contentView.findViewById(R.id.tue);
		CheckBox wedButton = (CheckBox) contentView.findViewById(R.id.wed);
		CheckBox thuButton = (CheckBox) contentView.findViewById(R.id.thu);
		CheckBox friButton = (CheckBox) contentView.findViewById(R.id.fri);
		CheckBox satButton = (CheckBox) contentView.findViewById(R.id.sat);
		CheckBox sunButton = (CheckBox) contentView.findViewById(R.id.sun);
		monStart = (TextView) contentView.findViewById(R.id.mon_start);
		tueStart = (TextView) contentView.findViewById(R.id.tue_start);
		wedStart = (TextView) contentView.findViewById(R.id.wed_start);
		thuStart = (TextView) contentView.findViewById(R.id.thu_start);
		friStart = (TextView) contentView.findViewById(R.id.fri_start);
		satStart = (TextView) contentView.findViewById(R.id.sat_start);
		sunStart = (TextView) contentView.findViewById(R.id.sun_start);
		monEnd = (TextView) contentView.findViewById(R.id.mon_end);
		tueEnd = (TextView) contentView.findViewById(R.id.tue_end);
		wedEnd = (TextView) contentView.findViewById(R.id.wed_end);
		thuEnd = (TextView) contentView.findViewById(R.id.thu_end);
		friEnd = (TextView) contentView.findViewById(R.id.fri_end);
		satEnd = (TextView) contentView.findViewById(R.id.sat_end);
		sunEnd = (TextView) contentView.findViewById(R.id.sun_end);

		// set times
		monStart.setText(FormatUtil.formatTime(Preferences.getMonOpenTime()));
		// The labels are filled from stored times before their click listeners are attached;
		// onClick later parses this same formatted text.
		tueStart.setText(FormatUtil.formatTime(Preferences.getTueOpenTime()));
		wedStart.setText(FormatUtil.formatTime(Preferences.getWedOpenTime()));
		thuStart.setText(FormatUtil.formatTime(Preferences.getThuOpenTime()));
		friStart.setText(FormatUtil.formatTime(Preferences.getFriOpenTime()));
		satStart.setText(FormatUtil.formatTime(Preferences.getSatOpenTime()));
		sunStart.setText(FormatUtil.formatTime(Preferences.getSunOpenTime()));
		monEnd.setText(FormatUtil.formatTime(Preferences.getMonCloseTime()));
		tueEnd.setText(FormatUtil.formatTime(Preferences.getTueCloseTime()));
		wedEnd.setText(FormatUtil.formatTime(Preferences.getWedCloseTime()));
		thuEnd.setText(FormatUtil.formatTime(Preferences.getThuCloseTime()));
		friEnd.setText(FormatUtil.formatTime(Preferences.getFriCloseTime()));
		satEnd.setText(FormatUtil.formatTime(Preferences.getSatCloseTime()));
		sunEnd.setText(FormatUtil.formatTime(Preferences.getSunCloseTime()));

		monStart.setOnClickListener(timeClickListener);
		tueStart.setOnClickListener(timeClickListener);
		wedStart.setOnClickListener(timeClickListener);
		thuStart.setOnClickListener(timeClickListener);
		friStart.setOnClickListener(timeClickListener);
		satStart.setOnClickListener(timeClickListener);
		sunStart.setOnClickListener(timeClickListener);
		monEnd.setOnClickListener(timeClickListener);
		tueEnd.setOnClickListener(timeClickListener);
		wedEnd.setOnClickListener(timeClickListener);
		thuEnd.setOnClickListener(timeClickListener);
		friEnd.setOnClickListener(timeClickListener);
		satEnd.setOnClickListener(timeClickListener);
		sunEnd.setOnClickListener(timeClickListener);

		// Listeners are attached before the stored flags are applied below, so applying them runs
		// the listener, which shows or hides each day's off label.
		monButton.setOnCheckedChangeListener(checkedListener);
		tueButton.setOnCheckedChangeListener(checkedListener);
		wedButton.setOnCheckedChangeListener(checkedListener);
		thuButton.setOnCheckedChangeListener(checkedListener);
		friButton.setOnCheckedChangeListener(checkedListener);
		satButton.setOnCheckedChangeListener(checkedListener);
		sunButton.setOnCheckedChangeListener(checkedListener);

		ignoreChecks = true;
		// changing check triggers change listener
		boolean officeDay = !Preferences.isMonCloseFlg();
		monButton.setChecked((officeDay));
		officeDay = !Preferences.isTueCloseFlg();
		tueButton.setChecked((officeDay));
		officeDay = !Preferences.isWedCloseFlg();
		wedButton.setChecked((officeDay));
		officeDay = !Preferences.isThuCloseFlg();
		thuButton.setChecked((officeDay));
		officeDay = !Preferences.isFriCloseFlg();
		friButton.setChecked((officeDay));
		officeDay = !Preferences.isSatCloseFlg();
		satButton.setChecked((officeDay));
		officeDay = !Preferences.isSunCloseFlg();
		sunButton.setChecked((officeDay));
		ignoreChecks = false;

		// set calendar
		calendar = (MaterialCalendarView) contentView.findViewById(R.id.calendar);
		// Weeks start on the day stored in preferences.
		calendar.state().edit().setFirstDayOfWeek(Preferences.getCalendarStartDayOfWeek()).commit();

		// Multiple selection lets several single closed dates be picked at once; each selected
		// date is one stored closed date.
		calendar.setSelectionMode(MaterialCalendarView.SELECTION_MODE_MULTIPLE);
		calendar.setOnDateChangedListener(new OnDateSelectedListener() {
			@Override
			public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
				// Closed dates are stored as StylistOffDay rows under the fixed id -20. The load
				// in the layout listener reads the same id, so the two values must stay equal.
				Integer dummyStylistId = -20;
				if (selected) {
					// save
					ClosedDateDao.insertDayOff(new StylistOffDay(dummyStylistId, date.getDate()));
				} else {
					// delete
					ClosedDateDao.deleteDayOff(new StylistOffDay(dummyStylistId, date.getDate()));
				}
				OnlineBookingUtil.refreshMasterIfNeeded();
			}
		});
		// Paging to another month redraws the closed weekdays for that month, since markClosedDays
		// covers only one month.
		calendar.setOnMonthChangedListener(new OnMonthChangedListener() {
			@Override
			public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
				AppLog.logDebugFormatted("BusinessDayHourDialogFragment", "current day %s", calendar.getCurrentDate());
				markClosedDays(date.getDate());
			}
		});
		// mark closed dates
		calendar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// call once only
				calendar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				AppLog.logDebug("BusinessDayHourDialogFragment", "calendar loaded");
				// Runs on the calendar's first layout pass and restores the saved closed dates as
				// selections.
				List<StylistOffDay> closedDates = ClosedDateDao.listDayOffs(-20, false);
				for (StylistOffDay closedDate : closedDates) {
					CalendarDay calendarDay = CalendarDay.from(closedDate.getOffDate());
					calendar.setDateSelected(calendarDay, true);
				}
				// Marks the closed weekdays for the month that contains today.
				markClosedDays(new Date());
			}
		});

		return alertDialogBuilder.create();
	}

	/**
	 * Dismissal is passed on to the target fragment only when it implements DismissListener; any
	 * other target, or none, gets no call.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// notify target fragment
		if (getTargetFragment() instanceof DismissListener) {
			DismissListener listener = (DismissListener) getTargetFragment();
			if (listener != null) {
				listener.onDismissed(dialog);
			}
		}
	}

	/**
	 * Implemented by a target fragment that needs to know when this dialog has closed.
	 */
	public interface DismissListener {
		public void onDismissed(DialogInterface dialog);
	}

}
