/*
 * Supplies the stylist list to MasterDataActivity. loadItems fills the activity's shared entities
 * field with either the active stylists or all of them, createAdapter makes the row adapter, and
 * the layout gives the drag-sort list view.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortListView;

import au.com.alrirex.dao.StylistMgr;
import au.com.alrirex.model.BaseEntity;

import java.util.List;

import net.tapgroom.R;

public class StylistListFragment extends MasterDataListFragment {

	@Override
	protected void loadItems(boolean activeOnly) {
		// The cast through List<?> is unchecked and keeps the manager's list object itself rather
		// than a copy.
		if (activeOnly) {
			((MasterDataActivity) getActivity()).entities = (List<BaseEntity>) (List<?>) StylistMgr.findAllActive();
		} else {
			((MasterDataActivity) getActivity()).entities = (List<BaseEntity>) (List<?>) StylistMgr.findAll();
		}
	}

	@Override
	protected void createAdapter() {
		adapter = new StylistListAdapter(getActivity());
	}

	@Override
	protected void inflateListLayout(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.stylist_list_fragment, container, false);
		listView = (DragSortListView) rootView.findViewById(R.id.list_view);
	}
}
