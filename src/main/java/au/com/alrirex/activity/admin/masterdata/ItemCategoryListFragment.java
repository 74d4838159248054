/*
 * Loads item categories into the shared master-data list. It reads the category type from the
 * hosting ItemCategoryActivity and asks ItemCategoryMgr for the active or all categories of that
 * type. It stores the result in the activity's entities list, which the base refreshList then
 * hands to the adapter built here.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

import au.com.alrirex.dao.ItemCategoryMgr;
import au.com.alrirex.model.BaseEntity;

import net.tapgroom.R;

public class ItemCategoryListFragment extends MasterDataListFragment {

   @Override
   protected void loadItems(boolean activeOnly) {
      if (activeOnly) {
         ((MasterDataActivity)getActivity()).entities = (List<BaseEntity>) (List) ItemCategoryMgr.listActive(((ItemCategoryActivity) getActivity()).categoryType);
      }
      else {
         ((MasterDataActivity)getActivity()).entities = (List<BaseEntity>) (List) ItemCategoryMgr.listAll(((ItemCategoryActivity) getActivity()).categoryType);
      }
   }

   @Override
   protected void createAdapter() {
      adapter = new ExpenseCategoryListAdapter(getActivity(), ((ItemCategoryActivity) getActivity()).categoryType);
   }

   @Override
   protected void inflateListLayout(LayoutInflater inflater, ViewGroup container) {
      rootView = inflater.inflate(R.layout.item_category_list_fragment, container, false);
      listView = rootView.findViewById(R.id.list_view);
   }

}
