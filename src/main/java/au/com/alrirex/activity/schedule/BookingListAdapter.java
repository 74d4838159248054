/*
 * Adapts a list of Booking objects for a list view. Each row shows either the customer name or the
 * memo, plus start and end times: a full date-time for bookings without an assigned stylist and
 * time only otherwise.
 */
package au.com.alrirex.activity.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.alrirex.model.Booking;
import au.com.alrirex.util.FormatUtil;

import java.util.List;

import net.tapgroom.R;

public class BookingListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Booking> bookings;

    public BookingListAdapter(Context context, List<Booking> bookings) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bookings = bookings;
    }

    @Override
    public int getCount() {
        // A null list is shown as empty instead of failing.
        if (bookings == null) {
            return 0;
        }
        return bookings.size();
    }

    @Override
    public Object getItem(int position) {
        return bookings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, not booking ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; each call inflates a new row.
        View vi = inflater.inflate(R.layout.booking_list_record, null);
        TextView name = (TextView) vi.findViewById(R.id.name);
        TextView startTime = (TextView) vi.findViewById(R.id.start_time);
        TextView endTime = (TextView) vi.findViewById(R.id.end_time);

        Booking booking = bookings.get(position);

        // Google Calendar events and customer-less bookings show their memo in place of a name.
        if (booking.isGoogleCalendarEvent()
                || booking.getCustomer() == null) {
            name.setText(booking.getMemo());
        } else {
            name.setText(booking.getCustomer().getName());
        }

        // Unassigned bookings can have different start and end dates, so the date is shown with
        // the time.
        if (booking.isStylistUnassigned()) {
            startTime.setText(FormatUtil.formatDateTime(booking.getStartDateTime()));
            endTime.setText(FormatUtil.formatDateTime(booking.getEndDateTime()));
        } else {
            startTime.setText(FormatUtil.formatTime(booking.getStartDateTime()));
            endTime.setText(FormatUtil.formatTime(booking.getEndDateTime()));
        }

        return vi;
    }
}
