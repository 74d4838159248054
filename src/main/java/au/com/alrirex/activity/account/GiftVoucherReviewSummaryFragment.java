/*
 * Totals the host GiftVoucherReviewActivity's vouchers into five figures (sales, face value,
 * redeemed, unused balance and expired balance) and shows them as formatted numbers. onCreateView
 * binds the five text views and sets the activity's refresh target to SUMMARY. setupFragment needs
 * those views, and it recomputes every total from zero on each call.
 */
package au.com.alrirex.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.util.FormatUtil;

import net.tapgroom.R;

public class GiftVoucherReviewSummaryFragment extends BaseFragment {
	
	TextView soldText, valueText, redeemedText, unusedText, expiredText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.gift_voucher_review_summary, container, false);
		soldText = (TextView) rootView.findViewById(R.id.sold);
		valueText = (TextView) rootView.findViewById(R.id.value);
		redeemedText = (TextView) rootView.findViewById(R.id.redeemed);
		unusedText = (TextView) rootView.findViewById(R.id.unused);
		expiredText = (TextView) rootView.findViewById(R.id.expired);
		
		((DateRangeActivity) getActivity()).setRefreshTarget(DateRangeActivity.RefreshTarget.SUMMARY);
		return rootView;
	}

	@Override
	public void setupFragment() {
		// Each remaining balance is counted as either expired or unused, never both. For example,
		// an expired voucher with a balance of 20 and a valid one with 30 give expired 20 and
		// unused 30.
		double sold = 0;
		double value = 0;
		double redeemed = 0;
		double unused = 0;
		double expired = 0;
		
		for ( GiftVoucher gv : ((GiftVoucherReviewActivity) getActivity()).vouchers ) {
			sold += gv.getSales();
			// The face value comes from each voucher's master record, not from the voucher itself.
			value += gv.getGiftVoucherMaster().getValue();
			redeemed += gv.getTotalRedeemed();
			if ( gv.isExpired() ) {
				expired += gv.getBalance();
			} else {
				unused += gv.getBalance();
			}
		}
		soldText.setText(FormatUtil.formatNumber(sold));
		valueText.setText(FormatUtil.formatNumber(value));
		unusedText.setText(FormatUtil.formatNumber(unused));
		expiredText.setText(FormatUtil.formatNumber(expired));
		redeemedText.setText(FormatUtil.formatNumber(redeemed));
	}
}
