/*
 * Lists online booking requests whose request date falls in a from/to range entered in two date
 * fields, defaulting to the 30 days up to today. The list is reloaded from OnlineBookingMgr
 * whenever either date is picked and each time the fragment resumes. Each new list is handed to
 * the adapter before the adapter is notified.
 */
package au.com.alrirex.activity.admin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.dao.OnlineBookingMgr;
import au.com.alrirex.model.OnlineBooking;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.widget.DatePickerUtil;
import au.com.alrirex.util.widget.DatePickerUtil.DateSetCallback;

import java.util.Calendar;
import java.util.List;

import net.tapgroom.R;

/**
 * fragment for online booking request list
 */
public class OnlineBookingListFragment extends BaseFragment implements DateSetCallback{

	List<OnlineBooking> bookings;
	OnlineBookingListAdapter adapter;
	EditText fromInput;
	EditText toInput;
	
	/**
	 * Dereferences adapter and both inputs, so it must run only after onCreateView has set them.
	 */
	private void reloadBookings(){
		bookings = OnlineBookingMgr.listByRequestDate(
			FormatUtil.parseLocalDate(fromInput.getText().toString()),
			FormatUtil.parseLocalDate(toInput.getText().toString())
		);
		adapter.setBookings(bookings);
		adapter.notifyDataSetChanged();	
	}
	

	@Override
	public void onDateSelected(){
		reloadBookings();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.online_booking_list, container, false);
		
		fromInput = (EditText)rootView.findViewById(R.id.from);
		toInput = (EditText)rootView.findViewById(R.id.to);
		DatePickerUtil.setDatePicker(fromInput, this);
		DatePickerUtil.setDatePicker(toInput, this);
		
		// DAY_OF_YEAR arithmetic on Calendar rolls across month and year boundaries, so the 30-day
		// span always ends today.
		Calendar cal = Calendar.getInstance();
		
		// up to today
		toInput.setText(FormatUtil.formatDate(cal.getTime()));
		// 30 days before
		cal.add(Calendar.DAY_OF_YEAR, -30);
		fromInput.setText(FormatUtil.formatDate(cal.getTime()));
		
		//bind to list
		ListView listView = (ListView)rootView.findViewById(R.id.booking_request_list); 
		// The adapter starts empty; its first data arrives from onResume, which runs after
		// onCreateView.
		adapter = new OnlineBookingListAdapter(getActivity());
		listView.setAdapter(adapter);

		return rootView;
	}
	
	// reload data when resumed
		@Override
		public void onResume() {
			// Reloading on every resume also picks up changes made in screens opened from a row.
			super.onResume();
			reloadBookings();
		}
}
