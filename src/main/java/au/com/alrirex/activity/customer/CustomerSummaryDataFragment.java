/*
 * Builds a read-only summary of one customer: first visit, visit count and average interval,
 * referrals, sales totals, last visit, next booking, stylist and the gap between last and next
 * visit. onCreateView does all the work in one pass: it reads the customer from the host
 * CustomerInfoActivity, loads the bookings once and splits them into past and upcoming, and the
 * later sections derive from that split. The first and last visit picks read the booking list as
 * newest first. Pet rows appear only in the TapGroom flavor.
 */
package au.com.alrirex.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.GoodsSaleMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.SaleItem2;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.PetUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

public class CustomerSummaryDataFragment extends BaseFragment {

	private Customer customer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logDebug("CustomerSummaryDataFragment", "onCreateView");
		CustomerInfoActivity ownerActivity = (CustomerInfoActivity) getActivity();
		if (ownerActivity == null) {
			return rootView;
		}
		customer = ownerActivity.customer;
		if (customer == null) {
			return rootView;
		}

		// get config locale
		Locale locale = getResources().getConfiguration().locale;
		// Falls back to the default locale when the configuration has none; it is used only for
		// date difference text.
		if (locale == null) {
			locale = Locale.getDefault();
		}

		rootView = inflater.inflate(R.layout.customer_summary_data, container, false);
		rootView.findViewById(R.id.next_booking_pet).setVisibility(AppFlavor.isTapGroom() ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.last_visit_pet).setVisibility(AppFlavor.isTapGroom() ? View.VISIBLE : View.GONE);

		TextView nameView = (TextView) rootView.findViewById(R.id.name);
		nameView.setText(FormatUtil.isEmpty(customer.getAliasName()) ? customer.getName()
			: String.format("%s [%s]", customer.getName(), customer.getAliasName()));

		Booking nextBooking = null;
		Booking firstBooking = null;
		Booking lastBooking = null;
		TextView firstVisitView = (TextView) rootView.findViewById(R.id.first_Visit);
		List<Booking> bookings = BookingDao.getBookingsForCustomer(customer.getId(), false);
		List<Booking> pastBookings = new ArrayList<>();
		// Fees and tips of upcoming bookings, which the average per visit leaves out.
		double upcomingSales = 0.0;
		if (bookings.size() > 0) {
			for (Booking booking : bookings) {
				// A booking counts as past only once its end time has passed, so one in progress
				// is upcoming.
				if (new Date().after(booking.getEndDateTime())) {
					pastBookings.add(booking);
				} else {
					// Each upcoming booking overwrites nextBooking, so with newest-first order the
					// last one seen, the soonest, is kept.
					nextBooking = booking;
					upcomingSales += (booking.getFee() == null ? 0 : booking.getFee()) + (booking.getTip() == null ? 0 : booking.getTip());
				}
			}
			// In newest-first order the oldest past booking is at the end and the latest at index
			// 0.
			if (pastBookings.size() > 0) {
				firstBooking = pastBookings.get(pastBookings.size() - 1);
				lastBooking = pastBookings.get(0);
			}
			// First visit comes from the whole list, so when only upcoming bookings exist it is a
			// future date and is shown without the elapsed time.
			Date firstVisitDate = bookings.get(bookings.size() - 1).getStartDateTime();

			if (firstVisitDate.before(new Date())) {
				firstVisitView.setText(String.format("%s\n( %s )", FormatUtil.formatDate(firstVisitDate),
					FormatUtil.formatDateDifference(firstVisitDate, new Date(), locale)));
			} else {
				firstVisitView.setText(FormatUtil.formatDate(firstVisitDate));
			}
		} else {
			firstVisitView.setText(getString(R.string.not_available));
		}
		// customer referral - get count + button to popup map
		TextView referralCountView = (TextView) rootView.findViewById(R.id.referral);
		// Only the count is shown here; the map button opens ReferralMapActivity with the customer
		// passed as an extra.
		List<Customer> referrals = CustomerDao.listReferredCustomers(customer.getId());
		referralCountView.setText(String.valueOf(referrals.size()));


		rootView.findViewById(R.id.referral_map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent referralIntent = new Intent(getActivity(), ReferralMapActivity.class);
				referralIntent.putExtra("customerEntity", customer);
				startActivity(referralIntent);
			}
		});

		TextView visitCountView = (TextView) rootView.findViewById(R.id.visit_count);
		visitCountView.setText(String.valueOf(pastBookings.size()));


		TextView visitIntervalView = (TextView) rootView.findViewById(R.id.visit_interval);
		// The interval needs two past visits: the span between the first and last start times
		// divided by the gaps between visits, cut to whole days. E.g. 30 days spanning 4 visits
		// gives 10, and the view shows the difference between now and now plus 10 days.
		if (pastBookings.size() >= 2) {
			Date firstDate = firstBooking.getStartDateTime();
			Date lastDate = lastBooking.getStartDateTime();
			long visitInterval = ((lastDate.getTime() - firstDate.getTime()) /
				(pastBookings.size() - 1) / 1000 / 60 / 60 / 24);
			Calendar nextCal = Calendar.getInstance();
			nextCal.add(Calendar.DAY_OF_YEAR, (int) visitInterval);
			Date nextDate = nextCal.getTime();
			visitIntervalView.setText(FormatUtil.formatDateDifference(new Date(), nextDate, locale));
		} else {
			visitIntervalView.setText(getString(R.string.not_available));
		}
		double serviceSales = 0.0;
		double goodsSales = 0.0;
		double tip = 0.0;
		// Fees and tips are summed over all bookings, upcoming ones included, with null amounts
		// skipped.
		for (Booking booking : bookings) {
			if (booking.getFee() != null) {
				serviceSales += booking.getFee().doubleValue();
			}
			if (booking.getTip() != null) {
				tip += booking.getTip().doubleValue();
			}
		}
		// Goods sales come from sale items linked to the customer, not from bookings.
		List<SaleItem2> goodsSaleItems = GoodsSaleMgr.listByCustomerId(customer.getId());
		for (SaleItem2 item : goodsSaleItems) {
			goodsSales += item.getSales();
		}
		TextView totalSalesView = (TextView) rootView.findViewById(R.id.total_sale);
		TextView serviceSalesView = (TextView) rootView.findViewById(R.id.service_sale);
		TextView goodsSalesView = (TextView) rootView.findViewById(R.id.goods_sale);
		TextView tipView = (TextView) rootView.findViewById(R.id.tip);

		double totalSales = serviceSales + goodsSales + tip;
		totalSalesView.setText(FormatUtil.formatNumberWithCurrency(totalSales, true));
		serviceSalesView.setText(FormatUtil.formatNumberWithCurrency(serviceSales, true));
		goodsSalesView.setText(FormatUtil.formatNumberWithCurrency(goodsSales, true));
		tipView.setText(FormatUtil.formatNumberWithCurrency(tip, true));

		TextView avrgSales = (TextView) rootView.findViewById(R.id.average_sales);
		// The total less upcoming fees and tips is averaged over past visits only, and shown as
		// not available when there are none.
		avrgSales.setText(pastBookings.size() == 0 ? getString(R.string.not_available) : FormatUtil.formatNumberWithCurrency((totalSales - upcomingSales) / pastBookings.size(), true));

		TextView lastVisitDateView = (TextView) rootView.findViewById(R.id.last_visit_date);
		TextView lastVisitPetView = (TextView) rootView.findViewById(R.id.last_visit_pet);
		TextView lastVisitServiceView = (TextView) rootView.findViewById(R.id.last_visit_service);
		TextView lastVisitFeeView = (TextView) rootView.findViewById(R.id.last_visit_fee);
		lastVisitPetView.setVisibility(AppFlavor.isTapGroom() ? View.VISIBLE : View.GONE);
		// Without a past visit the date shows not available and the pet, service and fee rows are
		// hidden.
		if (lastBooking != null) {
			lastVisitDateView.setText(FormatUtil.formatDate(lastBooking.getStartDateTime()));
			lastVisitPetView.setText(PetUtil.joinNames(PetUtil.findPetsByBooking(lastBooking)));
			lastVisitServiceView.setText(lastBooking.serviceMenuSummary(true));
			lastVisitFeeView.setText(FormatUtil.formatNumberWithCurrency(lastBooking.getFee(), true));
		} else {
			lastVisitDateView.setText(getString(R.string.not_available));
			lastVisitPetView.setVisibility(View.GONE);
			lastVisitServiceView.setVisibility(View.GONE);
			lastVisitFeeView.setVisibility(View.GONE);
		}

		TextView nextBookingDateView = (TextView) rootView.findViewById(R.id.next_booking_date);
		TextView nextBookingPetView = (TextView) rootView.findViewById(R.id.next_booking_pet);
		TextView nextBookingServiceView = (TextView) rootView.findViewById(R.id.next_booking_service);
		nextBookingPetView.setVisibility(AppFlavor.isTapGroom() ? View.VISIBLE : View.GONE);
		// Without an upcoming booking the date shows not available and the pet and service rows
		// are hidden.
		if (nextBooking != null) {
			nextBookingDateView.setText(FormatUtil.formatDate(nextBooking.getStartDateTime()));
			nextBookingPetView.setText(PetUtil.joinNames(PetUtil.findPetsByBooking(nextBooking)));
			nextBookingServiceView.setText(nextBooking.serviceMenuSummary(true));
		} else {
			nextBookingDateView.setText(getString(R.string.not_available));
			nextBookingPetView.setVisibility(View.GONE);
			nextBookingServiceView.setVisibility(View.GONE);
		}

		TextView stylistView = (TextView) rootView.findViewById(R.id.stylist);
		// The stylist is the next booking's when it has one, otherwise the last visit's, otherwise
		// the not-named label.
		stylistView.setText(
			nextBooking != null && nextBooking.getStylistId() != null ? nextBooking.getStylist().getName()
				: lastBooking != null ? lastBooking.getStylist().getName() : getString(R.string.non_named));

		TextView recentIntervalView = (TextView) rootView.findViewById(R.id.recent_interval);
		// The arrow gets the gap between the last visit and the next booking only when both exist;
		// otherwise it stands alone.
		if ((nextBooking != null) && (lastBooking != null)) {
			recentIntervalView.setText(
				String.format("\u25BC [ %s ]", FormatUtil.formatDateDifference(lastBooking.getStartDateTime(), nextBooking.getStartDateTime(), locale)));
		} else {
			recentIntervalView.setText("\u25BC");
		}
		return rootView;
	}
}
