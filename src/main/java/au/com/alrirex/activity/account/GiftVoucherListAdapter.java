/*
 * Displays gift vouchers as list rows and sorts them by column. It follows the same scheme as the
 * expense list: each column has its own direction, the held list is sorted in place with it, the
 * direction is then flipped, and the view is notified. Rows are recycled, so every field a row
 * shows is set on each bind. The list starts empty and is replaced through setVouchers, which does
 * not notify.
 */
package au.com.alrirex.activity.account;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tapgroom.R;

public class GiftVoucherListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * The list is held by reference, so sortBy reorders the list that the caller passed to
	 * setVouchers.
	 */
	private List<GiftVoucher> vouchers;

	enum GiftVoucherSortField {
		VoucherId, Customer, PurchaseDate, ExpireDate, InitialValue, RemainValue, PurchasePrice
	}

	/**
	 * Each holds 1 or -1 and is flipped after each sort on its column. It starts at 1, so the
	 * first sort is ascending.
	 */
	private int voucherIdOrder = 1;
	private int customerOrder = 1;
	private int purchaseDateOrder = 1;
	private int expireDateOrder = 1;
	private int purchasePriceOrder = 1;
	private int initialValueOrder = 1;
	private int remainValueOrder = 1;

	public GiftVoucherListAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starting with an empty list lets getCount and getView work before setVouchers is called.
		vouchers = new ArrayList<GiftVoucher>();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A recycled row keeps the values of its last voucher until every field below is
		// overwritten.
		if (convertView != null) {
			view = convertView;
		} else {
			view = inflater.inflate(R.layout.gift_voucher_review_list_record, parent, false);
		}

		// set data
		GiftVoucher data = vouchers.get(position);

		TextView voucherIdView = (TextView) view.findViewById(R.id.voucher_id);
		// The id is shown padded to a width of 5.
		voucherIdView.setText(FormatUtil.padInteger(data.getId(), 5));

		TextView customerView = (TextView) view.findViewById(R.id.customer);
		// This flavor hides the customer column. Other flavors show the owner's name, or the
		// purchaser's name when the owner name is empty.
		if (AppFlavor.isTapPos()) {
			customerView.setVisibility(View.GONE);
		} else {
			String customerForOwner = data.getOwnerCustomerName();
			customerView.setText(FormatUtil.isEmpty(customerForOwner) ? data.getPayment().getCustomerName() : customerForOwner);
		}

		((TextView) view.findViewById(R.id.purchase_date)).setText(FormatUtil.formatDate(data.getPayment().getPaymentDateTime()));

		TextView validView = (TextView) view.findViewById(R.id.valid_till);
		validView.setText(FormatUtil.formatDate(data.getExpiryDate()));

		((TextView) view.findViewById(R.id.purchase_price)).setText(FormatUtil.formatNumber(data.getSales()));
		((TextView) view.findViewById(R.id.initial_value)).setText(FormatUtil.formatNumber(data.getGiftVoucherMaster().getValue()));
		((TextView) view.findViewById(R.id.current_value)).setText(FormatUtil.formatNumber(data.getBalance()));
		// The background is also reset when a voucher is not expired, because a recycled row may
		// still show blue from an expired voucher.
		if (data.isExpired()) {
			validView.setBackgroundColor(Color.BLUE);
		} else {
			validView.setBackgroundColor(Color.TRANSPARENT);
		}

		return view;
	}

	public int getCount() {
		return vouchers.size();
	}

	public GiftVoucher getItem(int position) {
		return vouchers.get(position);
	}

	public long getItemId(int position) {
		return vouchers.get(position).getId();
	}

	public void setVouchers(List<GiftVoucher> data) {
		// Only swaps the reference. The caller must call notifyDataSetChanged for the list to
		// redraw.
		vouchers = data;
	}

	public void sortBy(final GiftVoucherSortField sortField) {
		Collections.sort(this.vouchers, new Comparator<GiftVoucher>() {
			public int compare(GiftVoucher record1, GiftVoucher record2) {
				if (sortField == GiftVoucherSortField.VoucherId) {
					return record1.getFormattedId().compareTo(record2.getFormattedId()) * voucherIdOrder;
				} else if (sortField == GiftVoucherSortField.Customer) {
					// Vouchers without an owner name compare equal to each other. With
					// customerOrder 1 they go after named ones; with -1 they come first.
					if (record1.getOwnerCustomerName() == null) {
						return record2.getOwnerCustomerName() == null ? 0 : customerOrder;
					} else if (record2.getOwnerCustomerName() == null) {
						return customerOrder * (-1);
					}
					return record1.getOwnerCustomerName().compareTo(record2.getOwnerCustomerName()) * customerOrder;
				} else if (sortField == GiftVoucherSortField.PurchaseDate) {
					// Every other field is compared directly, so those values must be non-null on
					// each voucher.
					return record1.getPayment().getPaymentDateTime().compareTo(record2.getPayment().getPaymentDateTime()) * purchaseDateOrder;
				} else if (sortField == GiftVoucherSortField.ExpireDate) {
					return record1.getExpiryDate().compareTo(record2.getExpiryDate()) * expireDateOrder;
				} else if (sortField == GiftVoucherSortField.InitialValue) {
					return record1.getGiftVoucherMaster().getValue().compareTo(record2.getGiftVoucherMaster().getValue()) * initialValueOrder;
				} else if (sortField == GiftVoucherSortField.RemainValue) {
					return record1.getBalance().compareTo(record2.getBalance()) * remainValueOrder;
				} else if (sortField == GiftVoucherSortField.PurchasePrice) {
					return record1.getSales().compareTo(record2.getSales()) * purchasePriceOrder;
				}
				return 0;
			}
		});

		// The flip happens after the sort. For example, a second sort on expiry date uses -1 and
		// lists the latest expiry first.
		if (sortField == GiftVoucherSortField.VoucherId) {
			this.voucherIdOrder = this.voucherIdOrder * (-1);
		} else if (sortField == GiftVoucherSortField.Customer) {
			this.customerOrder = this.customerOrder * (-1);
		} else if (sortField == GiftVoucherSortField.PurchaseDate) {
			this.purchaseDateOrder = this.purchaseDateOrder * (-1);
		} else if (sortField == GiftVoucherSortField.ExpireDate) {
			this.expireDateOrder = this.expireDateOrder * (-1);
		} else if (sortField == GiftVoucherSortField.InitialValue) {
			this.initialValueOrder = this.initialValueOrder * (-1);
		} else if (sortField == GiftVoucherSortField.RemainValue) {
			this.remainValueOrder = this.remainValueOrder * (-1);
		} else if (sortField == GiftVoucherSortField.PurchasePrice) {
			this.purchasePriceOrder = this.purchasePriceOrder * (-1);
		}
		notifyDataSetChanged();
	}
}
