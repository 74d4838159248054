/*
 * Shows gift voucher rows (name, price, value, valid days) in a drag-sortable master list and
 * turns a drag into a reorder through GiftVoucherMasterMgr. setItems replaces the shared items
 * list and redraws. getView reuses recycled rows, and hides the drag handle once hideDragHandles
 * has been called. After a move the adapter leaves its own list alone and asks
 * callbacks.showList() to redisplay the list.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.alrirex.dao.GiftVoucherMasterMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.GiftVoucherMaster;
import au.com.alrirex.util.FormatUtil;

import java.util.List;

import net.tapgroom.R;

public class GiftVoucherMasterListAdapter extends MasterDataListAdapter {
    private final String tag = "GiftVoucherMasterListAdapter";
    
	/**
	 * Set only by hideDragHandles and never reset, so once handles are hidden every row drawn
	 * afterwards hides its handle.
	 */
	private boolean dragHandleHidden = false;
	
	public GiftVoucherMasterListAdapter(Context context) {
		super(context);
	}
	
	@Override
	public void setItems(List<BaseEntity> itemList) {
		// Keeps a reference to the caller's list, so later changes to that list appear on the next
		// redraw.
		items = itemList;
		notifyDataSetChanged();
	}
	
	@Override
	public void moveItem(int from, int to) {

		// Dropping a row back onto its own position, e.g. from 2 to 2, skips both the reorder and
		// the redisplay.
		if(from != to) {
			GiftVoucherMasterMgr.reorder(getItem(from), getItem(to));
			callbacks.showList();
		}
	}
	
	@Override
	public GiftVoucherMaster getItem(int position) {
		// The cast requires every item to be a GiftVoucherMaster; any other BaseEntity in the list
		// throws ClassCastException here.
		return (GiftVoucherMaster) items.get(position);
	}
	
	public void hideDragHandles() {
		dragHandleHidden = true;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			// A new row is inflated only when no recycled view is offered; a recycled row has all
			// four texts overwritten below.
			rowView = inflater.inflate(R.layout.gift_voucher_master_list_record, parent , false);
		}
		GiftVoucherMaster gvm = (GiftVoucherMaster) items.get(position);
		((TextView) rowView.findViewById(R.id.name)).setText(gvm.getName());
		((TextView) rowView.findViewById(R.id.price)).setText(FormatUtil.formatNumber(gvm.getPrice()));
		((TextView) rowView.findViewById(R.id.value)).setText(FormatUtil.formatNumber(gvm.getValue()));
		((TextView) rowView.findViewById(R.id.valid_days)).setText(Integer.toString(gvm.getValidDays()));
		
		//hiding drag handle
		if(dragHandleHidden) {
			rowView.findViewById(R.id.drag_handle).setVisibility(View.GONE);
		}
		setRowBackground(rowView, gvm);
		return rowView;		
	}

}
