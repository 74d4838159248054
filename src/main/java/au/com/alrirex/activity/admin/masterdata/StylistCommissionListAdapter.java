/*
 * Turns a flat list of commission plans into a sectioned list, with a header row above each run of
 * plans for one stylist. A header is a blank CommissionPlan that carries only the stylist name.
 * Its id is null, so isEnabled returns false, which makes it a section header with view type 0,
 * item id 0, and no click. Grouping compares only neighbouring items, so the input must be ordered
 * by stylist, or a stylist gets several headers.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.CommissionPlan;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.Currency;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

public class StylistCommissionListAdapter extends MasterDataListAdapter {

	private final String TAG = "StylistCommissionListAdapter";

	public StylistCommissionListAdapter(Context context ) {
		super(context);
	}
	
	@Override
	public void setItems(List<BaseEntity> entityList) {
		this.items.clear();
		Integer stylistId = null;
		boolean secondOrMoreStylist;
		for (int i = 0; i < entityList.size(); i++) {
			CommissionPlan plan = (CommissionPlan)entityList.get(i);
			secondOrMoreStylist = (i == 0) ? false : true;

			// The first plan always opens a section, and each later plan opens one when its
			// stylist differs from the previous one. For example, stylist ids 3, 3, 5 give header,
			// 3, 3, header, 5.
			if (!secondOrMoreStylist || !plan.getStylistId().equals(stylistId)) {
				CommissionPlan header = new CommissionPlan();
				header.setStylistName(plan.getStylistName());
				this.items.add(header);
			}
			this.items.add(plan);

			stylistId = plan.getStylistId();
		}
		AppLog.logDebug(TAG, "gropedGMList.size " + this.items.size());
		this.notifyDataSetChanged();
	}

	@Override
	public CommissionPlan getItem(int position) {
		return (CommissionPlan)items.get(position);
	}
	
	public boolean isSectionHeader(int position) {
		return !isEnabled(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// Header rows have no id, so they report 0.
		return items.get(position).getId() == null ? 0 : items.get(position).getId();
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? 0 : 1;
	}
	
	@Override
	public View getView(int position,  View view, ViewGroup parent) {
		View row;
		if (getItemViewType(position) == 0) {
			// The passed-in view is not reused, so each call inflates a fresh row of the type
			// needed.
			row = inflater.inflate(R.layout.listview_section_header, null);
			// stylist name
			((TextView)row.findViewById(R.id.section_name)).setText(getItem(position).getStylistName());
		} else {
			// child
			row = inflater.inflate(R.layout.stylist_commission_list_record, parent, false);
			
			TextView rate1 = (TextView)row.findViewById(R.id.rate1);
			TextView rate2 = (TextView)row.findViewById(R.id.rate2);
			TextView rate3 = (TextView)row.findViewById(R.id.rate3);
			TextView startZero = (TextView)row.findViewById(R.id.start_zero);
			TextView threshold1 = (TextView)row.findViewById(R.id.threshold1);
			TextView threshold2 = (TextView)row.findViewById(R.id.threshold2);
			TextView endDate = (TextView)row.findViewById(R.id.end_date);

			String suffix;
			try {
				suffix = Currency.getInstance(Locale.getDefault()).getSymbol();
			} catch (IllegalArgumentException e) {
				suffix = "$";
			}
			
			// The first tier always starts at zero, shown as the symbol, a formatted 0, and "~".
			startZero.setText(suffix + FormatUtil.formatNumber(.0) + " ~");
			CommissionPlan plan = (CommissionPlan)items.get(position);
			rate1.setText(FormatUtil.formatMoney(plan.getPrimaryRate1()) + "%");

			// Optional tiers that are unset show the not-available text instead of a percentage.
			if (plan.getPrimaryRate2() == null) {
				rate2.setText(context.getString(R.string.not_available));
			} else {
				rate2.setText(FormatUtil.formatMoney(plan.getPrimaryRate2()) + "%");
			}

			if (plan.getPrimaryRate3() == null) {
				rate3.setText(context.getString(R.string.not_available));
			} else {
				rate3.setText(FormatUtil.formatMoney(plan.getPrimaryRate3()) + "%");
			}
			
			if (plan.getRateChangeThreshold1() == null) {
				threshold1.setText(context.getString(R.string.not_available));
			} else {
				threshold1.setText(suffix + FormatUtil.formatNumber(plan.getRateChangeThreshold1()) + " ~");
			}
			if (plan.getRateChangeThreshold2() == null) {
				threshold2.setText(context.getString(R.string.not_available));
			} else {
				threshold2.setText(suffix + FormatUtil.formatNumber(plan.getRateChangeThreshold2()) + " ~");
			}
			
			endDate.setText(FormatUtil.formatDate(plan.getEndDate()));
		}
		return row;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// The id test is the only thing that tells a header from a plan, so stored plans need a
		// non-null id.
		return getItem(position).getId() == null ? false : true;
	}

	@Override
	public void onItemMoved(int from, int to) {
		// do nothing here
	}
}
