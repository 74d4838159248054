/*
 * Lists stylist schedules as rows, each with a name and one time cell per weekday, and lets rows
 * be reordered. The list given to setItems backs getCount, getItem, getItemId and getView
 * directly. getView fills a recycled or newly inflated row and calls bindDayTimes once for each
 * day from Sunday to Saturday. moveItem passes the two affected items to StylistMgr.copy and then
 * asks the shared callbacks to redraw the list.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.alrirex.dao.StylistMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.tapgroom.R;

public class StylistListAdapter extends MasterDataListAdapter {

    private final String tag = "StylistListAdapter";

    private List<KennelSchedule> stylists;

    public StylistListAdapter(Context context) {
        super(context);
        stylists = new ArrayList<KennelSchedule>();
    }

    @Override
    public void setItems(List<BaseEntity> stylists) {
        // The double cast compiles through the wildcard without checking any element, so an entry
        // that is not a KennelSchedule only fails with ClassCastException when it is read, as in
        // getItem or getView. The caller's list is kept by reference, not copied.
        this.stylists = (List<KennelSchedule>) (List<?>) stylists;
        notifyDataSetChanged();
    }

    @Override
    public void moveItem(int from, int to) {
        // Dropping a row onto its own position changes nothing and skips the redraw.
        if (from != to) {
            StylistMgr.copy(getItem(from), getItem(to));
            callbacks.showList();
        }
    }

    @Override
    public KennelSchedule getItem(int position) {
        return stylists.get(position);
    }

    @Override
    public int getCount() {
        return stylists.size();
    }

    @Override
    public long getItemId(int position) {
        return stylists.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.stylist_list_record, parent, false);
        }

        KennelSchedule stylist = stylists.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(stylist.getName());

        // Calendar.SUNDAY is 1 and SATURDAY is 7, so this runs seven times and fills every day
        // cell of the row.
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            bindDayTimes(convertView, stylist, i);
        }

        setRowBackground(convertView, stylist);

        return convertView;
    }

    private void bindDayTimes(View convertView, KennelSchedule stylist, int dayVal) {
        final TextView textView;
        // Any value other than MONDAY to SATURDAY falls through to the Sunday cell.
        switch (dayVal) {
        case Calendar.MONDAY:
            textView = (TextView) convertView.findViewById(R.id.mon_time);
            break;
        case Calendar.TUESDAY:
            textView = (TextView) convertView.findViewById(R.id.tue_time);
            break;
        case Calendar.WEDNESDAY:
            textView = (TextView) convertView.findViewById(R.id.wed_time);
            break;
        case Calendar.THURSDAY:
            textView = (TextView) convertView.findViewById(R.id.thu_time);
            break;
        case Calendar.FRIDAY:
            textView = (TextView) convertView.findViewById(R.id.fri_time);
            break;
        case Calendar.SATURDAY:
            textView = (TextView) convertView.findViewById(R.id.sat_time);
            break;
        case Calendar.SUNDAY:
        default:
            textView = (TextView) convertView.findViewById(R.id.sun_time);
        }

        final String strClosed = context.getString(R.string.day_close);
        final String strOff = context.getString(R.string.day_off);

        // Text and typeface are set on every path, which matters because recycled rows still hold
        // the previous stylist's values. A day that is neither closed in Preferences nor flagged
        // by isDayEnabled shows its start and end times, each formatted by FormatUtil and joined
        // by " - ", in normal type; any other day is italic.
        if (!Preferences.isDayClosed(dayVal) && !stylist.isDayEnabled(dayVal)) {
            textView.setText(String.format("%s - %s",
                    FormatUtil.formatTime(stylist.getStartTime(dayVal)),
                    FormatUtil.formatTime(stylist.getEndTime(dayVal))));
            textView.setTypeface(null, Typeface.NORMAL);
        } else {
            textView.setTypeface(null, Typeface.ITALIC);
        }

        if (stylist.isDayEnabled(dayVal)) {
            textView.setText(strOff);
        }
        // Checked last so that a closed day shows the closed label even when isDayEnabled has
        // already set the off label.
        if (Preferences.isDayClosed(dayVal)) {
            textView.setText(strClosed);
        }
    }
}
