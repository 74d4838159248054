/*
 * Shows a list of SalesItem rows, each with name, formatted sale and count. The constructor sorts
 * the given list in place by sale, highest first, so the caller's list is reordered as well.
 * getView then reads rows by position from that same list.
 */
package au.com.alrirex.activity.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.alrirex.util.FormatUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tapgroom.R;

public class SalesItemAdapter extends BaseAdapter {
	
	Context context;
	LayoutInflater inflater;
	List<SalesItem> items;
	
	/**
	 * Orders by descending sale with null items last; sales of 10, 30 and 20 come out as 30, 20,
	 * 10.
	 */
	Comparator<SalesItem> saleComparator = new Comparator<SalesItem>() {
		@Override
		public int compare(SalesItem l_si, SalesItem r_si) {
			if(l_si == null && r_si == null) {
				return 0;
			}
			if(l_si == null) {
				return 1;
			}
			if(r_si == null) {
				return -1;
			}
			return l_si.getSale() == r_si.getSale() ? 0 : Double.compare(r_si.getSale(), l_si.getSale());
		}
	};

	public SalesItemAdapter(Context context, List<SalesItem> items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This sorts the list object the caller passed in, not a copy, since items holds the same
		// reference.
		Collections.sort(this.items, this.saleComparator);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A new row is inflated on each call; the recycled view argument is not used.
		View v = inflater.inflate(R.layout.sales_report_sales_list_record, parent, false);
		SalesItem si = items.get(position);
		TextView name = (TextView) v.findViewById(R.id.item);
		name.setText(si.getName());
		TextView sale = (TextView) v.findViewById(R.id.sale);
		sale.setText(FormatUtil.formatNumber(si.getSale()));
		TextView count = (TextView) v.findViewById(R.id.count);
		count.setText(Integer.toString(si.getCount()));
		return v;
	}

}
