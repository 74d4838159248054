/*
 * Supplies an expandable to-do list for one selected date with fixed groups: bookings at position
 * 0, general appointments at 1 and kennel stays at 2, the last shown only when kennel use is
 * enabled. Group positions map straight onto the three lists given to the constructor. Each row
 * shows times, staff, customer or memo, service icons and pets, and is dimmed when the booking is
 * already past as of loadedAt. loadedAt is the time of construction or of the latest
 * notifyDataSetChanged, so rows are judged against when the data was last refreshed rather than
 * the live clock.
 */
package au.com.alrirex.activity.schedule;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.PetUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemTimeUtil;
import au.com.alrirex.util.widget.ServiceMenuIconView;

import java.util.Date;
import java.util.List;

import net.tapgroom.R;

public class ToDoListAdapter extends BaseExpandableListAdapter {

    /**
     * The three lists back groups 0, 1 and 2 in that order.
     */
    List<Booking> bookingList;
    List<Booking> generalList;
    List<Booking> kennelList;
    LayoutInflater inflater;
    Context context;
    /**
     * Reference time for dimming past rows; reset by notifyDataSetChanged.
     */
    Date loadedAt;
    Date selectedDate;

    public ToDoListAdapter(Context context, Date selectedDate, List<Booking> bookingList, List<Booking> generalList, List<Booking> kennelList) {
        this.bookingList = bookingList;
        this.generalList = generalList;
        this.kennelList = kennelList;
        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loadedAt = new Date();
        this.selectedDate = selectedDate;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable.
        return false;
    }

    @Override
    public Booking getChild(int groupPosition, int childPosition) {
        // Any position other than 0 or 1 reads the kennel list.
        if (groupPosition == 0) {
            return bookingList.get(childPosition);
        } else if (groupPosition == 1) {
            return generalList.get(childPosition);
        } else {
            return kennelList.get(childPosition);
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // id is not used
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.to_do_list_list_record, null);
        }

        Booking booking = getChild(groupPosition, childPosition);

        // highlight bookings that have ended, or multi-day ones that started on the selected date
        if (loadedAt.after(booking.getEndDateTime()) || (SystemTimeUtil.isSameDay(selectedDate, booking.getStartDateTime())
                    && !SystemTimeUtil.isSameDay(booking.getStartDateTime(), booking.getEndDateTime()) && loadedAt.after(booking.getStartDateTime()))) {
            // Dimmed when the booking ended before loadedAt, e.g. 9:00-10:00 with data loaded at
            // 10:30, or when it spans several days, starts on the selected date and had begun by
            // loadedAt.
            convertView.setBackgroundColor(context.getResources().getColor(R.color.cyan_50));
            convertView.setAlpha(0.8F);
        } else {
            // Both color and alpha are reset because a dimmed row may be recycled.
            convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
            convertView.setAlpha(1.0F);
        }

        TextView nameView = (TextView)convertView.findViewById(R.id.name);
        // Cleared first because a recycled row may hold an earlier name and the branches below do
        // not always set one.
        nameView.setText("");
        TextView timeView = (TextView)convertView.findViewById(R.id.time);
        TextView time2View = (TextView)convertView.findViewById(R.id.time2);
        // Bookings with no assigned stylist show start and end as two full date-times; others show
        // one time range.
        time2View.setVisibility(booking.isStylistUnassigned() ? View.VISIBLE : View.GONE);

        if (!booking.isStylistUnassigned()) {
            timeView.setText(String.format("%s - %s", FormatUtil.formatTime(booking.getStartDateTime()), FormatUtil.formatTime(booking.getEndDateTime())));
            timeView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
            TextView staffView = (TextView)convertView.findViewById(R.id.stylist);
            // A null stylist id shows the not-named label instead of reading the stylist.
            if (booking.getStylistId() == null) {
                staffView.setText(context.getString(R.string.non_named));
            } else {
                staffView.setText(booking.getStylist().getName());
            }
            // With no customer the memo stands in for the name: newlines become spaces, and text
            // longer than 18 characters (26 on tablets) is cut, so a 25-character memo on a phone
            // shows its first 18 characters plus "...".
            if (booking.getCustomer() == null) {
                String text = booking.getMemo();
                int maxLength = BaseApplication.isTablet ? 26 : 18;
                if (!FormatUtil.isEmpty(text)) {
                    text = text.replace("\n", " ").trim();
                    boolean subFlg = text.length() > maxLength;
                    nameView.setText( (subFlg) ? text.substring(0, maxLength) + "..." : text);
                } else {
                    nameView.setText("");
                }
            }
        } else {
            timeView.setText(FormatUtil.formatDateTime(booking.getStartDateTime()));
            ((TextView)convertView.findViewById(R.id.stylist)).setText("");
            time2View.setText(FormatUtil.formatDateTime(booking.getEndDateTime()));

            // A start or end that falls on the selected date is colored cyan; the other is left in
            // the normal text color.
            if (SystemTimeUtil.isSameDay(selectedDate, booking.getStartDateTime())) {
                timeView.setTextColor(context.getResources().getColor(R.color.cyan_600));
            } else {
                timeView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
            }
            if (SystemTimeUtil.isSameDay(selectedDate, booking.getEndDateTime())) {
                time2View.setTextColor(context.getResources().getColor(R.color.cyan_600));
            } else {
                time2View.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
            }
        }
        LinearLayout serviceMenuItemLayout = (LinearLayout)convertView.findViewById(R.id.service_icon_layout);
        // Icons are rebuilt on each bind, so those left from a recycled row are removed first.
        serviceMenuItemLayout.removeAllViews();

        if (booking.getCustomer() != null) {
            nameView.setText(booking.getCustomer().getName());
            // Icon size is 24 dp, or 32 on tablets, converted to pixels.
            int dip = (int)( (BaseApplication.isTablet ? 32 : 24 ) * BaseApplication.density);
            for(BookingServiceMenu item : booking.getServiceMenuList()) {
                // One icon per booked menu, looked up in the cache by its master id.
                ServiceMenu menu = AppDataCache.getItem(item.getServiceMenuMasterId());
                ServiceMenuIconView iconView = new ServiceMenuIconView(context, menu);
                iconView.setIconSize(dip);
                iconView.applyRightMargin();
                serviceMenuItemLayout.addView(iconView);
            }
        }

        TextView petView = (TextView)convertView.findViewById(R.id.pet);
        // Hidden by default and shown only when AppFlavor.isTapGroom() holds and the booking has
        // pets.
        petView.setVisibility(View.GONE);
        if (AppFlavor.isTapGroom() && PetUtil.findPetsByBooking(booking).size() > 0) {
            petView.setVisibility(View.VISIBLE);
            petView.setText(PetUtil.joinNames(PetUtil.findPetsByBooking(booking)));
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if(groupPosition == 0) {
            return bookingList.size();
        } else if (groupPosition == 1) {
            return generalList.size();
        } else {
            return kennelList.size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // group is not a object
        return null;
    }

    @Override
    public int getGroupCount() {
        // kennel group only when kennel is in use
        return Preferences.isUseKennelFlg() ? 3 : 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // id is not used
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.to_do_list_list_header, null);
        }

        TextView headerNameView = (TextView)convertView.findViewById(R.id.header_main);
        TextView headerSubView = (TextView)convertView.findViewById(R.id.header_sub);

        String mainText;
        if (groupPosition == 0) {
            mainText = context.getString(R.string.booking);
            // Booking and general headers show the item count in parentheses, e.g. "(4)".
            headerSubView.setText(String.format("(%d)", bookingList.size()));
        } else if (groupPosition == 1) {
            mainText = context.getString(R.string.general_appointment);
            headerSubView.setText(String.format("(%d)", generalList.size()));
        } else {
            mainText = context.getString(R.string.kennel);
            // Counts pets, not bookings: a pet counts as in when its booking starts on the
            // selected date, as out when it ends then, otherwise as staying, so a stay starting
            // today and ending later counts under both in and stay.
            int in = 0;
            int out = 0;
            int stay = 0;
            for(Booking booking : kennelList) {
                int petCount = PetUtil.findPetsByBooking(booking).size();
                if (SystemTimeUtil.isSameDay(booking.getStartDateTime(), selectedDate)) {
                    in += petCount;
                }
                if (SystemTimeUtil.isSameDay(booking.getEndDateTime(), selectedDate)) {
                    out += petCount;
                } else {
                    stay += petCount;

                }
            }
            String text = String.format("(i:%d o:%d s:%d)", in, out, stay);


            String inText = Integer.toString(in);
            String outText = Integer.toString(out);
            String stayText = Integer.toString(stay);
            // The header lists in, stay and out in that order, each after one glyph character; the
            // spans below give those three characters the icon typeface and orange color.
            SpannableStringBuilder buff = new SpannableStringBuilder("( \uf090 : " + inText + "  \uf236 : " + stayText + "  \uf08b : " + outText + " )");
            // Glyph indexes follow the digit lengths: 2, then 8 + in digits, then 14 + in digits +
            // stay digits, so in=3 and stay=12 give 2, 9 and 17.
            buff.setSpan(new FormatUtil.IconTypefaceSpan(), 2, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            buff.setSpan(new FormatUtil.IconTypefaceSpan(), 4 + inText.length() + 4, 4 + inText.length() + 5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            buff.setSpan(new FormatUtil.IconTypefaceSpan(), 5 + inText.length() + 9 + stayText.length(), 5 + inText.length() + 10 + stayText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            buff.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_a700)), 2, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            buff.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_a700)), 4 + inText.length() + 4, 4 + inText.length() + 5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            buff.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_a700)), 5 + inText.length() + 9 + stayText.length(), 5 + inText.length() + 10 + stayText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            headerSubView.setText(buff);
        }
        headerNameView.setText(mainText);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshing loadedAt before the redraw makes the past-row check use the time of this
        // refresh.
        loadedAt = new Date();
        super.notifyDataSetChanged();
    }
}
