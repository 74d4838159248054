/*
 * Shows a summary of the projected sales held by the hosting SalesProjectionActivity: an overall
 * total and count, a per-date list, and comparisons with the same range one year earlier and with
 * the term just before the range. setupFragment runs an AsyncTask whose background step totals the
 * bookings and queries BookingDao for the two comparison ranges. onPostExecute then fills the
 * views and the SummaryAdapter list. onCreateView must run first to bind the views and register
 * the fragment as the SUMMARY refresh target.
 */
package au.com.alrirex.activity.report;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.util.CommonUtil;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.tapgroom.R;

public class ProjectionSummaryFragment extends BaseFragment {
	ListView dailyList;
	TextView totalProjection, totalCount, countLastYear, salesLastYear, countImmediate, salesImmediate, termLastYear, termImmediate;

	/**
	 * Writes the earlier figure num, then in brackets its gap to the current figure denom,
	 * coloured by direction: red ▼ when the earlier figure was higher, green ▲ when lower, black ±
	 * when equal. Example: num 120 and denom 150 without currency give "120 (▲30)", with ▲30 in
	 * green. The integer branch truncates each value before subtracting.
	 */
	private void showProjectionComparison(TextView target, double num, double denom, boolean showCurrency) {
		AppLog.logDebugFormatted("SalesProjectionMainFragment", "projection %d target %d", (int) denom, (int) num);
		int color;
		String sign;
		if (num > denom) {
			color = Color.RED;
			sign = "\u25bc";
		} else if (num < denom) {
			color = Color.GREEN;
			sign = "\u25b2";
		} else {
			color = Color.BLACK;
			sign = "\u00b1";
		}

		String v;
		if (showCurrency)
			v = String.format("%s (%s%s)", CommonUtil.formatNumber(num), sign, CommonUtil.formatNumber(Math.abs(denom - num)));
		else
			v = String.format("%d (%s%d)", (int) num, sign, Math.abs((int)denom - (int)num));
		Spannable span = new SpannableString(v);
		// The colour covers the text after the first "(" up to, but not including, the final ")".
		span.setSpan(new ForegroundColorSpan(color), v.indexOf("(") + 1, v.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		target.setText(span, TextView.BufferType.SPANNABLE);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sales_projection_1, container, false);
		dailyList = (ListView) rootView.findViewById(R.id.daily_projection_list);
		totalCount = (TextView) rootView.findViewById(R.id.total_count);
		totalProjection = (TextView) rootView.findViewById(R.id.total_projection);
		countImmediate = (TextView) rootView.findViewById(R.id.count_immediate);
		salesImmediate = (TextView) rootView.findViewById(R.id.sales_immediate);
		countLastYear = (TextView) rootView.findViewById(R.id.count_last_year);
		salesLastYear = (TextView) rootView.findViewById(R.id.sales_last_year);
		termImmediate = (TextView) rootView.findViewById(R.id.term_immediate);
		termLastYear = (TextView) rootView.findViewById(R.id.term_last_year);
		
		((DateRangeActivity) getActivity()).setRefreshTarget(DateRangeActivity.RefreshTarget.SUMMARY);
		return rootView;
	}
		
	@Override
	public void setupFragment() {
		// Captured on the UI thread; the task reads these after it starts.
		final List<Booking> sales = ((SalesProjectionActivity) getActivity()).sales;
		final Date startDate = ((SalesProjectionActivity) getActivity()).getStartDate();
		final Date endDate = ((SalesProjectionActivity) getActivity()).getEndDate();
		new AsyncTask<Void, Void, Void>() {
			// One row per string from CommonUtil.formatIsoDate for the start time, kept in the
			// TreeMap's natural string order.
			Map<String, ProjectionRow> rowsByMonth;
			Date lastYearStart, lastYearEnd;
			int lastYearCount;
			Date immediateStart, immediateEnd;
			int immediateCount; 
			double totalSales = 0;
			// This int shadows the fragment's totalCount TextView inside the task, so
			// onPostExecute reaches the view through ProjectionSummaryFragment.this.
			int totalCount = 0;
			Map<Integer, Double> lastYearTotals;
			Map<Integer, Double> immediateTotals;
			BaseActivity progressActivity;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressActivity = (BaseActivity) getActivity();
				progressActivity.showProgress();
			}
		
			@Override
			protected Void doInBackground(Void... params) {
				rowsByMonth = new TreeMap<String, ProjectionRow> ();
				for (Booking b : sales) {
					// Uses the same filter as the detail view: bookings with a fee or without a
					// customer are not counted.
					if (b.getFee() != null) {
						continue;
					}
					// skip bookings without a customer
					if (b.getCustomerId() == null) {
						continue;
					}
					
					// project by date
					String month = CommonUtil.formatIsoDate(b.getStartDateTime());
					ProjectionRow row = rowsByMonth.get(month);
					if (row == null) {
						row = new ProjectionRow();
						row.setLabel(month);
						rowsByMonth.put(month, row);
					}
					row.setCount(row.getCount() + 1);
					// A booking's amount is the sum of its service line prices; an empty list adds
					// 0 but still counts the booking.
					double amt = 0;
					for (BookingServiceMenu item : b.getServiceMenuList())
						amt += item.getServiceMenu().getPrice();
					row.setProjection(row.getProjection() + amt);

					totalCount++;;
					totalSales += amt;
				}
				
				// last year figure
				Calendar day1st = Calendar.getInstance(), dayLast = Calendar.getInstance();
				// The last-year range is the start and end dates, each minus one year.
				day1st.setTime(startDate);
				day1st.add(Calendar.YEAR, -1);
				dayLast.setTime(endDate);
				dayLast.add(Calendar.YEAR, -1);
				lastYearStart = day1st.getTime();
				lastYearEnd = dayLast.getTime();
				// onPostExecute reads this map by key 0 and key 1.
				lastYearTotals = BookingDao.getPaymentSummary(lastYearStart, lastYearEnd);

				List<Booking> bookings = BookingDao.getBookingsBetween(lastYearStart, lastYearEnd);
				lastYearCount = 0;
				// Counts only bookings that have both a customer and a fee.
				for (Booking b : bookings)
					if (b.getCustomerId() != null && b.getFee() != null)
						lastYearCount++;
				
				// length of the term in days, used to go back one term
				int addDay = (int) Math.round((dayLast.getTimeInMillis() - day1st.getTimeInMillis()) / (24.0*60*60*1000));

				// previous term figure
				day1st.setTime(startDate);
				// The immediate period ends one day before the start date and starts addDay days
				// before that.
				day1st.add(Calendar.DAY_OF_YEAR, -1);
				immediateEnd = day1st.getTime();
				// addDay is rounded to whole days, so a gap shortened by a daylight-saving change
				// (6 days 23 hours) still gives 7.
				day1st.add(Calendar.DAY_OF_YEAR, addDay * -1);
				// Example: a start on the 10th and an end on the 16th give addDay 6, immediateEnd
				// on the 9th and immediateStart on the 3rd, a span as long as the selected one.
				immediateStart = day1st.getTime();
				immediateTotals = BookingDao.getPaymentSummary(immediateStart, immediateEnd);

				bookings = BookingDao.getBookingsBetween(immediateStart, immediateEnd);
				immediateCount = 0;
				for (Booking b : bookings)
					if (b.getCustomerId() != null && b.getFee() != null)
						immediateCount++;
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// If the fragment was detached while the task ran, the views can no longer be
				// used; only the progress is dismissed.
				if (!isAdded()) {
					progressActivity.dismissProgress();
					return;
				}

				totalProjection.setText(CommonUtil.formatNumber(totalSales));
				ProjectionSummaryFragment.this.totalCount.setText(String.format("%d", totalCount));
				ArrayList<ProjectionRow> temp = new ArrayList<> (rowsByMonth.values());
				SummaryAdapter adapter = new SummaryAdapter(getActivity(), temp);
				dailyList.setAdapter(adapter);

				termLastYear.setText(String.format("(%s ~ %s)", CommonUtil.formatDate(lastYearStart), CommonUtil.formatDate(lastYearEnd)));
				// Key 0 is added to key 1; when the tax-inclusive preference is off, key 1 counts
				// as 0.
				Double totalT = lastYearTotals.get(1);
				Double totalET = lastYearTotals.get(0);
				if (!Preferences.isTaxInclusiveFlg())
					totalT = 0.0;  // do not show tax if it is exclusive.
				// The earlier period is passed as num and this range's total as denom, so green ▲
				// marks a current figure above the earlier one.
				showProjectionComparison(salesLastYear, totalET + totalT, totalSales, true);
				showProjectionComparison(countLastYear, lastYearCount, totalCount, false);

				termImmediate.setText(String.format("(%s ~ %s)", CommonUtil.formatDate(immediateStart), CommonUtil.formatDate(immediateEnd)));
				totalT = immediateTotals.get(1);
				totalET = immediateTotals.get(0);
				if (!Preferences.isTaxInclusiveFlg())
					totalT = 0.0;
				showProjectionComparison(salesImmediate, totalET + totalT, totalSales, true);
				showProjectionComparison(countImmediate, immediateCount, totalCount, false);

				((BaseActivity) getActivity()).dismissProgress();
			}
			
		}.execute();
	}

	/**
	 * Plain list of the per-date rows in the order given; every item id is 0.
	 */
	public class SummaryAdapter   extends BaseAdapter {
		Context context;
		List<ProjectionRow> rows;
		LayoutInflater inflater;

		SummaryAdapter(Context context, List<ProjectionRow> rows) {
			this.context = context;
			this.rows = rows;
		    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int pos) {
			return rows.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
	    public View getView(int pos, View v, ViewGroup parent) {
			if (v == null) {
				// A recycled row is refilled; all three fields are set on every call.
				v = inflater.inflate(R.layout.sales_projection_basic_list_record, parent, false);
			}
			
			ProjectionRow row = rows.get(pos);
			((TextView) v.findViewById(R.id.label)).setText(row.getLabel());
			((TextView) v.findViewById(R.id.projection)).setText(CommonUtil.formatNumber(row.getProjection()));
			((TextView) v.findViewById(R.id.count)).setText(String.format("%d", row.getCount()));
			
			return v;
		}

	}
}
