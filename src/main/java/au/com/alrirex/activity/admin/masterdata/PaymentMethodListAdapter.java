/*
 * Adapter for the payment-method list. setItems takes the list the fragment loaded and redraws,
 * and getView fills a new or recycled row from the method at that position. A drop between two
 * rows passes both methods to PaymentMethodMgr.copy, and then the callbacks show the list again.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.alrirex.dao.PaymentMethodMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.PaymentMethod;

import java.util.List;

import net.tapgroom.R;

/**
 * Rows show the name and whether the method is taken by the card reader. Rows can be
 * drag-reordered.
 */
public class PaymentMethodListAdapter extends MasterDataListAdapter {

	public PaymentMethodListAdapter(Context context) {
		super(context);
	}

	@Override
	public void setItems(List<BaseEntity> itemList) {
		items = itemList;
		notifyDataSetChanged();
	}

	@Override
	public void moveItem(int from, int to) {
		// A drop onto the row it started from changes nothing.
		if (from != to) {
			PaymentMethodMgr.copy(getItem(from), getItem(to));
			callbacks.showList();
		}
	}

	@Override
	public PaymentMethod getItem(int position) {
		return (PaymentMethod) items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the entity ids.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row gets both texts set again, the card-reader text empty when the flag is
		// off, so no old values remain.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.payment_method_list_record, parent, false);
		}
		PaymentMethod method = getItem(position);
		((TextView) rowView.findViewById(R.id.name)).setText(method.getName());
		((TextView) rowView.findViewById(R.id.card_reader)).setText(
				PaymentMethodEditFragment.CARD_READER.equals(method.getProcessTypeCode()) ? context.getString(R.string.card_reader) : "");
		setRowBackground(rowView, method);
		return rowView;
	}
}
