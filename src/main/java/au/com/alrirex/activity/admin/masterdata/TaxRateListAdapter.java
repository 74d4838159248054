/*
 * Adapter for the tax-rate list. setItems swaps in the list the fragment loaded and redraws, and
 * getView fills a new or recycled row from the TaxRate at that position. A drop between two rows
 * goes to TaxRateMgr.reorder, and then the list is shown again through the callbacks. Row ids are
 * the entity ids.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.alrirex.dao.TaxRateMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.TaxRate;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.FormatUtil;

import java.util.List;

import net.tapgroom.R;

/**
 * Rows show the name, the rate and a mark on the goods and service defaults. Rows can be
 * drag-reordered.
 */
public class TaxRateListAdapter extends MasterDataListAdapter {

	public TaxRateListAdapter(Context context) {
		super(context);
	}

	@Override
	public void setItems(List<BaseEntity> itemList) {
		items = itemList;
		notifyDataSetChanged();
	}

	@Override
	public void moveItem(int from, int to) {
		// A drop onto the row it started from saves nothing.
		if (from != to) {
			TaxRateMgr.reorder(getItem(from), getItem(to));
			callbacks.showList();
		}
	}

	@Override
	public TaxRate getItem(int position) {
		return (TaxRate) items.get(position);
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
		// A recycled row is rewritten field by field, and each default mark is set every time,
		// empty when the flag is off, so no old values remain.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.tax_rate_list_record, parent, false);
		}
		TaxRate taxRate = getItem(position);
		((TextView) rowView.findViewById(R.id.name)).setText(taxRate.getName());
		((TextView) rowView.findViewById(R.id.rate)).setText(FormatUtil.formatPercent(taxRate.getRate()));
		// One mark string serves both default columns.
		String mark = context.getString(R.string.mark_default);
		((TextView) rowView.findViewById(R.id.goods_default)).setText(taxRate.isGoodsDefault() ? mark : "");
		TextView serviceDefault = (TextView) rowView.findViewById(R.id.service_default);
		serviceDefault.setText(taxRate.isServiceDefault() ? mark : "");
		// The service column is hidden in the POS edition, matching the edit form.
		if (AppFlavor.isTapPos()) {
			serviceDefault.setVisibility(View.GONE);
		}
		setRowBackground(rowView, taxRate);
		return rowView;
	}
}
