/*
 * Builds a sales projection over a future date range that is held in two text fields and starts
 * tomorrow. A preset spinner rewrites both fields and then triggers a full refresh. loadData
 * fetches the bookings between the dates parsed from those fields into the sales list, which the
 * summary and detail fragments read from this activity.
 */
package au.com.alrirex.activity.report;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.model.Booking;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.widget.DatePickerUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.tapgroom.R;

public class SalesProjectionActivity extends DateRangeActivity implements DatePickerUtil.DateSetCallback {

	/**
	 * Replaced with a new list on each loadData call; it starts empty, so anything reading it
	 * before the first load sees no rows.
	 */
	List<Booking> sales = new ArrayList<Booking>();

	@Override
	protected void preCreateSetup() {
		actionBarNavEnabled = true;
	}

	@Override
	protected void initLayout() {
		setTitle(R.string.sales_projection);
		setContentView(R.layout.sales_projection);
		startText = (EditText)findViewById(R.id.start);
		endText = (EditText)findViewById(R.id.end);

		// init start & end date
		Calendar c = new GregorianCalendar();
		// The default range runs from tomorrow to six days later, seven days inclusive, the same
		// span the first "next x days" preset produces.
		c.add(Calendar.DATE, 1);
		Date startDate = c.getTime();
		c.add(Calendar.DATE, 6);
		Date endDate = c.getTime();
		startText.setText(FormatUtil.formatDate(startDate));
		endText.setText(FormatUtil.formatDate(endDate));

		DatePickerUtil.setDatePicker(startText, this, false, false, false, startDate, null);
		DatePickerUtil.setDatePicker(endText, this, false, false, false, startDate, null);

		// term pre-set
		presetSpinner = (Spinner)findViewById(R.id.term);
		String[] presetArray = new String[]{getString(R.string.custom), getString(R.string.next_x_days, 7),
				getString(R.string.next_x_weeks, 2), getString(R.string.next_x_months, 1), getString(R.string.next_x_months, 3)};
		ArrayAdapter<String> presetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, presetArray);
		presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		presetSpinner.setAdapter(presetAdapter);
		presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
				// Position 0 is the custom entry: the fields keep whatever was typed and no
				// refresh happens.
				if (position != 0) {
					Calendar c = Calendar.getInstance();
					c.add(Calendar.DAY_OF_YEAR, 1);
					startText.setText(FormatUtil.formatDate(c.getTime()));

					// Each case moves c from tomorrow to the inclusive end date: +6 gives seven
					// days and +13 gives fourteen. The month cases stop the day before the same
					// date one or three months on, so a start on the 5th ends on the 4th.
					switch (position) {
					case 1:
						c.add(Calendar.DAY_OF_YEAR, 6);
						break;
					case 2:
						c.add(Calendar.DAY_OF_YEAR, 13);
						break;
					case 3:
						c.add(Calendar.MONTH, 1);
						c.add(Calendar.DAY_OF_YEAR, -1);
						break;
					case 4:
						c.add(Calendar.MONTH, 3);
						c.add(Calendar.DAY_OF_YEAR, -1);
						break;
					}
					endText.setText(FormatUtil.formatDate(c.getTime()));
					// Runs only after both fields hold the new dates, because loadData reads the
					// fields rather than its arguments.
					refresh(RefreshTarget.ALL);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		setupFragments(
				new ProjectionSummaryFragment(),
				new ProjectionDetailFragment(),
				R.id.sales_projection_1,
				R.id.sales_projection_2,
				getString(R.string.summary),
				getString(R.string.detail));
	}

	@Override
	protected void loadData(Date startDate, Date endDate) {
		// The startDate and endDate arguments are not used here; the range is parsed from the two
		// text fields, so the bookings always match what the fields show.
		sales = BookingDao.getBookingsBetween(FormatUtil.parseLocalDate(startText.getText().toString()), FormatUtil.parseLocalDate(endText.getText().toString()));
	}

}
