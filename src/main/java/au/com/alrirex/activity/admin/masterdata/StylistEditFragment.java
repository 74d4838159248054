/*
 * Edits one stylist's schedule record: a name, a weekly working pattern with start and end times
 * per weekday, and individual days off picked on a month calendar. Checkboxes mark the weekdays
 * worked, and a day the salon is closed is always shown unchecked and locked. Time edits are
 * checked against the salon's daily open and close times from Preferences and reverted if they
 * break the rules. The calendar greys out non-working days of the shown month and is redrawn
 * whenever a weekday toggles or the month changes. Saving writes the schedule, replaces the stored
 * days off with the calendar selection and refreshes the online booking master data.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.admin.BusinessDayHourDialogFragment;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.ClosedDateDao;
import au.com.alrirex.dao.StylistCommissionMgr;
import au.com.alrirex.dao.StylistMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.StylistOffDay;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.OnlineBookingUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemTimeUtil;
import au.com.alrirex.util.widget.MinuteIntervalTimePickerDialog;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import net.tapgroom.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StylistEditFragment extends MasterDataEditFragment implements BusinessDayHourDialogFragment.DismissListener {
	private static final String TAG = "StylistEditFragment";

	/**
	 * Stylist name; saving is refused while it is empty.
	 */
	EditText name;

	CheckBox monCheckBox, tueCheckBox, wedCheckBox, thuCheckBox, friCheckBox, satCheckBox, sunCheckBox;
	TextView monStart, tueStart, wedStart, thuStart, friStart, satStart, sunStart;
	TextView monEnd, tueEnd, wedEnd, thuEnd, friEnd, satEnd, sunEnd;
	TextView monOffLabel, tueOffLabel, wedOffLabel, thuOffLabel, friOffLabel, satOffLabel, sunOffLabel;
	MaterialCalendarView calendar;

	/**
	 * Set by clearInputs so that the checkbox listener skips its per-toggle calendar redraw while
	 * every row is being reset; clearInputs redraws once at the end instead.
	 */
	boolean clearing = false;

	/**
	 * Day numbers here and in the getXxx lookups follow java.util.Calendar: SUNDAY is 1 and
	 * SATURDAY is 7.
	 */
	private boolean isDayChecked(int day) {
		return getDayCheckBox(day).isChecked();
	}

	/**
	 * True when the end time in to is later than the start time in from; for example, 09:00 to
	 * 17:00 gives isTimeAfter(17:00, 09:00).
	 */
	private boolean isBefore(TextView from, TextView to) {
		return SystemTimeUtil.isTimeAfter(FormatUtil.parseTime(to.getText().toString()), FormatUtil.parseTime(from.getText().toString()));
	}

	/**
	 * Runs three checks in order and shows only the first error found. The start-before-end check
	 * covers all seven rows, including unchecked ones. The open-time and close-time checks cover
	 * only checked days.
	 */
	private boolean isHoursValid() {
		if (!isBefore(monStart, monEnd)
				|| !isBefore(tueStart, tueEnd)
				|| !isBefore(wedStart, wedEnd)
				|| !isBefore(thuStart, thuEnd)
				|| !isBefore(friStart, friEnd)
				|| !isBefore(satStart, satEnd)
				|| !isBefore(sunStart, sunEnd)) {
			showErrorRes(R.string.msg_start_must_before_end);
			return false;
		} else if (
				(monCheckBox.isChecked() && SystemTimeUtil.isTimeAfter(Preferences.getMonOpenTime(), FormatUtil.parseTime(monStart.getText().toString())))
				|| (tueCheckBox.isChecked() && SystemTimeUtil.isTimeAfter(Preferences.getTueOpenTime(), FormatUtil.parseTime(tueStart.getText().toString())))
				|| (wedCheckBox.isChecked() && SystemTimeUtil.isTimeAfter(Preferences.getWedOpenTime(), FormatUtil.parseTime(wedStart.getText().toString())))
				|| (thuCheckBox.isChecked() && SystemTimeUtil.isTimeAfter(Preferences.getThuOpenTime(), FormatUtil.parseTime(thuStart.getText().toString())))
				|| (friCheckBox.isChecked() && SystemTimeUtil.isTimeAfter(Preferences.getFriOpenTime(), FormatUtil.parseTime(friStart.getText().toString())))
				|| (satCheckBox.isChecked() && SystemTimeUtil.isTimeAfter(Preferences.getSatOpenTime(), FormatUtil.parseTime(satStart.getText().toString())))
				|| (sunCheckBox.isChecked() && SystemTimeUtil.isTimeAfter(Preferences.getSunOpenTime(), FormatUtil.parseTime(sunStart.getText().toString())))
				) {
			showErrorRes(R.string.msg_start_must_after_open);
			return false;
		} else if (
				(monCheckBox.isChecked() && SystemTimeUtil.isTimeAfter(FormatUtil.parseTime(monEnd.getText().toString()), Preferences.getMonCloseTime()))
				|| (tueCheckBox.isChecked() && SystemTimeUtil.isTimeAfter(FormatUtil.parseTime(tueEnd.getText().toString()), Preferences.getTueCloseTime()))
				|| (wedCheckBox.isChecked() && SystemTimeUtil.isTimeAfter(FormatUtil.parseTime(wedEnd.getText().toString()), Preferences.getWedCloseTime()))
				|| (thuCheckBox.isChecked() && SystemTimeUtil.isTimeAfter(FormatUtil.parseTime(thuEnd.getText().toString()), Preferences.getThuCloseTime()))
				|| (friCheckBox.isChecked() && SystemTimeUtil.isTimeAfter(FormatUtil.parseTime(friEnd.getText().toString()), Preferences.getFriCloseTime()))
				|| (satCheckBox.isChecked() && SystemTimeUtil.isTimeAfter(FormatUtil.parseTime(satEnd.getText().toString()), Preferences.getSatCloseTime()))
				|| (sunCheckBox.isChecked() && SystemTimeUtil.isTimeAfter(FormatUtil.parseTime(sunEnd.getText().toString()), Preferences.getSunCloseTime()))
				) {
			showErrorRes(R.string.msg_end_must_before_close);
			return false;
		}
		return true;
	}

	/**
	 * Keeps a weekday row in step with its checkbox and, outside clearInputs, redraws the calendar
	 * for the month on screen.
	 */
	CheckBox.OnCheckedChangeListener dayCheckListener = new CheckBox.OnCheckedChangeListener() {
		// Unchecking disables both time fields, shows the off label and puts the salon's hours for
		// that day back into the fields. The label reads "closed" for a salon-closed weekday and
		// "day off" otherwise.
		private void updateDayRow(int day, boolean checked) {
			getStartView(day).setEnabled(checked);
			getEndView(day).setEnabled(checked);
			getOffLabel(day).setVisibility(checked ? View.GONE : View.VISIBLE);
			TextView blockLabel = getOffLabel(day);

			if (Preferences.isDayClosed(day)) {
				blockLabel.setText(getString(R.string.day_close));
			} else {
				blockLabel.setText(getString(R.string.day_off));
			}

			if (!checked) {
				getStartView(day).setText(FormatUtil.formatTime(Preferences.getOpenTimeForDay(day)));
				getEndView(day).setText(FormatUtil.formatTime(Preferences.getCloseTimeForDay(day)));
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton view, boolean checked) {
			// Finds which weekday owns the toggled checkbox by comparing view ids across all seven
			// rows.
			for (int day = 1; day <= 7; day++) {
				if(getDayCheckBox(day).getId() == view.getId()) {
					updateDayRow(day, checked);
					break;
				}
			}

			if (!clearing) {
				AppLog.logDebug(TAG, "onCheckedChange when not clearing");
				updateClosedDates(calendar.getCurrentDate().getDate());
			}
		}
	};

	/**
	 * Any value other than MONDAY to SATURDAY, including SUNDAY (1), falls through to the Sunday
	 * field; the other three lookups do the same.
	 */
	private TextView getEndView(int day) {
		if (day == Calendar.MONDAY) {
			return monEnd;
		} else if (day == Calendar.TUESDAY) {
			return tueEnd;
		} else if (day == Calendar.WEDNESDAY) {
			return wedEnd;
		} else if (day == Calendar.THURSDAY) {
			return thuEnd;
		} else if (day == Calendar.FRIDAY) {
			return friEnd;
		} else if (day == Calendar.SATURDAY) {
			return satEnd;
		}
		return sunEnd;
	}

	/**
	 * Returns null when the end time equals the salon's close time for that weekday, so only a
	 * custom end is stored. The weekday is found from the view id, with Sunday as the default; for
	 * example, a Friday close of 18:00 with 18:00 entered stores null, and 17:30 is stored as
	 * given.
	 */
	private Date parseEndTime(TextView v) {
		Date time = FormatUtil.parseTime(v.getText().toString());
		return SystemTimeUtil.isSameTimeOfDay(time,
				v.getId() == R.id.mon_end ? Preferences.getMonCloseTime() :
						v.getId() == R.id.tue_end ? Preferences.getTueCloseTime() :
								v.getId() == R.id.wed_end ? Preferences.getWedCloseTime() :
										v.getId() == R.id.thu_end ? Preferences.getThuCloseTime() :
												v.getId() == R.id.fri_end ? Preferences.getFriCloseTime() :
														v.getId() == R.id.sat_end ? Preferences.getSatCloseTime() :
																Preferences.getSunCloseTime()) ? null : time;
	}

	private CheckBox getDayCheckBox(int day) {
		if (day == Calendar.MONDAY) {
			return monCheckBox;
		} else if (day == Calendar.TUESDAY) {
			return tueCheckBox;
		} else if (day == Calendar.WEDNESDAY) {
			return wedCheckBox;
		} else if (day == Calendar.THURSDAY) {
			return thuCheckBox;
		} else if (day == Calendar.FRIDAY) {
			return friCheckBox;
		} else if (day == Calendar.SATURDAY) {
			return satCheckBox;
		}
		return sunCheckBox;
	}

	private TextView getOffLabel(int day) {
		if (day == Calendar.MONDAY) {
			return monOffLabel;
		} else if (day == Calendar.TUESDAY) {
			return tueOffLabel;
		} else if (day == Calendar.WEDNESDAY) {
			return wedOffLabel;
		} else if (day == Calendar.THURSDAY) {
			return thuOffLabel;
		} else if (day == Calendar.FRIDAY) {
			return friOffLabel;
		} else if (day == Calendar.SATURDAY) {
			return satOffLabel;
		}
		return sunOffLabel;
	}

	private TextView getStartView(int day) {
		if (day == Calendar.MONDAY) {
			return monStart;
		} else if (day == Calendar.TUESDAY) {
			return tueStart;
		} else if (day == Calendar.WEDNESDAY) {
			return wedStart;
		} else if (day == Calendar.THURSDAY) {
			return thuStart;
		} else if (day == Calendar.FRIDAY) {
			return friStart;
		} else if (day == Calendar.SATURDAY) {
			return satStart;
		}
		return sunStart;
	}

	/**
	 * Same rule as parseEndTime but against the salon's open time: a start equal to that day's
	 * opening becomes null.
	 */
	private Date parseStartTime(TextView v) {
		Date time = FormatUtil.parseTime(v.getText().toString());
		return SystemTimeUtil.isSameTimeOfDay(time,
				v.getId() == R.id.mon_start ? Preferences.getMonOpenTime() :
						v.getId() == R.id.tue_start ? Preferences.getTueOpenTime() :
								v.getId() == R.id.wed_start ? Preferences.getWedOpenTime() :
										v.getId() == R.id.thu_start ? Preferences.getThuOpenTime() :
												v.getId() == R.id.fri_start ? Preferences.getFriOpenTime() :
														v.getId() == R.id.sat_start ? Preferences.getSatOpenTime() :
																Preferences.getSunOpenTime()) ? null : time;
	}

	/**
	 * Opens a time picker seeded with the tapped field's current time and writes the chosen time
	 * back only if the hours stay valid.
	 */
	View.OnClickListener timeClickListener = new View.OnClickListener() {
		// Kept across clicks so that a second tap while a picker is still open is ignored.
		MinuteIntervalTimePickerDialog timePicker;

		// Writes the new time first because isHoursValid reads it from the views, then restores
		// the previous text if validation fails.
		private void updateTime(Calendar calendar, TextView target, TimePicker tp, int hourOfDay, int minute) {
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);

			String originalTime = target.getText().toString();

			target.setText(FormatUtil.formatTime(calendar.getTime()));
			if (!isHoursValid()) {
				target.setText(originalTime);
			}
		}

		@Override
		public void onClick(View view) {
			TextView target = (TextView)view;
			// A blank or unparsable field opens no picker.
			if ((timePicker != null && timePicker.isShowing()) ||
					FormatUtil.isBlank(target)) {
				return;
			}
			Calendar calendar = Calendar.getInstance();
			Date date = FormatUtil.parseTime(target.getText().toString());
			if (date == null) {
				return;
			}

			calendar.setTime(date); //time already set
			timePicker = new MinuteIntervalTimePickerDialog(
					getActivity(),
					(tp, hourOfDay, minute) -> updateTime(calendar, target, tp, hourOfDay, minute),
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE),
					"0".equals(Preferences.getTimeFormatCode()));
			timePicker.show();
		}
	};

	@Override
	protected void deleteEntity() {
		StylistMgr.delete((KennelSchedule) targetEntity);
		ClosedDateDao.deleteDayOffsByStylist(targetEntity.getId());
		StylistCommissionMgr.deleteByStylistId(targetEntity.getId());

		OnlineBookingUtil.refreshMasterIfNeeded();
	}

	@Override
	protected boolean canDelete() {
		// Deletion is allowed only when no booking references the stylist; otherwise the message
		// names the stylist and the kinds of records that block deletion.
		boolean result = (BookingDao.getBookingsByStylistId(targetEntity.getId()).size() == 0);
		if(!result) {
			showError(String.format(parentDeleteMessage,
					((KennelSchedule)targetEntity).getName(),
					this.getString(R.string.booking) + ", " + this.getString(R.string.service_record)));
		}
		return result;
	}

	@Override
	protected void clearInputs() {
		clearing = true;
		name.setText("");

		for (int day = 1; day <= 7; day++) {
			// setChecked can fire dayCheckListener, so the texts are set after it; with clearing
			// true, the listener does not redraw the calendar for each day.
			getDayCheckBox(day).setChecked(!Preferences.isDayClosed(day));
			getDayCheckBox(day).setEnabled(!Preferences.isDayClosed(day));
			getStartView(day).setText(FormatUtil.formatTime(Preferences.getOpenTimeForDay(day)));
			getEndView(day).setText(FormatUtil.formatTime(Preferences.getCloseTimeForDay(day)));
			TextView blockLabel = getOffLabel(day);

			if (Preferences.isDayClosed(day)) {
				blockLabel.setText(getString(R.string.day_close));
			} else {
				blockLabel.setText(getString(R.string.day_off));
			}
		}

		// Drops all selected days off and returns to the current month before redrawing the
		// disabled days once.
		calendar.clearSelection();
		calendar.setCurrentDate(new Date());
		updateClosedDates(new Date());
		clearing = false;
	}

	@Override
	protected void bindInputs(Bundle savedInstanceState) {
		name = rootView.findViewById(R.id.name);
		monCheckBox = rootView.findViewById(R.id.mon);
		tueCheckBox = rootView.findViewById(R.id.tue);
		wedCheckBox = rootView.findViewById(R.id.wed);
		thuCheckBox = rootView.findViewById(R.id.thu);
		friCheckBox = rootView.findViewById(R.id.fri);
		satCheckBox = rootView.findViewById(R.id.sat);
		sunCheckBox = rootView.findViewById(R.id.sun);
		monStart = rootView.findViewById(R.id.mon_start);
		tueStart = rootView.findViewById(R.id.tue_start);
		wedStart = rootView.findViewById(R.id.wed_start);
		thuStart = rootView.findViewById(R.id.thu_start);
		friStart = rootView.findViewById(R.id.fri_start);
		satStart = rootView.findViewById(R.id.sat_start);
		sunStart = rootView.findViewById(R.id.sun_start);
		monEnd = rootView.findViewById(R.id.mon_end);
		tueEnd = rootView.findViewById(R.id.tue_end);
		wedEnd = rootView.findViewById(R.id.wed_end);
		thuEnd = rootView.findViewById(R.id.thu_end);
		friEnd = rootView.findViewById(R.id.fri_end);
		satEnd = rootView.findViewById(R.id.sat_end);
		sunEnd = rootView.findViewById(R.id.sun_end);
		monOffLabel = rootView.findViewById(R.id.mon_off_label);
		tueOffLabel = rootView.findViewById(R.id.tue_off_label);
		wedOffLabel = rootView.findViewById(R.id.wed_off_label);
		thuOffLabel = rootView.findViewById(R.id.thu_off_label);
		friOffLabel = rootView.findViewById(R.id.fri_off_label);
		satOffLabel = rootView.findViewById(R.id.sat_off_label);
		sunOffLabel = rootView.findViewById(R.id.sun_off_label);

		for(int i = 1; i <= 7; i++) {
			getDayCheckBox(i).setOnCheckedChangeListener(dayCheckListener);
			getStartView(i).setOnClickListener(timeClickListener);
			getEndView(i).setOnClickListener(timeClickListener);
			getOffLabel(i).setBackgroundColor(BaseApplication.isTablet ? getResources().getColor(R.color.pane_background) : Color.WHITE);
		}

		rootView.findViewById(R.id.business_hour).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BusinessDayHourDialogFragment businessDayHourDialogFragment = new BusinessDayHourDialogFragment();
				// Request code 1 with this fragment as target; when the dialog calls back,
				// onDismissed reloads the form with any new salon hours.
				businessDayHourDialogFragment.setTargetFragment(StylistEditFragment.this, 1);
				businessDayHourDialogFragment.show(getActivity().getSupportFragmentManager(), "businessDayHourDialogFragment");
			}
		});

		//calendar
		calendar = rootView.findViewById(R.id.calendar);
		calendar.state().edit().setFirstDayOfWeek(Preferences.getCalendarStartDayOfWeek()).commit();
		// Multiple selection lets the calendar hold the full set of the stylist's days off;
		// saveEntity stores the selected dates.
		calendar.setSelectionMode(MaterialCalendarView.SELECTION_MODE_MULTIPLE);
		calendar.setOnMonthChangedListener(
				new OnMonthChangedListener() { // refresh the closed days of the shown month
					@Override
					public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
						AppLog.logDebugFormatted(TAG, "current day %s", calendar.getCurrentDate());
						updateClosedDates(date.getDate());
					}
				});

		ViewTreeObserver vto = calendar.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// The listener removes itself first so that clearInputs runs only after the first
				// layout pass and not on later ones.
				calendar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				AppLog.logDebug(TAG, "calendar loaded");
				clearInputs();
			}
		});
	}

	/**
	 * Rebuilds the calendar's only decorator so that it disables each non-working day in the month
	 * containing date. A day is non-working if the stylist's checkbox for that weekday is
	 * unchecked, the salon is closed that weekday, or the date is in the day-off list.
	 */
	private void updateClosedDates(Date date) {
		List<CalendarDay> closeDays = new ArrayList<>();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Time is zeroed so that each Date produced in the loop is a local midnight. Date.equals
		// compares exact instants, so only stored days off that equal that midnight match in the
		// contains check below.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Month length is read before moving to day 1; both refer to the same month. For example,
		// a February in a non-leap year gives 28 iterations starting on the 1st.
		int maxForMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.DAY_OF_MONTH, 1);  // first day of month
		AppLog.logDebugFormatted(TAG, "first day of month %s", calendar.getTime().toString());

		// add close dates for ad-hoc
		List<Date> adhocCloses = new ArrayList<>();
		for (StylistOffDay stylistOffDay : ClosedDateDao.listDayOffs(-20, false)) {
			adhocCloses.add(stylistOffDay.getOffDate());
			AppLog.logDebugFormatted(TAG, "add close adhoc : %s", FormatUtil.formatDateTime(stylistOffDay.getOffDate()));
		}

		// Walks the month one day at a time, reading each date's weekday; for example, with
		// Sundays unchecked, every Sunday in the month is added to closeDays.
		for (int dayIndex = 1; dayIndex <= maxForMonth; dayIndex++) {
			int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
			AppLog.logDebugFormatted(TAG, "check close dates : %s", FormatUtil.formatDateTime(calendar.getTime()));
			if ( // if entry is closed
					!isDayChecked(weekDay)
					|| Preferences.isDayClosed(weekDay)
					|| adhocCloses.contains(calendar.getTime())) {// adhoc close dates
				CalendarDay day = CalendarDay.from(calendar);
				AppLog.logDebugFormatted(TAG, "off %s", day.toString());
				closeDays.add(day);
			}
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		// Old decorators are removed first, otherwise disabled days from earlier months or earlier
		// checkbox states would keep accumulating.
		this.calendar.removeDecorators();
		this.calendar.addDecorator(new DayViewDecorator() {
			@Override
			public boolean shouldDecorate(CalendarDay day) {
				return closeDays.contains(day);
			}

			@Override
			public void decorate(DayViewFacade view) {
				view.setDaysDisabled(true);
			}
		});
	}

	@Override
	protected void saveEntity(boolean isNew) {
		KennelSchedule entity = (KennelSchedule)targetEntity;
		if(FormatUtil.isEmpty(name)) {
			showError(getString(R.string.msg_mandate_common, getString(R.string.name)));
			return;
		}

		if(isNew) {
			entity = new KennelSchedule();
		}

		entity.setName(name.getText().toString());
		// Each flag is the inverse of its checkbox, so a true flag marks a weekday the stylist
		// does not work.
		entity.setMonFlg(!monCheckBox.isChecked());
		entity.setTueFlg(!tueCheckBox.isChecked());
		entity.setWedFlg(!wedCheckBox.isChecked());
		entity.setThuFlg(!thuCheckBox.isChecked());
		entity.setFriFlg(!friCheckBox.isChecked());
		entity.setSatFlg(!satCheckBox.isChecked());
		entity.setSunFlg(!sunCheckBox.isChecked());
		entity.setMonStart(parseStartTime(monStart));
		entity.setTueStart(parseStartTime(tueStart));
		entity.setWedStart(parseStartTime(wedStart));
		entity.setThuStart(parseStartTime(thuStart));
		entity.setFriStart(parseStartTime(friStart));
		entity.setSatStart(parseStartTime(satStart));
		entity.setSunStart(parseStartTime(sunStart));
		entity.setMonEnd(parseEndTime(monEnd));
		entity.setTueEnd(parseEndTime(tueEnd));
		entity.setWedEnd(parseEndTime(wedEnd));
		entity.setThuEnd(parseEndTime(thuEnd));
		entity.setFriEnd(parseEndTime(friEnd));
		entity.setSatEnd(parseEndTime(satEnd));
		entity.setSunEnd(parseEndTime(sunEnd));

		// The insert runs before the days off are written because they use the id the record has
		// after insert; an update first deletes the old days off so the selection fully replaces
		// them.
		if (isNew) {
			StylistMgr.insert(entity);
			AppLog.logDebugFormatted(TAG, "new stylist id : %d", entity.getId());
		} else {
			StylistMgr.update(entity);
			ClosedDateDao.deleteDayOffsByStylist(entity.getId());
		}

		for (CalendarDay offDate : calendar.getSelectedDates()) {
			ClosedDateDao.insertDayOff(new StylistOffDay(entity.getId(), offDate.getDate()));
		}

		Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
		// The form is reset and the booking master refreshed only after every write above has run.
		resetForm();
		OnlineBookingUtil.refreshMasterIfNeeded();
	}

	@Override
	protected void fillInputs(BaseEntity entity) {
		name.setText(((KennelSchedule) entity).getName());
		for (int day = 1; day <= 7; day++) {
			// setChecked may trigger the listener, which for an unchecked day puts salon hours
			// into the time fields; the stored times are written right after, so the record's
			// values win.
			getDayCheckBox(day).setChecked(!((KennelSchedule) entity).isDayEnabled(day) && !Preferences.isDayClosed(day));
			getDayCheckBox(day).setEnabled(!Preferences.isDayClosed(day));
			getStartView(day).setText(FormatUtil.formatTime(((KennelSchedule) entity).getStartTime(day)));
			getEndView(day).setText(FormatUtil.formatTime(((KennelSchedule) entity).getEndTime(day)));
			TextView blockLabel = getOffLabel(day);

			if (Preferences.isDayClosed(day)) {
				blockLabel.setText(getString(R.string.day_close));
			} else {
				blockLabel.setText(getString(R.string.day_off));
			}
		}

		// Disabled days are drawn for the current month before the stored days off are selected on
		// top.
		calendar.setCurrentDate(new Date());
		calendar.clearSelection();
		updateClosedDates(new Date());
		for (StylistOffDay stylistOffDay : ClosedDateDao.listDayOffs(((KennelSchedule) entity).getId(), false)) {
			CalendarDay day = CalendarDay.from(stylistOffDay.getOffDate());
			calendar.setDateSelected(day, true); // mark the stylist's days off
		}
	}

	@Override
	protected void inflateLayout(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.stylist_edit_fragment, container, false);
	}

	@Override
	protected void onActivationToggled() {
		StylistMgr.update((KennelSchedule) targetEntity);
		OnlineBookingUtil.refreshMasterIfNeeded();
	}

	/**
	 * Refresh if salon open/close time were changed
	 */
	@Override
	public void onDismissed(DialogInterface dialog) {
		// A callback after the fragment has been detached is ignored, since the views and
		// resources are not usable then.
		if (!isAdded()) {
			return;
		}
		AppLog.logDebug(TAG, "salon day hour dialog closed");
		// Reloads the stored record if one is being edited, otherwise resets to salon defaults, so
		// that labels, locks and default hours reflect the new business hours.
		if (targetEntity != null) {
			fillInputs(targetEntity);
		} else {
			clearInputs();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLog.logDebug(TAG, "onResume");
		// Reapplies the off labels' background and their closed or day-off text for all seven
		// weekdays each time the fragment resumes.
		for(int i = 1; i <= 7; i++) {
			TextView offLabel = getOffLabel(i);
			offLabel.setBackgroundColor(BaseApplication.isTablet ? getResources().getColor(R.color.pane_background) : Color.WHITE);
			if (Preferences.isDayClosed(i)) {
				offLabel.setText(getString(R.string.day_close));
			} else {
				offLabel.setText(getString(R.string.day_off));
			}
		}
	}
}
