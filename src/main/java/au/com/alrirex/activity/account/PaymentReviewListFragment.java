/*
 * Shows the hosting review screen's payments, filtered by the payment-type spinner, with sortable
 * column headers, a per-row edit or refund dialog, and CSV export of the shown rows. setupFragment
 * rebuilds the filtered list and a new adapter from the activity's payments, and runs again
 * whenever the spinner selection changes. Tapping a row reloads the invoice by id and offers edit
 * or refund; both open the checkout screen with request code 25, and onActivityResult answers that
 * code by asking the activity to refresh everything. exportCsv writes the current filtered list to
 * a file and hands it to the share helper.
 */
package au.com.alrirex.activity.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.activity.DateRangeActivity.RefreshTarget;
import au.com.alrirex.activity.checkout.CheckOutActivity;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.CommonUtil;
import au.com.alrirex.util.DateFormatter;
import au.com.alrirex.util.FileUtil;
import au.com.alrirex.util.csv.CsvWriter;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.PaymentTypeSpinner;
import au.com.alrirex.util.widget.WidgetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

public class PaymentReviewListFragment extends BaseFragment {

	PaymentTypeSpinner paymentTypeSpinner;
	ListView listView;
	/**
	 * The rows currently shown; null until setupFragment has run with data, then either a filtered
	 * copy or the activity's own list.
	 */
	List<Invoice> payments;
	PaymentListAdapter adapter;
	/**
	 * Kept so onActivityResult can close the dialog if it is still open when the checkout screen
	 * returns.
	 */
	AlertDialog actionDialog;

	/**
	 * Views that are not TextViews, including a missing header, are skipped and get no sorting.
	 */
	private void bindSortHeader(View view) {
		if (!(view instanceof TextView))
			return;
		TextView header = (TextView) view;

		// add underline
		header.setPaintFlags(header.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The adapter exists only after setupFragment has run, so clicks before that do
				// nothing; each header id maps to one sort key, and clicking the same header again
				// reverses its order.
				if ( adapter != null) {
					if (view.getId() == R.id.header_date) {
						adapter.sortBy(PaymentListAdapter.SortKey.DATE);
					} else if (view.getId() == R.id.header_payment_type) {
						adapter.sortBy(PaymentListAdapter.SortKey.PaymentType);
					} else if (view.getId() == R.id.header_total) {
						adapter.sortBy(PaymentListAdapter.SortKey.Total);
					} else if (view.getId() == R.id.list_header_voucher) {
						adapter.sortBy(PaymentListAdapter.SortKey.Voucher);
					} else if (view.getId() == R.id.list_header_name) {
						adapter.sortBy(PaymentListAdapter.SortKey.Name);
					}
				}
			}
		});
	}


	/**
	 * Builds a header row plus one row per shown payment, with an extra row for each payment whose
	 * second-method amount is above 0. The file name uses the date range and the chosen type.
	 * Needs a PaymentReviewActivity host with start and end dates, since both are formatted into
	 * the name.
	 */
	void exportCsv() {
		Date from = ((PaymentReviewActivity)getActivity()).getStartDate();
		Date to = ((PaymentReviewActivity)getActivity()).getEndDate();

		List<String[]> dataSet = new ArrayList<>();

		// add header
		dataSet.add(new String[] {
				getString(R.string.date),
				getString(R.string.payment_type),
				getString(R.string.sale),
				getString(R.string.voucher),
				getString(R.string.name),
				getString(R.string.memo)
		});

		for (Invoice payment : payments) {
			DateFormatter df = new DateFormatter("yyyy-MM-dd HH:mm", Locale.US);
			// The sale column is gross less voucher and second-method share, without refunds:
			// gross 100, voucher 20 and second method 30 are written as 50, plus a separate row of
			// 30 for the second method.
			dataSet.add(new String[]{
					df.format(payment.getPaymentDateTime()),
					payment.getPaymentMethod() != null ? payment.getPaymentMethod().getName() : getString(R.string.not_available),
					Double.toString(payment.getSumGross() - payment.getSumVoucherRedeem() - payment.getSalesForPayment2()),
					Double.toString(payment.getSumVoucherRedeem()),
					(payment.getCustomerName() == null) ? "" : payment.getCustomerName(),
					payment.getMemo()
			});
			// add when payment 2 exists
			if ( payment.getSalesForPayment2() > 0) {
				DateFormatter df2 = new DateFormatter("yyyy-MM-dd HH:mm", Locale.US);
				// The second-method row repeats date, name and memo but writes 0 for voucher, so
				// the voucher is counted once, on the first row.
				dataSet.add(new String[]{
						df2.format(payment.getPaymentDateTime()),
						payment.getPaymentMethod2().getName(),
						Double.toString(payment.getSalesForPayment2()),
						Double.toString(0),
						(payment.getCustomerName() == null) ? "" : payment.getCustomerName(),
						payment.getMemo()
				});
			}
		}

		// file name
		StringBuffer fileName = new StringBuffer();
		fileName.append("payment_");
		DateFormatter sdf = new DateFormatter("yyyyMMdd", Locale.US);
		AppLog.logDebugFormatted("PaymentReviewListFragment", "start date null ? %b %b", from == null, to == null);
		// Gives a name of the form payment_yyyyMMdd_to_yyyyMMdd, which CommonUtil.toFileName then
		// turns into the file name.
		fileName.append(sdf.format(from)).append("_to_").append(sdf.format(to));
		// Spinner position 0 adds nothing to the name; any other selection appends the method's
		// name.
		if ( paymentTypeSpinner.getSelectedItemPosition() != 0) {
			fileName.append("_").append(paymentTypeSpinner.getSelectedItem().getName());
		}
		fileName.append(".csv");
		File file = new File(FileUtil.getSecondaryDir(), CommonUtil.toFileName(fileName.toString()));
		AppLog.logDebugFormatted("PaymentReviewListFragment", "data export dir exists : %s %b", file.getPath(), FileUtil.getSecondaryDir().exists());
		// A previous export with the same name is removed first, so createNewFile can make a fresh
		// file.
		if ( file.exists())
			file.delete();

		// write to a file by csvWriter
		try {
			if (file.createNewFile()) {
				CsvWriter writer = new CsvWriter(new OutputStreamWriter(new FileOutputStream(file)));
				writer.writeAll(dataSet);
				writer.close();
			}
		} catch ( IOException e) {
			// On a write error its message is shown and the method returns without sharing.
			e.printStackTrace();
			showError(e.toString());
			return;
		}

		// share this file
		WidgetUtil.shareFile(getActivity(), file);
	}

	/**
	 * Entry point for the export action; refuses when nothing is shown, either before
	 * setupFragment has run or when the filter leaves no rows.
	 */
	public void dataExport(View view) {
		if (payments == null || payments.size() == 0) {
			showErrorRes(R.string.msg_no_data_to_export);
			return;
		}
		exportCsv();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.logDebug("PaymentReviewListFragment", "onActivityCreated");
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent intent) {
		super.onActivityResult(reqCode, resultCode, intent);
		AppLog.logDebugFormatted("PaymentReviewListFragment", "onActivityResult req_code : %d", reqCode);

		// 25 is the request code both dialog buttons use; the refresh runs whatever the result
		// code.
		if ( reqCode == 25) {
			if ( actionDialog != null && actionDialog.isShowing()) {
				actionDialog.cancel();
			}

			((PaymentReviewActivity)getActivity()).refreshAsync(RefreshTarget.ALL, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.payment_review_list, container, false);
		paymentTypeSpinner = (PaymentTypeSpinner) rootView.findViewById(R.id.payment_type_spinner);
		// The first item is selected before the listener is attached.
		paymentTypeSpinner.setSelection(0,false);
		paymentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				AppLog.logDebug("PaymentReviewListFragment", "onItemSelected");
				setupFragment();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		listView = (ListView) rootView.findViewById(R.id.PaymentListView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// Reloads the invoice by id, so the dialog's checks and the checkout screen use
				// the record returned by PaymentMgr.
				Invoice pay = PaymentMgr.findById(payments.get(pos).getId());

				// show edit/refund dialog
				final Intent intent = new Intent(getActivity(), CheckOutActivity.class);
				// One intent serves both buttons; refund only adds the refund flag before
				// starting.
				intent.putExtra("payment", pay);
				AlertDialog.Builder builder = new HeaderAlertDialogBuilder(getActivity());
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				View convertView = inflater.inflate(R.layout.payment_record_select_action, null);
				actionDialog = builder.create();
				Button edit = (Button) convertView.findViewById(R.id.button_edit);
				edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						actionDialog.dismiss();
						startActivityForResult(intent, 25);
					}
				});
				Button refund = (Button) convertView.findViewById(R.id.button_refund);
				refund.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						actionDialog.dismiss();
						intent.putExtra("payment.action.refund", true);
						startActivityForResult(intent, 25);
					}
				});

				// A refunded payment can't be edited, and refund is disabled for payments with a
				// voucher redemption or a second method; both can be disabled at once, leaving
				// only cancel.
				if ( pay.getRefundDateTime() != null) {
					edit.setEnabled(false); // not for refunded record
				}
				if ( pay.getSumVoucherRedeem() > 0 || pay.getPaymentMethod2() != null ) {
					refund.setEnabled(false); // can't refund
				}
				actionDialog.setView(convertView);
				// The empty listener just provides a cancel button, since AlertDialog buttons
				// dismiss the dialog on click.
				actionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {}
				});
				actionDialog.setTitle(R.string.payment);
				actionDialog.show();
			}
		});

		// Hides the name header in the same case where the adapter hides the name cell, so the
		// columns stay aligned.
		if ( AppFlavor.isTapPos() ) {
			rootView.findViewById(R.id.list_header_name).setVisibility(View.GONE);
		}

		((DateRangeActivity) getActivity()).setRefreshTarget(RefreshTarget.DETAIL);

		// Each sortable header gets an underline and a click handler tied to its sort key.
		bindSortHeader(rootView.findViewById(R.id.header_date));
		bindSortHeader(rootView.findViewById(R.id.header_payment_type));
		bindSortHeader(rootView.findViewById(R.id.header_total));
		bindSortHeader(rootView.findViewById(R.id.list_header_voucher));
		bindSortHeader(rootView.findViewById(R.id.list_header_name));

		return rootView;
	}

	@Override
	public void setupFragment() {
		AppLog.logDebug("PaymentReviewListFragment", "showPaymentList : start");
		String paymentType = paymentTypeSpinner.getSelectedPaymentTypeCode();

		// Returns early if the activity has not loaded payments yet, leaving the current list and
		// adapter in place.
		List<Invoice> _payments = ((PaymentReviewActivity) getActivity()).payments;
		if ( _payments == null ) {
			AppLog.logDebug("PaymentReviewListFragment", "payment list null");
			return;
		}

		payments = new ArrayList<Invoice>();
		// A null code from the spinner means no filter, and the activity's list itself is shown,
		// so sorting in the adapter also reorders the activity's list. With a filter, a payment is
		// kept if its first or second type code matches, so a split payment appears under both of
		// its types.
		if (paymentType != null) {
			for ( Invoice payment : _payments ) {
				if (paymentType.equals(payment.getPaymentTypeCode()) || paymentType.equals(payment.getPaymentTypeCode2()) ) {
					payments.add(payment);
				}
			}
		} else {
			payments = _payments;
		}

		adapter = new PaymentListAdapter(getActivity(), payments);

		// highlight the default selected payment once
		int id = ((PaymentReviewActivity) getActivity()).selectedId;
		AppLog.logDebugFormatted("PaymentReviewListFragment", "defaultSelectedId #2 : %d", id);
		if ( id != 0 ) {
			adapter.setSelectedId(id);
			((PaymentReviewActivity) getActivity()).selectedId = 0;
		}

		// A new adapter each time resets every column's direction to ascending.
		listView.setAdapter(adapter);
		AppLog.logDebug("PaymentReviewListFragment", "showPaymentList : end");
	}

}
