/*
 * Shows the hosting UncollectedSalesActivity's rows in a list that can be filtered and sorted.
 * setupFragment rebuilds filteredList from the activity's rows. It puts each row into one of three
 * groups (invoiced, hasSr, or neither) and keeps the row only if that group's checkbox is checked.
 * It then gives the list to the adapter and sorts it again by the current sortColumn. Checkbox
 * changes call setupFragment again, and header taps change sortColumn. Tapping a row opens
 * CheckOutActivity, and the matching result makes the activity refresh asynchronously.
 */
package au.com.alrirex.activity.report;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity.RefreshTarget;
import au.com.alrirex.activity.checkout.CheckOutActivity;
import au.com.alrirex.activity.report.UncollectedSalesListAdapter.SortKey;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.Booking;
import au.com.alrirex.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

public class UncollectedSalesListFragment extends BaseFragment {

	private static String tag = "UncollectedSalesListFragment";

	private UncollectedSalesListAdapter adapter;
	private ListView listView;

	// filtered data
	private List<UncollectedSale> filteredList;

	// filter
	private CheckBox invoicedCheckBox;
	private CheckBox withSrCheckBox;
	private CheckBox withoutSrCheckBox;
	
	/**
	 * Tags the CheckOutActivity launch so onActivityResult can tell its result apart from others.
	 */
	private int requestCode = 551;

	// sort
	private SortKey sortColumn = SortKey.Date;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logDebug(tag, "load onCreateView");
		
		// set layout
		rootView = inflater.inflate(R.layout.uncollected_sales_list, ((ViewGroup) container), false);
		
		// filter
		invoicedCheckBox = (CheckBox) rootView.findViewById(R.id.cb_invoiced);
		withSrCheckBox = (CheckBox) rootView.findViewById(R.id.cb_with_sr);
		withoutSrCheckBox = (CheckBox) rootView.findViewById(R.id.cb_without_sr);
		// All three groups start visible. The checks are set before the listener is attached
		// below, so these first calls do not trigger setupFragment.
		invoicedCheckBox.setChecked(true);
		withoutSrCheckBox.setChecked(true);
		withSrCheckBox.setChecked(true);
		invoicedCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		withoutSrCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		withSrCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		
		// list view
		listView = (ListView) rootView.findViewById(R.id.list_view);
		// The adapter starts empty; rows arrive only when setupFragment runs.
		adapter = new UncollectedSalesListAdapter(getActivity(), new ArrayList<UncollectedSale>());
		listView.setAdapter(adapter);
		// Each header view that is a TextView becomes a sort control; other views are skipped in
		// makeHeaderSortable.
		makeHeaderSortable(rootView.findViewById(R.id.header_date));
		makeHeaderSortable(rootView.findViewById(R.id.header_name));
		makeHeaderSortable(rootView.findViewById(R.id.header_sales));
		makeHeaderSortable(rootView.findViewById(R.id.header_with_sr));
		makeHeaderSortable(rootView.findViewById(R.id.header_invoice_id));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				AppLog.logDebugFormatted(tag, "filtered list clicked %d", pos);
				// filteredList stays null until setupFragment first runs, so taps before that are
				// ignored.
				if (filteredList == null) {
					return;
				}
				UncollectedSale sale = filteredList.get(pos);
				Booking booking = sale.getBooking();
				BaseEntity payment = sale.getInvoice();
				Intent intent = new Intent();
				intent.setClass(getActivity(), CheckOutActivity.class);
				// A booking takes precedence. Otherwise the invoice is loaded again through
				// PaymentMgr.findById by its id and passed as the "payment" extra.
				if (booking != null) {
					intent.putExtra("booking", booking);
				} else if (payment != null) {
					intent.putExtra("payment", PaymentMgr.findById(payment.getId()));
				}
				startActivityForResult(intent, requestCode);
			}
		});

		return rootView;
	}

	@Override
	public void setupFragment() {
		
		// create new list and sync adapter
		List<UncollectedSale> rows = ((UncollectedSalesActivity) getActivity()).rows;
		// The list is rebuilt from scratch on every call, so filters never stack.
		filteredList = new ArrayList<UncollectedSale>();
		for (UncollectedSale sale : rows) {
			// The order of these checks matters: an invoiced row that also hasSr is kept or
			// dropped only by the invoiced box.
			if (sale.isInvoiced()) {
				if (invoicedCheckBox.isChecked()) {
					filteredList.add(sale);
				}
			}else if (sale.hasSr()) {
				if (withSrCheckBox.isChecked()) {
					filteredList.add(sale);
				}
			} else {
				if (withoutSrCheckBox.isChecked()) {
					filteredList.add(sale);
				}
			}
		}
		AppLog.logDebugFormatted(tag, "data size : %d %d", rows.size(), filteredList.size());
		adapter.setItems(filteredList);		
		// Sorting after setItems keeps the chosen column in effect when the filters change.
		adapter.sortBy(sortColumn);
	}

	private void makeHeaderSortable(View view) {
		if (!(view instanceof TextView)) {
			return;
		}
		TextView label = (TextView) view;
		// add underline
		label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps before the adapter exists change nothing.
				if (adapter != null) {
					if (view.getId() == R.id.header_date) {
						sortColumn = SortKey.Date;
					} else if (view.getId() == R.id.header_name) {
						sortColumn = SortKey.Name;
					} else if (view.getId() == R.id.header_sales) {
						sortColumn = SortKey.Sales;
					} else if (view.getId() == R.id.header_with_sr) {
						sortColumn = SortKey.WithSR;
					} else if (view.getId() == R.id.header_invoice_id) {
						sortColumn = SortKey.InvoiceId;
					}
					adapter.sortBy(sortColumn);
				}
			}
		});
	}

	/**
	 * All three checkboxes share this listener, so any toggle rebuilds the whole filtered list.
	 */
	CheckBox.OnCheckedChangeListener checkedChangeListener = new CheckBox.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// refresh
			setupFragment();
		}
	};
	
	@Override
	public void onActivityResult(int req_code, int res_code, Intent resIntent) {
		super.onActivityResult(req_code, res_code, resIntent);
		AppLog.logDebugFormatted(tag, "onActivityResult req_code : %d", req_code);
		// Only results from the row-tap launch refresh all targets of the activity.
		if (req_code == requestCode) {
			((UncollectedSalesActivity) getActivity()).refreshAsync(RefreshTarget.ALL, true);
		}
	}

}
