/*
 * Base list adapter for master-data rows that also receives drag-and-drop events from a
 * DragSortListView. Subclasses fill items through setItems. A drop goes through moveItem to
 * onItemMoved, which does nothing until overridden. The context also serves as the callbacks
 * target when it implements MasterDataCallbacks.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import au.com.alrirex.model.BaseEntity;

import net.tapgroom.R;

public abstract class MasterDataListAdapter extends BaseAdapter implements DragSortListView.DropListener {
   protected Context context;
   protected LayoutInflater inflater;
   protected List<BaseEntity> items = new ArrayList<>();

   MasterDataCallbacks callbacks;

   public MasterDataListAdapter(Context c) {
      this.context = c;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // callbacks stays null when the context does not implement MasterDataCallbacks.
      if (context instanceof MasterDataCallbacks) {
         callbacks = (MasterDataCallbacks) context;
      }
   }

   public abstract void setItems(List<BaseEntity> items);

   /**
    * Called by DragSortListView when a dragged row is dropped.
    */
   @Override
   public void drop(int from, int to) {
      moveItem(from, to);
   }

   public void moveItem(int from, int to) {
      onItemMoved(from, to);
   }

   public void onItemMoved(int from, int to) {
   }

   protected void setRowBackground(View row, BaseEntity entity) {
      // Deactivated entities (delete timestamp set) get a light gray row; active ones stay
      // transparent.
      if (entity.getDeleteTstamp() == null) {
         row.setBackgroundColor(context.getResources().getColor(R.color.transparent));
      } else {
         row.setBackgroundColor(context.getResources().getColor(R.color.lighter_gray));
      }
   }
}
