/*
 * Backs the commission detail list with two fixed groups: group 0 holds service items and group 1
 * holds goods items. Rows show payment date, name, commission amount and rate. `sortBy` sorts both
 * lists in place with one comparator and then flips that field's direction. It then calls
 * `notifyDataSetChanged` so the expandable list redraws in the new order.
 */
package au.com.alrirex.activity.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.model.SaleItem;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tapgroom.R;

public class CommissionReviewExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * These are the lists taken from the activity's maps, not copies, so sorting here reorders the
	 * maps' lists too whenever they were present.
	 */
	List<SaleItem> serviceList;
	List<SaleItem> goodsList;
	LayoutInflater inflater;
	Context context;
	String[] groupTitles;

	/**
	 * Group titles are resolved once here, in group order: services, then goods.
	 */
	CommissionReviewExpandableListAdapter(Context context, List<SaleItem> services, List<SaleItem> goods) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		serviceList = services;
		goodsList = goods;
		this.context = context;
		groupTitles = new String[] { context.getString(R.string.service), context.getString(R.string.goods) };
	}

	enum SortField {
		Date, Rate, Commission, Name
	}

	/**
	 * The comparator reads the direction multiplier as it stands when sorting runs. For Rate, a
	 * null rate sorts before any set rate while the multiplier is 1. For example, null against 5
	 * gives (0 - 1) * 1 = -1. When the multiplier is -1 the null rate moves last. For Name,
	 * services compare by customer name and goods compare by the "name (qty)" text.
	 */
	private void sortList(List<SaleItem> list, final SortField sortField, final boolean useCustomerName) {
		Collections.sort(list, new Comparator<SaleItem>() {
			@Override
			public int compare(SaleItem o1, SaleItem o2) {
				if (sortField == SortField.Date) {
					return o1.getPaymentDateTime().compareTo(o2.getPaymentDateTime()) * dateOrder;
				} else if (sortField == SortField.Rate) {
					if (o1.getCommissionRate() == null || o2.getCommissionRate() == null) {
						return ((o1.getCommissionRate() == null ? 0 : 1) - (o2.getCommissionRate() == null ? 0 : 1)) * rateOrder;
					}
					return o1.getCommissionRate().compareTo(o2.getCommissionRate()) * rateOrder;
				} else if (sortField == SortField.Commission) {
					return o1.getCommissionAmount().compareTo(o2.getCommissionAmount()) * commissionOrder;
				} else if (sortField == SortField.Name) {
					// customer name could be blank (for walk in)
					if (useCustomerName) {
						AppLog.logDebug("CommissionReviewExpandableListAdapter", "sort by name : %s %s %d");
						return customerName(o1).compareTo(customerName(o2)) * nameOrder;
					} else {
						return displayNameWithCount(o1).compareTo(displayNameWithCount(o2)) * nameOrder;
					}
				}
				return 0;
			}
		});
	}

	// null to "walk in"
	private String customerName(SaleItem item) {
		// An empty item name becomes the localized walk-in text, for both display and sorting.
		return FormatUtil.isEmpty(item.getItemName()) ? context.getString(R.string.walk_in) : item.getItemName();
	}

	private String displayNameWithCount(SaleItem item){
		// This is compared as text, so "Comb (10)" sorts before "Comb (2)", because '1' is less
		// than '2'.
		return String.format("%s (%d)", item.getItemName(), item.getQty());
	}

	// order multiplier
	int dateOrder = 1;
	/**
	 * Each direction multiplier is 1 for ascending and -1 for descending, and each field keeps its
	 * own.
	 */
	int rateOrder = 1;
	int commissionOrder = 1;
	int nameOrder = 1;

	// sort by field
	public void sortBy(SortField sortField) {
		// The sort runs with the current multiplier before the flip below. The first Date tap
		// sorts ascending and sets `dateOrder` to -1, so the next tap sorts descending.
		sortList(serviceList, sortField, true);
		sortList(goodsList, sortField, false);
		if (sortField == SortField.Date) {
			dateOrder *= -1;
		} else if (sortField == SortField.Rate) {
			rateOrder *= -1;
		} else if (sortField == SortField.Commission) {
			commissionOrder *= -1;
		} else if (sortField == SortField.Name) {
			nameOrder *= -1;
		}

		// Without this the rows already on screen would not show the new order.
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Any group other than 0 reads from the goods list.
		if (groupPosition == 0) {
			return serviceList.get(childPosition);
		} else {
			return goodsList.get(childPosition);
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition == 0 ? serviceList.get(childPosition).getId() : goodsList.get(childPosition).getId();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Recycled row views are reused, and every field is set below so no stale text remains.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.commission_review_detail_list_record, parent, false);
		}

		SaleItem item;
		if (groupPosition == 0) {
			item = serviceList.get(childPosition);
		} else {
			item = goodsList.get(childPosition);
		}

		((TextView) convertView.findViewById(R.id.date)).setText(FormatUtil.formatDate(item.getPaymentDateTime()));
		TextView nameView = (TextView) convertView.findViewById(R.id.name);
		// Goods show the item name with its quantity, while services show the customer name or
		// walk-in.
		if (groupPosition == 1) {
			nameView.setText(displayNameWithCount(item));
		} else if (groupPosition == 0) {
			nameView.setText(customerName(item));
		}
		((TextView) convertView.findViewById(R.id.commission)).setText(FormatUtil.formatNumber(item.getCommissionAmount()));
		((TextView) convertView.findViewById(R.id.rate)).setText(item.getCommissionRate() == null ? "0%" : item.getCommissionRate().toString()+ "%");
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (groupPosition == 0) {
			return serviceList.size();
		} else {
			return goodsList.size();
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		// There are exactly two groups, matching `groupTitles`.
		return groupTitles[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The header is inflated without a parent, so the root layout parameters from the XML
			// are not applied.
			convertView = inflater.inflate(R.layout.listview_section_header, null);
		}
		TextView nameView = (TextView) convertView.findViewById(R.id.section_name);
		// A 32 dp left indent, turned into pixels with the screen density.
		nameView.setPadding((int) (32 * BaseApplication.density), 0, 0, 0);
		nameView.setText(groupTitles[groupPosition]);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Because no child is selectable, child taps do nothing.
		return false; // not to respond child item click event
	}

}
