/*
 * Lists uncollected sales for a date range. loadData wraps each unpaid booking, then each invoice
 * issued in the range, in its own UncollectedSale, with bookings first. The summary and list
 * fragments read these combined rows from this activity.
 */
package au.com.alrirex.activity.report;

import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Invoice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tapgroom.R;

public class UncollectedSalesActivity extends DateRangeActivity {

	/**
	 * Replaced rather than cleared on each load; each entry holds either a booking or an invoice,
	 * never both.
	 */
	List<UncollectedSale> rows = new ArrayList<UncollectedSale>();
	
	@Override
	protected void initLayout() {
		setTitle(R.string.uncollected_sales);
		setCommonLayout(R.layout.sales_report);
		initViews(DefaultTerm.TODAY);
		setupFragments(
				new UncollectedSalesSummaryFragment(),
				new UncollectedSalesListFragment(),
				R.id.sales_report_sales_layout,
				R.id.sales_report_info_layout,
				getString(R.string.summary),
				getString(R.string.list));
	}

	@Override
	protected void loadData(Date startDate, Date endDate) {
		List<Booking> bookings = BookingDao.getUnpaidBookings(startDate, endDate);
		List<Invoice> invoices = PaymentMgr.findInvoicesByIssueDate(startDate, endDate, true);
		rows = new ArrayList<UncollectedSale>();
		for (Booking b : bookings) {
			UncollectedSale us = new UncollectedSale();
			us.setBooking(b);
			rows.add(us);
		}
		for (Invoice i : invoices) {
			UncollectedSale us = new UncollectedSale();
			us.setInvoice(i);
			rows.add(us);
		}
	}
}
