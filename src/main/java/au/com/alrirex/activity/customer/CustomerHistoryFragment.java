/*
 * Lists a customer's bookings in an expandable list. onResume reloads future, incomplete and
 * completed bookings from BookingDao on every resume, so the list is fresh after returning from
 * the screens it opens. Tapping a child in group 1 opens ServiceRecordActivity with the completed
 * service ids and the tapped position. Tapping a child in any other group opens ScheduleActivity
 * with that booking. When the activity has no customer, nothing is loaded.
 */
package au.com.alrirex.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.schedule.ScheduleActivity;
import au.com.alrirex.activity.service.ServiceRecordActivity;
import au.com.alrirex.activity.service.ServiceRecordListAdapter;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;

import java.util.List;

import net.tapgroom.R;

/**
 * Customer history fragment 
 */
public class CustomerHistoryFragment extends BaseFragment {

	private CustomerInfoActivity activity;
	
	private Customer customer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		AppLog.logDebug("CustomerHistoryFragment", "onCreateView");

		activity = (CustomerInfoActivity)getActivity();
		customer = activity.customer;

		rootView = inflater.inflate(R.layout.customer_info_history_fragment, container, false);
		// The pet column header shows only in the TapGroom flavor.
		rootView.findViewById(R.id.header_pet).setVisibility(AppFlavor.isTapGroom() ?  View.VISIBLE : View.GONE);
		 
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (customer != null) {
			List<Booking> futureBookingList = BookingDao.getCustomerBookingsByStatus(customer.getId(), true);
			AppLog.logDebug("CustomerHistoryFragment", "futureBookingList.size : " + futureBookingList.size());
			List<Booking> incompleteServiceList = BookingDao.getCustomerBookingsByStatus(customer.getId(), false);
			AppLog.logDebug("CustomerHistoryFragment", "incompleteServiceList.size : " + incompleteServiceList.size());
			List<Booking> completeServiceList = BookingDao.getBookingsForCustomer(customer.getId(), true);
			AppLog.logDebug("CustomerHistoryFragment", "complete service list size : " + completeServiceList.size());
			
			// Lists are passed as future, complete, incomplete. The click handler relies on the
			// adapter placing completed services at group position 1.
			final ServiceRecordListAdapter adapter = new  ServiceRecordListAdapter(activity, futureBookingList, completeServiceList, incompleteServiceList);
			
			ExpandableListView expListView= (ExpandableListView) rootView.findViewById(R.id.booking_list);
			expListView.setAdapter(adapter);
			// Every group is expanded on each resume, so all bookings are visible without tapping
			// headers.
			for (int group = 0; group < adapter.getGroupCount(); group ++) {
				expListView.expandGroup(group);
			}
			
			// list of service history ID
			final int[] recordIds = new int[completeServiceList.size()];
			for (int i = 0; i < recordIds.length; i ++) {
				recordIds[i] = completeServiceList.get(i).getId();
			}
			
			// set action on click
			expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					if (groupPosition == 1) {
						// past service history
						Intent intent = new Intent(getActivity(), ServiceRecordActivity.class);
						intent.putExtra("treatmentRecordList", recordIds);
						intent.putExtra("position", childPosition);
						startActivity(intent);
					} else {
						// future service / incomplete service in case
						Booking booking = (Booking) adapter.getChild(groupPosition, childPosition);
						AppLog.logDebug("CustomerHistoryFragment", booking.getId().toString());
						Intent intent = new Intent(getActivity(), ScheduleActivity.class);
						intent.putExtra("fromCustomerFlg", true);
						intent.putExtra("booking", booking);
						startActivity(intent);
					}
					// Returns false, so the click is not reported as handled.
					return false;
				}
			});
		}
	}
}
