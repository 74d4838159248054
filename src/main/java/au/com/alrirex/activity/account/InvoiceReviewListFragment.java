/*
 * Lists the host InvoiceReviewActivity's invoices with sortable headers, a hide-paid switch and
 * CSV export. setupFragment copies the activity's invoices into a new list for the adapter,
 * leaving out paid ones when the switch is on, so header sorting reorders only that copy. Tapping
 * a paid invoice opens PaymentReviewActivity over the month of its payment. Tapping an unpaid one
 * reloads it through PaymentMgr and opens CheckOutActivity. dataExport checks for empty data, then
 * exportCsv writes all of the activity's invoices, regardless of the filter or sort, to a file
 * named after the date range and passes it to WidgetUtil.shareFile.
 */
package au.com.alrirex.activity.account;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.activity.checkout.CheckOutActivity;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.DateFormatter;
import au.com.alrirex.util.FileUtil;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.csv.CsvWriter;
import au.com.alrirex.util.widget.WidgetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

public class InvoiceReviewListFragment extends BaseFragment {

	InvoiceReviewListAdapter adapter;
	Switch hidePaidSwitch;

	/**
	 * Same pattern as the voucher list. The header view id picks the InvoiceSortColumn, and
	 * non-TextViews or null views are skipped.
	 */
	private void bindSortHeader(View view) {
		if ( !(view instanceof TextView) ) {
			return;
		}

		TextView text = (TextView) view;
		text.setPaintFlags(text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ( adapter != null ) {
					if ( view.getId() == R.id.header_id ) {
						adapter.sortBy(InvoiceReviewListAdapter.InvoiceSortColumn.InvoiceId);
					} else if ( view.getId() == R.id.header_bill_to ) {
						adapter.sortBy(InvoiceReviewListAdapter.InvoiceSortColumn.BillTo);
					} else if ( view.getId() == R.id.header_issue_date ) {
						adapter.sortBy(InvoiceReviewListAdapter.InvoiceSortColumn.IssueDate);
					} else if ( view.getId() == R.id.header_due_date ) {
						adapter.sortBy(InvoiceReviewListAdapter.InvoiceSortColumn.DueDate);
					} else if ( view.getId() == R.id.header_total ) {
						adapter.sortBy(InvoiceReviewListAdapter.InvoiceSortColumn.Total);
					}
				}
			}
		});
	}


	/**
	 * Builds a header row and then one row per invoice, in the order id, customer, total, issue
	 * date, due date. A null total is written as an empty string, and dates use yyyy-MM-dd.
	 */
	void exportCsv() {
		List<String[]> data = new ArrayList<String[]>();
		String[] headrRecord = {
				getString(R.string.invoice_id),
				getString(R.string.bill_to),
                getString(R.string.total),
				getString(R.string.issue_date),
				getString(R.string.due_date)
		};

		data.add(headrRecord);

		DateFormatter dt = new DateFormatter("yyyy-MM-dd", Locale.US);

		for ( Invoice i : getInvoices() ) {
			String[] datRow = {
					i.getInvoiceNo(),
					i.getCustomerName(),
					i.getTotalAmount() == null ? "" : i.getTotalAmount().toString(),
					dt.format(i.getInvoiceIssueDate()),
					dt.format(i.getInvoiceDueDate())
			};
			data.add(datRow);
		}

		// The file name takes the form invoice_<start yyyyMMdd>_to_<end yyyyMMdd>.csv, which
		// FormatUtil.toFileName then adjusts, and the file goes in the secondary directory.
		Date start = ((DateRangeActivity) getActivity()).getStartDate();
		Date end = ((DateRangeActivity) getActivity()).getEndDate();
		StringBuffer sb = new StringBuffer();
		sb.append("invoice_");
		DateFormatter dateForamtter = new DateFormatter("yyyyMMdd", Locale.US);
		sb.append(dateForamtter.format(start)).append("_to_").append(dateForamtter.format(end));
		sb.append(".csv");
		File exportFile = new File(FileUtil.getSecondaryDir(), FormatUtil.toFileName(sb.toString()));
		// Any earlier export with the same name is deleted first, because createNewFile returns
		// false for a file that already exists.
		if ( exportFile.exists() ) {
			exportFile.delete();
		}
		try {
			if ( exportFile.createNewFile() ) {
				CsvWriter csvWrite = new CsvWriter(new OutputStreamWriter(new FileOutputStream(exportFile)));
				csvWrite.writeAll(data);
				csvWrite.close();
			}
		} catch (IOException e) {
			// On an IOException the error is shown and sharing is skipped.
			e.printStackTrace();
			showError(e.toString());
			return;
		}
		WidgetUtil.shareFile(getActivity(), exportFile);
	}

	/**
	 * Returns null once the fragment is detached. Otherwise it returns the activity's live list,
	 * which is the same object setupFragment copies from.
	 */
	List<Invoice> getInvoices() {
        return getActivity() == null ? null : ((InvoiceReviewActivity) getActivity()).invoices;
	}

	/**
	 * Takes a View so it can serve as a click handler. The null or empty check runs before any
	 * file work.
	 */
	public void dataExport(View view) {
		if ( getInvoices() == null || getInvoices().size() == 0 ) {
			showErrorRes(R.string.msg_no_data_to_export);
			return;
		}
		exportCsv();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.invoice_review_list, container, false);
		final ListView view = (ListView) rootView.findViewById(R.id.invoice_list);
		// The adapter starts with an empty list, and setupFragment supplies the real one.
		adapter = new InvoiceReviewListAdapter(getActivity(), new ArrayList<Invoice>());

		int defaultSelectedId = ((InvoiceReviewActivity) getActivity()).selectedId;
		AppLog.logDebugFormatted("InvoiceReviewListFragment", "defaultSelectedId #2 : %d", defaultSelectedId);

		// A selected id handed over by the activity is moved to the adapter and then cleared on
		// the activity, so it highlights only on the first view creation.
		if ( defaultSelectedId != 0 ) {
			adapter.setSelectedId(defaultSelectedId);
			((InvoiceReviewActivity) getActivity()).selectedId = 0;
		}

		view.setAdapter(adapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				// The position is looked up in the adapter's list, which is the filtered and
				// sorted copy, not the activity's list.
				Invoice invoice = (Invoice) view.getAdapter().getItem(position);

				if ( invoice.getPaymentDateTime() != null ) {
					// for paid invoice, show payment info
					Intent intent = new Intent(getActivity(), PaymentReviewActivity.class);

					// Builds a range that covers the whole calendar month of the payment. The
					// start is day 1, and the end is the month's actual last day, for example day
					// 1 to day 30 in a 30-day month. The time of day stays as it was in the
					// payment.
					Calendar c = Calendar.getInstance();
					c.setTime(invoice.getPaymentDateTime());
					c.set(Calendar.DAY_OF_MONTH, 1);
					intent.putExtra("start", c.getTime());

					int lastDate = c.getActualMaximum(Calendar.DAY_OF_MONTH);
					c.set(Calendar.DAY_OF_MONTH, lastDate);
					intent.putExtra("selectedId", invoice.getId());
					intent.putExtra("end", c.getTime());

					startActivity(intent);
				} else {
					// An unpaid invoice is reloaded by id and passed as the "payment" extra,
					// together with a flag marking that it came from this list.
					Invoice p = PaymentMgr.findById(invoice.getId());
					Intent intent = new Intent(getActivity(), CheckOutActivity.class);
					intent.putExtra("payment", p);
					intent.putExtra("fromInvoiceList", true);
					startActivity(intent);
				}
			}
		});

		hidePaidSwitch = (Switch) rootView.findViewById(R.id.hide_paid);
		// Toggling the switch reruns setupFragment, which rebuilds the filtered list from the
		// activity's invoices.
		hidePaidSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setupFragment();
			}
		});

		((DateRangeActivity) getActivity()).setRefreshTarget(DateRangeActivity.RefreshTarget.DETAIL);

		bindSortHeader(rootView.findViewById(R.id.header_id));
		bindSortHeader(rootView.findViewById(R.id.header_bill_to));
		bindSortHeader(rootView.findViewById(R.id.header_issue_date));
		bindSortHeader(rootView.findViewById(R.id.header_due_date));
		bindSortHeader(rootView.findViewById(R.id.header_total));

		return rootView;
	}

	@Override
	public void setupFragment() {
		// Returns early when the fragment is detached or the activity has no invoices yet.
		if ( getInvoices() == null ) {
			AppLog.logDebug("InvoiceReviewListFragment", "expenseList null null");
			return;
		}
		List<Invoice> filteredInvoices = new ArrayList<Invoice>();
		// Here an invoice counts as paid when its payment date and time are not null.
		if ( hidePaidSwitch.isChecked() ) {
			for ( Invoice invoice : getInvoices() ) {
				if ( invoice.getPaymentDateTime() == null ) {
					filteredInvoices.add(invoice);
				}
			}
		} else {
			filteredInvoices.addAll(getInvoices());
		}
		AppLog.logDebug("InvoiceReviewListFragment", "original size : " + getInvoices().size() + " filtered size : " + filteredInvoices.size());
		// Each call builds a fresh list, so an earlier header sort is not kept across refreshes.
		adapter.setItems(filteredInvoices);
		adapter.notifyDataSetChanged();
	}


}
