/*
 * Base list pane for master data: it shows the activity's entities in a drag-sortable list and
 * reports taps to the activity. refreshList asks the subclass to load either active or all
 * entities into the activity's entities field, depending on the show-deactivated checkbox. It then
 * passes that list to the adapter. In onCreateView the subclass must set rootView and listView in
 * inflateListLayout, then the adapter in createAdapter, before they are wired together. The list
 * refreshes on each resume, on each checkbox change and whenever the activity calls showList.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.util.AppLog;

import net.tapgroom.R;

public abstract class MasterDataListFragment extends BaseFragment {

   protected MasterDataListAdapter adapter;
   MasterDataCallbacks callbacks;
   protected DragSortListView listView;
   CheckBox showDeactivatedCheckBox;
   /**
    * The row last highlighted by a tap; its highlight is cleared on refresh and moved on the next
    * tap.
    */
   View selectedView;

   protected void refreshList() {
      // Drops the tap highlight before reloading, since the reload may put a different entity in
      // that row.
      if (selectedView != null) {
         selectedView.setBackgroundResource(R.color.transparent);
      }
      // A missing checkbox counts as unchecked, so only active entities load.
      if (showDeactivatedCheckBox != null && showDeactivatedCheckBox.isChecked()) {
         loadItems(false);
      }
      else {
         loadItems(true);
      }
      // Reads the list that loadItems just stored on the activity.
      adapter.setItems(((MasterDataActivity) getActivity()).entities);
      onListRefreshed();
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      this.callbacks = (MasterDataCallbacks) getActivity();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      inflateListLayout(inflater, container);
      createAdapter();

      showDeactivatedCheckBox = rootView.findViewById(R.id.checkbox_show_deactivated);

      listView.setAdapter(adapter);
      listView.setDropListener(adapter);

      // Drags start from the view with id drag_handle in each row; rows cannot be removed by the
      // controller.
      DragSortController controller = new DragSortController(listView, R.id.drag_handle, 0, -1);
      controller.setRemoveEnabled(false);

      // The controller must be both the float view manager and the touch listener for drags to
      // start.
      listView.setFloatViewManager(controller);
      listView.setOnTouchListener(controller);

      listView.setOnItemClickListener(
              new AdapterView.OnItemClickListener() {
                 @Override
                 public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    AppLog.logDebug("Sections", "item clicked position " + position);
                    // The activity gets the tapped entity first, then the highlight moves from the
                    // old row to this one.
                    callbacks.onEntitySelected((BaseEntity) adapter.getItem(position));
                    if (selectedView != null) {
                       AppLog.logDebug("MasterDataCommonListFragment", "clearing selection,,,");
                       selectedView.setBackgroundResource(R.color.transparent);
                    }
                    selectedView = view;
                    view.setBackgroundResource(R.color.listHighlight);
                 }
              }
      );
      if (showDeactivatedCheckBox != null) {
         showDeactivatedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               refreshList();
            }
         });
      }
      return rootView;
   }

   @Override
   public void onResume() {
      super.onResume();
      AppLog.logDebug("MasterDataCommonListFragment", "processOnResume");
      // Reloads each time the fragment resumes, so changes made elsewhere show up.
      refreshList();
   }

   protected void onListRefreshed() {
   }

   // puts the entities to show into the activity's list
   protected abstract void loadItems(boolean activeOnly);

   protected abstract void inflateListLayout(LayoutInflater inflater, ViewGroup container);

   protected abstract void createAdapter();
}
