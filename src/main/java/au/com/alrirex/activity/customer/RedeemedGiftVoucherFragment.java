/*
 * Shows the gift vouchers owned by the hosting activity's customer, each expanded to list its
 * redemptions. onCreateView caches the activity and the ExpandableListView. onResume then loads
 * the vouchers, builds a fresh RedeemedGiftVoucherAdapter from them and opens every group.
 */
package au.com.alrirex.activity.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.dao.GiftVoucherDao;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

public class RedeemedGiftVoucherFragment extends BaseFragment{

	// activity
	CustomerInfoActivity activity;

	// components
	ExpandableListView redeemList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logDebug("RedeemedGiftVoucherFragment","onCreateView");
		rootView = inflater.inflate(R.layout.gift_voucher_redeem_list, container, false);
		activity = (CustomerInfoActivity)getActivity();
		redeemList = (ExpandableListView)rootView.findViewById(R.id.redeem_list);	
		return rootView;
	}

	@Override
	public void onResume(){
		super.onResume();

		// load gift vouchers and redemptions
		List<GiftVoucher> vouchers;
		// Without a customer no lookup runs and the list stays empty.
		if(activity.customer == null) vouchers = new ArrayList<GiftVoucher>();
		else vouchers = GiftVoucherDao.findByOwnerCustomerId(activity.customer.getId());
		AppLog.logDebug("RedeemedGiftVoucherFragment", "voucher size : " + vouchers.size());

		// set adapter to expand list view
		RedeemedGiftVoucherAdapter adapter = new RedeemedGiftVoucherAdapter(this.activity);
		// Only vouchers are added; the children shown come from each voucher's own redemption
		// list.
		adapter.addGroups(vouchers);
		redeemList.setAdapter(adapter);
		
		// expand all
		for(int i=0;i<adapter.getGroupCount();i++) redeemList.expandGroup(i);
	}
}
