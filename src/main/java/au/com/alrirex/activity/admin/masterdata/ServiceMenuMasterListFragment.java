/*
 * Shows the service menu master list grouped under category headers, lets rows be dragged to a new
 * order within their own category, and filters them from the action-bar search field. loadItems
 * puts the records on the hosting MasterDataActivity, and the adapter receives them through
 * setItems. The adapter keeps that full list in items3 and builds the displayed items from it by
 * inserting header entries. Search results pass through the same regrouping, so headers appear
 * only for categories that have matching rows. Header entries are ServiceMenu objects with no id,
 * which is how the adapter tells them apart from real rows.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import au.com.alrirex.dao.ServiceMenuMasterMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.LabelLookup;
import au.com.alrirex.util.widget.ServiceMenuIconView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

public class ServiceMenuMasterListFragment extends MasterDataListFragment {
	
	// for search
	SearchView searchView;
	private SearchView.OnQueryTextListener queryListener; 

	@Override
	protected void onListRefreshed() {
		super.onListRefreshed();
		
		// reset search view
		if(searchView != null)
			searchView.setQuery(null, false);
	}

	@Override
	protected void loadItems(boolean includeInaccount) {
		// With the flag set, every record comes from listAll; otherwise listAllWithCategory
		// supplies them.
		if(includeInaccount)
			((MasterDataActivity) getActivity()).entities = (List) ServiceMenuMasterMgr.listAll();
		else
			((MasterDataActivity) getActivity()).entities = (List) ServiceMenuMasterMgr.listAllWithCategory();
	}

	@Override
	protected void createAdapter() {
		adapter = new ServiceMenuMasterAdapter(getActivity());
	}

	@Override
	protected void inflateListLayout(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.service_menu_master_list_fragment, container, false);
		listView = (DragSortListView) rootView.findViewById(R.id.list_view);

		// Hides the gender column header in this flavor; getView hides the matching cell in each
		// row.
		if (AppFlavor.isTapGroom()) {
			rootView.findViewById(R.id.header_gender).setVisibility(View.GONE);
		}
	}

	// handling search view
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, which is where the search view is wired.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem searchItem = menu.findItem(R.id.action_search).setVisible(true);

		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		if (searchItem != null) {
			searchView = (SearchView) searchItem.getActionView();
		}
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			// Each text change filters the adapter; submit returns false so the search view's
			// default handling still runs.
			queryListener = new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					AppLog.logInfo("onQueryTextChange", newText);
					((ServiceMenuMasterAdapter) adapter).getFilter().filter(newText);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					AppLog.logInfo("onQueryTextSubmit", query);
					return false;
				}
			};
			searchView.setOnQueryTextListener(queryListener);
		}
	}

	// adapter
	private class ServiceMenuMasterAdapter extends MasterDataListAdapter implements Filterable {

		/**
		 * The unfiltered list from the last setItems; every search filters from it, so both
		 * narrowing and widening a query start from the full data.
		 */
		List<BaseEntity> items3;

		public ServiceMenuMasterAdapter(Context context) {
			super(context);
		}

		/**
		 * Adds a header before the first row and before each row whose non-null category id
		 * differs from the previous row's, so rows must arrive grouped by category. Example:
		 * category ids null, null, 5, 5, 7 give headers for not classified, 5 and 7, for eight
		 * entries in all.
		 */
		private void regroup(List<BaseEntity> tmpItems) {
			items.clear();
			Integer categoryId = null;
			for (int i = 0; i < tmpItems.size(); i++) {
				ServiceMenu sm = (ServiceMenu) tmpItems.get(i);
				if (i == 0 || (sm.getCategoryId() != null && !sm.getCategoryId().equals(categoryId))) {
					ServiceMenu imTmp = new ServiceMenu();
					if (sm.getCategoryId() == null) {
						imTmp.setMenu(context.getString(R.string.not_classified));
					} else {
						imTmp.setMenu(sm.getCategory().getCategoryName());
					}
					items.add(imTmp);
				}
				items.add(sm);
				categoryId = sm.getCategoryId();
			}
			AppLog.logDebug("ServiceMenuMasterListFragment", "gropedGMList.size " + items.size());
			notifyDataSetChanged();
		}

		@Override
		public void setItems(List<BaseEntity> items2) {
			items3 = items2;
			regroup(items2);
		}

		@Override
		public void moveItem(int from, int to) {
			if (from == to) {
				return;
			}
			// Position 0 is always a header, since regroup puts one before the first row.
			if (to == 0) { // can't move to header
				return;
			}
			// prevent moving to header or other category
			if (getItem(to).getId() != null && (getItem(from).getCategoryId() == null ? getItem(to).getCategoryId() == null
					: getItem(from).getCategoryId().equals(getItem(to).getCategoryId()))) {
				ServiceMenuMasterMgr.save(getItem(from), getItem(to));
				callbacks.showList();
			} else {
				showError(getString(R.string.msg_can_not_move_item_to_different_category));
			}
		}

		@Override
		public ServiceMenu getItem(int position) {
			return (ServiceMenu) items.get(position);
		}

		// header is not enabled
		public boolean isSectionHeader(int position) {
			// Headers are exactly the disabled positions, and isEnabled disables entries that have
			// no id.
			return !isEnabled(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		// filter
		private SearchFilter filter;

		@Override
		public Filter getFilter() {
			// Created on first use and reused for every later query.
			if (filter == null) {
				filter = new SearchFilter();
			}
			return filter;
		}

		public class SearchFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				AppLog.logDebugFormatted("ServiceMenuMasterListFragment", "filtering with %s", constraint);
				FilterResults filterResults = new FilterResults();
				// Non-empty text keeps rows whose name contains it, ignoring case; null or empty
				// text returns the full list.
				if (constraint != null && constraint.length() != 0) {
					List<BaseEntity> tmpItems = new ArrayList<BaseEntity>();
					for (BaseEntity item : items3) {
						ServiceMenu sm = (ServiceMenu) item;
						if (sm.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
							AppLog.logDebugFormatted("ServiceMenuMasterListFragment", "filter hit : %s", sm.getName());
							tmpItems.add(sm);
						}
					}
					filterResults.values = tmpItems;
				} else {
					AppLog.logDebug("ServiceMenuMasterListFragment", "filter with empty");
					filterResults.values = items3;
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Rebuilds the headers from the result so each visible category keeps its header.
				regroup((List<BaseEntity>) results.values);
			}

		}

		@Override
		public long getItemId(int position) {
			// Headers have no id and report 0.
			return getItem(position).getId() == null ? 0 : getItem(position).getId();
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position).getId() == null ? false : true;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycled views apart: 0 for headers, 1 for rows.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return isSectionHeader(position) ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// ListView recycles views by type, so a convertView passed here always matches the
			// header or row layout it is filled as.
			if (getItemViewType(position) == 0) { // section header
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.listview_section_header, null);
				}
				TextView categoryName = (TextView) convertView.findViewById(R.id.section_name);
				categoryName.setText(getItem(position).getName());
			} else {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.service_menu_master_list_record, parent, false);
				}
				ServiceMenu sm = (ServiceMenu) items.get(position);
				TextView gender = (TextView) convertView.findViewById(R.id.gender);
				// Hidden in this flavor, matching the header hidden in inflateListLayout.
				if (AppFlavor.isTapGroom()) {
					gender.setVisibility(View.GONE);
				}
				TextView menu = (TextView) convertView.findViewById(R.id.menu);
				menu.setText(sm.getMenu());
				gender.setText(LabelLookup.getLabelByCode(sm.getGenderCode()));
				TextView price = (TextView) convertView.findViewById(R.id.price);
				price.setText(FormatUtil.formatNumber(sm.getPrice()));
				AppLog.logDebugFormatted("ServiceMenuMasterListFragment", "length %s", FormatUtil.formatDuration(sm.getDefaultLength(), context));
				TextView length = (TextView) convertView.findViewById(R.id.length);
				length.setText(FormatUtil.formatDuration(sm.getDefaultLength(), context));
				ServiceMenuIconView icon = (ServiceMenuIconView) convertView.findViewById(R.id.icon);
				icon.setImage(sm);
				setRowBackground(convertView, sm);
			}
			return convertView;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// False because header entries are disabled, as isEnabled reports for each position.
			return false;
		}
	}
}
