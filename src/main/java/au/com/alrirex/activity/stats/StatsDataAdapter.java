/*
 * Backs a list of daily sales rows. Each row shows a DailySales item's date, its short day name
 * formatted in US English, and its sales along with its week, month and year totals, all without
 * decimals. Rows are reused through the recycled view and every field is refilled on each call.
 */
package au.com.alrirex.activity.stats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.alrirex.model.DailySales;
import au.com.alrirex.util.DateFormatter;
import au.com.alrirex.util.FormatUtil;

import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

public class StatsDataAdapter extends BaseAdapter {
	
	private List<DailySales> items;
	private LayoutInflater inflater;
	// short day of week name
	DateFormatter dayNameFormatter = new DateFormatter("E", Locale.US);
	
	// constructor
	public StatsDataAdapter(Context context, List<DailySales> src) {
		// The list is held by reference, so getCount follows its current size.
		items = src;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}	
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public DailySales getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}
	
	@Override
	public View getView(int rowCount, View row, ViewGroup parent) {
		if(row == null) {
			// Inflated with no parent, so layout parameters on the row's root in the layout file
			// are not applied. A reused row keeps its old text until the lines below overwrite
			// every field.
			row = inflater.inflate(R.layout.stats_data_list_record, null);
		}
		DailySales item = items.get(rowCount);
		((TextView)row.findViewById(R.id.date)).setText(FormatUtil.formatDateShort(item.getSaleDate()));
		((TextView)row.findViewById(R.id.day_of_week)).setText(dayNameFormatter.format(item.getSaleDate()));
		((TextView)row.findViewById(R.id.sales)).setText(FormatUtil.formatNoDecimal(item.getSales()));
		((TextView)row.findViewById(R.id.week_total)).setText(FormatUtil.formatNoDecimal(item.getWeekTotal()));
		((TextView)row.findViewById(R.id.month_total)).setText(FormatUtil.formatNoDecimal(item.getMonthTotal()));
		((TextView)row.findViewById(R.id.year_total)).setText(FormatUtil.formatNoDecimal(item.getYearTotal()));
		return row;
	}

}
