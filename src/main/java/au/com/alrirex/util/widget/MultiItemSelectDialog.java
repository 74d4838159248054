/*
 * Shows a dialog listing multi-column rows, each with a checkbox, under a header row whose
 * checkbox checks or clears them all. The static factories store the rows, headers, column
 * weights, initial check states, title and listener. onCreateDialog then builds the header, a
 * multiple-choice ListView and an OK/Cancel dialog from them. The ListView's checked positions
 * hold the selection: row checkboxes and the master box write into it, rows read from it when
 * drawn, and OK hands it to the listener.
 */
package au.com.alrirex.util.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.com.alrirex.util.AppLog;

import java.util.List;

import net.tapgroom.R;

public class MultiItemSelectDialog extends DialogFragment {

	/**
	 * These fields are static, so every instance shares them, and each factory call overwrites the
	 * values for any dialog already shown.
	 */
	private static List<List<String>> items;
	private static String[] headers;
	private static boolean[] checkedStates;

	private static float[] columnWeights;

	private MultiItemSelectAdapter adapter;
	private ListView listView;
	private static SelectionListener listener;
	private static int titleRes;

	public interface SelectionListener {
		void onConfirm(SparseBooleanArray selected);

		void onCancel();
	}

	public static MultiItemSelectDialog newInstance(final List<List<String>> items, final String[] headers, int titleRes,
		boolean selectedAll, SelectionListener listener) {
		return newInstanceWithWeights(items, headers, null, titleRes, selectedAll, listener);
	}

	public static MultiItemSelectDialog newInstanceWithWeights(final List<List<String>> items, final String[] headers,
		final float[] columnWeights, int titleRes, boolean selectedAll,
		SelectionListener listener) {
		boolean[] checkedState = new boolean[items.size()];
		for (int i = 0; i < checkedState.length; i++) {
			checkedState[i] = selectedAll;
		}
		return newInstanceWithStates(items, headers, columnWeights, titleRes, checkedState, listener);
	}

	public static MultiItemSelectDialog newInstanceWithStates(final List<List<String>> items, final String[] headers,
		final float[] columnWeights, int titleRes, boolean[] checkedStates,
		SelectionListener listener) {
		MultiItemSelectDialog fragment = new MultiItemSelectDialog();
		// Although these are written through the instance, they are the static fields above.
		fragment.headers = headers;
		fragment.items = items;
		fragment.checkedStates = checkedStates;
		fragment.listener = listener;
		fragment.titleRes = titleRes;
		fragment.columnWeights = columnWeights;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// The header reuses the row layout so that its columns and checkbox line up with the rows,
		// and that checkbox becomes the master box.
		LinearLayout header = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			.inflate(R.layout.multi_item_select_record, null);
		LinearLayout textLayout = (LinearLayout) header.findViewById(R.id.text_layout);
		for (int i = 0; i < headers.length; i++) {
			TextView t = new TextView(getContext());
			float weight = 1f;
			// Weights apply only when there is at least one per header; otherwise every column
			// gets 1.
			if (columnWeights != null && columnWeights.length >= headers.length) {
				weight = columnWeights[i];
			}
			TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The weight is inverted, so a larger entry gives a narrower column: entries 1 and 2
			// give weights 1 and 0.5, which splits the width two thirds to one third.
			layoutParams.weight = 1.0f / weight;
			t.setText(headers[i]);
			t.setGravity(Gravity.CENTER);
			t.setTextAppearance(getContext(), R.style.listHeader);
			textLayout.addView(t, layoutParams);
		}
		linearLayout.addView(header);

		listView = new ListView(getActivity());
		listView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		adapter = new MultiItemSelectAdapter(getActivity(), 0, items);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(adapter);
		linearLayout.addView(listView);

		final CheckBox masterBox = header.findViewById(R.id.cb);
		int count = 0;
		for (int i = 0; i < listView.getCount(); i++) {
			// checkedStates is indexed by row position and must have at least as many entries as
			// there are rows.
			listView.setItemChecked(i, checkedStates[i]);
			if (checkedStates[i]) {
				count++;
			}
		}
		// The master box starts checked only if every row is checked; with no rows, 0 equals 0, so
		// it starts checked. It is set before its listener is attached, so this does not overwrite
		// the rows.
		masterBox.setChecked(count != listView.getCount() ? false : true);

		masterBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, isChecked);
				}
			}
		});

		return new HeaderAlertDialogBuilder(getActivity()).setTitle(getString(titleRes))
			.setView(linearLayout)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// The array maps positions to states and may hold false entries for rows that
					// were unchecked, so receivers must read the values, not just the keys.
					listener.onConfirm(listView.getCheckedItemPositions());
				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					listener.onCancel();
				}
			})
			.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Once the dialog is gone for good the listener is dropped so it does not keep its screen
		// reachable; it is kept across a configuration change for the recreated dialog.
		if (getActivity() == null || !getActivity().isChangingConfigurations()) {
			listener = null;
		}
	}

	/**
	 * Draws one row per list of strings and one column per string, with a checkbox that mirrors
	 * the ListView's checked state.
	 */
	public class MultiItemSelectAdapter extends ArrayAdapter {

		private LayoutInflater inflater;

		public MultiItemSelectAdapter(Context context, int resource, List<List<String>> objects) {
			// The resource id 0 is never inflated, because getView is overridden.
			super(context, resource, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			@SuppressWarnings("unchecked")
			List<String> item = (List<String>) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.multi_item_select_record, null);
			}
			CheckBox checkBox = convertView.findViewById(R.id.cb);
			// The listener is replaced before setChecked so that a recycled view stops writing to
			// its old position; the setChecked call then writes the same value back.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					listView.setItemChecked(position, isChecked);
				}
			});

			checkBox.setChecked(listView.isItemChecked(position));

			LinearLayout linearLayout = convertView.findViewById(R.id.text_layout);
			// Recycled rows still hold the previous item's columns.
			linearLayout.removeAllViews();
			for (int i = 0; i < item.size(); i++) {
				TextView t = new TextView(getContext());
				float weight = 1f;
				// Rows check the weights against their own column count, not the header count.
				if (columnWeights != null && columnWeights.length >= item.size()) {
					weight = columnWeights[i];
				}

				TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.weight = 1.0f / weight;
				t.setText(item.get(i));
				t.setGravity(Gravity.CENTER);
				AppLog.logDebugFormatted("MultiItemSelectDialog", "multi select %s %f", t.getText(), weight);

				androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(t, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
				linearLayout.addView(t, layoutParams);
			}
			linearLayout.invalidate();
			return convertView;
		}

	}

}
