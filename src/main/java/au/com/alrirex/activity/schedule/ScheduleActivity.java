package au.com.alrirex.activity.schedule;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.admin.AdminPreferenceActivity;
import au.com.alrirex.activity.marketing.ReminderSendActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.StylistMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.OnlineBooking;
import au.com.alrirex.util.AnimationFactory;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.IconDrawable;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemTimeUtil;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.StylistSpinner;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.format.TitleFormatter;

import net.tapgroom.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ScheduleActivity extends BaseActivity {
	private ScheduleGridView scheduleGrid;
	private FrameLayout gridContainer;
	private FrameLayout bookingLayer;

	/**
	 * First date shown; in single-stylist timeline mode it is the first of several consecutive day
	 * columns. It is mutated in place by shiftDay, the calendar listener and the
	 * launch-from-customer path.
	 */
	private Calendar selectedDate; // selected date

	private AlertDialog bookingDialog;
	private ListView bookingListView;

	private StylistSpinner stylistSpinner;
	private MaterialCalendarView calendarView;
	private SeekBar cellCountSeekBar;
	private SeekBar cellHeightSeekBar;
	private CheckBox googleCalendarCheck;
	private ImageView stylistNextButton, stylistBackButton;
	private ImageButton pageForwardButton, pageBackButton;
	private Button createBookingButton;
	private LinearLayout moveStylistLayout;
	private View controlView;
	private boolean fromCheckout;
	private boolean fromOnlineBooking;
	private boolean fromCustomer;
	View instructionView;
	LinearLayout overlayLayout;
	ScrollView scrollView;

	Timer refreshTimer;
	private ExpandableListView toDoList;
	private GestureDetector gestureDetector;

	private MaterialButtonToggleGroup viewToggleGroup;
	LinearLayout timelineLayout;
	LinearLayout toDoLayout;
	/**
	 * 0 means no animation, 1 means forward (old content slides out left, new slides in from
	 * right), 2 means back. shiftDay sets it and updateDisplay resets it to 0 after using it.
	 */
	private int slideDirection;

	/**
	 * Column source for the all-stylists grid. Its order fixes column order and paging, and index
	 * 0 is the fallback entry in several places.
	 */
	private List<KennelSchedule> stylists = new ArrayList<KennelSchedule>();

	{
		// Instance initializer: it runs at construction, before initLayout, so the list is filled
		// before any view code reads stylists.size(). The entries are added to a new ArrayList
		// object rather than stored as the cache's own list.
		for (KennelSchedule obj : AppDataCache.getPaymentTypes()) {
			stylists.add(obj);
		}
	}

	/**
	 * Returns false when the cached stylist list or the item list is empty, after showing a
	 * non-cancelable error dialog whose OK button leaves for AdminPreferenceActivity. initLayout
	 * stops on false; refresh calls it too but ignores the result.
	 */
	private boolean checkRequiredData() {
		List items = AppDataCache.getItems();

		AppLog.logDebug(logTag, "check req data : " + AppDataCache.getPaymentTypes().size() + " " + items.size());
		if (AppDataCache.getPaymentTypes().size() == 0 || items.size() == 0) {
			StringBuffer msg = new StringBuffer();
			if (AppDataCache.getPaymentTypes().size() == 0) {
				msg.append(getString(R.string.stylist));
			}
			if (items.size() == 0) {
				// The separator is added only when both parts are missing, giving "stylist,
				// service menu" (in the localized strings) inside
				// R.string.msg_mandate_register_common.
				if (msg.length() != 0){
					msg.append(", ");
				}
				msg.append(getString(R.string.service_menu));
			}
			new HeaderAlertDialogBuilder(this).setTitle(R.string.error)
					.setMessage(getString(R.string.msg_mandate_register_common, msg))
					.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The launching intent is reused and retargeted, so its extras such as
							// fromCheckoutFlg travel on to the admin screen; finish then removes
							// this screen from the back stack.
							Intent intent = getIntent();
							intent.setClass(ScheduleActivity.this, AdminPreferenceActivity.class);
							startActivity(intent);
							finish();
							AppLog.logDebug(logTag, "finish activity");
						}
					}).create().show();
			AppLog.logDebug(logTag, "finish activity");
			return false;
		}
		return true;
	}

	/**
	 * Stacks a transparent FrameLayout over the grid inside gridContainer so BookingCell views can
	 * be positioned in grid coordinates. The grid is added first, so the layer, added later, draws
	 * above it; its height is copied from the grid's layout params.
	 */
	private void addBookingLayer() {
		if (scheduleGrid == null) {
			AppLog.logDebug(logTag, "grid null, recreating,,,");
			scheduleGrid = new ScheduleGridView(this);
			gridContainer.addView(scheduleGrid);
		}
		// to use scheduleGrid width as default for FrameLayout
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				scheduleGrid.getLayoutParams().height);
		// Each call adds one more layer; displaySchedule calls this only when bookingLayer is
		// null, so normally a single layer exists.
		bookingLayer = new FrameLayout(this);
		bookingLayer.setLayoutParams(params);
		gridContainer.addView(bookingLayer);
	}

	// call this when stylist, date is changed
	private void refreshSchedule() {
		// Passing true makes updateDisplay close the phone sliding menu after the redraw.
		updateDisplay(true);
	}

	// update display
	private void updateDisplay(boolean isClose) {

		// Title update
		if (!BaseApplication.isTablet) {
			// Phone-only title. Spinner position 0 with more than one stylist is the all-stylists
			// view, so the title is the date with weekday; otherwise timeline mode shows the
			// stylist name, a single-stylist setup shows the short date, and to-do mode shows
			// "name : date".
			if (stylistSpinner.getSelectedItemPosition() == 0 && stylists.size() != 1) {
				setTitle(DateUtils.formatDateTime(this, selectedDate.getTimeInMillis(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
								| DateUtils.FORMAT_ABBREV_ALL));
			} else {
				final KennelSchedule selectedStylist = stylistSpinner.getSelectedItem();
				if (isTimelineMode() && stylists.size() != 1) {
					setTitle(selectedStylist.getName());
				} else {
					if(stylists.size() == 1) {
						setTitle(FormatUtil.formatDateShort(selectedDate.getTime()));
					} else {
						setTitle(String.format("%s : %s", selectedStylist.getName(), FormatUtil.formatDateShort(selectedDate.getTime())));
					}
				}
			}
		}

		// Do pre animation work
		final View tableToChange = isTimelineMode() ? timelineLayout : toDoLayout;

		// Runs the exit animation on whichever panel is current before its content is rebuilt; the
		// matching entry animation follows the redraw below.
		switch (slideDirection) {
		case 0:
			break;
		case 1:
			tableToChange.startAnimation(AnimationFactory.slideOutToLeft());
			break;
		case 2:
			tableToChange.startAnimation(AnimationFactory.slideOutToRight());
			break;
		default:
			break;
		}
		// The panel stays GONE while displaySchedule or displayTodoList rebuilds it, and is made
		// VISIBLE again after the entry animation starts.
		if (slideDirection != 0) {
			tableToChange.setVisibility(View.GONE);
		}

		// update display
		if (isTimelineMode()) {
			displaySchedule();
		} else {
			displayTodoList();
		}

		// Direction 1 (forward) brings the new content in from the right, direction 2 (back) from
		// the left, matching the exit animations above.
		switch (slideDirection) {
		case 0:
			break;
		case 1:
			AppLog.logDebug(logTag, "in animation called r to l");
			tableToChange.startAnimation(AnimationFactory.slideInFromRight());
			break;
		case 2:
			tableToChange.startAnimation(AnimationFactory.slideInFromLeft());
			break;
		default:
			break;
		}

		if (slideDirection != 0) {
			tableToChange.setVisibility(View.VISIBLE);
		}

		// reset animation flag
		slideDirection = 0;

		// close MenuPanel
		if (slidingMenu != null && slidingMenu.isMenuShowing()) {
			// Zoom changes call updateDisplay(false), so moving the height slider inside the
			// sliding menu does not close it.
			if(isClose) {
				slidingMenu.toggle();
			}
		}
	}

	/**
	 * Clears the booking layer, sizes the grid, builds two parallel lists holding one stylist and
	 * one date per column, passes them to the grid, then adds a BookingCell for every booking in
	 * every column. A null bookingLayer is recreated through addBookingLayer.
	 */
	private void displaySchedule() {
		AppLog.logDebug(logTag, "call Display schedule ");

		// remove all bookings
		if (bookingLayer != null) {
			// Also drops any unsaved temporary cell added by the create button.
			bookingLayer.removeAllViews();
		} else {
			addBookingLayer();
		}

		// Both arrows start hidden; the paging branch below re-shows whichever applies. Hiding
		// both also hides moveStylistLayout and sets the phone page buttons to GONE.
		setArrowVisibility(true, View.INVISIBLE);
		setArrowVisibility(false, View.INVISIBLE);

		// number of columns
		int scheduleCount = cellCountSeekBar.getProgress() + 1;
		// Seek progress counts from 0, so progress p gives p + 1 columns.
		if (scheduleGrid.getScheduleCount() != scheduleCount) {
			AppLog.logDebugFormatted(logTag, "schedule count changing : from %d to %d",
					scheduleGrid.getScheduleCount(), scheduleCount);
			scheduleGrid.setScheduleCount(scheduleCount);
		}

		// prepare data for display
		List<KennelSchedule> stylistArray = new ArrayList<KennelSchedule>();
		List<Date> dateArray = new ArrayList<Date>();

		// all stylists : columns are stylists on one day
		if (stylists.size() != 1 && stylistSpinner.getSelectedItemPosition() == 0) {
			// flag to change pattern into OneDay mode, where columns are
			// stylist.
			scheduleGrid.setOneDayMode(true);

			// Paging through stylists when there are more than fit. z is the index of the page's
			// first stylist. Example: 7 stylists, 3 columns, page 2 gives z = 6 and one column
			// (index 6); page 3 gives z = 9, past index 6, so the page resets to 0. A negative
			// page from the back arrow resets the same way.
			int pageNumForExcessStylist = Preferences.getScheduleLastPageNumForExcessStylist();
			AppLog.logDebugFormatted(logTag, "pageNumForExcessStylist : %d scheduleCount : %d",
					pageNumForExcessStylist, scheduleCount);
			int z = pageNumForExcessStylist * scheduleCount;
			if (z > stylists.size() - 1 || z < 0) {
				// reset page num.
				Preferences.setScheduleLastPageNumForExcessStylist(0);

				pageNumForExcessStylist = 0;
				z = 0;
			}

			AppLog.logDebugFormatted(logTag, "loop max : %d, %d, %d, %d",
					Math.min(z + scheduleCount, stylists.size()), z, scheduleCount,
					stylists.size());
			// The min() bound makes the last page shorter instead of running past the list end.
			for (int i = z; i < Math.min(z + scheduleCount, stylists.size()); i++) {
				stylistArray.add(stylists.get(i));
				dateArray.add(selectedDate.getTime());
			}

			// change arrow visibility.
			if (z + scheduleCount < stylists.size()) {
				setArrowVisibility(true, View.VISIBLE);
			}
			if (pageNumForExcessStylist != 0) {
				setArrowVisibility(false, View.VISIBLE);
			}
		} else {
			// one stylist : columns are consecutive days
			scheduleGrid.setOneDayMode(false);

			// Single-stylist mode. With exactly one stylist, that one is used whatever the spinner
			// shows. Each column date is a clone of selectedDate moved i days ahead, so
			// selectedDate itself is unchanged; 3 columns starting on a Monday show Monday,
			// Tuesday and Wednesday.
			final KennelSchedule stylist;
			if (stylists.size() == 1) {
				stylist = stylists.get(0);
			} else {
				stylist = stylistSpinner.getSelectedItem();
			}
			for (int i = 0; i < scheduleCount; i++) {
				stylistArray.add(stylist);
				Calendar tempCal = (Calendar) selectedDate.clone();
				tempCal.add(Calendar.DAY_OF_YEAR, i);
				dateArray.add(tempCal.getTime());

			}
		}

		AppLog.logDebugFormatted(logTag,
				"stylistArray.count %d dateArray.count %d cellHeight : %d",
				stylistArray.size(), dateArray.size(), cellHeightSeekBar.getProgress());

		scheduleGrid.setStylistsAndDates(stylistArray, dateArray);

		// cell height
		int heightLevel = ((cellHeightSeekBar.getProgress() + 10) / 10);
		// Zoom steps come from the seek bar in tens: progress 0 gives level 1, 10 gives level 2,
		// 20 gives level 3. The height is minCellHeight times 1, 1.5 or 2 respectively.
		// minCellHeight stays 0 until the scroll view's global-layout listener computes it.
		scheduleGrid.setCellHeight((int) (minCellHeight * (1 + ((double) (heightLevel - 1) * 0.5))));
		// Labels are added after stylists, dates and cell height are set, since they are drawn
		// from those values.
		scheduleGrid.addTopLabels();
		scheduleGrid.invalidate();

		// display each booking
		for (int i = 0; i < stylistArray.size(); i++) {
			KennelSchedule stylist = stylistArray.get(i);
			// Calendar events are appended to this list below, so the list returned by
			// getBookingsOnDate must accept additions.
			final List<Booking> bookings = BookingDao.getBookingsOnDate(dateArray.get(i), stylist);

			// google calendar. skip in kennel mode
			if (googleCalendarCheck.isEnabled() && googleCalendarCheck.isChecked() && !stylist.isKennel()) {
				// A GoogleCalendarSync is created for each qualifying column, and its events are
				// matched to the column by stylist name.
				AppLog.logDebugFormatted(logTag, "check google calendar event : %s", stylist.getName());
				GoogleCalendarSync gcal = new GoogleCalendarSync(this);
				// Events carry the column's stylist, so their cells land in this column.
				for (Booking event : gcal.getBookingsForDate(dateArray.get(i), stylistArray.get(i).getName())) {
					event.setStylist(stylist);
					bookings.add(event);
				}
			}
			for (final Booking booking : bookings) {
				AppLog.logDebugFormatted(logTag, "kennel booking# : %s %s", FormatUtil.formatDateTime(booking.getStartDateTime()), FormatUtil.formatDateTime(booking.getEndDateTime()));

				// Bookings with no assigned stylist span days; they get a second, check-out cell
				// on the column whose date matches their end date.
				final boolean hasCheckOutCell = (booking.isStylistUnassigned()) && (SystemTimeUtil.isSameDay(dateArray.get(i), booking.getEndDateTime()));

				// Assigned bookings are drawn on every column they are returned for; unassigned
				// ones are drawn only on their start day. A stay from Monday to Wednesday shows a
				// check-in cell on Monday, a check-out cell on Wednesday and nothing on Tuesday; a
				// same-day stay gets both cells.
				if (!booking.isStylistUnassigned() || (booking.isStylistUnassigned()) && (SystemTimeUtil.isSameDay(dateArray.get(i), booking.getStartDateTime()))) {
					BookingCell cell = new BookingCell(this, booking, scheduleGrid);
					bookingLayer.addView(cell);
					cell.placeOnGrid();
				}

				if (hasCheckOutCell) {
					// The check-out cell takes the Booking returned by getBookingById instead of
					// the loop's instance and uses the four-argument BookingCell constructor;
					// moveBooking branches on isCheckOut() to decide whether a drag changes the
					// end or the start.
					final Booking checkoutBooking = BookingDao.getBookingById(booking.getId());
					BookingCell cell2 = new BookingCell(this, checkoutBooking, scheduleGrid, true);
					bookingLayer.addView(cell2);
					cell2.placeOnGrid();
				}
			}
		}
	}

	/**
	 * Picks the stylist filter (null means all stylists), loads three lists for selectedDate and
	 * shows them in an expandable list with every group expanded. A new adapter and a new click
	 * listener are installed on each call.
	 */
	private void displayTodoList() {
		AppLog.logDebug(logTag, "display todo list");

		KennelSchedule stylist;
		if (stylists.size() == 1) {
			stylist = stylists.get(0);
		} else {
			if (stylistSpinner.getSelectedItemPosition() == 0) {
				stylist = null;
			} else {
				stylist = stylistSpinner.getSelectedItem();
			}
		}

		// Kennel entries skip the service query, leaving this list empty. Check-in and check-out
		// bookings are fetched without any stylist filter.
		List<Booking> serviceBookings = new ArrayList<>();
		if (stylist == null || !stylist.isKennel()) {
			serviceBookings = BookingDao.getBookingsByType(selectedDate.getTime(), stylist, BookingDao.BookingType.BookingTypeService);
		}
		List<Booking> generalAppointmentList = BookingDao.getBookingsByType(selectedDate.getTime(), stylist, BookingDao.BookingType.BookingTypeGeneralAppointment);
		List<Booking> checkInOutBookings = BookingDao.getBookingsWithoutStylist(selectedDate.getTime());

		final ToDoListAdapter adapter = new ToDoListAdapter(this, selectedDate.getTime(), serviceBookings,
				generalAppointmentList, checkInOutBookings);
		toDoList.setAdapter(adapter);

		// expand all group
		for(int i=0; i < adapter.getGroupCount(); i++){
			toDoList.expandGroup(i);
		}

		// A child tap resolves the booking from the same adapter instance captured here and opens
		// it; returning false lets the list continue its default handling.
		toDoList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(android.widget.ExpandableListView parent, android.view.View v, int groupPosition,
										int childPosition, long id) {
				Booking booking = adapter.getChild(groupPosition, childPosition);
				openBooking(booking);
				return false;
			}
		});
	}

	/**
	 * Undoes both views added by showInstructions.
	 */
	private void removeOverlay(){
		gridContainer.removeView(overlayLayout);
		gridContainer.removeView(instructionView);
	}

	/**
	 * The action-bar toggle group is the only mode switch; any checked id other than timeline
	 * means to-do mode.
	 */
	private boolean isTimelineMode() {
		return viewToggleGroup.getCheckedButtonId() == R.id.timeline;
	}

	// open booking. if fromCheckout flg, only registered booking is returned.
	private void openBooking(final Booking booking) {
		// Three routes: a calendar event opens in the calendar app; in checkout mode a saved
		// booking is validated and returned to the caller; anything else opens
		// AppointmentActivity. Request code 99 makes onActivityResult redraw on return.
		AppLog.logDebugFormatted(logTag, "Navigate to editing startTime:%s",
				FormatUtil.formatDateTime(booking.getStartDateTime()));

		final Intent intent = new Intent();
		intent.putExtra("booking", booking);

		// for google calendar event
		if (booking.isGoogleCalendarEvent()) {
			// The event URI is queried for its start and end so the calendar app receives begin
			// and end extras; with no matching row the view intent is sent without them.
			Uri uri = ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/events"),
					booking.getGoogleCalendarEventId());
			Intent accessIntent = new Intent(Intent.ACTION_VIEW, uri);
			Cursor cursor = getContentResolver().query(uri,
					new String[] { CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND }, null,
					null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				long begin = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
				long end = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND));

				accessIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
				accessIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
			}
			startActivityForResult(accessIntent, 99);
			cursor.close();
		} else if (fromCheckout && booking.getId() != null) {
			// Checkout selection rejects a booking that already has a fee, one with no customer,
			// and one with no stylist. The last case shows an error whose OK opens
			// AppointmentActivity so a stylist can be chosen; otherwise the booking goes back to
			// the caller with RESULT_OK.
			if(booking.getFee() != null) {
				showErrorRes(R.string.msg_payment_already_registered);
				return;
			} else if (booking.getCustomer() == null) {
				showErrorRes(R.string.msg_general_appointment_selected);
				return;
			} else if(booking.getStylistId() == null) {
				showErrorWithListener(getString(R.string.msg_common_select, getString(R.string.stylist)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						intent.setClass(ScheduleActivity.this, AppointmentActivity.class);
						ScheduleActivity.this.startActivity(intent);
					}
				});
				// bookingDialog is the multi-booking list from openDetail; it is dismissed so it
				// does not remain above the next screen.
				if(bookingDialog.isShowing()){
					bookingDialog.dismiss();
				}
				return;
			}
			setResult(RESULT_OK, intent);
			finish();
		}
		else {
			// Online bookings forward the caller's extras (such as onlineBooking and
			// customerEntity, read in initLayout) to AppointmentActivity along with the booking.
			if(booking.isOnlineBooking() && getIntent().getExtras() != null) {
				intent.putExtras(getIntent().getExtras());
			}
			intent.setClass(ScheduleActivity.this, AppointmentActivity.class);
			this.startActivityForResult(intent, 99);
			if(bookingDialog.isShowing()){
				bookingDialog.dismiss();
			}
		}
	}

	// show arrow for moving other stylist. N : next, S : Back
	private void setArrowVisibility(final boolean flg, final int state) {
		// flg true addresses the forward arrows, false the back arrows; the phone page buttons
		// mirror the menu arrows.
		if (flg) {
			stylistNextButton.setVisibility(state);

			if (!BaseApplication.isTablet) {
				pageForwardButton.setVisibility(state);
			}
		} else {
			stylistBackButton.setVisibility(state);
			if (!BaseApplication.isTablet) {
				pageBackButton.setVisibility(state);
			}
		}
		// When any arrow becomes visible the container shows, and phone page buttons still GONE
		// turn INVISIBLE so they keep their space in the layout.
		if (state == View.VISIBLE) {
			moveStylistLayout.setVisibility(View.VISIBLE);

			if (!BaseApplication.isTablet && pageForwardButton.getVisibility() == View.GONE) {
				pageForwardButton.setVisibility(View.INVISIBLE);
			}

			if (!BaseApplication.isTablet && pageBackButton.getVisibility() == View.GONE) {
				pageBackButton.setVisibility(View.INVISIBLE);
			}
		} else if (stylistNextButton.getVisibility() == View.INVISIBLE
				&& stylistBackButton.getVisibility() == View.INVISIBLE) {
			// Only when both menu arrows are hidden does the container hide and do the phone page
			// buttons collapse to GONE.
			moveStylistLayout.setVisibility(View.INVISIBLE);

			if (!BaseApplication.isTablet) {
				pageBackButton.setVisibility(View.GONE);
			}

			if (!BaseApplication.isTablet) {
				pageForwardButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the column seek bar's range for the current spinner choice. A specific stylist allows 1
	 * to 7 day columns; all stylists allows one column per stylist. Example with 4 stylists: max
	 * is 3; a saved value of 5, or -1 for none saved, is out of range, so progress goes to 3 (four
	 * columns). The two modes keep separate saved values.
	 */
	private void configureColumns() {
		// auto column number setting
		AppLog.logDebug(logTag, "setting column number...");
		if (stylistSpinner.isValidSelection()) {
			// days col
			cellCountSeekBar.setMax(6);
			cellCountSeekBar.setProgress(Preferences.getScheduleLastDayColumnNumberProgress());
		} else {
			AppLog.logDebugFormatted(logTag, "ALL_STYLIST %d", stylists.size());
			cellCountSeekBar.setMax(stylists.size() - 1);

			// in case: switching from intra stylist mode(Max=6) to stylist mode(Max=stylist-1)
			final int lastProgress = Preferences.getScheduleLastStylistColumnNumberProgress();
			final boolean isValid = (lastProgress != -1) && (lastProgress <= cellCountSeekBar.getMax());
			cellCountSeekBar.setProgress(isValid ? lastProgress : stylists.size() - 1); // max
			AppLog.logDebugFormatted(logTag, "lastProgress %d valid:%b setProgress %d",
					lastProgress, isValid, cellCountSeekBar.getProgress());
		}
	}

	/**
	 * Reads launch flags before layout. fromCheckout changes how openBooking behaves, and
	 * fromCustomer or fromOnlineBooking make initLayout jump to a given booking at the end of
	 * setup.
	 */
	@Override
	protected void preCreateSetup() {
		final Intent intent = getIntent();
		fromCheckout = intent.getBooleanExtra("fromCheckoutFlg", false);
		fromOnlineBooking = intent.getBooleanExtra("fromOnlineBooking", false);
		fromCustomer = intent.getBooleanExtra("fromCustomerFlg", false);
		AppLog.logDebugFormatted(logTag, "from checkout %b online_booking %b",
				fromCheckout, fromOnlineBooking);
		setTitle(R.string.schedule);
	}

	/**
	 * When true, dispatchTouchEvent skips the swipe detector and hands events straight to the
	 * superclass.
	 */
	boolean touchDisabled = false;

	public ScheduleActivity() {
		super();
	}

	@SuppressWarnings({ "deprecation"})
	@Override
	protected void initLayout() {

		// This flavor returns before any view is set up, so the view fields stay null.
		if (AppFlavor.isTapPos()) {
			return;
		}

		AppLog.logDebug(logTag, "schedule onCreate");
		setContentView(R.layout.schedule_v2);

		// Missing data leaves the error dialog in charge; none of the listeners below are
		// attached.
		if (!checkRequiredData()) {
			return;
		}

		if (fromCheckout) {
			Toast.makeText(this, R.string.msg_select_booking_to_pay, Toast.LENGTH_LONG).show();
		}

		// set action bar items
		final ActionBar ab = getSupportActionBar();
		final LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflator.inflate(R.layout.schedule_type_segment, null);
		final ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		// 5dp top and bottom margins, converted to pixels with the device density.
		layout.topMargin = (int) (5 * BaseApplication.density);
		layout.bottomMargin = (int) (5 * BaseApplication.density);
		ab.setCustomView(v, layout);
		ab.setDisplayShowCustomEnabled(true);

		viewToggleGroup = (MaterialButtonToggleGroup) v.findViewById(R.id.sort_type_segment);
		// Timeline is checked before the listener is added, so this initial check does not trigger
		// a redraw; the to-do panel is hidden to match.
		viewToggleGroup.check(R.id.timeline);
		AppLog.logDebugFormatted(logTag, "class : %s", this.getClass());

		timelineLayout = (LinearLayout) findViewById(R.id.timeline_layout);
		toDoLayout = (LinearLayout) findViewById(R.id.to_do_layout);
		toDoLayout.setVisibility(View.GONE);
		// The listener works from the group's current checked id rather than its arguments, then
		// runs the swap animations, shows or hides the timeline-only controls and redraws.
		viewToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
			@Override
			public void onButtonChecked(final MaterialButtonToggleGroup group, final int checkedId, final boolean isChecked) {
				if (isTimelineMode()) {
					toDoLayout.startAnimation(AnimationFactory.toDoOut());
					timelineLayout.startAnimation(AnimationFactory.timelineIn());
				} else {
					timelineLayout.startAnimation(AnimationFactory.timelineOut());
					toDoLayout.startAnimation(AnimationFactory.toDoIn());
					// Stylist paging applies only to the timeline, so the phone page buttons are
					// removed in to-do mode.
					if(!BaseApplication.isTablet) {
						pageBackButton.setVisibility(View.GONE);
					}
					if(!BaseApplication.isTablet) {
						pageForwardButton.setVisibility(View.GONE);
					}
				}
				findViewById(R.id.timeline_control_item_layout).setVisibility(
						isTimelineMode() ? View.VISIBLE : View.GONE);
				timelineLayout.setVisibility(isTimelineMode() ? View.VISIBLE : View.GONE);
				toDoLayout.setVisibility(isTimelineMode() ? View.GONE : View.VISIBLE);
				refreshSchedule();
			}
		});

		// control部分
		controlView = findViewById(R.id.schedule_control);

		// slide menu for non-tablet only
		if (!BaseApplication.isTablet) {
			// Phones get the control panel as a left sliding menu. controlView is reassigned to
			// the menu's view, so every lookup through controlView below finds widgets inside the
			// menu; toggle() flips the menu's initial open state.
			slidingMenu = new SlidingMenu(this);
			slidingMenu.setMode(SlidingMenu.LEFT);
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
			slidingMenu.setShadowDrawable(R.drawable.shadow);
			slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width_schedule);
			slidingMenu.setFadeDegree(0.35f);
			slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			slidingMenu.setMenu(R.layout.schedule_control_v2);
			slidingMenu.setSelectorEnabled(true);
			controlView = slidingMenu.getMenu();
			controlView.setPadding((int) (10 * BaseApplication.density), 0, (int) (10 * BaseApplication.density), 0);
			slidingMenu.toggle();

			// page back/forward
			pageBackButton = (ImageButton) findViewById(R.id.button_page_back);
			pageBackButton
					.setImageDrawable(new IconDrawable("fa-caret-square-o-left", 24,
							getResources().getColor(R.color.cyan_700), this));
			pageBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					stylistBackButton.performClick();
				}
			});
			pageForwardButton = (ImageButton) findViewById(R.id.button_page_forward);
			pageForwardButton.setImageDrawable(new IconDrawable("fa-caret-square-o-right",
					24, getResources().getColor(R.color.cyan_700), this));
			pageForwardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					stylistNextButton.performClick();
				}
			});

			// day back/forward
			final ImageButton backButton = (ImageButton) findViewById(R.id.button_day_back);
			backButton.setImageDrawable(new IconDrawable("fa-chevron-left", 20, getResources().getColor(
					R.color.cyan_700), this));
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					shiftDay(false);
				}
			});
			final ImageButton forwardButton = (ImageButton) findViewById(R.id.button_day_forward);
			forwardButton.setImageDrawable(new IconDrawable("fa-chevron-right", 20, getResources()
					.getColor(R.color.cyan_700), this));
			forwardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					shiftDay(true);
				}
			});

			// booking
			findViewById(R.id.button_create_new_booking2).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The second create button delegates to the main one in the control panel.
					createBookingButton.performClick();
				}
			});
		}

		// These controls are found through controlView, which is either the inline panel or the
		// phone menu, while the cell display toggle is found on the activity layout.
		cellCountSeekBar = (SeekBar) controlView.findViewById(R.id.schedule_num_seekbar);
		googleCalendarCheck = (CheckBox) controlView.findViewById(R.id.show_google_calendar);
		moveStylistLayout = (LinearLayout) controlView.findViewById(R.id.move_stylist_layout);
		cellHeightSeekBar = (SeekBar) controlView.findViewById(R.id.cell_height_seekbar);
		final MaterialButtonToggleGroup radioCellDisplay = (MaterialButtonToggleGroup) findViewById(
				R.id.radio_cell_display_mode);

		calendarView = (MaterialCalendarView) controlView.findViewById(R.id.calendar);
		calendarView.state().edit().setFirstDayOfWeek(Preferences.getCalendarStartDayOfWeek()).commit();
		// On API 18 and above the title uses the locale's best year-and-month pattern; older
		// versions show only the month name.
		calendarView.setTitleFormatter(new TitleFormatter() {
			@Override
			public CharSequence format(CalendarDay day) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					return DateFormat.format(
							DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMMM"), day.getDate());
				}
				return new SimpleDateFormat("MMMMM", Locale.getDefault()).format(day.getDate());
			}
		});
		if (BaseApplication.isTablet) {
			// Example: screenWidth 1600 and density 2 give quarterWidth 400; (400 - 50) / 8 =
			// 43.75 is under the 64px cap, so the tile is (400 - 40) / 8 = 45px.
			float quarterWidth = BaseApplication.screenWidth / 4;
			float density = BaseApplication.density;
			// Tablet tiles are one eighth of a quarter of BaseApplication.screenWidth, less a
			// margin, capped at 32dp.
			calendarView.setTileSize((quarterWidth - 25 * density) / 8 > density * 32 ? (int) (density * 32)
					: (int) (BaseApplication.screenWidth / 4 - BaseApplication.density * 20) / 8);
		} else {
			// Phone tiles are an eighth of the menu width less 20dp and the shadow width. Example:
			// 600px menu, density 2, 10px shadow gives (600 - 40 - 10) / 8 = 68.75, truncated to
			// 68px.
			calendarView.setTileSize((int) ((getResources().getDimensionPixelSize(R.dimen.slidingmenu_width_schedule)
					- BaseApplication.density * 20 - getResources().getDimensionPixelSize(
							R.dimen.shadow_width)) / 8.0f));
		}
		AppLog.logDebugFormatted(logTag, "#3 calendar tileSize : %dpx %ddp", calendarView.getTileSize(),
				(int) (calendarView.getTileSize() / BaseApplication.density));
		final Button todayButton = (Button) controlView.findViewById(R.id.button_today);
		todayButton.setText(getString(R.string.today_display, FormatUtil.formatDate(new Date())));
		todayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets to the current moment and moves both the selected and the displayed month
				// of the calendar before redrawing.
				selectedDate = Calendar.getInstance();
				calendarView.setSelectedDate(selectedDate);
				calendarView.setCurrentDate(selectedDate);
				refreshSchedule();
			}
		});

		stylistSpinner = (StylistSpinner) controlView.findViewById(R.id.stylist_select_spinner);
		// Starts at the current date and time; the listeners above only act after user
		// interaction, so this is set before any of them run.
		selectedDate = new GregorianCalendar();

		// event handler for calendar date change
		calendarView.setOnDateChangedListener(new OnDateSelectedListener() {

			@Override
			public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
				// The picked date replaces selectedDate's time, and milliseconds are cleared.
				selectedDate.setTime(date.getDate());
				selectedDate.set(Calendar.MILLISECOND, 0);
				AppLog.logDebug(logTag, "Date set, calling dislpaySchedule()... ");
				refreshSchedule();
			}
		});
		calendarView.setSelectedDate(selectedDate);
		calendarView.setCurrentDate(selectedDate);

		stylistSpinner.showAllStylistOption();

		// stylist spinner data
		stylistSpinner.reloadSpecialEntries();
		StylistSpinner.addSpecialEntries(this, stylists);

		// get last selected index of stylist
		int lastSelectedStylistId = Preferences.getScheduleLastSelectedStylistId();
		if (lastSelectedStylistId != 0) {
			AppLog.logDebugFormatted(logTag, "last selected stylist id : %d", lastSelectedStylistId);
			final KennelSchedule dummyStylist = new KennelSchedule();
			dummyStylist.setId(lastSelectedStylistId);
			stylistSpinner.selectStylist(dummyStylist);

			AppLog.logDebugFormatted(logTag,
					"setting last selected stylist to spinner : position %d stylist id %d",
					stylistSpinner.getSelectedItemPosition(), stylistSpinner.getSelectedItem().getId());
		}

		// todo list
		toDoList = (ExpandableListView) findViewById(R.id.to_do_list);

		// Scroll view to minimize maxHour - minHour
		scrollView = (ScrollView) findViewById(R.id.baseScrollView);
		// Runs once the scroll view has a measured height. The hour span is earliest close minus
		// latest open, and the base cell height fits four cells per hour into the view less 30dp.
		// Example: height 1030px, density 2, an 8-hour span gives (1030 - 60) / 32 ≈ 30.3px.
		// Restoring the zoom progress then lets the height listener redraw.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				final ViewTreeObserver obs = scrollView.getViewTreeObserver();

				float hours = SystemTimeUtil.getDecimalHour(Preferences.getEarliestCloseTime())
						- SystemTimeUtil.getDecimalHour(Preferences.getLatestOpenTime());
				minCellHeight = (scrollView.getHeight() - (30 * BaseApplication.density)) / (4 * hours);
				final int progress = Preferences.getScheduleVerticalZoomProgress();
				cellHeightSeekBar.setProgress(progress);
				AppLog.logDebugFormatted(logTag,
						"setting minCellHeight %f from hours : %f", minCellHeight, hours);

				// The listener removes itself so this calculation happens once.
				obs.removeGlobalOnLayoutListener(this);

				if (android.os.Build.VERSION.SDK_INT < 16) {
					obs.removeGlobalOnLayoutListener(this);
				} else {
					obs.removeOnGlobalLayoutListener(this);
				}

			}
		});

		gridContainer = (FrameLayout) findViewById(R.id.scheduleRoot);

		// The grid goes into gridContainer first so that addBookingLayer places the booking layer
		// above it.
		scheduleGrid = new ScheduleGridView(this);
		AppLog.logDebugFormatted(logTag, "grid size w %d h %d", scheduleGrid.getWidth(),
				scheduleGrid.getHeight());

		gridContainer.addView(scheduleGrid);

		addBookingLayer();

		createBookingButton = (Button) controlView.findViewById(R.id.button_create_new_booking);
		createBookingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (slidingMenu != null && slidingMenu.isMenuShowing()) {
					slidingMenu.toggle();
				}

				// Timeline mode drops any earlier unsaved cell (null id) and places a new
				// draggable cell centred in the visible part of the scroll view.
				if (isTimelineMode()) {
					// remove existing temp cell
					for (int i = 0; i < bookingLayer.getChildCount(); i++) {
						final View view = bookingLayer.getChildAt(i);
						if (view instanceof BookingCell) {
							if (((BookingCell) view).getBookingFromPosition().getId() == null) {
								bookingLayer.removeView(view);
							}
						}
					}

					final Booking booking = new Booking();

					FrameLayout.LayoutParams params;
					final BookingCell cell = new BookingCell(ScheduleActivity.this, booking, scheduleGrid);
					// The default length is multiplied by 60 / 15, converting hours into 15-minute
					// cells; a length of 1 with 30px cells gives 120px.
					int height = (int) (scheduleGrid.getCellHeight() * Preferences.getDefaultBookingLength()
							* 60.0f / 15.0f);
					params = new FrameLayout.LayoutParams(
							scheduleGrid.getCellWidth(), height);
					params.leftMargin = (scrollView.getWidth() - scheduleGrid.getCellWidth()) / 2;
					// Adding scrollY places the cell in the middle of what is currently on screen,
					// not at the top of the grid.
					params.topMargin = (scrollView.getHeight() - scheduleGrid.getCellHeight()) / 2
							+ scrollView.getScrollY();
					cell.setLayoutParams(params);
					bookingLayer.addView(cell);


				} else {
					final Booking booking = new Booking();
					final KennelSchedule stylist;
					// The first stylist is used when only one exists and kennel mode is off, or
					// when all stylists are selected.
					if ((stylists.size() == 1 && !Preferences.isUseKennelFlg())
							|| stylistSpinner.getSelectedItemPosition() == 0) {
						stylist = stylists.get(0);
					} else {
						stylist = stylistSpinner.getSelectedItem();
					}
					booking.setStylist(stylist);
					booking.setStylistId(stylist.getId());
					// The booking starts from selectedDate including its time of day, which is
					// then compared with the stylist's hours for that weekday.
					final Calendar now = Calendar.getInstance();
					now.setTime(selectedDate.getTime());
					final Calendar temp = Calendar.getInstance();

					Date start = stylist.getStartTime(now.get(Calendar.DAY_OF_WEEK));
					// Three cases, all giving one-hour bookings. Before opening, e.g. 7:30 with a
					// 9:00 open, gives 9:00–10:00. After closing, e.g. 18:10 with a 17:00 close,
					// gives 16:00–17:00. Otherwise the time rounds up to the next quarter hour:
					// 10:07 gives 10:15–11:15, and 10:00 also moves to 10:15, because the
					// remainder 0 adds a full 15 minutes.
					Date end = stylist.getEndTime(now.get(Calendar.DAY_OF_WEEK));
					// create booking
					if (SystemTimeUtil.isTimeAfter(start, now.getTime())) {
						// now is before start : start from shop open
						temp.setTime(start);
						now.set(Calendar.HOUR_OF_DAY, temp.get(Calendar.HOUR_OF_DAY));
						now.set(Calendar.MINUTE, temp.get(Calendar.MINUTE));
						booking.setStartDateTime(now.getTime());
						now.add(Calendar.HOUR_OF_DAY, 1);
						booking.setEndDateTime(now.getTime());
					} else if(SystemTimeUtil.isTimeAfter(now.getTime(), end)) {
						// now is after close time : end on the shop close.
						temp.setTime(end);
						now.set(Calendar.HOUR_OF_DAY, temp.get(Calendar.HOUR_OF_DAY));
						now.set(Calendar.MINUTE, temp.get(Calendar.MINUTE));
						booking.setEndDateTime(now.getTime());
						now.add(Calendar.HOUR_OF_DAY, -1);
						booking.setStartDateTime(now.getTime());
					} else {
						// now is between open and close
						now.add(Calendar.MINUTE,
								15 - (now.get(Calendar.MINUTE) % 15));
						booking.setStartDateTime(now.getTime());
						now.add(Calendar.HOUR_OF_DAY, 1);
						booking.setEndDateTime(now.getTime());
					}
					openBooking(booking);
				}
			}
		});

		stylistNextButton = (ImageView) controlView.findViewById(R.id.button_stylist_next);
		stylistNextButton.setImageDrawable(new IconDrawable("fa-caret-square-o-right", 32,
				getResources().getColor(R.color.cyan_500), this));
		stylistNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Only the stored page number changes; displaySchedule resets it to 0 if it is out
				// of range.
				Preferences.setScheduleLastPageNumForExcessStylist(Preferences.getScheduleLastPageNumForExcessStylist() + 1);
				refreshSchedule();
			}
		});
		stylistBackButton = (ImageView) controlView.findViewById(R.id.button_stylist_back);
		stylistBackButton.setImageDrawable(new IconDrawable("fa-caret-square-o-left", 32,
				getResources().getColor(R.color.cyan_500), this));
		stylistBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Going below page 0 stores -1, which displaySchedule treats as out of range and
				// resets to 0.
				Preferences.setScheduleLastPageNumForExcessStylist(Preferences.getScheduleLastPageNumForExcessStylist() - 1);
				refreshSchedule();
			}
		});

		// The column seek bar has a separate listener field that ignores programmatic changes,
		// such as those from configureColumns.
		cellCountSeekBar.setOnSeekBarChangeListener(seekBarListener);

		cellHeightSeekBar.incrementProgressBy(1);
		cellHeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
				AppLog.logDebugFormatted(logTag, "cellHeightSeekBar changed %d %b", progress, fromUser);
				// Only multiples of 10 redraw and save, so intermediate drag values are skipped.
				if (progress % 10 == 0) {
					AppLog.logDebug(logTag, "cellHeightSeekBar changed");
					updateDisplay(false);
					Preferences.setScheduleVerticalZoomProgress(progress);
				}

			}

			// Round to the closest one
			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				// On release the bar snaps by integer division: 14 gives 19 / 10 = 1, so 10; 15
				// gives 2, so 20. The snapped value then reaches the branch above.
				seekBar.setProgress(Math.round((seekBar.getProgress() + 5) / 10)
						* 10);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		});

		// Restored before the listener is attached, so this does not ask for permission again.
		googleCalendarCheck.setChecked(Preferences.isShowGoogleCalendarEventFlg());
		googleCalendarCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking only requests permission; the preference is set true later in
				// refreshAfterPermission. Unchecking redraws without events and clears the
				// preference.
				if (isChecked) {
					CalendarPermissions.requestCalendarPermission(ScheduleActivity.this);
				} else {
					refreshSchedule();

					Preferences.setShowGoogleCalendarEventFlg(false);
				}
			}
		});

		// Radio button for icon/text mode
		if (Preferences.isShowTextOnBookingCellFlg()) {
			radioCellDisplay.check(R.id.radio_cell_mode_text);
		} else {
			radioCellDisplay.check(R.id.radio_cell_mode_icon);
		}
		radioCellDisplay.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
			@Override
			public void onButtonChecked(final MaterialButtonToggleGroup group, final int checkedId, final boolean isChecked) {
				Preferences.setShowTextOnBookingCellFlg(checkedId == R.id.radio_cell_mode_text);
				refreshSchedule();
			}
		});

		gestureDetector = new GestureDetector(this, flingListener);

		// if stylist max is 1 and kennel mode is off, spinner area is meaningless.
		if (stylists.size() == 1 && !Preferences.isUseKennelFlg()) {
			findViewById(R.id.stylist_spinner_layout).setVisibility(View.GONE);

		} else {
			stylistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				boolean initialized = false;

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					configureColumns();

					// The first selection callback only sets up columns and marks the listener
					// ready, so startup neither redraws nor overwrites the saved stylist id.
					if (this.initialized) { // don't display schedule when
											// activity&fragment
						// setup.
						AppLog.logDebug(logTag, "Stylist Selected");
						refreshSchedule();

						// store the selected stylist ID
						Preferences.setScheduleLastSelectedStylistId(stylistSpinner.getSelectedItem()
								.getId() == null ? 0 : stylistSpinner.getSelectedItem()
								.getId());
					}
					this.initialized = true;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					AppLog.logDebug(logTag, "nothing selected");
				}
			});
			AppLog.logDebug(logTag, "stylist : selected position " + stylistSpinner.getSelectedItemPosition());
		}
		// Sets the column range for the initial selection, including the one restored above.
		configureColumns();

		// prepare dialog for list of booking
		final LayoutInflater linf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list dialog is built once here and reused by openDetail, which only swaps its
		// adapter.
		final View inflatedView = linf.inflate(R.layout.booking_list, null);
		overrideFonts(inflatedView);

		AlertDialog.Builder builder = new HeaderAlertDialogBuilder(this);
		builder.setView(inflatedView);
		bookingDialog = builder.create();
		bookingListView = (ListView) inflatedView.findViewById(R.id.BookingListView);

		// instruction initialization
		instructionView = linf.inflate(R.layout.schedule_instruction, null);
		overlayLayout = new LinearLayout(this);
		// First-run instructions; showInstructions adds them only in timeline mode.
		if (!Preferences.isScheduleInstructionShowedFlg()) {
			showInstructions();
		}

		// Scroll to current time.
		Calendar now = new GregorianCalendar();
		// The grid has four cells per hour, and the view scrolls to one hour before the current
		// hour. Example: start hour 8, now 13:xx, cell height 30px gives 5 × 120 - 120 = 480px.
		// The scroll is posted so it runs after layout, and it is skipped after the grid's end
		// hour plus 2.
		float nowHour = now.get(Calendar.HOUR_OF_DAY);
		if (nowHour < scheduleGrid.getStartHour() + scheduleGrid.getHours() + 2) {
			// 4 cells in an hour
			final double scroll = ((nowHour - scheduleGrid.getStartHour()) * scheduleGrid.getCellHeight() * 4.0f)
					- scheduleGrid.getCellHeight() * 4;
			AppLog.logDebugFormatted(logTag, "scroll %d ViewHeight %d", (int) scroll, scrollView
					.getLayoutParams().height);
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, (int) scroll);
				}
			});
		}
		// Launches from a customer or an online booking move the date, the spinner and the
		// calendar to the booking's start. A customer launch only navigates; an online booking is
		// first turned into a new Booking and opened for editing.
		if (fromCustomer || fromOnlineBooking) {
			final Booking booking;
			if(fromCustomer) {
				booking = (Booking) getIntent().getSerializableExtra("booking");
			} else {
				final OnlineBooking onlineBooking = (OnlineBooking) getIntent().getSerializableExtra("onlineBooking");
				booking = new Booking();
				booking.setOnlineBooking(true);
				Integer stylistId = null;
				// With -99, a blank KennelSchedule with a null stylist id is used when non-named
				// stylists are shown; otherwise the first stylist is assigned.
				if(onlineBooking.getStylistId() == -99) { // No preference
					if(Preferences.isShowNonNamedStylist()) {
						booking.setStylist(new KennelSchedule());
					} else {
						stylistId = stylists.get(0).getId();
						booking.setStylist(stylists.get(0));
					}
				} else {
					stylistId = onlineBooking.getStylistId();
					KennelSchedule stylist = StylistMgr.findById(onlineBooking.getStylistId());
					// A stylist id that no longer resolves falls back to the first stylist.
					if(stylist == null) { // in case stylist has been deleted.
						stylistId = stylists.get(0).getId();
						booking.setStylist(stylists.get(0));
					} else {
						booking.setStylist(stylist);
					}
				}
				booking.setStylistId(stylistId);
				final Customer customerEntity = (Customer) getIntent().getSerializableExtra("customerEntity");
				booking.setCustomer(customerEntity);
				booking.setCustomerId(customerEntity.getId());
				booking.setStartDateTime(onlineBooking.getBookingDateTime());
				booking.setEndDateTime(onlineBooking.getEndDateTime());
				booking.setServiceMenuList(onlineBooking.getServiceMenuList());
				booking.setMemo(onlineBooking.getMemo());
				openBooking(booking);
			}
			selectedDate.setTime(booking.getStartDateTime());
			stylistSpinner.selectStylist(booking.getStylist());
			calendarView.setSelectedDate(selectedDate);
			calendarView.setCurrentDate(selectedDate);
		}

	}

	@Override
	protected void refresh() {
		// needed in case returned from pref
		checkRequiredData();

		AppLog.logDebug(logTag, "onResume");

		final Handler handler = new Handler();
		refreshTimer = new Timer();
		final TimerTask refreshTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (scheduleGrid != null) {
							scheduleGrid.updateCurrentTimeIndicator();
						}
					}
				});
			}
		};
		refreshTimer.schedule(refreshTask, 0, 5000);
	}

	/**
	 * Base height of one 15-minute cell in pixels; set by the scroll view's layout listener and
	 * scaled by the zoom level in displaySchedule.
	 */
	float minCellHeight = 0;

	/**
	 * Only user drags redraw and save. The value is saved as day-column or stylist-column progress
	 * depending on the spinner, which keeps the two counts from overwriting each other when
	 * configureColumns changes the range.
	 */
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			if (fromUser) {
				AppLog.logDebug(logTag, "seekBar onProgressChange by User");
				refreshSchedule();

				if (stylistSpinner.isValidSelection()) {
					Preferences.setScheduleLastDayColumnNumberProgress(seekBar.getProgress());
				} else {
					Preferences.setScheduleLastStylistColumnNumberProgress(seekBar.getProgress());
				}
			} else {
				// by system. do nothing
				AppLog.logDebug(logTag, "seekBar onProgressChange by System : max " + seekBar.getMax()
						+ " progress " + seekBar.getProgress());
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Swipes change the day. They are ignored while the phone menu is open and, on tablets, when
	 * they start over the control panel plus 20dp. A swipe needs horizontal travel above
	 * scaledPixelBase and speed above 120 px/s; left-to-right goes back unless it starts in the
	 * sliding menu's edge margin, so the menu can still be pulled open.
	 */
	private final GestureDetector.SimpleOnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
			AppLog.logDebugFormatted(logTag, "fling threshold : d %d v %d", BaseApplication.scaledPixelBase,
					120);
			AppLog.logDebugFormatted(logTag, "control null? %b", slidingMenu == null);
			if (slidingMenu != null) {
				AppLog.logDebugFormatted(logTag, "isShowing %b isShown %b width %d", slidingMenu.isMenuShowing(),
						slidingMenu.isShown(), slidingMenu.getWidth());
			}
			if (slidingMenu != null && slidingMenu.isMenuShowing()) {
				AppLog.logDebug(logTag, "menu showing. not moving");
				return super.onFling(e1, e2, velocityX, velocityY);
			}

			// fling on menu view
			AppLog.logDebugFormatted(logTag, "Fling start on %f menuWidth %d ", e1.getX(),
					controlView.getWidth());
			if (e1.getX() < controlView.getWidth() + 20 * BaseApplication.density && BaseApplication.isTablet) {
				AppLog.logDebug(logTag, "fling on menu... not move");
				return super.onFling(e1, e2, velocityX, velocityY);
			}

			// swipe
			AppLog.logDebug(logTag, "onFling");

			if (((e2.getX() - e1.getX()) > BaseApplication.scaledPixelBase) && (Math.abs(velocityX) > 120)) {

				// left -> right
				if (slidingMenu != null
						&& e1.getX() < slidingMenu.getTouchmodeMarginThreshold()) {
					AppLog.logDebug(logTag, "drawing menu from left");
					return super.onFling(e1, e2, velocityX, velocityY);
				}

				shiftDay(false);

			} else if (((e1.getX() - e2.getX()) > BaseApplication.scaledPixelBase) && (Math.abs(velocityX) > 120)) {
				// r to l
				shiftDay(true);
			}

			return super.onFling(e1, e2, velocityX, velocityY);
		}

	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (touchDisabled) {
			// pass to superclass immediately
			return super.dispatchTouchEvent(ev);
		}

		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);

			// pass to superclass regardless of values returned
			// by onTouchEvent method
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Redraws with calendar events and saves the preference as enabled.
	 */
	void refreshAfterPermission() {
		refreshSchedule();

		Preferences.setShowGoogleCalendarEventFlg(true);
	}

	// when moving booking
	void moveBooking(final BookingCell bookingCell) {
		// Asks for confirmation after a cell is dragged. An assigned booking is shown with its new
		// stylist, date and time. For an unassigned booking the stored copy is fetched, and only
		// the dragged edge is copied onto it (end for a check-out cell, start otherwise); an order
		// that ends up not strictly start before end reverts the cell. OK saves, optionally syncs
		// the calendar and may open the confirmation-message screen; Cancel reverts the cell.
		AppLog.logDebug(logTag, "existing booking moved ");

		// Note: Here, Booking instance is not the one on cache since it hasn't
		// saved yet.
		final Booking bookingFromPosition = bookingCell.getBookingFromPosition();

		final HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(this);
		builder.setTitle(getString(R.string.confirmation));
		builder.setCancelable(false);

		final Booking kennelBooking = BookingDao.getBookingById(bookingFromPosition.getId());
		if (!bookingFromPosition.isStylistUnassigned()) {
			builder.setMessage(String.format("%s \n\n%s : %s \n%s : %s \n%s : %s - %s\n ",
					getString(R.string.moving_to), getString(R.string.stylist),
					bookingFromPosition.getStylist().getName(), getString(R.string.date),
					FormatUtil.formatDate(bookingFromPosition.getStartDateTime()),
					getString(R.string.time),
					FormatUtil.formatTime(bookingFromPosition.getStartDateTime()),
					FormatUtil.formatTime(bookingFromPosition.getEndDateTime())));
		} else { // kennel
			AppLog.logDebugFormatted(logTag, "kennel move %b %s %s -> %s %s", bookingCell.isCheckOut(),
					FormatUtil.formatDateTime(kennelBooking.getStartDateTime()),
					FormatUtil.formatDateTime(kennelBooking.getEndDateTime()),
					FormatUtil.formatDateTime(bookingFromPosition.getStartDateTime()),
					FormatUtil.formatDateTime(bookingFromPosition.getEndDateTime()));

			// copy date info to fetched booking and save.
			if (bookingCell.isCheckOut()) {
				kennelBooking.setEndDateTime(bookingFromPosition.getEndDateTime());
			} else {
				kennelBooking.setStartDateTime(bookingFromPosition.getStartDateTime());
			}
			// check start < end.
			if (kennelBooking.getStartDateTime().after(kennelBooking.getEndDateTime())
					|| kennelBooking.getStartDateTime().equals(kennelBooking.getEndDateTime())) {
				builder.setMessage(R.string.msg_start_must_before_end);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						bookingCell.revertBooking();
					}
				});
				builder.show();
				return;
			}
			builder.setMessage(String.format(
					"%s \n\n%s : \n\t\t%s \n\n%s : \n\t\t%s \n ",
					getString(R.string.moving_to),
					getString(R.string.kennel_check_in),
					FormatUtil.formatDateTime(kennelBooking.getStartDateTime()),
					getString(R.string.kennel_check_out),
					FormatUtil.formatDateTime(kennelBooking.getEndDateTime())));
		}

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				// Unassigned bookings save the fetched copy carrying the merged times; assigned
				// ones save the position-derived booking.
				final Booking booking = bookingFromPosition.isStylistUnassigned() ? kennelBooking : bookingFromPosition;
				BookingDao.updateBooking(booking);
				if (Preferences.isSyncGoogleCalendarFlg()) {
					final GoogleCalendarSync gcs = new GoogleCalendarSync(ScheduleActivity.this);
					gcs.updateEvent(booking);
				}
				Toast.makeText(ScheduleActivity.this, R.string.msg_saved, Toast.LENGTH_SHORT).show();

				// message send
				if (Preferences.isSendConfirmationMessage() && !booking.isWalkInCustomer()
						&& booking.getCustomer() != null && !booking.isServiceComplete()
						&& !fromCheckout) {
					final Intent intent = new Intent(ScheduleActivity.this,
							ConfirmationMessageSendActivity.class);
					intent.putExtra("booking", booking);
					intent.putExtra("bookDateList", new long[] { booking.getStartDateTime().getTime() });
					AppLog.logDebug(logTag, "launching confirmation");
					startActivity(intent);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				bookingCell.revertBooking();
			}
		});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.logDebugFormatted(logTag, "activity result req %d res %d", requestCode, resultCode);

		// 99 is the request code openBooking uses for both the calendar app and
		// AppointmentActivity, so returning from either redraws.
		if (requestCode == 99) {
			refreshSchedule();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final boolean isLaunched = super.onCreateOptionsMenu(menu);
		menu.findItem(R.id.menu_help).setVisible(true);
		menu.findItem(R.id.menu_reminder).setVisible(true);
		return isLaunched;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_reminder) {
			Intent intent = new Intent(ScheduleActivity.this, ReminderSendActivity.class);
			// The reminder screen receives the selected date as its "date" extra.
			intent.putExtra("date", selectedDate.getTime());
			ScheduleActivity.this.startActivity(intent);
			return true;
		}
		else if (item.getItemId() == R.id.menu_help) {
			showInstructions();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the timer started in refresh so no indicator updates are posted while paused.
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Permission results are handled by CalendarPermissions after the superclass.
		CalendarPermissions.handlePermissionResult(this, requestCode, grantResults);
	}

	void shiftDay(boolean fwd) {
		// In timeline mode with one stylist, a whole page of day columns is skipped (3 columns
		// from Monday go to Thursday). With all stylists, and in to-do mode, the date moves one
		// day. slideDirection must be set before refreshSchedule so updateDisplay animates in the
		// right direction.
		final int dayShift = fwd ? 1 : -1;
		slideDirection = fwd ? 1 : 2;

		if (isTimelineMode()) { // timeline
			// move x days
			if (stylistSpinner.getSelectedItemPosition() != 0 || stylists.size() <= 1) {
				// one stylist or some stylists(switching on timeline)
				selectedDate.add(Calendar.DATE, dayShift * scheduleGrid.getScheduleCount());
			} else {
				// all stylist : move per day.
				selectedDate.add(Calendar.DATE, dayShift);
			}
		} else { // todo
			selectedDate.add(Calendar.DATE, dayShift);
		}
		calendarView.setSelectedDate(selectedDate);
		calendarView.setCurrentDate(selectedDate);
		refreshSchedule();
		slideDirection = 0;
	}

	void openDetail(final List<Booking> bookings) {
		// A single booking opens directly unless both its id and start are null, which marks a
		// locked cell. Several bookings are listed in the shared dialog, and tapping one opens it.
		AppLog.logDebugFormatted(logTag, "openDetail tapped size %d", bookings.size());

		// list up more than one booking
		AppLog.logDebugFormatted(logTag, "existing booking tapped bookings : %d", bookings.size());
		if (bookings.size() < 2) {
			final Booking booking = bookings.get(0);
			if(booking.getId() == null && booking.getStartDateTime() == null) {
				// locked cell. do nothing.
				return;
			}
			openBooking(booking);

		} else {
			final BookingListAdapter adapter = new BookingListAdapter(this, bookings);
			bookingListView.setAdapter(adapter);
			bookingDialog.show();

			// dialog content width for tablet
			if(BaseApplication.isTablet) {
				// On tablets the list dialog is widened to three quarters of
				// BaseApplication.screenWidth.
				int width = (int) (BaseApplication.screenWidth * 0.75);
				WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
				// The width is applied by copying the shown dialog's current window attributes and
				// changing only the width.
				wmlp.copyFrom(bookingDialog.getWindow().getAttributes());
				wmlp.width = width;
				bookingDialog.getWindow().setAttributes(wmlp);
			}

			bookingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final Booking booking = bookings.get(position);
					openBooking(booking);
				}
			});
		}
	}


	// instruction to show
	public void showInstructions(){
		// Adds a 70%-opaque white overlay over the grid container and the instruction view at the
		// current scroll offset, so both appear on screen. It marks the instructions as shown, and
		// a tap on either view removes both. Nothing is added if the instructions are already
		// visible or the to-do view is active.
		if (!instructionView.isShown() && isTimelineMode()) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			overlayLayout.setLayoutParams(params);
			overlayLayout.setBackgroundColor(Color.WHITE);
			overlayLayout.setAlpha(0.7f);
			gridContainer.addView(overlayLayout);

			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = scrollView.getScrollY();
			instructionView.setLayoutParams(params);
			gridContainer.addView(instructionView);

			Preferences.setScheduleInstructionShowedFlg(true);
			instructionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeOverlay();
				}
			});
			overlayLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeOverlay();
				}
			});
		}
	}

	void uncheckGoogleCalendar() {
		// Unchecking fires the checkbox listener, which redraws without events and clears the
		// preference.
		googleCalendarCheck.setChecked(false);
	}

}
