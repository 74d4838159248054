/*
 * Lists commission plans for all stylists in a drag-sort list view, grouped under stylist headers
 * by StylistCommissionListAdapter.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortListView;

import au.com.alrirex.dao.StylistCommissionMgr;
import au.com.alrirex.model.BaseEntity;

import java.util.List;

import net.tapgroom.R;

public class StylistCommissionListFragment extends MasterDataListFragment {

	/**
	 * Puts the query result on the host MasterDataActivity's shared entities field instead of
	 * returning it. The double cast views the plan list as a BaseEntity list without copying it,
	 * and forceLoad is not used.
	 */
	@Override
	protected void loadItems(boolean forceLoad) {
		((MasterDataActivity)getActivity()).entities = (List<BaseEntity>)(List<?>)StylistCommissionMgr.queryCommissions(null, false);
	}

	@Override
	protected void createAdapter() {
		adapter = new StylistCommissionListAdapter(getActivity());		
	}

	@Override
	protected void inflateListLayout(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.stylist_commission_list, container, false);
		listView = (DragSortListView)rootView.findViewById(R.id.list_view);
	}
}
