/*
 * Feeds a ListView two-column rows, each built from a String array whose first element is the
 * label and whose second is the value.
 */
package au.com.alrirex.util.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.tapgroom.R;

public class LabelValueAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Each array must hold at least two elements, because getView reads indexes 0 and 1.
	 */
	private List<String[]> items;

	public LabelValueAdapter(final Context context, final List<String[]> items) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(final int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		String[] records = items.get(position);
		// A new row is inflated on every call, without reusing convertView and with no parent
		// passed.
		View v = inflater.inflate(R.layout.simple_label_value_list_record, null);
		TextView label = (TextView) v.findViewById(R.id.label);
		label.setText(records[0]);
		TextView value = (TextView) v.findViewById(R.id.value);
		value.setText(records[1]);
		return v;
	}

}
