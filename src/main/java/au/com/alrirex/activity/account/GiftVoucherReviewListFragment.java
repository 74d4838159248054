/*
 * Shows a sortable list of the host GiftVoucherReviewActivity's vouchers, and a tap on a row opens
 * a dialog with that voucher's redemption history. onCreateView inflates the layout, creates an
 * empty adapter, sets the activity's refresh target to DETAIL and wires each column header.
 * setupFragment later pushes the activity's vouchers field into that adapter, so it must run after
 * onCreateView. A header tap calls adapter.sortBy with the field that matches the header's view
 * id. The history dialog loads its redemptions through the DAO inside its constructor, on the
 * caller's thread.
 */
package au.com.alrirex.activity.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.activity.customer.RedeemedGiftVoucherAdapter;
import au.com.alrirex.dao.GiftVoucherRedeemDao;
import au.com.alrirex.model.GiftVoucherRedeem;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;

import java.util.List;

import net.tapgroom.R;

public class GiftVoucherReviewListFragment extends BaseFragment {

	ListView list;
	GiftVoucherListAdapter adapter;
	
	/**
	 * Underlines a header and makes a click on it re-sort the adapter. Any view that is not a
	 * TextView is skipped, and so is a null from findViewById, since instanceof is false for null.
	 */
	private void bindSortHeader(View view) {
		if ( !(view instanceof TextView) ) {
			return;
		}
		
		TextView text = (TextView) view;
		text.setPaintFlags(text.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener picks the sort field from the clicked view's id. An id that is not
				// in this chain does nothing.
				if ( adapter != null ) {
					if ( view.getId() == R.id.header_voucher_id ) {
						adapter.sortBy(GiftVoucherListAdapter.GiftVoucherSortField.VoucherId);
					} else if ( view.getId() == R.id.header_customer ) {
						adapter.sortBy(GiftVoucherListAdapter.GiftVoucherSortField.Customer);
					} else if ( view.getId() == R.id.header_purchase_date ) {
						adapter.sortBy(GiftVoucherListAdapter.GiftVoucherSortField.PurchaseDate);
					} else if ( view.getId() == R.id.header_purchase_price ) {
						adapter.sortBy(GiftVoucherListAdapter.GiftVoucherSortField.PurchasePrice);
					} else if ( view.getId() == R.id.header_valid_till ) {
						adapter.sortBy(GiftVoucherListAdapter.GiftVoucherSortField.ExpireDate);
					} else if ( view.getId() == R.id.header_initial_value ) {
						adapter.sortBy(GiftVoucherListAdapter.GiftVoucherSortField.InitialValue);
					} else if ( view.getId() == R.id.header_remain_value ) {
						adapter.sortBy(GiftVoucherListAdapter.GiftVoucherSortField.RemainValue);
					}
				}
			}
		});
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.gift_voucher_review_list, container, false);
		list = (ListView) rootView.findViewById(R.id.gift_voucher_list);
		// A tap looks up the voucher in the adapter by its list position and opens the history for
		// that voucher's id.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// show redeem history
				new RedeemHistoryDialog(getActivity(), adapter.getItem(position).getId()).show();
			}
		});
		
		// Under the TapPos flavor only the customer header view is hidden here.
		if ( AppFlavor.isTapPos() ) {
			// hide customer
			rootView.findViewById(R.id.header_customer).setVisibility(View.GONE);
		}
		
		// The adapter starts with no vouchers, and setupFragment fills it later.
		adapter = new GiftVoucherListAdapter(getActivity());
		list.setAdapter(adapter);
		
		((DateRangeActivity) getActivity()).setRefreshTarget(DateRangeActivity.RefreshTarget.DETAIL);
		
		// Each header is bound on its own, and the customer header is bound even when it is
		// hidden.
		bindSortHeader(rootView.findViewById(R.id.header_voucher_id));
		bindSortHeader(rootView.findViewById(R.id.header_customer));
		bindSortHeader(rootView.findViewById(R.id.header_purchase_date));
		bindSortHeader(rootView.findViewById(R.id.header_purchase_price));
		bindSortHeader(rootView.findViewById(R.id.header_valid_till));
		bindSortHeader(rootView.findViewById(R.id.header_initial_value));
		bindSortHeader(rootView.findViewById(R.id.header_remain_value));
				
		return rootView;
	}

    
	@Override
	public void setupFragment() {
		// This reads the activity's vouchers list at call time, so the host must have loaded it
		// first. The cast requires the host to be a GiftVoucherReviewActivity.
		adapter.setVouchers(((GiftVoucherReviewActivity) getActivity()).vouchers);	
		AppLog.logDebugFormatted("GiftVoucherReviewListFragment", "display data %d", adapter.getCount());
		// The list is redrawn only after the data has been replaced.
		adapter.notifyDataSetChanged();
	}


	/**
	 * An AlertDialog that lists the redemptions of one voucher, with the query run while the
	 * dialog is being built.
	 */
	private static class RedeemHistoryDialog extends AlertDialog {

		List<GiftVoucherRedeem> redeemedList;

		protected RedeemHistoryDialog(Context context, Integer giftVoucherId) {
			super(context);
			setTitle(R.string.gift_voucher_redeem_history);
			
			redeemedList = GiftVoucherRedeemDao.findByGiftVoucherId(giftVoucherId);
			AppLog.logDebug("RedeemHistoryDialog", "redeemedList.size : " + redeemedList.size());

			// When there are no redemptions, the dialog shows a plain message instead of a list.
			if (redeemedList.size() == 0) {
				setMessage(context.getString(R.string.msg_selected_voucher_not_used));
			} else {
				// The redemptions go into an ExpandableListView built in code, which is set as the
				// dialog's custom view.
				ExpandableListView view = new ExpandableListView(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(params);
				setView(view);

				RedeemedGiftVoucherAdapter adapter = new RedeemedGiftVoucherAdapter(context);
				adapter.addRedemptions(redeemedList);
				view.setAdapter(adapter);

				// Every group is expanded so all the details show without any taps.
				for (int i=0; i<adapter.getGroupCount(); i++) {
					view.expandGroup(i);
				}
			}
			
			// The OK listener is empty, so pressing the button only dismisses the dialog, which is
			// AlertDialog's default behaviour.
			setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
	}
}
