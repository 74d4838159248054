/*
 * Presents business analysis for a date range through two fragments, analysis data and sales
 * ranking, placed in the analytics layout; each load keeps the period's bookings in the
 * package-visible results field.
 */
package au.com.alrirex.activity.stats;

import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.model.Booking;
import au.com.alrirex.util.AppFlavor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tapgroom.R;

public class BusinessAnalysisActivity extends DateRangeActivity {

	List<Booking> results;

	@Override
	protected void preCreateSetup() {
		actionBarNavEnabled = true;
	}

	@Override
	protected void initLayout() {
		setTitle(R.string.business_analysis);
		setCommonLayout(R.layout.analytics);
		applyDefaultTerm();
		setupFragments(new AnalyticsDataFragment(), new SalesRankingFragment(), R.id.analytics_1, R.id.analytics_2,
                getString(R.string.analysis_data), getString(R.string.sales_ranking));
	}

	@Override
	protected void loadData(Date start, Date end) {
        // On the TapPos flavor no bookings are read, so results becomes an empty list rather than
        // null.
        if (AppFlavor.isTapPos()) {
            results = new ArrayList<>();
        } else {
            results = BookingDao.getBookingsBetween(getStartDate(), getEndDate());
        }
	}

}
