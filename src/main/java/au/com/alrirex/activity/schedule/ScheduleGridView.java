/*
 * Draws a schedule grid with one column per schedule-and-date pair and one row per quarter hour,
 * so every vertical size is cellHeight * 4 * hours. setOneDayMode must come before
 * setStylistsAndDates, which sets the startHour and hours that setCellHeight uses to size the view
 * and place hour labels. setScheduleCount must set cellWidth before addTopLabels builds the
 * headers and availability masks. onDraw paints the background and lines and records gridRect,
 * which updateCurrentTimeIndicator needs before it shows the current-time line.
 */
package au.com.alrirex.activity.schedule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.ClosedDateDao;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

public class ScheduleGridView extends FrameLayout {

	private Context context;
	/**
	 * stylistList and dateList are read in parallel by column index, and every per-column loop
	 * runs to stylistList.size(), so dateList needs at least that many entries.
	 */
	private List<KennelSchedule> stylistList;
	private List<Date> dateList;
	private boolean oneDayMode;
	/**
	 * startHour is the first grid hour as a decimal hour (8.5 for 8:30), and hours is the span
	 * shown; together they fix every vertical pixel position.
	 */
	private float startHour;
	private float hours;
	private int cellWidth;
	/**
	 * cellHeight is the pixel height of one quarter-hour row; cellWidth is one column's width,
	 * derived in setScheduleCount.
	 */
	private int cellHeight;
	private int leftMargin;
	private int topMargin;
	/**
	 * scheduleCount sets how many columns onDraw paints, separately from the list sizes.
	 */
	private int scheduleCount;
	private Paint line;
	private Paint dash;
	private FrameLayout baseLayer;
	private FrameLayout availabilityLayer;
	private FrameLayout timeLabelLayer;
	private Rect gridRect = new Rect();
    private Paint fillPaint = new Paint();
	private Path gridPath = new Path();

	private FrameLayout currentTimeLayout;
	private LinearLayout currentTimeLabelLayout;
	private TextView currentTimeLabel;
	/**
	 * Maps an id to dates off: findDayStatus reads key -20 for dates that close every column and
	 * each schedule's own id for its days off.
	 */
	private Map<Integer, List<Date>> specialDates;

	private enum DayStatus {
		DAY_WORK, DAY_CLOSE, DAY_OFF;
	}

	public ScheduleGridView(Context context) {
		super(context);
		// Margins and row height are dp values scaled by the app-wide density, so at density 2 the
		// left margin is 140px and a row is 60px.
		this.leftMargin = (int)(70 * BaseApplication.density);
		this.topMargin = (int)(5 * BaseApplication.density);
		this.cellHeight = (int)(30 * BaseApplication.density);
		this.context = context;
		this.line = new Paint();
		this.line.setStrokeWidth(2.0f);
		this.line.setColor(Color.GRAY);
		this.line.setStyle(Paint.Style.STROKE);
		this.dash = new Paint();
		this.dash.setStrokeWidth(1.0f);
		this.dash.setColor(Color.GRAY);
		this.dash.setStyle(Paint.Style.STROKE);
		this.dash.setPathEffect(new DashPathEffect(new float[] { 20, 10 }, 0));

		// background
		setBackgroundColor(Color.TRANSPARENT);

		// layer for blank grid
		this.baseLayer = new FrameLayout(context);
		this.availabilityLayer = new FrameLayout(context);

		// Children stack in add order, so availability masks draw over the base layer, time labels
		// over both, and the current-time line over all of them.
		this.addView(baseLayer);
		this.addView(availabilityLayer);

		// layer for time labels
		this.timeLabelLayer = new FrameLayout(context);

		this.addView(timeLabelLayer);

		// current time line
		this.currentTimeLayout = (FrameLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_current_time, null);
		this.currentTimeLabelLayout = currentTimeLayout.findViewById(R.id.current_time_label_layout);
		this.currentTimeLabel = currentTimeLayout.findViewById(R.id.current_time_label);

		this.currentTimeLabel.setTextSize(getResources().getInteger(R.integer.schedule_time_label_font_size));
		this.addView(currentTimeLayout);
		// Closed dates are read once here, so later changes reach only a newly built view.
		specialDates = ClosedDateDao.mapDayOffsByStylist();
	}

	public boolean isOneDayMode() {
		return oneDayMode;
	}

	public void setStylistsAndDates(List<KennelSchedule> stylistList, List<Date> dateList) {
		this.stylistList = stylistList;
		this.dateList = dateList;

		// Any real start is below MAX_VALUE and any end above -1, so the first value sets both.
		// With empty lists, dateList.get(0) or stylistList.get(0) throws.
		float timeStart = Float.MAX_VALUE;
		float timeClose = -1.0f;
		// One-day mode spans the earliest start and latest end across all schedules on the single
		// date; otherwise it spans the first schedule's hours across all dates. Starts of 9.0 and
		// 8.5 with ends of 17.0 and 18.0 give startHour 8.5 and hours 9.5.
		if (isOneDayMode()) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateList.get(0));
			for (KennelSchedule s : stylistList) {
				timeStart = Math.min(SystemTimeUtil.getDecimalHour(s.getStartTime(cal.get(Calendar.DAY_OF_WEEK))), timeStart);
				timeClose = Math.max(SystemTimeUtil.getDecimalHour(s.getEndTime(cal.get(Calendar.DAY_OF_WEEK))), timeClose);
			}
		}
		else {
			KennelSchedule s = stylistList.get(0);
			for (Date d : dateList) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);
				timeStart = Math.min(timeStart, SystemTimeUtil.getDecimalHour(s.getStartTime(cal.get(Calendar.DAY_OF_WEEK))));
				AppLog.logDebugFormatted("GridView", "check start %d %f", cal.get(Calendar.DAY_OF_WEEK), SystemTimeUtil.getDecimalHour(s.getStartTime(cal.get(Calendar.DAY_OF_WEEK))));
				timeClose = Math.max(timeClose, SystemTimeUtil.getDecimalHour(s.getEndTime(cal.get(Calendar.DAY_OF_WEEK))));
			}
		}
		setStartHour(timeStart);
		setHours(timeClose - timeStart);
		AppLog.logDebugFormatted("GridView", "set up grid startHour %f closeHour %f hours %f", timeStart, timeClose, getHours());
	}

	/**
	 * Rebuilds the column headers in the activity's topLabelBase container, one per schedule at
	 * leftMargin + cellWidth * i, then rebuilds the availability masks, which share that geometry.
	 */
	void addTopLabels() {
		FrameLayout topLabelLayout = ((FrameLayout)((ScheduleActivity)context).findViewById(R.id.topLabelBase));
		topLabelLayout.removeAllViews();
		for (int i = 0; i < getStylistList().size(); i++) {
			AppLog.logDebugFormatted("GridView", "placing topLabel %d ", getCellWidth());

			TextView topLabel = new TextView(context);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(getCellWidth(), LayoutParams.MATCH_PARENT);
			param.leftMargin = getLeftMargin() + (getCellWidth() * i);
			topLabel.setTextSize(getResources().getInteger(R.integer.schedule_top_label_max_font_size));
			topLabel.setTextColor(Color.rgb(51, 51, 51));
			topLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			topLabel.setLayoutParams(param);
			topLabel.setLines(1);

			String dayName = (isOneDayMode() ? getStylistList().get(i).getName() : FormatUtil.formatDayMonth(getDateList().get(i)));

			// The schedule with id -11 gets a second line with a glyph and the booking count for
			// its column's date. With a 7-character day name the newline is index 7 and the glyph
			// index 8, so both spans cover [8, 9).
			if (Integer.valueOf(-11).equals(getStylistList().get(i).getId())) {
				SpannableStringBuilder sb = new SpannableStringBuilder(dayName + "\n\uf236 " + BookingDao.countByDate(getDateList().get(i)));
				sb.setSpan(new FormatUtil.IconTypefaceSpan(), dayName.length() + 1, dayName.length() + 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_a700)), dayName.length() + 1, dayName.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				topLabel.setLineSpacing(0f, 0.8f);
				topLabel.setLines(2);
				topLabel.setText(sb);
				topLabel.setPadding((int) (2 * BaseApplication.density), 0, (int) (2 * BaseApplication.density), (int) (1 * BaseApplication.density));
			}
			else {
				topLabel.setText(dayName);
				topLabel.setPadding((int) (2 * BaseApplication.density), 0, (int) (2 * BaseApplication.density), (int) (3 * BaseApplication.density));
			}
			AppLog.logDebugFormatted("GridView", "topLabel %d %s %d %d", i, topLabel.getText(), topLabel.getLeft(), topLabel.getTop());

			// The fit width is the cell minus the 2dp padding on each side.
			FormatUtil.shrinkTextToWidth(topLabel, cellWidth - (int) (2 * BaseApplication.density) * 2);
			topLabelLayout.addView(topLabel);
		}

		addAvailabilityOverlays();
	}

	/**
	 * Zeroes the time fields of the passed calendar in place, so contains matches only dates
	 * stored at that midnight instant. Closure by weekday preference or shop holiday wins over any
	 * per-schedule check.
	 */
	private DayStatus findDayStatus(Calendar c, KennelSchedule s) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		AppLog.logDebugFormatted("GridView", "check open day : %s %s", FormatUtil.formatDate(c.getTime()), s.getName());
		List<Date> shopHolidays = specialDates.get(-20);
		List<Date> dayOffs = specialDates.get(s.getId());
		if (Preferences.isDayClosed(c.get(Calendar.DAY_OF_WEEK)) || (shopHolidays != null && shopHolidays.contains(c.getTime()))) {
			return DayStatus.DAY_CLOSE;
		}
		else if (!s.isDayEnabled(c.get(Calendar.DAY_OF_WEEK)) && (dayOffs == null || !dayOffs.contains(c.getTime()))) {
			return DayStatus.DAY_WORK;
		}
		else {
			return DayStatus.DAY_OFF;
		}
	}

	/**
	 * Covers blocked time with translucent views: a full-height labelled mask for a column that is
	 * not DAY_WORK, otherwise black bands before the schedule's start and after its end.
	 */
	private void addAvailabilityOverlays() {
		float fontSize = getResources().getInteger(R.integer.booking_cell_text_size);
		// use the smaller of the configured size and the cell height
		if (!(getCellHeight() / BaseApplication.density > fontSize)) {
			fontSize = getCellHeight() / BaseApplication.density;
		}
		availabilityLayer.removeAllViews();
		Calendar c = new GregorianCalendar();
		for (int i = 0; i < getStylistList().size(); i++) {
			KennelSchedule s = getStylistList().get(i);
			Date d = getDateList().get(i);
			// Each findDayStatus call resets c to midnight; only its weekday is read afterwards,
			// so that change does not alter the hours below.
			c.setTime(d);
			if (findDayStatus(c, s) != DayStatus.DAY_WORK) {
				AppLog.logDebugFormatted("GridView", "close day, %s %s", FormatUtil.formatDate(d), s.getName());
				TextView mask = new GridCellView(context);
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(getCellWidth(), (int) (getCellHeight() * 4 * getHours()));
				param.leftMargin = getLeftMargin() + (getCellWidth() * i);
				param.topMargin = getTopMargin();
				mask.setLayoutParams(param);
				mask.setBackgroundColor(findDayStatus(c, s) == DayStatus.DAY_CLOSE ? Color.BLACK : context.getResources().getColor(R.color.schedule_day_off));
				mask.setAlpha(0.5f);
				mask.setText(findDayStatus(c, s) == DayStatus.DAY_CLOSE ? R.string.day_close : R.string.day_off);
				mask.setGravity(Gravity.CENTER);
				mask.setTextColor(Color.WHITE);
				mask.setTextSize(fontSize);
				availabilityLayer.addView(mask);
			}
			else {
				// mask some hours
				float sTime = SystemTimeUtil.getDecimalHour(s.getStartTime(c.get(Calendar.DAY_OF_WEEK)));
				float cTime = SystemTimeUtil.getDecimalHour(s.getEndTime(c.get(Calendar.DAY_OF_WEEK)));
				AppLog.logDebugFormatted("GridView", "check stylist schedule : %s %s", s.getName(), FormatUtil.formatDate(d));
				// With a grid of 8.5 + 9.5 hours and a schedule of 10.0 to 16.0, startGap is 1.5,
				// a band 6 rows tall at the top; endGap is 2.0, a band 8 rows tall starting 30
				// rows down (4 * (16.0 - 8.5)). A gap of zero or less draws nothing.
				float startGap = sTime - getStartHour();
				if (startGap > 0) {
					AppLog.logDebugFormatted("GridView", "start late %f", startGap);
					TextView mask = new GridCellView(context);
					FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(getCellWidth(), (int) (getCellHeight() * 4 * startGap));
					param.leftMargin = getLeftMargin() + (getCellWidth() * i);
					param.topMargin = getTopMargin();
					mask.setLayoutParams(param);
					mask.setBackgroundColor(Color.BLACK);
					mask.setAlpha(0.5f);
					availabilityLayer.addView(mask);
				}
				float endGap = (getStartHour() + getHours()) - cTime;
				if (endGap > 0) {
					AppLog.logDebugFormatted("GridView", "end early %f", endGap);
					TextView mask = new GridCellView(context);
					FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(getCellWidth(), (int) (getCellHeight() * 4 * endGap));
					param.leftMargin = getLeftMargin() + (getCellWidth() * i);
					param.topMargin = getTopMargin() + (int)(getCellHeight() * 4 * (cTime - getStartHour()));
					mask.setLayoutParams(param);
					mask.setBackgroundColor(Color.BLACK);
					mask.setAlpha(0.5f);
					availabilityLayer.addView(mask);
				}
			}
		}
	}

	/**
	 * Places an hour label beside each full-hour line, centred on it by raising it half of its
	 * 20dp height. The loop walks quarter hours so cellOffset tracks the same rows onDraw draws.
	 */
	private void addTimeLabels() {
		timeLabelLayer.removeAllViews();
		AppLog.logDebug("GridView", "setTimeLabel");
		// time label
		Calendar c = new GregorianCalendar();
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// h is the first whole hour at or after startHour and rises once per label: with startHour
		// 8.5, h is 9 and the first label lands at i = 9.0, two rows down.
		int h = (int) getStartHour();
		// start from the first full hour
		if (getStartHour() - (int) getStartHour() != 0) {
			h++;
		}
		int cellOffset = 0;
		for (double i = getStartHour(); i < getStartHour() + getHours(); i += 0.25) {
			if (i - (int) i == 0) {
				AppLog.logDebugFormatted("GridView", "time label i = %f", i);
				TextView label0 = new TextView(context);
				FrameLayout.LayoutParams layout0 = new FrameLayout.LayoutParams(getLeftMargin(), LayoutParams.WRAP_CONTENT);
				label0.setTextSize(getResources().getInteger(R.integer.schedule_time_label_font_size));
				label0.setTextColor(Color.rgb(140, 112, 84));
				label0.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				label0.setPadding(0, 0, (int) (7 * BaseApplication.density), 0);
				c.set(Calendar.HOUR_OF_DAY, h++);
				label0.setText(FormatUtil.formatTime(c.getTime()));
				layout0.height = (int) (20 * BaseApplication.density);
				layout0.topMargin = getTopMargin() + cellOffset - layout0.height / 2;
				label0.setLayoutParams(layout0);
				timeLabelLayer.addView(label0);
			}
			cellOffset += getCellHeight();
		}
	}

	public int getCellHeight() {
		return cellHeight;
	}

	public int getCellWidth() {
		return cellWidth;
	}

	public Paint getDash() {
		return dash;
	}

	public List<Date> getDateList() {
		return dateList;
	}

	public float getHours() {
		return hours;
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	public Paint getLine() {
		return line;
	}

	public int getScheduleCount() {
		return scheduleCount;
	}

	public float getStartHour() {
		return startHour;
	}

	public List<KennelSchedule> getStylistList() {
		return stylistList;
	}

	public int getTopMargin() {
		return topMargin;
	}

	@Override
	protected void onDraw(Canvas c) {
		float h;
		// fill color
		gridRect.left = leftMargin;
		gridRect.top = topMargin;
		gridRect.right = leftMargin + scheduleCount * cellWidth;
		gridRect.bottom = topMargin + (int) (4.0f * hours * cellHeight);
		AppLog.logDebugFormatted("GridView", "fill back %d %d %d %d", leftMargin, gridRect.top, gridRect.right, gridRect.bottom);
		AppLog.logDebugFormatted("GridView", "fill back : hours %f cellH %d topMergin %d", hours, cellHeight, topMargin);
		fillPaint.setColor(getResources().getColor(R.color.schedule_grid_background));
		fillPaint.setStyle(Paint.Style.FILL);
		c.drawRect(gridRect, fillPaint);

		// vertical lines
		h = leftMargin;
		for (int i = 0; i <= scheduleCount; i++) {
			int vpos = topMargin;
			c.drawLine(h, vpos, h, vpos + 4 * cellHeight * hours, line);
			h += cellWidth;
		}
		// horizontal lines
		h = topMargin;
		Paint paint;
		for (double i = startHour; i < startHour + hours; i += 0.25) {
			gridPath.reset();
			paint = (i == startHour || i - (int) i == 0 ? line : dash);
			gridPath.moveTo(leftMargin, h);
			gridPath.lineTo(leftMargin + (cellWidth * scheduleCount), h);
			c.drawPath(gridPath, paint);
			h += cellHeight;
		}
		// Closes the grid with a solid line one row below the last line drawn in the loop.
		gridPath.reset();
		gridPath.moveTo(leftMargin, h);
		gridPath.lineTo(leftMargin + (cellWidth * scheduleCount), h);
		c.drawPath(gridPath, line);

		// adjust current time width
		FrameLayout.LayoutParams currentLayout = (LayoutParams) currentTimeLayout.getLayoutParams();
		// Stretches the current-time line from the left edge to the grid's right edge and sizes
		// its label to the time-label margin.
		currentLayout.rightMargin = getWidth() - gridRect.right;
		currentTimeLabelLayout.getLayoutParams().width = leftMargin;
		AppLog.logDebugFormatted("GridView", "currentTimeLayout width %d height %d leftMargin %d", currentTimeLayout.getWidth(), currentTimeLayout.getHeight(), leftMargin);

	}

	public void setCellHeight(int h) {
		this.cellHeight = h;
		// add time labels
		// grid height plus 30dp
		int gridHeight = (int)(h * getHours() * 4) + (int) (30 * BaseApplication.density);
		// With h = 60 and hours = 9.5 the rows take 60 * 9.5 * 4 = 2280px, plus 30dp (60px at
		// density 2) gives 2340. hours must already be set.
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridHeight));
		AppLog.logDebugFormatted("GridView", "setting cell height %d gridHeight %d", h, gridHeight);
		addTimeLabels();
	}

	public void setCellWidth(int cellWidth) {
		this.cellWidth = cellWidth;
	}

	public void setDash(Paint dash) {
		this.dash = dash;
	}

	public void setHours(float hours) {
		this.hours = hours;
	}

	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}

	public void setLine(Paint line) {
		this.line = line;
	}

	public void setOneDayMode(boolean oneDayMode) {
		this.oneDayMode = oneDayMode;
	}

	/**
	 * Cell width comes from BaseApplication.screenWidth. On phones, 1080 with a 140px left
	 * margin over 4 columns gives (1080-140)*0.9/4 = 211. On tablets the control pane's weight
	 * share, 40dp and the margin come off first, and 95% is kept. A count of 0 gives
	 * Integer.MAX_VALUE.
	 */
	public void setScheduleCount(int scheduleCount) {
		this.scheduleCount = scheduleCount;
		// The tablet width reads the schedule_control weight from the activity, so the context
		// must be a ScheduleActivity whose schedule_control sits in a LinearLayout.
		if (BaseApplication.isTablet) {
			float weight = ((LinearLayout.LayoutParams) ((ScheduleActivity)context).findViewById(R.id.schedule_control).getLayoutParams()).weight;
			int width = (int) ((BaseApplication.screenWidth * (1.0f - weight) - 40 * BaseApplication.density - leftMargin) * 0.95 / scheduleCount);
			setCellWidth(width);
		}
		else {
			setCellWidth((int) ((BaseApplication.screenWidth - leftMargin) * 0.9 / scheduleCount));
		}
		AppLog.logDebugFormatted("GridView", "setScheduleCount %d grid width %d cellWidth %d", scheduleCount, getWidth(), getCellWidth());
	}

	public void setStartHour(float startHour) {
		this.startHour = startHour;
	}

	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	class GridCellView extends TextView {
		public GridCellView(Context context) {
			super(context);
		}
	}

	/**
	 * Moves the current-time line to its minute offset in the grid, or hides it outside the grid's
	 * hours or before onDraw has set gridRect.
	 */
	void updateCurrentTimeIndicator() {
		Calendar now = Calendar.getInstance();
		int hourNow = now.get(Calendar.HOUR_OF_DAY);
		int minNow = now.get(Calendar.MINUTE);
		// At 10:15 with startHour 8.5 this is 615 - 510 = 105 minutes. A 2280px grid over 9.5
		// hours gives 4px per minute, so the line sits 420px below topMargin, less half the
		// indicator height.
		float minuteFromOpen = hourNow * 60 + minNow - getStartHour() * 60;
		// Skips all work when the offset matches the last one applied.
		if (lastMinuteOffset == minuteFromOpen) {
			return;
		}
		// closeTime holds the grid start and openTime the grid end, each on today's date with the
		// decimal hour split into hour and minute.
		Calendar closeTime = Calendar.getInstance();
		closeTime.set(Calendar.HOUR_OF_DAY, (int)startHour);
		closeTime.set(Calendar.MINUTE, (int)((startHour % 1) * 60));
		Calendar openTime = Calendar.getInstance();
		openTime.set(Calendar.HOUR_OF_DAY, (int)(startHour + hours));
		openTime.set(Calendar.MINUTE, (int)(((startHour + hours) % 1) * 60));
		if (SystemTimeUtil.isTimeAfter(now.getTime(), openTime.getTime()) || SystemTimeUtil.isTimeAfter(closeTime.getTime(), now.getTime()) || (gridRect.top == 0 && gridRect.bottom == 0)) {
			currentTimeLayout.setVisibility(INVISIBLE);
			return;
		}
		currentTimeLayout.setVisibility(VISIBLE);
		float pixcelPerMinutes = (gridRect.bottom - gridRect.top) / (getHours() * 60.0f);
		FrameLayout.LayoutParams currentTimeParam = (LayoutParams) currentTimeLayout.getLayoutParams();
		currentTimeParam.topMargin = (int)(topMargin + (minuteFromOpen * pixcelPerMinutes) - context.getResources().getDimensionPixelSize(R.dimen.grid_current_time_height)/2);

		AppLog.logDebugFormatted("GridView", "minuteFromOpen %f pixcelPerMinutes %f topMargin %d currentTimeLayout.height %d", minuteFromOpen, pixcelPerMinutes, currentTimeParam.topMargin, currentTimeParam.height);

		SimpleDateFormat sdf = new SimpleDateFormat(":mm");
		currentTimeLabel.setText(sdf.format(now.getTime()));
		// The minute label fades within five minutes of the hour, where the line is near a
		// full-hour line and its label.
		if (minNow > 5 && minNow < 55) {
			currentTimeLabel.setAlpha(0.8f);
		}
		else {
			currentTimeLabel.setAlpha(0.3f);
		}
		lastMinuteOffset = minuteFromOpen;
	}

	/**
	 * Holds the last applied offset for the early return in updateCurrentTimeIndicator.
	 */
	float lastMinuteOffset = 0f;
}
