/*
 * Shows invoices as payment rows in a list and reorders them in place on request. getView fills a
 * recycled row from the invoice at each position. It highlights the invoice whose id matches
 * selectedId, and shows the second-payment, refund and memo parts only when the invoice has them.
 * sortBy sorts the very list passed to the constructor, using a direction flag per key that flips
 * after each sort, so repeated calls on the same key alternate direction; it then asks the list to
 * redraw.
 */
package au.com.alrirex.activity.account;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.alrirex.model.Invoice;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.CommonUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tapgroom.R;

public class PaymentListAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so sortBy reorders the caller's own list.
	 */
	private List<Invoice> payments;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Id of the invoice to highlight; 0 means none, because getView skips the match when it is 0.
	 */
	int selectedId;

	/**
	 * Direction multipliers, one per SortKey, each 1 or -1; 1 gives ascending order on the next
	 * sort of that key, and sortBy negates it afterwards.
	 */
	private int dateOrder = 1;
	private int totalOrder = 1;
	private int paymentTypeOrder = 1;
	private int voucherOrder = 1;
	private int nameOrder = 1;

	enum SortKey { DATE, Total, PaymentType, Voucher, Name }

	public PaymentListAdapter(Context _context, List<Invoice> _payments) {
		payments = _payments;
		context = _context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Invoice getItem(int position) {
		return payments.get(position);
	}

	public void setSelectedId(int id) {
		selectedId = id;
	}

	@Override
	public int getCount() {
		return payments.size();
	}

	@Override
	public long getItemId(int position) {
		return payments.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so the background and the second-payment, refund and memo parts are
		// set in both branches below; otherwise a row would keep the previous invoice's state.
		if ( convertView == null) {
			convertView = inflater.inflate(R.layout.payment_review_list_record, parent, false);
		}

		Invoice payment = payments.get(position);

		// set selected ID color
		if (selectedId != 0 && payment.getId() == selectedId) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.cyan_50));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		TextView paymentType = (TextView) convertView.findViewById(R.id.payment_type);
		if ( payment.getPaymentMethod() != null) {
			paymentType.setText(payment.getPaymentMethod().getName());
		} else {
			paymentType.setText(context.getString(R.string.not_available));
		}

		((TextView)convertView.findViewById(R.id.sale_date)).setText(CommonUtil.formatDateTimeShort(payment.getPaymentDateTime()));
		// Amount paid by the first method: gross less voucher redemption and the second method's
		// share, plus refunds; e.g. gross 100, voucher 20, second method 30 and refunds 0 give 50.
		double paymentValue = payment.getSumGross() - payment.getSumVoucherRedeem() - payment.getSalesForPayment2() + payment.getSumRefunds();
		((TextView)convertView.findViewById(R.id.payment)).setText(CommonUtil.formatNumber(paymentValue));

		// payment 2 part
		LinearLayout payment2Layout = (LinearLayout) convertView.findViewById(R.id.payment_2_layout);
		// A nonzero second-method amount expects getPaymentMethod2() to be set, since its name is
		// read without a null check.
		if (payment.getSalesForPayment2() != 0) {
			payment2Layout.setVisibility(View.VISIBLE);
			((TextView) convertView.findViewById(R.id.payment_2)).setText(CommonUtil.formatNumber(payment.getSalesForPayment2()));
			((TextView) convertView.findViewById(R.id.payment_type_2)).setText(payment.getPaymentMethod2().getName());
		} else {
			payment2Layout.setVisibility(View.GONE);
		}

		// refund part
		LinearLayout refundLayout = (LinearLayout) convertView.findViewById(R.id.refund_layout);
		// The refund part is shown when a refund time exists, not by looking at the refund amount.
		if ( payment.getRefundDateTime() != null ) {
			refundLayout.setVisibility(View.VISIBLE);
			((TextView) convertView.findViewById(R.id.refund)).setText(String.format("▼ %s", CommonUtil.formatNumber(payment.getSumRefunds())));
		} else {
			refundLayout.setVisibility(View.GONE);
		}

		((TextView)convertView.findViewById(R.id.voucher)).setText(CommonUtil.formatNumber(payment.getSumVoucherRedeem()));

		TextView name = (TextView) convertView.findViewById(R.id.name);
		// When AppFlavor.isTapPos() is true the name cell is hidden, matching the list fragment,
		// which hides the name header in the same case.
		if ( AppFlavor.isTapPos() ) {
			name.setVisibility(View.GONE);
		} else {
			name.setText(payment.getCustomerName());
		}

		// INVISIBLE rather than GONE keeps the memo marker's space, so rows stay aligned whether
		// or not they have a memo.
		convertView.findViewById(R.id.memo).setVisibility(CommonUtil.isEmpty(payment.getMemo()) ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}

	/**
	 * The comparator reads the direction field before it is flipped at the end, so the first sort
	 * on a key is ascending and the next on the same key is descending; other keys keep their own
	 * flags.
	 */
	public void sortBy(final SortKey key) {
		Collections.sort(payments, new Comparator<Invoice>() {

			@Override
			public int compare(Invoice payment1, Invoice payment2) {
				if ( key == SortKey.DATE) {
					// Needs a payment date and time on every invoice; a null would throw from
					// compareTo.
					int sortVal = payment1.getPaymentDateTime().compareTo(payment2.getPaymentDateTime()) * dateOrder;
					AppLog.logDebugFormatted("PaymentListAdapter", "sorting : %s %s %b %d", CommonUtil.formatDateTime(payment1.getPaymentDateTime())
							, CommonUtil.formatDateTime(payment2.getPaymentDateTime()), dateOrder, sortVal);
					return sortVal;
				} else if ( key == SortKey.PaymentType ) {
					if ( payment1.getPaymentMethod() != null && payment2.getPaymentMethod() != null) {
						return payment1.getPaymentMethod().getName().compareTo(payment2.getPaymentMethod().getName()) * paymentTypeOrder;
					} else {
						// When either method is missing, two missing ones compare equal and a
						// missing one counts as greater, so with direction 1 invoices without a
						// method go last and with -1 they go first.
						return (payment1.getPaymentMethod() == payment2.getPaymentMethod() ? 0 : payment1.getPaymentMethod() == null ? 1 : -1) * paymentTypeOrder;
					}
				} else if ( key == SortKey.Total) {
					// Sorts by gross less voucher redemption, which differs from the amount shown
					// in the row because it keeps the second-method share and leaves refunds out.
					Double a = payment1.getSumGross() - payment1.getSumVoucherRedeem();
					Double b = payment2.getSumGross() - payment2.getSumVoucherRedeem();
					return a.compareTo(b) * totalOrder;
				} else if ( key == SortKey.Voucher){
						return payment1.getSumVoucherRedeem().compareTo(payment2.getSumVoucherRedeem()) * voucherOrder;
				} else if ( key == SortKey.Name) {
					if ( payment1.getCustomerName() != null && payment2.getCustomerName() != null ) {
						return payment1.getCustomerName().compareTo(payment2.getCustomerName()) * nameOrder;
					} else {
						return (payment1.getCustomerName() == payment2.getCustomerName() ? 0 : payment1.getCustomerName() == null ? 1 : -1) * nameOrder;
					}
				} else {
					// Any other key leaves the order unchanged.
					return 0;
				}
			}
		});
		if ( key == SortKey.DATE ) {
			dateOrder *= -1;
		} else if ( key == SortKey.PaymentType){
			paymentTypeOrder *= -1;
		} else if ( key == SortKey.Total){
			totalOrder *= -1;
		} else if ( key == SortKey.Voucher){
			voucherOrder *= -1;
		} else if ( key == SortKey.Name){
			nameOrder *= -1;
		}

		// Tells the attached list to redraw its rows from the reordered list.
		notifyDataSetChanged();
	}
}
