/*
 * Supplies the gift voucher parts of the generic master data list. loadItems stores the vouchers,
 * either all or only active ones, in the hosting MasterDataActivity's entities field.
 * createAdapter builds a GiftVoucherMasterListAdapter, and inflateListLayout finds the drag-sort
 * list view.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortListView;

import au.com.alrirex.dao.GiftVoucherMasterMgr;
import au.com.alrirex.model.BaseEntity;

import java.util.List;

import net.tapgroom.R;

public class GiftVoucherMasterListFragment extends MasterDataListFragment {
	/**
	 * The cast through List<?> lets the voucher list be stored as List<BaseEntity>; the host
	 * activity must be a MasterDataActivity or the cast fails.
	 */
	@Override
	protected void loadItems(boolean activeOnly) {
		((MasterDataActivity) getActivity()).entities = (List<BaseEntity>) (List<?>) GiftVoucherMasterMgr.listVouchers(activeOnly);
	}

	@Override
	protected void createAdapter() {
		adapter= new GiftVoucherMasterListAdapter(getActivity());		
	}

	@Override
	protected void inflateListLayout(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.gift_voucher_master_list_fragment, container, false);
		// The list view is looked up inside the gift_voucher_master_list view rather than from the
		// root directly.
		listView = (DragSortListView) rootView.findViewById(R.id.gift_voucher_master_list).findViewById(R.id.giftVoucherMasterListView);
	}	
}
