/*
 * Lists uncollected sales with date, customer name, amount, a check icon when the sale has an SR,
 * and the invoice number. sortBy sorts the list in place with a comparator chosen by key. It then
 * flips that key's direction so the next sort by the same key reverses the order, and notifies the
 * view. getView reuses row views through a ViewHolder kept in each row's tag.
 */
package au.com.alrirex.activity.report;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.IconDrawable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tapgroom.R;

public class UncollectedSalesListAdapter extends BaseAdapter {

	private static final String TAG = "UncollectedSalesListAdapter";
	
	enum SortKey {
		Date, Name, Sales, WithSR, InvoiceId,
	}
	
	private List<UncollectedSale> items;
	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * Direction multipliers, one per sort key, each 1 or -1. The first sort by a key is ascending
	 * and each repeat reverses it, independent of the other keys.
	 */
	private int dateOrder = 1;
	private int nameOrder = 1;
	private int salesOrder = 1;
	private int withSrOrder = 1;
	private int invoiceOrder = 1;
	
	IconDrawable checkIcon;

	public UncollectedSalesListAdapter(Context context, List<UncollectedSale> items) {
		this.items = items;
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		checkIcon = new IconDrawable("fa-check", 12, Color.GREEN, context);
	}
	
	/**
	 * Replaces the list without notifying; callers need notifyDataSetChanged afterwards, and the
	 * sort directions are kept.
	 */
	void setItems(List<UncollectedSale> items) {
		this.items = items;
	}
	
	public void sortBy(final SortKey sortKey) {
		Comparator<UncollectedSale> comparator = new Comparator<UncollectedSale>() {
			@Override
			public int compare(UncollectedSale sale1, UncollectedSale sale2) {			
				if(sortKey == SortKey.Date) {
					int result =  sale1.getDate().compareTo(sale2.getDate()) * dateOrder;
					AppLog.logDebugFormatted(TAG, "sorting : %s %s %b %d", FormatUtil.formatDateTime(sale1.getDate()), FormatUtil.formatDateTime(sale2.getDate()), dateOrder, result);
					return result;
				} else if(sortKey == SortKey.Name) {
					// Null names sort after non-null ones while nameOrder is 1 and before them
					// once it is -1, since the null case is multiplied by the same direction.
					if(sale1.getCustomerName() == null || sale2.getCustomerName() == null) {
						if(sale1.getCustomerName() == null && sale2.getCustomerName() == null) {
							return 0;
						}
						return sale1.getCustomerName() == null ? nameOrder : -nameOrder;
					}
					return sale1.getCustomerName().compareTo(sale2.getCustomerName()) * nameOrder;
				} else if(sortKey == SortKey.Sales) {
					return Double.valueOf(sale1.getSalesAmount()).compareTo(Double.valueOf(sale2.getSalesAmount())) * salesOrder;
				} else if(sortKey == SortKey.WithSR) {
					// With WithSR ascending, sales without an SR come first, since Boolean.compare
					// puts false before true.
					return Boolean.compare(sale1.hasSr(), sale2.hasSr()) * withSrOrder;
				} else if(sortKey == SortKey.InvoiceId) {
					// Sales without an invoice are placed like null names; two invoiced sales
					// compare by invoice number.
					if(sale1.getInvoice() == null || sale2.getInvoice() == null) {
						if(sale1.getInvoice() == null && sale2.getInvoice() == null) {
							return 0;
						}
						return sale1.getInvoice() == null ? invoiceOrder : -invoiceOrder;
					}
					return sale1.getInvoice().getInvoiceNo().compareTo(sale2.getInvoice().getInvoiceNo()) * invoiceOrder;
				} else {
					return 0;
				}					
			}
		};
		Collections.sort(items, comparator);
        // The direction flips after sorting, so this sort used the old value; sorting by Date
        // twice gives ascending, then descending.
        if(sortKey == SortKey.Date) {
        	dateOrder *= -1;
        } else if(sortKey == SortKey.Name) {
        	nameOrder *= -1;
        } else if(sortKey == SortKey.Sales) {
        	salesOrder *= -1;
        } else if(sortKey == SortKey.WithSR) {
        	withSrOrder *= -1;
        } else if(sortKey == SortKey.InvoiceId) {
        	invoiceOrder *= -1;
        }
		notifyDataSetChanged();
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
		// Row ids are the payment ids converted with intValue.
		return items.get(position).getPaymentId().intValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A recycled row already holds its ViewHolder in its tag, so findViewById runs only when a
		// row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.uncollected_sales_list_record, null);
			holder = new ViewHolder();
			holder.dateText = (TextView) convertView.findViewById(R.id.date);
			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.salesText = (TextView) convertView.findViewById(R.id.sales);
			holder.srIcon = (ImageView) convertView.findViewById(R.id.sr);
			holder.invoicedText = (TextView) convertView.findViewById(R.id.invoiced);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UncollectedSale sale = items.get(position);

		holder.dateText.setText(FormatUtil.formatDateTime(sale.getDate()));
		holder.nameText.setText(sale.getCustomerName());
		holder.salesText.setText(FormatUtil.formatNumber(sale.getSalesAmount()));
		if(sale.hasSr()) {
			holder.srIcon.setImageDrawable(checkIcon);
		} else {
			// The icon is cleared for sales without an SR so a recycled row does not keep the
			// previous check.
			holder.srIcon.setImageDrawable(null);
		}
		holder.invoicedText.setText(sale.getInvoiceNo());

		return convertView;
	}
	
	private class ViewHolder {
		TextView dateText;
		TextView nameText;
		TextView salesText;
		ImageView srIcon;
		TextView invoicedText;
	}

}
