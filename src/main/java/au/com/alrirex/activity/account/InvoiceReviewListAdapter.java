/*
 * Adapts a list of invoices to rows that show the number, issue date, customer, total and due
 * date. The background and the due-date style change for the selected, paid and overdue states.
 * sortBy sorts the held list in place by one column and then flips that column's direction, so
 * repeated clicks alternate between ascending and descending. The list is kept by reference, so
 * sorting reorders the caller's list. setItems only swaps the reference, so callers must call
 * notifyDataSetChanged afterwards.
 */
package au.com.alrirex.activity.account;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.alrirex.model.Invoice;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tapgroom.R;

public class InvoiceReviewListAdapter extends BaseAdapter {
	
	private List<Invoice> items;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * This is the id of the invoice to highlight, and 0 means none. An invoice whose id is 0
	 * therefore cannot be highlighted.
	 */
	int selectedId;
	
	/**
	 * These are per-column multipliers, 1 for ascending and -1 for descending. Each one starts at
	 * 1, so the first click on a column sorts it ascending.
	 */
	private int invoiceIdOrder = 1, billToOrder = 1, issueDateOrder = 1, dueDateOrder = 1, totalOrder = 1;
	
	public InvoiceReviewListAdapter(Context context, List<Invoice> items) {
		this.items = items;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Invoice getItem(int location) {
		return items.get(location);
	}
	
	public void setSelectedId(int selectedId) {
		this.selectedId = selectedId;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if ( view == null ) {
			// Rows are inflated once and then reused through convertView. Every branch below sets
			// the background and the due-date style, so a recycled row never keeps a previous
			// row's look.
			view = inflater.inflate(R.layout.invoice_review_list_record, null);
		}
		
		Invoice invoice = items.get(position);
		
		// The highlight takes priority over the paid shading. Rows that are unpaid and not
		// selected are transparent.
		if ( selectedId != 0 && invoice.getId() == selectedId ) {
			view.setBackgroundColor(context.getResources().getColor(R.color.cyan_50));
		} else if ( invoice.getPaymentDateTime() != null ) {
			view.setBackgroundColor(context.getResources().getColor(R.color.lighter_gray));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}
			
		TextView invoiceIdText = (TextView) view.findViewById(R.id.invoice_id);
		TextView issueDateText = (TextView) view.findViewById(R.id.issue_date);
		TextView billToText = (TextView) view.findViewById(R.id.bill_to);
		TextView totalText = (TextView) view.findViewById(R.id.total);
		TextView dueDateText = (TextView) view.findViewById(R.id.due_date);
		
		invoiceIdText.setText(invoice.getInvoiceNo());
		issueDateText.setText(FormatUtil.formatDate(invoice.getInvoiceIssueDate()));
		billToText.setText(invoice.getCustomerName());
		totalText.setText(FormatUtil.formatNumber(invoice.getTotalAmount()));
		dueDateText.setText(FormatUtil.formatDate(invoice.getInvoiceDueDate()));

		AppLog.logDebugFormatted("InvoiceReviewListAdapter", "invoice due : %s", FormatUtil.formatDate(invoice.getInvoiceDueDate()));
		// The overdue check runs first, so an invoice that is overdue and also has a payment date
		// shows in bold red.
		if ( invoice.isOverdue() ) {
			dueDateText.setTypeface(null, Typeface.BOLD);
			dueDateText.setTextColor(Color.RED);
		} else if ( invoice.getPaymentDateTime() != null ) {
			dueDateText.setTypeface(null, Typeface.ITALIC);
			dueDateText.setTextColor(Color.GRAY);
		} else {
			dueDateText.setTypeface(null, Typeface.NORMAL);
			dueDateText.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
		}
		return view;
	}
	
	public void setItems(List<Invoice> items) {
		this.items = items;
	}

	enum InvoiceSortColumn {
		InvoiceId,
		BillTo,
		IssueDate,
		DueDate,
		Total
	}

	public void sortBy(final InvoiceSortColumn column) {
		// The comparator multiplies compareTo by the column's current multiplier. For example,
		// with totalOrder at -1, comparing 10 with 20 gives -1 * -1 = 1, so 20 sorts first. A
		// column value with no match returns 0 and leaves the order unchanged.
		Collections.sort(items, new Comparator<Invoice>() {
			@Override
			public int compare(Invoice i1, Invoice i2) {
				if ( column == InvoiceSortColumn.InvoiceId ) {
					return i1.getInvoiceNo().compareTo(i2.getInvoiceNo()) * invoiceIdOrder;
				} else if ( column == InvoiceSortColumn.BillTo ) {
					return i1.getCustomerName().compareTo(i2.getCustomerName()) * billToOrder;
				} else if ( column == InvoiceSortColumn.IssueDate ) {
					return i1.getInvoiceIssueDate().compareTo(i2.getInvoiceIssueDate()) * issueDateOrder;
				} else if ( column == InvoiceSortColumn.DueDate ) {
					return i1.getInvoiceDueDate().compareTo(i2.getInvoiceDueDate()) * dueDateOrder;
                } else if ( column == InvoiceSortColumn.Total ) {
					return i1.getTotalAmount().compareTo(i2.getTotalAmount()) * totalOrder;
				} else {
					return 0;
				}
			}
		});

		// toggle the direction for the next sort on the same column
		if ( column == InvoiceSortColumn.InvoiceId ) {
			// The direction is flipped only after sorting, so the change applies to the next sort
			// of this column. The other columns keep their own direction.
			invoiceIdOrder *= -1;
		} else if ( column == InvoiceSortColumn.BillTo ) {
			billToOrder *= -1;
		} else if  ( column == InvoiceSortColumn.IssueDate ) {
			issueDateOrder *= -1;
		} else if ( column == InvoiceSortColumn.DueDate ) {
			dueDateOrder *= -1;
		} else if  ( column == InvoiceSortColumn.Total ) {
			totalOrder *= -1;
		}
		
		notifyDataSetChanged();
	}

}
