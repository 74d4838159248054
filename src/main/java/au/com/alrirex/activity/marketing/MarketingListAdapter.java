/*
 * Feeds customer rows to a list view: each row shows name, phone, email, a checkbox and one result
 * column whose content is chosen by filterType. Checked state is kept in checkedStates, keyed by
 * row position rather than stored in the views, so recycled rows get their state back. setItems
 * and clearSelection empty it, checkAll marks every current position, and getCheckedIds reads back
 * the positions marked true. Because a new list resets every selection, selections should be read
 * before setItems is called again.
 */
package au.com.alrirex.activity.marketing;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import au.com.alrirex.model.Customer;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

// 顧客リストアダプター
public class MarketingListAdapter extends BaseAdapter {
	private static String logTag = "MarketingListAdapter";

	/**
	 * Compared with the filter button ids in getView to pick the result column; any other value
	 * falls back to the latest visit date.
	 */
	private int filterType;
	private List<Customer> items = new ArrayList<Customer>();
	/**
	 * Maps a row position to its checked flag, and a missing key counts as unchecked. The keys
	 * only stay meaningful while items is unchanged, which is why setItems clears the map.
	 */
	private SparseArray<Boolean> checkedStates = new SparseArray<Boolean>();

	static class ViewHolder {
		TextView nameView;
		TextView phoneView;
		TextView emailView;
		TextView resultView;
		CheckBox checkBox;
	}

	private LayoutInflater inflater;

	public MarketingListAdapter(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void clearSelection() {
		checkedStates.clear();
		notifyDataSetChanged();
	}

	/**
	 * Returns the keys whose flag is true, which are list positions rather than customer ids, in
	 * ascending key order. For example, rows 0, 1 and 3 checked and then row 1 unchecked gives [0,
	 * 3], because the false entry for row 1 is skipped.
	 */
	public List<Integer> getCheckedIds()
	{
		List<Integer> result = new ArrayList<>();
		for (int i=0; i<checkedStates.size(); i++) {
			if (checkedStates.valueAt(i)) {
				result.add(checkedStates.keyAt(i));
			}
		}
		return result;
	}


	public void checkAll() {
		checkedStates.clear();
		// Goes through getCount, so a null list marks nothing.
		for (int i = 0; i < getCount(); i++) {
			checkedStates.put(i, true);
		}
		notifyDataSetChanged();
	}

	public void setItems(List<Customer> items, int filterType) {
		this.items = items;
		this.filterType = filterType;
		checkedStates.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list from setItems is treated as empty here, but getItem and getView do not check
		// for null.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row view is inflated once and its child views are cached in a ViewHolder stored as
		// the view tag. The checkbox listener is therefore attached once per row view, and it
		// finds its current row through the checkbox tag.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.marketing_list_record, parent, false);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.phoneView = (TextView) convertView.findViewById(R.id.phone);
			holder.emailView = (TextView) convertView.findViewById(R.id.email);
			holder.resultView = (TextView) convertView
					.findViewById(R.id.result_1);

			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.marketing_checkbox);

			// Keeps the checkbox from taking focus away from the list row.
			holder.checkBox.setFocusable(false);
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// The tag holds whichever position the row shows now, because getView
							// sets it on every bind.
							int index = (Integer) buttonView.getTag();
							AppLog.logDebugFormatted(logTag,
									"cb: onCheckedChange %d %b", index, isChecked);
							checkedStates.put(index, isChecked);
						}
					});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// チェックボックス選択状態の設定
		boolean cbChecked = ((checkedStates.get(position) != null) && checkedStates.get(position)) == true ? true : false;
		AppLog.logDebugFormatted(logTag, "cb: setting check : %d %b", position, cbChecked);
		// The tag must be updated before setChecked. On a recycled row, setChecked fires the
		// listener, which then writes this position's own value, already held in checkedStates,
		// instead of overwriting the previous position's entry.
		holder.checkBox.setTag(position);
		holder.checkBox.setChecked(cbChecked);

		holder.nameView.setText(items.get(position).getName());
		holder.phoneView.setText(items.get(position).getPhoneNumber());
		holder.emailView.setText(items.get(position).getEmail());

		if (filterType == R.id.button_marketing4) {
			// 回数
			if (items.get(position).getLatestVisitDate() == null) {
				holder.resultView.setText("0");
			} else {
				holder.resultView.setText(Integer.toString(items.get(position).getVisitCount()));
			}
		} else if (filterType == R.id.button_marketing5) {
			// 売上
			holder.resultView.setText(FormatUtil.formatNumberWithCurrency(items.get(position).getTotalSales(), true));
		} else if (filterType == R.id.button_marketing7) {
			// 誕生日
			holder.resultView.setText(FormatUtil.formatBirthday(items.get(position).getBirthday()));
		} else if (filterType == R.id.button_marketing9) {
			// 紹介数
			holder.resultView.setText(Integer.toString(items.get(position).getReferralCount()));
		} else {
			// Used for every filterType not matched above.
			holder.resultView.setText(FormatUtil.formatDate(items.get(position).getLatestVisitDate()));
		}
		return convertView;
	}
}
