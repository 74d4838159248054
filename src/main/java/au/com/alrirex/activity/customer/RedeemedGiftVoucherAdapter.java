/*
 * Feeds an expandable list where each group is a gift voucher and its children are that voucher's
 * redemptions. Vouchers and redemptions are kept in a map sorted by voucher id, filled through
 * addGroups or addRedemptions before the adapter is attached. Every position-based lookup turns
 * the sorted key set into an array and indexes it, so group positions follow ascending voucher id.
 */
package au.com.alrirex.activity.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.model.GiftVoucherRedeem;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import net.tapgroom.R;

public class RedeemedGiftVoucherAdapter extends BaseExpandableListAdapter{

	// context
	private Context context;

	// data
	Comparator<GiftVoucher> voucherComparator = new Comparator<GiftVoucher>() {
		@Override
		public int compare(GiftVoucher lhs, GiftVoucher rhs) {
			return lhs.getId().compareTo(rhs.getId());
		}
	};
	/**
	 * Values are the redemption lists of each voucher; after either add method a stored value is
	 * never null.
	 */
	private SortedMap<GiftVoucher,List<GiftVoucherRedeem>> groups; // groups

	// constructor
	public RedeemedGiftVoucherAdapter(Context context){
		this.context = context;
		groups = new TreeMap<GiftVoucher,List<GiftVoucherRedeem>>(voucherComparator); 
	}

	// method for groups and redeems
	// add groups
	public void addGroups(List<GiftVoucher> vouchers){
		for(GiftVoucher v:vouchers){
			List<GiftVoucherRedeem> redeems = v.getGiftVoucherRedeemList();
			// A voucher without a redemption list still becomes a group with no children; a later
			// voucher with the same id replaces the earlier one's list.
			groups.put(v, redeems != null ? redeems : new ArrayList<GiftVoucherRedeem>());
		}
	}

	// add redeems
	public void addRedemptions(List<GiftVoucherRedeem> redemptions){
		for(GiftVoucherRedeem r:redemptions){
			GiftVoucher v = r.getGiftVoucher();
			// Redemptions are grouped by their voucher's id, creating a group on first sight, so
			// redemptions for vouchers 3, 3 and 5 yield two groups with two and one children.
			List<GiftVoucherRedeem> list = groups.get(v);
			if(list == null){
				list = new ArrayList<GiftVoucherRedeem>();
				list.add(r);
				groups.put(v, list);
			}else
				groups.get(v).add(r);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		GiftVoucher group = (GiftVoucher)getGroup(groupPosition);
		// Child positions index the voucher's own redemption list in the order it was added.
		return groups.get(group).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return ((GiftVoucherRedeem)getChild(groupPosition,childPosition)).getId();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view =  LayoutInflater.from(context).inflate(R.layout.gift_voucher_redeem_list_record, parent, false);

		// set redeem field
		GiftVoucherRedeem redeem = (GiftVoucherRedeem)getChild(groupPosition,childPosition);
		((TextView)view.findViewById(R.id.redeem_value)).setText(FormatUtil.formatNumber(redeem.getRedeemValue()));
		((TextView)view.findViewById(R.id.redeem_date)).setText(FormatUtil.formatDate(redeem.getPayment().getPaymentDateTime()));
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		GiftVoucher group = (GiftVoucher)getGroup(groupPosition);
		return groups.get(group).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// The key set is copied into an array on each call; with vouchers of ids 7, 2 and 9,
		// position 0 is id 2 and position 2 is id 9.
		return groups.keySet().toArray(new GiftVoucher[0])[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		BaseEntity id = (GiftVoucher)getGroup(groupPosition);
		// A missing voucher, or a voucher without an id, gets group id 0.
		if(id == null) return 0;
		else return id != null && id.getId() != null ? id.getId() : 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// set view
		View view =  LayoutInflater.from(context).inflate(R.layout.gift_voucher_redeem_list_group_header, parent, false);

		// set voucher information
		GiftVoucher voucher = (GiftVoucher)getGroup(groupPosition);
		((TextView)view.findViewById(R.id.voucher_id)).setText(voucher.getFormattedId());
		((TextView)view.findViewById(R.id.expire_date)).setText(FormatUtil.formatDateShort(voucher.getExpiryDate()));
		((TextView)view.findViewById(R.id.current_value)).setText(FormatUtil.formatNumber(voucher.getBalance()));
		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Ids stay stable because group ids are voucher ids and child ids are redemption ids, not
		// positions.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
