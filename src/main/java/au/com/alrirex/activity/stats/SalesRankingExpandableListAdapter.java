/*
 * Feeds an ExpandableListView with two fixed groups. Group 0 lists the service ranking items, and
 * any other group position lists the goods items. The constructor sorts both lists in place by
 * descending sales, so a child's position plus one is its rank. Child rows are inflated anew on
 * each call, while group headers reuse the recycled view, except in the TapPos flavour, where an
 * empty FrameLayout is returned so that no header label appears.
 */
package au.com.alrirex.activity.stats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.stats.SalesRankingFragment.SalesRankingItem;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tapgroom.R;

// expandable list
public class SalesRankingExpandableListAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	List<SalesRankingItem> serviceItems;
	List<SalesRankingItem> goodsItems;	
	/**
	 * Puts higher sales first. Equal sales compare as 0, and Collections.sort is stable, so tied
	 * items keep their input order.
	 */
	Comparator<SalesRankingItem> salesComparator = new Comparator<SalesRankingItem>() {
		@Override
		public int compare(SalesRankingItem lhs, SalesRankingItem rhs) {
			AppLog.logDebugFormatted("SalesRankingExpandableListAdapter", "salesComparator %f : %f", lhs.getSales(), rhs.getSales());
			if(lhs.getSales() > rhs.getSales()) return -1;
			else if (lhs.getSales() < rhs.getSales()) return 1;
			return 0;
		}
	};
	
	// constructor
	public SalesRankingExpandableListAdapter(Context context, List<SalesRankingItem> services, List<SalesRankingItem> goods) {
		this.context = context;
		this.serviceItems = services;
		this.goodsItems = goods;			
		// Sorting reorders the caller's own lists.
		Collections.sort(serviceItems, salesComparator);
		Collections.sort(goodsItems, salesComparator);		
	}
	
	// override 
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Any position other than 0 maps to goods, which fits the group count of 2.
		if(groupPosition == 0) {
			return serviceItems.size();
		}
		return goodsItems.size();
	}
	
	@Override
	public long getChildId(int arg0, int arg1) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean arg2, View child, ViewGroup arg4) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// A new row is inflated on every call, and the recycled view is ignored. Passing the
		// parent with false gives the row its layout parameters without adding it to the parent.
		child = inflater.inflate(R.layout.sales_ranking_list_record, arg4, false);		
		// The rank shown is childPosition + 1, which holds only because the constructor sorted the
		// lists.
		SalesRankingItem item = (SalesRankingItem)getChild(groupPosition, childPosition);
		((TextView)child.findViewById(R.id.rank)).setText(Integer.toString(childPosition + 1));
		((TextView)child.findViewById(R.id.sales)).setText(FormatUtil.formatNumber(item.getSales()));
		((TextView)child.findViewById(R.id.qty)).setText(Integer.toString(item.getQuantity()));
		((TextView)child.findViewById(R.id.name)).setText(item.getName());
		((TextView)child.findViewById(R.id.category)).setText(item.getCategory());
		return child;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if(groupPosition == 0) {
			return serviceItems.get(childPosition);
		}
		return goodsItems.get(childPosition);
	}

		
	// group
	@Override
	public int getGroupCount() {
		return 2;
	}
	
	@Override
	public long getGroupId(int arg0) {
		return 0;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean arg1, View header, ViewGroup arg3) {
		// display service and goods only. TapPos does not need this.
		if(AppFlavor.isTapPos()) {
			// An empty FrameLayout stands in for the header, so neither section label is shown.
			return new FrameLayout(context);
		}
		if(header == null) {
			LayoutInflater inf = LayoutInflater.from(context);
			// Inflated without a parent, so the layout parameters on the header's root in the
			// layout file are not applied.
			header = inf.inflate(R.layout.listview_section_header, null);
		}
		TextView name = ((TextView)header.findViewById(R.id.section_name));	
		// Left padding is 32 times the app's density value: 64 pixels at a density of 2.
		name.setPadding((int)(32 * BaseApplication.density), 0, 0, 0);
		
		if(groupPosition == 0 ) {
			name.setText(context.getString(R.string.service));			
		} else {
			name.setText(context.getString(R.string.goods));
		}
		return header;
	}
	
	@Override
	public Object getGroup(int arg0) {
		return null;
	}
		
}
