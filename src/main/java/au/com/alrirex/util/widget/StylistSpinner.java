package au.com.alrirex.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.Preferences;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

/**
 * A spinner of the active stylists. Entries without an id can stand before them (an "all" or
 * "not selected" entry) or after them (a blank last entry); the kennel (id -11) is a special
 * entry added when the kennel is in use.
 */
public class StylistSpinner extends AppCompatSpinner {

	private static final int KENNEL_ID = -11;

	private final List<KennelSchedule> stylists = new ArrayList<>();
	private final ArrayAdapter<KennelSchedule> adapter;
	private KennelSchedule topEntry;
	private KennelSchedule lastBlankEntry;

	public StylistSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new ArrayAdapter<KennelSchedule>(context, R.layout.spinner_textview, stylists) {
			@Override
			public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
				android.widget.TextView v = (android.widget.TextView) super.getView(position, convertView, parent);
				v.setText(labelOf(getItem(position)));
				return v;
			}

			@Override
			public android.view.View getDropDownView(int position, android.view.View convertView, android.view.ViewGroup parent) {
				android.widget.TextView v = (android.widget.TextView) super.getDropDownView(position, convertView, parent);
				v.setText(labelOf(getItem(position)));
				return v;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
		loadStylists();
	}

	private static String labelOf(KennelSchedule s) {
		return s == null || s.getName() == null ? "" : s.getName();
	}

	private static KennelSchedule entry(String label) {
		KennelSchedule s = new KennelSchedule();
		s.setName(label);
		return s;
	}

	/** Adds the kennel to the list when the kennel is in use and the list does not hold it yet. */
	public static void addSpecialEntries(Context context, List<KennelSchedule> list) {
		if (!Preferences.isUseKennelFlg()) return;
		for (KennelSchedule s : list) {
			if (s.isKennel()) return;
		}
		KennelSchedule kennel = entry(context.getString(R.string.kennel));
		kennel.setId(KENNEL_ID);
		list.add(kennel);
	}

	/** Reloads the active stylists, keeping the entries before and after them. */
	public void loadStylists() {
		Object selected = getSelectedItem();
		stylists.clear();
		if (topEntry != null) stylists.add(topEntry);
		stylists.addAll(AppDataCache.getPaymentTypes());
		if (lastBlankEntry != null) stylists.add(lastBlankEntry);
		adapter.notifyDataSetChanged();
		if (selected instanceof KennelSchedule) selectStylist((KennelSchedule) selected);
	}

	/** Reloads the stylists with the special entries. */
	public void reloadSpecialEntries() {
		loadStylists();
		if (Preferences.isUseKennelFlg()) refreshWithKennel();
	}

	/** Adds the kennel before a blank last entry, if it is not there yet. */
	public void refreshWithKennel() {
		for (KennelSchedule s : stylists) {
			if (s.isKennel()) return;
		}
		KennelSchedule kennel = entry(getContext().getString(R.string.kennel));
		kennel.setId(KENNEL_ID);
		stylists.add(lastBlankEntry != null ? stylists.size() - 1 : stylists.size(), kennel);
		adapter.notifyDataSetChanged();
	}

	/** Puts an entry with the label and no id first. */
	public void setTopBlank(String label) {
		if (topEntry != null) stylists.remove(topEntry);
		topEntry = entry(label);
		stylists.add(0, topEntry);
		adapter.notifyDataSetChanged();
		setSelection(0);
	}

	/** Puts an "all" entry with no id first. */
	public void showAllStylistOption() {
		setTopBlank(getContext().getString(R.string.all));
	}

	/** Adds a blank last entry with no id, for the bookings that have no stylist. */
	public void addNoShowEntry() {
		if (lastBlankEntry != null) return;
		lastBlankEntry = entry("");
		stylists.add(lastBlankEntry);
		adapter.notifyDataSetChanged();
	}

	public void removeLastBlankEntry() {
		if (lastBlankEntry == null) return;
		if (getSelectedItemPosition() == stylists.size() - 1) setSelection(0);
		stylists.remove(lastBlankEntry);
		lastBlankEntry = null;
		adapter.notifyDataSetChanged();
	}

	/** True when a stylist (an entry with an id) is selected. */
	public boolean isValidSelection() {
		KennelSchedule s = getSelectedItem();
		return s != null && s.getId() != null;
	}

	public void selectStylist(KennelSchedule stylist) {
		selectStylistById(stylist == null ? null : stylist.getId());
	}

	/** Selects the stylist with the id; no id or an unknown one selects the first entry. */
	public void selectStylistById(Integer id) {
		for (int i = 0; i < stylists.size(); i++) {
			if (id != null && id.equals(stylists.get(i).getId())) {
				setSelection(i);
				return;
			}
		}
		if (!stylists.isEmpty()) setSelection(0);
	}

	@Override
	public KennelSchedule getSelectedItem() {
		return (KennelSchedule) super.getSelectedItem();
	}
}
