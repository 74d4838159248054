/*
 * Draws one booking as a coloured, labelled view in the booking layer and turns touches on it into
 * taps or drags. placeOnGrid turns the booking's column and times into FrameLayout margins and a
 * height, then counts overlapping cells in the same column to pick the colour.
 * getBookingFromPosition works the other way: it reads the margins back into a stylist and
 * quarter-hour time on a copy of the booking. During a gesture the margins are all that change: a
 * long press starts a drag, ACTION_UP snaps the cell and may pass it to the activity, and
 * revertBooking restores the margins saved at touch-down.
 */
package au.com.alrirex.activity.schedule;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemTimeUtil;
import au.com.alrirex.util.widget.ServiceMenuIconView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.tapgroom.R;

/**
 * One booking drawn on the schedule grid, in the booking layer above ScheduleGridView. A booking
 * without a stylist (kennel) gets a check-in cell on its start day and a check-out cell on its end
 * day. A tap opens the bookings under the finger; a long press starts a drag, and the drop snaps
 * to a column and a quarter-hour row and asks ScheduleActivity.moveBooking to save or revert it.
 */
public class BookingCell extends LinearLayout {

	private static final String TAG = "BookingCell";
	// rows a kennel check-in or check-out cell spans
	private static final int KENNEL_CELL_ROWS = 2;

	private final ScheduleActivity activity;
	private final Booking booking;
	private final ScheduleGridView grid;
	/**
	 * True for a kennel booking's check-out cell, which is placed by and moves the booking's end
	 * time instead of its start.
	 */
	private final boolean checkOut;

	/**
	 * Raw screen coordinates of the last touch-down; raw values are used because the cell itself
	 * moves under the finger while dragging.
	 */
	private float downX, downY;
	/**
	 * Margins at the last touch-down, used to tell whether a drop really moved the cell and
	 * restored by revertBooking.
	 */
	private int startLeft, startTop;
	/**
	 * Set by startDrag once the long-press timeout passes with the finger still inside the touch
	 * slop.
	 */
	private boolean dragging;
	/**
	 * Set when the finger leaves the touch slop before a drag starts; the gesture is then neither
	 * a drag nor a tap.
	 */
	private boolean moved;

	/**
	 * Posted on touch-down and removed on up, cancel or early movement, so it only runs for a
	 * still long press.
	 */
	private final Runnable startDrag = new Runnable() {
		@Override
		public void run() {
			dragging = true;
			// Cleared again in endDrag, on drop or cancel.
			activity.touchDisabled = true;
			if (getParent() != null) {
				// Stops ancestors such as scrolling containers from taking over the move events
				// that now drag the cell.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// Raises the cell above its siblings in the layer so it is drawn over other bookings
			// while dragged.
			bringToFront();
			setAlpha(0.6f);
		}
	};

	public BookingCell(ScheduleActivity activity, Booking booking, ScheduleGridView grid) {
		this(activity, booking, grid, false);
	}

	public BookingCell(ScheduleActivity activity, Booking booking, ScheduleGridView grid, boolean checkOut) {
		super(activity);
		this.activity = activity;
		this.booking = booking;
		this.grid = grid;
		this.checkOut = checkOut;
		setOrientation(VERTICAL);
		int pad = (int) (2 * BaseApplication.density);
		setPadding(pad, 0, pad, 0);
		// Drawn with zero overlaps until placeOnGrid knows the cell's place.
		showContent(0);
	}

	public boolean isCheckOut() {
		return checkOut;
	}

	/**
	 * Sets the size and margins from the booking's column and times. Must be called after the
	 * cell is added to the booking layer, so cells placed earlier in the same column count as
	 * overlaps.
	 */
	public void placeOnGrid() {
		// A check-out cell sits in the column of the end day, and every other cell in the column
		// of the start day.
		Date day = checkOut ? booking.getEndDateTime() : booking.getStartDateTime();
		int column = findColumn(day);
		// With no column of the right day and stylist, the booking is hidden rather than drawn in
		// a wrong place.
		if (column < 0) {
			AppLog.logDebugFormatted(TAG, "no column for booking %s", booking.getId());
			setVisibility(GONE);
			return;
		}
		float gridEnd = grid.getStartHour() + grid.getHours();
		int top;
		int height;
		if (booking.isStylistUnassigned()) {
			// A kennel cell marks one moment clamped to the grid's hours. For example, with start
			// hour 8, 10 hours and 20-pixel rows, a 19:00 check-out clamps to 18.
			float hour = Math.max(grid.getStartHour(), Math.min(hourOnDay(day, day), gridEnd));
			height = grid.getCellHeight() * KENNEL_CELL_ROWS;
			// Keeps the two-row cell inside the grid's bottom edge: in the example, rowTop(18) is
			// 800 past the top margin, the grid ends there, so top becomes 760.
			top = Math.min(rowTop(hour), grid.getTopMargin() + (int) (grid.getCellHeight() * 4 * grid.getHours()) - height);
		} else {
			// hourOnDay gives 0 or 24 for times on other days, so a booking running over midnight
			// fills the rest of the day; start and end are then clamped to the grid's hours.
			float start = Math.max(grid.getStartHour(), hourOnDay(booking.getStartDateTime(), day));
			float end = Math.min(gridEnd, hourOnDay(booking.getEndDateTime(), day));
			top = rowTop(start);
			// Example: 9:00 to 9:30 with start hour 8 and 20-pixel rows gives top 80 and height 40
			// past the top margin; a zero or negative span still gets one row.
			height = Math.max(rowTop(end) - top, grid.getCellHeight());
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(grid.getCellWidth(), height);
		// Column index times cell width, so every cell in a column shares one leftMargin, which
		// countOverlaps relies on.
		params.leftMargin = grid.getLeftMargin() + column * grid.getCellWidth();
		params.topMargin = top;
		setLayoutParams(params);
		// Redraws now that siblings in the same column can be counted.
		showContent(countOverlaps(params));
	}

	/**
	 * A copy of the booking carrying the stylist, date and times of the cell's current place. A
	 * kennel cell only changes its own end (check-in or check-out). Off the grid's columns the
	 * copy keeps no start time.
	 */
	public Booking getBookingFromPosition() {
		// All changes below go to the copy; the cell's own booking keeps its values.
		Booking b = copy(booking);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		// Without layout or grid sizes there is no position to read, so the unchanged copy is
		// returned.
		if (params == null || grid.getStylistList() == null || grid.getCellWidth() <= 0 || grid.getCellHeight() <= 0) {
			return b;
		}
		// Adding half a cell before integer division rounds to the nearest column: with 100-pixel
		// cells and a grid left margin of 50, a cell at 240 gives (240 - 50 + 50) / 100 = 2.
		int column = (params.leftMargin - grid.getLeftMargin() + grid.getCellWidth() / 2) / grid.getCellWidth();
		// Needed because Java's integer division truncates towards zero, so a cell more than half
		// a column left of the grid would otherwise still land in column 0.
		if (params.leftMargin < grid.getLeftMargin() - grid.getCellWidth() / 2 || column >= grid.getStylistList().size()) {
			return b;
		}
		// Nearest row; each row is a quarter hour.
		int row = Math.round((params.topMargin - grid.getTopMargin()) / (float) grid.getCellHeight());
		Calendar cal = Calendar.getInstance();
		// dateList is read with the stylist column index, so the grid must keep both lists the
		// same length and order.
		cal.setTime(grid.getDateList().get(column));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Midnight of the column's day plus the grid start and 15 minutes a row: start hour 8 and
		// row 6 give 8:00 + 90 minutes = 9:30.
		cal.add(Calendar.MINUTE, (int) (grid.getStartHour() * 60) + row * 15);
		Date time = cal.getTime();
		// A kennel cell moves only its own end, so dragging the check-out cell never shifts the
		// check-in.
		if (booking.isStylistUnassigned()) {
			if (checkOut) {
				b.setEndDateTime(time);
			} else {
				b.setStartDateTime(time);
			}
			return b;
		}
		long length;
		// A moved booking keeps its length. If a time is missing, the length comes from the cell
		// height in whole quarter hours: a 60-pixel cell with 20-pixel rows gives 45 minutes.
		if (booking.getStartDateTime() != null && booking.getEndDateTime() != null) {
			length = booking.getEndDateTime().getTime() - booking.getStartDateTime().getTime();
		} else {
			length = Math.round(params.height / (float) grid.getCellHeight()) * 15L * 60 * 1000;
		}
		b.setStartDateTime(time);
		b.setEndDateTime(new Date(time.getTime() + length));
		// Google Calendar events keep their stylist; other bookings take the stylist of the drop
		// column.
		if (!booking.isGoogleCalendarEvent()) {
			KennelSchedule stylist = grid.getStylistList().get(column);
			b.setStylist(stylist);
			b.setStylistId(stylist.getId());
		}
		return b;
	}

	/** Puts the cell back where the last drag started. */
	public void revertBooking() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.leftMargin = startLeft;
		params.topMargin = startTop;
		setLayoutParams(params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			startLeft = params.leftMargin;
			startTop = params.topMargin;
			moved = false;
			// Google Calendar events can be tapped but never dragged.
			if (!booking.isGoogleCalendarEvent()) {
				postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
			}
			// Returning true claims the gesture, so the later move, up and cancel events come
			// here.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				// Follows the finger's offset from touch-down; snapping waits for the drop.
				params.leftMargin = startLeft + (int) (event.getRawX() - downX);
				params.topMargin = startTop + (int) (event.getRawY() - downY);
				setLayoutParams(params);
			} else if (Math.hypot(event.getRawX() - downX, event.getRawY() - downY)
					> ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				moved = true;
				removeCallbacks(startDrag);
			}
			return true;
		case MotionEvent.ACTION_UP:
			// A release before the timeout cancels the pending drag.
			removeCallbacks(startDrag);
			if (dragging) {
				endDrag();
				snapToGrid(params);
				// Only a saved booking whose snapped place differs from where the drag began goes
				// to the activity; an unsaved one just stays where it snapped.
				if (booking.getId() != null && (params.leftMargin != startLeft || params.topMargin != startTop)) {
					activity.moveBooking(this);
				}
			} else if (!moved) {
				performClick();
				// getX and getY are relative to this cell, so adding its margins gives the tap
				// point in the layer's coordinates, where bookingsAt compares all cells.
				activity.openDetail(bookingsAt(params.leftMargin + event.getX(), params.topMargin + event.getY()));
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(startDrag);
			if (dragging) {
				endDrag();
				// A cancelled drag goes back to its start rather than snapping.
				revertBooking();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Overridden alongside onTouchEvent, which calls it on a tap so click listeners and
	 * accessibility still see the click.
	 */
	@Override
	public boolean performClick() {
		return super.performClick();
	}

	private void endDrag() {
		dragging = false;
		activity.touchDisabled = false;
		setAlpha(1.0f);
	}

	// nearest column and quarter-hour row, kept inside the grid
	private void snapToGrid(FrameLayout.LayoutParams params) {
		int columns = grid.getStylistList() == null ? 0 : grid.getStylistList().size();
		int column = Math.round((params.leftMargin - grid.getLeftMargin()) / (float) grid.getCellWidth());
		// Clamped to the existing columns; with no columns, min gives -1 and max lifts it to 0.
		column = Math.max(0, Math.min(column, columns - 1));
		int rows = (int) (grid.getHours() * 4);
		// The cell's height in rows, at least one, so the clamp below keeps its whole height
		// inside the grid.
		int heightRows = Math.max(1, Math.round(params.height / (float) grid.getCellHeight()));
		int row = Math.round((params.topMargin - grid.getTopMargin()) / (float) grid.getCellHeight());
		// Example: 10 hours give 40 rows, so a two-row cell can start at row 38 at most; a cell
		// taller than the grid is pinned to row 0.
		row = Math.max(0, Math.min(row, rows - heightRows));
		params.leftMargin = grid.getLeftMargin() + column * grid.getCellWidth();
		params.topMargin = grid.getTopMargin() + row * grid.getCellHeight();
		setLayoutParams(params);
	}

	// bookings of all cells in the layer under the given point, each once
	private List<Booking> bookingsAt(float x, float y) {
		List<Booking> list = new ArrayList<>();
		ViewGroup layer = (ViewGroup) getParent();
		for (int i = 0; i < layer.getChildCount(); i++) {
			View child = layer.getChildAt(i);
			if (!(child instanceof BookingCell) || child.getVisibility() != VISIBLE) {
				continue;
			}
			BookingCell cell = (BookingCell) child;
			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) cell.getLayoutParams();
			// The rectangles are half-open, so a point on the border between two stacked cells
			// hits only the lower one.
			if (x < p.leftMargin || x >= p.leftMargin + p.width || y < p.topMargin || y >= p.topMargin + p.height) {
				continue;
			}
			// An unsaved booking that isn't a Google event is reported with the times of its
			// current place, on a fresh copy.
			Booking b = cell.booking.getId() == null && !cell.booking.isGoogleCalendarEvent()
					? cell.getBookingFromPosition() : cell.booking;
			boolean listed = false;
			for (Booking l : list) {
				// Duplicates are dropped by identity or equal id, so a kennel booking's check-in
				// and check-out cells, which share one Booking, list it once.
				listed |= l == b || (b.getId() != null && b.getId().equals(l.getId()));
			}
			if (!listed) {
				list.add(b);
			}
		}
		// If no cell contains the point, the touched cell's own booking is opened.
		if (list.isEmpty()) {
			list.add(booking);
		}
		return list;
	}

	private int findColumn(Date day) {
		List<KennelSchedule> stylists = grid.getStylistList();
		List<Date> dates = grid.getDateList();
		if (day == null || stylists == null) {
			return -1;
		}
		for (int i = 0; i < stylists.size(); i++) {
			KennelSchedule s = stylists.get(i);
			// Only columns of the given day qualify, and the first matching column wins.
			if (!SystemTimeUtil.isSameDay(dates.get(i), day)) {
				continue;
			}
			boolean match;
			if (booking.isGoogleCalendarEvent()) {
				// A Google event without a stylist takes the first column of its day; otherwise
				// its stylist must be the column's own instance, compared by reference.
				match = booking.getStylist() == null || booking.getStylist() == s;
			} else if (booking.isStylistUnassigned()) {
				// A kennel booking goes to the first kennel column of the day.
				match = s.isKennel();
			} else {
				// A null stylist id matches only a column whose id is also null.
				match = booking.getStylistId() == null ? s.getId() == null : booking.getStylistId().equals(s.getId());
			}
			if (match) {
				return i;
			}
		}
		return -1;
	}

	// decimal hour of the time on the given day; before the day gives 0, after it 24
	private static float hourOnDay(Date time, Date day) {
		if (SystemTimeUtil.isSameDay(time, day)) {
			return SystemTimeUtil.getDecimalHour(time);
		}
		return time.before(day) ? 0 : 24;
	}

	private int rowTop(float hour) {
		// Four rows an hour: with start hour 8 and 20-pixel rows, 9.5 gives 1.5 × 4 × 20 = 120
		// below the top margin, truncated to whole pixels.
		return grid.getTopMargin() + (int) ((hour - grid.getStartHour()) * 4 * grid.getCellHeight());
	}

	private int countOverlaps(FrameLayout.LayoutParams params) {
		int count = 0;
		ViewGroup layer = (ViewGroup) getParent();
		// A cell not yet added to the layer has no siblings to overlap.
		if (layer == null) {
			return 0;
		}
		for (int i = 0; i < layer.getChildCount(); i++) {
			View child = layer.getChildAt(i);
			if (child == this || !(child instanceof BookingCell) || child.getVisibility() != VISIBLE) {
				continue;
			}
			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) child.getLayoutParams();
			// Same leftMargin means same column, and the two half-open vertical spans must
			// intersect, so cells that only touch don't count.
			if (p != null && p.leftMargin == params.leftMargin && p.topMargin < params.topMargin + params.height
					&& params.topMargin < p.topMargin + p.height) {
				count++;
			}
		}
		return count;
	}

	private int cellColor(int overlaps) {
		// Checked in order, and the first case that applies picks the colour: Google event, kennel
		// end, saved booking without customer, walk-in, overlap count, service menu, then the
		// default.
		if (booking.isGoogleCalendarEvent()) {
			return Preferences.getScheduleColorGoogleCalendar();
		}
		if (booking.isStylistUnassigned()) {
			return checkOut ? Preferences.getScheduleColorKennelCheckOut() : Preferences.getScheduleColorKennelCheckIn();
		}
		if (booking.getId() != null && booking.getCustomer() == null && booking.getCustomerId() == null) {
			return Preferences.getScheduleColorGeneralAppointment();
		}
		if (booking.isWalkInCustomer()) {
			return Preferences.getScheduleColorWalkIn();
		}
		// Counts above 4 share the fourth colour; 0 falls through to the service-menu colours.
		switch (Math.min(overlaps, 4)) {
		case 1:
			return Preferences.getScheduleColorBookingOverlap1();
		case 2:
			return Preferences.getScheduleColorBookingOverlap2();
		case 3:
			return Preferences.getScheduleColorBookingOverlap3();
		case 4:
			return Preferences.getScheduleColorBookingOverlap4();
		default:
			break;
		}
		// the colour of the first menu that has one of the six service menu colours
		if (booking.getServiceMenuList() != null) {
			int[] ids = { Preferences.getScheduleCellSmId1(), Preferences.getScheduleCellSmId2(),
					Preferences.getScheduleCellSmId3(), Preferences.getScheduleCellSmId4(),
					Preferences.getScheduleCellSmId5(), Preferences.getScheduleCellSmId6() };
			int[] colors = { Preferences.getScheduleCellSmColor1(), Preferences.getScheduleCellSmColor2(),
					Preferences.getScheduleCellSmColor3(), Preferences.getScheduleCellSmColor4(),
					Preferences.getScheduleCellSmColor5(), Preferences.getScheduleCellSmColor6() };
			// Menus are searched in the booking's order, and for each menu the slots 1 to 6 in
			// turn.
			for (BookingServiceMenu menu : booking.getServiceMenuList()) {
				for (int i = 0; i < ids.length; i++) {
					// The null check must come first, because comparing with an int unboxes the id
					// and would throw on null.
					if (menu.getServiceMenuMasterId() != null && menu.getServiceMenuMasterId() == ids[i]) {
						return colors[i];
					}
				}
			}
		}
		return Preferences.getScheduleColorBooking();
	}

	private String label() {
		String name;
		// Google events and bookings with no customer at all show their memo.
		if (booking.isGoogleCalendarEvent() || (booking.getCustomer() == null && booking.getCustomerId() == null)) {
			name = booking.getMemo();
		} else if (booking.isWalkInCustomer()) {
			name = getContext().getString(R.string.walk_in);
		} else {
			// With only a customer id and no loaded customer, the name is left empty.
			name = booking.getCustomer() == null ? "" : booking.getCustomer().getName();
		}
		if (name == null) {
			name = "";
		}
		if (booking.isStylistUnassigned()) {
			return getContext().getString(checkOut ? R.string.kennel_check_out : R.string.kennel_check_in) + " " + name;
		}
		// With the text flag on, the menus are shown as a second line; otherwise showContent draws
		// them as icons.
		if (Preferences.isShowTextOnBookingCellFlg() && booking.getServiceMenuList() != null) {
			String menus = booking.serviceMenuSummary(true);
			if (menus.length() > 0) {
				return name + "\n" + menus;
			}
		}
		return name;
	}

	private void showContent(int overlaps) {
		// Clears earlier content, since both the constructor and placeOnGrid call this.
		removeAllViews();
		int color = cellColor(overlaps);
		GradientDrawable background = new GradientDrawable();
		background.setColor(color);
		background.setCornerRadius(4 * BaseApplication.density);
		// The white border is at least one pixel wide, even below density 1.
		background.setStroke(Math.max(1, (int) BaseApplication.density), Color.WHITE);
		setBackground(background);

		float fontSize = getResources().getInteger(R.integer.booking_cell_text_size);
		// The text size resource, in sp, is lowered to one row's height in dp: 24-pixel rows at
		// density 2 cap it at 12.
		if (grid.getCellHeight() > 0 && grid.getCellHeight() / BaseApplication.density < fontSize) {
			fontSize = grid.getCellHeight() / BaseApplication.density;
		}
		TextView text = new TextView(getContext());
		text.setText(label());
		text.setTextSize(fontSize);
		// dark text on light colours, white text on dark ones
		boolean light = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 > 150;
		// Example: yellow (255, 255, 0) gives (76245 + 149685) / 1000 = 225, over 150, so black
		// text; pure blue gives 29, so white.
		text.setTextColor(light ? Color.BLACK : Color.WHITE);
		addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Icons replace the menu text only when the text flag is off, and kennel cells never show
		// them.
		if (!Preferences.isShowTextOnBookingCellFlg() && !booking.isStylistUnassigned()
				&& booking.getServiceMenuList() != null && !booking.getServiceMenuList().isEmpty()) {
			LinearLayout icons = new LinearLayout(getContext());
			icons.setOrientation(HORIZONTAL);
			// Icons are 20 dp at most, no taller than one row, and at least 1 pixel.
			int size = (int) Math.min(20 * BaseApplication.density, Math.max(grid.getCellHeight(), 1));
			for (BookingServiceMenu menu : booking.getServiceMenuList()) {
				ServiceMenuIconView iconView = new ServiceMenuIconView(getContext(), AppDataCache.getItem(menu.getServiceMenuMasterId()));
				icons.addView(iconView);
				iconView.setIconSize(size);
				iconView.applyRightMargin();
			}
			addView(icons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	// a full copy, so moving the cell never changes the booking it was drawn from
	private static Booking copy(Booking booking) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(booking);
			out.close();
			return (Booking) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			// Booking and everything it references must be serializable; any failure, such as a
			// non-serializable field, is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
