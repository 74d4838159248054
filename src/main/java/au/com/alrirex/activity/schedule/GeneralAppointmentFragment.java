/*
 * Specializes the shared appointment screen for general appointments. It hides booking-specific
 * sections and fills the date, time, stylist and memo fields from the booking. Save validates the
 * times, then inserts or updates the booking, mirrors the change to Google Calendar when sync is
 * on, and creates repeats if requested. Delete asks for confirmation, and for a booking with a
 * master id it offers removing only this one or the whole series.
 */
package au.com.alrirex.activity.schedule;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.DatePickerUtil;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import java.util.Calendar;
import java.util.List;

import javax.annotation.Nonnull;

import net.tapgroom.R;

public class GeneralAppointmentFragment extends AppointmentCommonFragment {
	private static final String TAG = "GeneralAppointmentFragment";

    @Override
	public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, because it sets rootView, booking and the views used below.
        super.onCreateView(inflater,container,savedInstanceState);

		rootView.findViewById(R.id.layout_for_booking).setVisibility(View.GONE);
        serviceRecordButton.setVisibility(View.GONE);
        rootView.findViewById(R.id.break_parent).setVisibility(View.GONE);
		rootView.findViewById(R.id.cb_named).setVisibility(View.GONE);
        kennelTimeLayout.setVisibility(View.GONE);
        DatePickerUtil.setDatePicker(bookDateView, null, false, false, true);

		bookStartTimeView.setText(FormatUtil.formatTime(booking.getStartDateTime()));
		bookEndTimeView.setText(FormatUtil.formatTime(booking.getEndDateTime()));
		bookDateView.setText(FormatUtil.formatWeekday(booking.getStartDateTime()));
		stylistSpinner.selectStylist(booking.getStylist());
        AppLog.logDebug(TAG,"customer id :"+booking.getCustomerId());
        memoEdit.setText(booking.getMemo());
		// A booking without an id has not been stored yet, so there is nothing to delete.
		if (booking.getId() == null) {
			deleteButton.setVisibility(View.GONE);
		}

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (!activity.isWithinTrialLimit(1)) {
					return;
				}
                Calendar[] cals = getStartEndDateTime();
				// After getStartEndDateTime's swap, the only invalid case left is a zero-length
				// appointment.
				if (cals[0].equals(cals[1])) {
					showErrorRes(R.string.msg_start_end_same);
					return;
				}
				booking.setStartDateTime(cals[0].getTime());
				booking.setEndDateTime(cals[1].getTime());

				KennelSchedule stylist = stylistSpinner.getSelectedItem();
				booking.setStylist(stylist);
				booking.setStylistId(stylist.getId());

				booking.setMemo(memoEdit.getText().toString());

				// A booking with an id is updated; one without is inserted. The insert runs before
				// repeatBooking, which copies this booking's id into its master id.
				if (booking.getId() != null) { // update
					BookingDao.updateBooking(booking);
					// update event from google calendar
					if (Preferences.isSyncGoogleCalendarFlg()) {
						calendarSync.updateEvent(booking);
					}
				} else { // insert
					BookingDao.insertBooking(booking);
					// add event to google calendar
					if (Preferences.isSyncGoogleCalendarFlg()) {
						calendarSync.insertEvent(booking);
					}
				}

				// Repeats are only generated after the main booking is stored; the returned start
				// times are not used here.
				if (repeatCheckBox.isChecked()) {
					repeatBooking();
				}

				Toast.makeText(activity, R.string.msg_saved, Toast.LENGTH_SHORT).show();
				// Close this screen
				activity.finish();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			// delete with confirmation
			@Override
			public void onClick(final View v) {
				AppLog.logDebug(TAG,"delete : master id "+booking.getMasterBookingId());
				// A null master id means the booking is not part of a repeat series, so a plain
				// yes/no confirmation is enough.
				if (booking.getMasterBookingId() == null) {
					HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());
					builder.setTitle(R.string.confirmation);
					builder.setMessage(getString(R.string.msg_confirm_delete));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							deleteBooking();
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { // close dialog
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// close alert
						}
					});
					builder.show();
				} else {
					AppLog.logDebug(TAG,"deleting repeat booking : master id "+booking.getMasterBookingId());
					// ask to delete booking
					HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());
					builder.setTitle(R.string.confirmation);
					builder.setMessage(R.string.msg_delete_repeat_booking);
					// The negative button removes only this booking, and the positive button below
					// removes the whole series.
					builder.setNegativeButton(R.string.only_this_booking, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							deleteBooking();
						}
					});
					builder.setPositiveButton(R.string.all, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							// The query by master id includes the original booking, since
							// repeatBooking gives the original its own id as master id.
							List<Booking> repeatBookings = BookingDao.getBookingsByMasterId(booking.getMasterBookingId());
							for (Booking delBooking : repeatBookings) {
								BookingDao.deleteBooking(delBooking);
								if (Preferences.isSyncGoogleCalendarFlg()) {
									// delete event from google calendar
									calendarSync.deleteEvent(delBooking);
								}
							}
							Toast.makeText(getActivity(), R.string.msg_deleted, Toast.LENGTH_SHORT).show();

							// close this screen
							if (getActivity() != null) {
								getActivity().finish();
							}
						}
					});
					// The neutral button closes the dialog without changes.
					builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() { // close dialog
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							// do nothing
						}
					});
					builder.create().show();
				}
			}
		});

		return rootView;
	}

}
