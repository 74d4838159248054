/*
 * Shows an editable list of color mixes, one row per ColorMix, with color and tone fields that
 * autocomplete from HairColorMgr and a ratio field. Edits reach the items list only when a field
 * loses focus, through updateField. The remove button deletes its row's item and redraws the list.
 * The adapter keeps the list it was given, so addItem and removals change that same list, and
 * hasValidEntries checks it before a save.
 */
package au.com.alrirex.activity.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.dao.HairColorMgr;
import au.com.alrirex.model.ColorMix;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.CommonUtil;

import java.util.List;

import net.tapgroom.R;

// hair color record
public class HairColorAdapter extends BaseAdapter {

	/**
	 * When false, each row hides its remove button and disables its three fields.
	 */
	boolean editable;
	List<ColorMix> items;
	LayoutInflater inflater;
	/**
	 * Loaded once in the constructor and shared by every row's completion adapter.
	 */
	String[] colorNames, toneNames;
	Context context;

	public HairColorAdapter(Context context, List<ColorMix> items, boolean editable) {
		inflater = (LayoutInflater)context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.editable = editable;
		this.context = context;
		colorNames = HairColorMgr.listColors();
		toneNames = HairColorMgr.listTones();
	}

	public void addItem(ColorMix item) {
		items.add(item);
		notifyDataSetChanged();
	}

	// an entry with a tone or a ratio needs a color
	// return false when error on user entry.
	boolean hasValidEntries() {
		// Example: empty color with tone "N7" fails. Empty color with empty tone and null ratio
		// passes as a blank row. An empty list returns true.
		for (ColorMix item : items) {
			if ( CommonUtil.isEmpty(item.getColor()) && (! CommonUtil.isEmpty(item.getTone()) || item.getRatio() !=null) ) {
				return false;
			}
		}
		return true;
	}

	// common preprocessing for listener
	void updateField(View v, boolean hasFocus, ColorMix item) {
		// Every field wired to this method is an EditText, and the view id decides which ColorMix
		// field gets the text.
		EditText et = (EditText)v;
		// Text is stored only on focus loss, so characters still being typed in the focused field
		// are not in the item yet.
		if ( ! hasFocus ) {
			// store to item if it's not focused
			if ( v.getId() == R.id.color ) {
				item.setColor(et.getText().toString());
			} else if ( v.getId() == R.id.tone ) {
				item.setTone(et.getText().toString());
			} else if ( v.getId() == R.id.ratio ) {
				// parseEditDouble turns the text into the Double the item stores.
				item.setRatio(CommonUtil.parseEditDouble(et));
			}
		} else if ( et.getText() != null ) {
			// set cursor at the end
			et.setSelection(et.getText().length());	
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Mixes with no id yet report 0.
		Integer id = ((ColorMix) getItem(pos)).getId();
		return (id == null) ? 0 : id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int pos = position;
		// Each call inflates a new row, so the listeners below are bound to this row's item alone.
		View view = inflater.inflate(R.layout.hair_color_record, parent, false);
		final AutoCompleteTextView colorView = (AutoCompleteTextView)view.findViewById(R.id.color);
		final AutoCompleteTextView toneView = (AutoCompleteTextView) view.findViewById(R.id.tone);
		final EditText ratioView = (EditText)view.findViewById(R.id.ratio);
		// Sets the keyboard's next-field order: color, then tone, then ratio.
		colorView.setNextFocusDownId(R.id.tone);
		toneView.setNextFocusDownId(R.id.ratio);

		// populate record
		final ColorMix item = items.get(position);
		colorView.setText(item.getColor());
		toneView.setText(item.getTone());
		AppLog.logDebugFormatted("HairColorListAdapter", "ratio %f", item.getRatio());
		ratioView.setText(CommonUtil.formatMoney(item.getRatio()));

		// set (auto) completion list
		colorView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, colorNames));
		// A threshold of 1 opens suggestions after the first typed character.
		colorView.setThreshold(1);
		toneView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, toneNames));	
		toneView.setThreshold(1);
		ImageButton button = (ImageButton)view.findViewById(R.id.button_remove);

		// display only mode
		if (! editable) {
			button.setVisibility(View.GONE);
			((BaseActivity)context).setViewsEnabled(false, colorView, toneView, ratioView);
		}

		// All three fields share updateField, which tells them apart by view id.
		colorView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateField(v, hasFocus, item);
			}
		});
		toneView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateField(v, hasFocus, item);
			}
		});
		ratioView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateField(v, hasFocus, item);
			}
		});
		button.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				// pos is the position this row was built for; removal shifts later items down, and
				// notifyDataSetChanged rebuilds the rows so their captured positions match the
				// list again.
				items.remove(pos);
				notifyDataSetChanged();
			}
		});

		return view;
	}
}
