/*
 * Shows report rows where each row is a three-element SalesItem array: index 0 feeds the request
 * line, 1 the free line and 2 the total. The constructor sorts the given list in place by the
 * total's sale, highest first. getView picks a one-line layout or a three-line detail layout from
 * the number of payment types in AppDataCache. SalesReportSalesFragment.fitListHeight uses the
 * same test to size the list.
 */
package au.com.alrirex.activity.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.FormatUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tapgroom.R;

public class SalesItemGroupAdapter extends BaseAdapter {
	
	Context context;
	LayoutInflater inflater;
	List<SalesItem[]> items;
	
	/**
	 * Null arrays sort last; otherwise only element 2 is compared, so every non-null array needs a
	 * non-null total at that index.
	 */
	Comparator<SalesItem[]> saleComparator = new Comparator<SalesItem[]>() {
		@Override
		public int compare(SalesItem[] l_arr, SalesItem[] r_arr) {
			if(l_arr == null && r_arr == null) {
				return 0;
			}
			if(l_arr == null) {
				return 1;
			}
			if(r_arr == null) {
				return -1;
			}
			SalesItem l_si = l_arr[2];
			SalesItem r_si = r_arr[2];
			return l_si.getSale() == r_si.getSale() ? 0 : Double.compare(r_si.getSale(), l_si.getSale());
		}
	};

	public SalesItemGroupAdapter(Context context, List<SalesItem[]> items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		SalesItem[] si_arr = items.get(position);

		View v;
		// With at most one payment type only the total is shown, in the same row layout
		// SalesItemAdapter uses.
		if(AppDataCache.getPaymentTypes().size() <= 1) {
			v = inflater.inflate(R.layout.sales_report_sales_list_record, parent, false);
			SalesItem si = si_arr[2];
			TextView name = (TextView) v.findViewById(R.id.item);
			name.setText(si.getName());
			TextView sale = (TextView) v.findViewById(R.id.sale);
			sale.setText(FormatUtil.formatNumber(si.getSale()));
			TextView count = (TextView) v.findViewById(R.id.count);
			count.setText(Integer.toString(si.getCount()));
		} else {
			// Otherwise the row has the total's name as a heading and then three labelled lines in
			// the order request, free, total. Changing the line count means changing the height
			// factor in fitListHeight too.
			v = inflater.inflate(R.layout.sales_report_sales_with_detail_list_record, parent, false);
			SalesItem si_rq = si_arr[0];
			SalesItem si_ft = si_arr[1];
			SalesItem si_tt = si_arr[2];
			
			TextView name = (TextView) v.findViewById(R.id.main_item);
			name.setText(si_tt.getName());
			
			TextView detailName = (TextView) v.findViewById(R.id.item1);
			detailName.setText(context.getString(R.string.request));
			TextView sale = (TextView) v.findViewById(R.id.sale1);
			sale.setText(FormatUtil.formatNumber(si_rq.getSale()));
			TextView count = (TextView) v.findViewById(R.id.count1);
			count.setText(Integer.toString(si_rq.getCount()));
			detailName = (TextView) v.findViewById(R.id.item2);
			detailName.setText(context.getString(R.string.free));
			sale = (TextView) v.findViewById(R.id.sale2);
			sale.setText(FormatUtil.formatNumber(si_ft.getSale()));
			count = (TextView) v.findViewById(R.id.count2);
			count.setText(Integer.toString(si_ft.getCount()));
			detailName = (TextView) v.findViewById(R.id.item3);
			detailName.setText(context.getString(R.string.total));
			sale = (TextView) v.findViewById(R.id.sale3);
			sale.setText(FormatUtil.formatNumber(si_tt.getSale()));
			count = (TextView) v.findViewById(R.id.count3);
			count.setText(Integer.toString(si_tt.getCount()));
		}
		return v;
	}

}
