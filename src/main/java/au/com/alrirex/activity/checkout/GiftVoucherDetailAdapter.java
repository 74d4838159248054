/*
 * Lists gift vouchers and, in redeem mode, lets the user enter how much of each voucher to redeem
 * against a given amount. The four-argument constructor turns redeem mode on and prefills entered
 * values greedily in list order, while the two-argument constructor hides the redeem and owner
 * fields. Entered values live on the GiftVoucher objects themselves, so totalRedeem and any caller
 * holding the list see a row's edit once its field loses focus.
 */
package au.com.alrirex.activity.checkout;

import android.content.Context;
import android.net.ParseException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.model.GiftVoucherRedeem;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.CommonUtil;

import java.util.List;

import net.tapgroom.R;

public class GiftVoucherDetailAdapter extends BaseAdapter {

	private List<GiftVoucher> vouchers;
	/**
	 * Redemptions whose vouchers must not be redeemed again; isRedeemable matches them against
	 * list vouchers by voucher id.
	 */
	private List<GiftVoucherRedeem> excludedVouchers;
	/**
	 * Total to be covered by vouchers; only the greedy prefill reads it.
	 */
	private double amount;
	private LayoutInflater inflater;
	private Context context;
	private boolean showRedeem = true;
	
	public GiftVoucherDetailAdapter(Context context, List<GiftVoucher> vouchers,
			List<GiftVoucherRedeem> excludedVouchers, double amount) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.vouchers = vouchers;
		this.context = context;
		this.excludedVouchers = excludedVouchers;
		this.amount = amount;
		
		// set redeem value to available balance ( max ),
		// up to the redemption amount
		applyInitialRedeem();
		
	}
	
	// constructor without redemption
	public GiftVoucherDetailAdapter(Context context, List<GiftVoucher> vouchers) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.vouchers = vouchers;
		showRedeem = false;
	}
	
	/**
	 * Gives each redeemable voucher min(remaining, balance) in list order. Example: amount 100
	 * with balances 30, 50 (excluded) and 120 yields 30, untouched, 70. Vouchers skipped here, and
	 * those reached after the amount runs out, keep whatever entered value they already held.
	 */
	private void applyInitialRedeem() {
		Log.d("GiftVoucherDetailListAdapter", "setting initial redeem value");
		double remaining = amount;
		for (int i = 0; i < vouchers.size(); i++) {
			if (isRedeemable(i) && remaining > 0) {
				GiftVoucher v = vouchers.get(i);
				double used = Math.min(remaining, v.getBalance());
				v.setEnteredRedeemValue(used);
				remaining -= used;
			}
		}
	}

	@Override
	public int getCount() {
		return vouchers.size();
	}

	@Override
	public GiftVoucher getItem(int position) {
		return vouchers.get(position);
	}
	
	/**
	 * Counts vouchers passing isRedeemable, so zero-balance and excluded vouchers are left out.
	 */
	public int countRedeemable() {
		int c = 0;
		for (int i = 0; i < vouchers.size(); i++) {
			if (isRedeemable(i)) c++;
		}
		return c;
	}
	
	/**
	 * Adds the entered values of every voucher, redeemable or not, counting null as zero.
	 */
	public double totalRedeem() {
		double tot = 0;
		for (GiftVoucher v: vouchers) {
			if (v.getEnteredRedeemValue() != null) tot += v.getEnteredRedeemValue();
		}
		return tot;
	}

	// check voucher can be redeemable
	boolean isRedeemable(int index) {
		GiftVoucher item = getItem(index);
		if (item.getBalance() > 0) {
			boolean f = false;
			for (GiftVoucherRedeem r: excludedVouchers) {
				if (r.getGiftVoucher().getId().equals(item.getId())) f = true;
			}
			return !f;
		}
		return false;
	}

	@Override
	public long getItemId(int position) {
		return vouchers.get(position).getId().intValue();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so each row gets its
		// own focus listener bound to its own voucher.
		View row = inflater.inflate(R.layout.gift_voucher_detail_list_record, null);
		((BaseActivity)context).overrideFonts(row);

		final GiftVoucher voucher = vouchers.get(position);

		TextView id = (TextView) row.findViewById(R.id.voucher_id);
		id.setText(voucher.getFormattedId());
		TextView expire = (TextView) row.findViewById(R.id.expire_date);
		expire.setText(CommonUtil.formatDate(voucher.getExpiryDate()));
		TextView balance = (TextView) row.findViewById(R.id.current_value);
		balance.setText(CommonUtil.formatNumber(voucher.getBalance()));

		TextView master = (TextView) row.findViewById(R.id.voucher_name);
		master.setText(voucher.getGiftVoucherMaster().getName());

		// apply background if expired or no balance
		if (voucher.isExpired()) {
			expire.setBackgroundColor(context.getResources().getColor(R.color.cyan_50));
		}
		if (voucher.getBalance() <= 0) {
			balance.setBackgroundColor(context.getResources().getColor(R.color.orange_a200));
		}

		if (!showRedeem) {
			// hide redeem and owner layouts
			((LinearLayout)row.findViewById(R.id.redeem_layout)).setVisibility(View.GONE);
			((LinearLayout)row.findViewById(R.id.gift_voucher_owner_layout)).setVisibility(View.GONE);
		} else {
			// redeem field
			final EditText redeemField = (EditText) row.findViewById(R.id.redeem_value);
			// A disabled field shows the not-available text; a redeemable voucher with a null or
			// zero entered value leaves the field empty.
			if (!isRedeemable(position)) {
				redeemField.setEnabled(false);
				redeemField.setText(R.string.not_available);
			} else if (voucher.getEnteredRedeemValue() != null && voucher.getEnteredRedeemValue() != 0) {
				redeemField.setText(CommonUtil.formatNumber(voucher.getEnteredRedeemValue()));
			}
			
			// owner
			if (AppFlavor.isTapPos()) {
				row.findViewById(R.id.gift_voucher_owner_layout).setVisibility(View.GONE);
			} else {
				TextView owner = (TextView) row.findViewById(R.id.customer);
				owner.setText(voucher.getOwnerCustomerName());
			}

			redeemField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					// When focus leaves: empty input stores 0, a value above the balance shows an
					// error and keeps the previously stored value, a parse failure stores 0,
					// anything else is stored as typed.
					if (!hasFocus) {
						// validate and set
						try {
							Double entered = CommonUtil.parseEditDouble((EditText)v);
							if (entered == null) {
								// no value entered. set no redemption
								voucher.setEnteredRedeemValue(0d);
							} else if (entered > voucher.getBalance()) { 
								((BaseActivity)context).showError(context.getString(
										R.string.msg_enter_between_a_and_b, CommonUtil.formatNumber(0d), CommonUtil.formatNumber(voucher.getBalance())));
							} else {
								Log.d("GiftVoucherDetailListAdapter", "setting entered value :" + entered.toString());
								voucher.setEnteredRedeemValue(entered);
							}
						} catch (ParseException e) {
							// number format error
							voucher.setEnteredRedeemValue(0d);
						}
						
					} else {
						// on focus, show cursor at end
						EditText view = ((EditText)v);
						// On gaining focus the cursor moves to the end of the existing text.
						if (view.getText() != null) view.setSelection(view.getText().length());
					}
				}
			});
		}
		return row;
	}

	@Override
	public void notifyDataSetChanged() {
		// In redeem mode, each refresh reapplies the greedy prefill, which overwrites manual entries
		// on redeemable vouchers until the amount is used up.
		if (showRedeem) applyInitialRedeem();
		super.notifyDataSetChanged();
	}
}
