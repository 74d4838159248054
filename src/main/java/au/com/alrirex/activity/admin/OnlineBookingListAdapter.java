/*
 * Shows online booking requests as swipeable list rows. generateView inflates a row and caches its
 * views in a ViewHolder stored as the row's tag. fillValues fills those views from the booking at
 * that position and wires the row's delete and open actions. setBookings keeps the caller's list
 * by reference, so a delete here also removes the item from the caller's list. setBookings does
 * not refresh the view itself, so callers follow it with notifyDataSetChanged.
 */
package au.com.alrirex.activity.admin;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.customer.CustomerSearchActivity;
import au.com.alrirex.activity.schedule.ScheduleActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.OnlineBookingMgr;
import au.com.alrirex.model.OnlineBooking;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.widget.ServiceMenuIconView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

public class OnlineBookingListAdapter extends BaseSwipeAdapter {

	private LayoutInflater inflater;
	private List<OnlineBooking> bookings;
	private Context context;
	private final String tag = "OnlineBookingListAdapter";

	public OnlineBookingListAdapter(Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.bookings = new ArrayList<>();
		this.context = context;
	}

	@Override
	public void fillValues(final int position, View rowView) {
		// Relies on generateView having set the ViewHolder as the row's tag.
		ViewHolder holder = (ViewHolder) rowView.getTag();

		final OnlineBooking booking = bookings.get(position);
		// set to view object
		holder.nameView.setText(booking.getName());
		holder.phoneView.setText(booking.getPhone());
		holder.emailView.setText(booking.getEmail());
		// The row shows the booking start, formatted by formatBirthdayTime, and the end time,
		// joined as "start - end".
		String d_1 = FormatUtil.formatBirthdayTime(booking.getBookingDateTime());
		String t = FormatUtil.formatTime(booking.getEndDateTime());
		holder.dateTimeView.setText(String.format("%s - %s", d_1, t));
		holder.stylistView.setText(booking.getStylistName());
		holder.requestTimeView.setText(FormatUtil.formatBirthdayTime(booking.getRequestDateTime()));
		// Line breaks in the memo become spaces, so the memo reads as one line.
		holder.memoView.setText(booking.getMemo().replace("\n", " "));
		//mark the booking that is in the appointment table (already saved)
		if(booking.getBookingId() != null){
			holder.surfaceLayout.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
		}
		else{
			holder.surfaceLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			
		}
		
		//add service menu icons
		holder.serviceMenuLayout.removeAllViews();
		// larger icons on tablets
		int iconSize = (int)((BaseApplication.isTablet ? 32 : 24) * BaseApplication.density);
		// Icons from an earlier binding of this reused row were cleared above. Ids that have no
		// entry in AppDataCache are skipped and get no icon.
		List<Integer> list = booking.getServiceMenuIdList();
		for(Integer id : list){
			ServiceMenu menu = AppDataCache.getItem(id);
			if(menu != null){
				// add icon
				ServiceMenuIconView icon = new ServiceMenuIconView(context, menu);
				icon.setIconSize(iconSize);
				icon.applyRightMargin();
				holder.serviceMenuLayout.addView(icon);
			}
		}

		// set event listeners
		// delete
		holder.bottomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position and booking are captured when the row is bound. After the removal,
				// notifyDataSetChanged rebinds the rows, so later rows get listeners for their new
				// positions.
				AppLog.logDebugFormatted(tag,"delete %d", position);
				//delete
				OnlineBookingMgr.delete(booking);
				// Removes the item from the shared list, which is the same object the fragment
				// passed to setBookings.
				bookings.remove(position);
				
				// Plays a 500 ms slide-out animation on this row view.
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
				animation.setDuration(500);
				rowView.startAnimation(animation);
				
				// Closes any open swipe, so no row stays revealed after the list shifts.
				closeAllItems();
				notifyDataSetChanged();
			}
		});
		// tap opens customer search if not yet converted, else the booking in schedule
		holder.surfaceLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				//convert only if not already converted
				if(booking.getBookingId() == null){
					// FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
					// CustomerSearchActivity. The booking travels as an intent extra, which
					// putExtra accepts only as a Serializable or Parcelable.
					Intent intent = new Intent(context, CustomerSearchActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("fromOnlineBooking", true);
					intent.putExtra("onlineBooking", booking);
					AppLog.logDebugFormatted(tag,"navigate to cust search for online booking : %s", booking.getName());
					context.startActivity(intent);
				}
				else{
					//navigate to booking
					Intent intent = new Intent(context, ScheduleActivity.class);
					intent.putExtra("fromCustomerFlg", true);
					// Loads the saved booking by its id and passes it to ScheduleActivity.
					intent.putExtra("booking", BookingDao.getBookingById(booking.getBookingId()));
					context.startActivity(intent);
				}
			};
		});
	}

	@Override
	public View generateView(int position, ViewGroup parent) {
		// inflate template row from xml
		View view = inflater.inflate(R.layout.online_booking_list_record, null);

		// A ViewHolder is created once per generated row, so fillValues needs no findViewById
		// lookups.
		ViewHolder holder = new ViewHolder();
		// populate row data with view object
		holder.nameView = (TextView) view.findViewById(R.id.name);
		holder.emailView = (TextView) view.findViewById(R.id.email);
		holder.phoneView = (TextView) view.findViewById(R.id.phone);
		holder.dateTimeView = (TextView) view.findViewById(R.id.date_time);
		holder.stylistView = (TextView) view.findViewById(R.id.stylist);
		holder.serviceMenuLayout = (LinearLayout) view.findViewById(R.id.service_menu_layout);
		holder.memoView = (TextView) view.findViewById(R.id.memo);
		holder.requestTimeView = (TextView) view.findViewById(R.id.request_datetime);

		holder.bottomLayout = (LinearLayout) view.findViewById(R.id.bottom);
		holder.surfaceLayout = (LinearLayout) view.findViewById(R.id.surface);

		view.setTag(holder);
		return view;
	}

	public void setBookings(List<OnlineBooking> bookings) {
		this.bookings = bookings;
	}

	@Override
	public int getCount() {
		return bookings.size();
	}

	@Override
	public Object getItem(int position) {
		return bookings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The booking's own id serves as the row id.
		return bookings.get(position).getId();
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// The id of the swipe container inside each row layout; the swipe library uses it for
		// every position.
		return R.id.swipe_layout;
	}

	// object holding view of a row in list view
	static class ViewHolder {
		TextView nameView;
		TextView phoneView;
		TextView emailView;
		TextView dateTimeView;
		TextView stylistView;
		TextView memoView;
		TextView requestTimeView;
		LinearLayout serviceMenuLayout;
		LinearLayout bottomLayout;
		LinearLayout surfaceLayout;
	}
}
