/*
 * Tax rate version of the master data list. loadItems stores all or only active tax rates from
 * TaxRateMgr in the hosting MasterDataActivity's entities field. createAdapter uses
 * TaxRateListAdapter, and inflateListLayout inflates the tax rate layout and hides the
 * service_default view in the TapPos flavor.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortListView;

import au.com.alrirex.dao.TaxRateMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.util.AppFlavor;

import java.util.List;

import net.tapgroom.R;

public class TaxRateMasterListFragment extends MasterDataListFragment {
	/**
	 * The cast through List<?> lets the tax rate list be stored as List<BaseEntity>; the host must
	 * be a MasterDataActivity.
	 */
	@Override
	protected void loadItems(boolean activeOnly) {
		((MasterDataActivity) getActivity()).entities = (List<BaseEntity>) (List<?>) TaxRateMgr.findAll(activeOnly);
	}

	@Override
	protected void createAdapter() {
		adapter= new TaxRateListAdapter(getActivity());
	}

	@Override
	protected void inflateListLayout(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.tax_rate_list_fragment, container, false);
		// Unlike the voucher list, the drag-sort list here is found directly under the root view.
		listView = (DragSortListView) rootView.findViewById(R.id.tax_rate_list);
		if (AppFlavor.isTapPos()) {
			rootView.findViewById(R.id.service_default).setVisibility(View.GONE);
		}
	}
}
