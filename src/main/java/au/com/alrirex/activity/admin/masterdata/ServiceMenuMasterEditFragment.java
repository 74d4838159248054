/*
 * Edits a single service menu master record. bindInputs wires the form widgets, fillInputs loads
 * an existing ServiceMenu into them, clearInputs resets them for a new entry, and saveEntity
 * validates the form and then inserts or updates through ServiceMenuMasterMgr. Two fields depend
 * on state kept outside the widgets: serviceLength holds the chosen length in hours in quarter
 * steps, and iconName/iconId hold an icon picked in the current session. The category and icon
 * screens are started for results with request codes 1 and 2, and onActivityResult handles both
 * replies. Each save, delete or activation toggle ends by asking OnlineBookingUtil to refresh its
 * master data.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Toast;

import au.com.alrirex.activity.admin.ServiceMenuIconSelectActivity;
import au.com.alrirex.dao.ItemCategoryMgr;
import au.com.alrirex.dao.ServiceMenuMasterMgr;
import au.com.alrirex.dao.ServiceMenuMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.GoodsCategory;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.OnlineBookingUtil;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.ServiceMenuIconView;
import au.com.alrirex.util.widget.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

public class ServiceMenuMasterEditFragment extends MasterDataEditFragment {

	EditText menuInput;
	EditText priceInput;
	EditText lengthInput;
	/**
	 * Length in hours, a multiple of 0.25 whenever it is set by the picker; the picker position is
	 * this value times four.
	 */
	double serviceLength;
	/**
	 * Picker labels indexed by quarter hours: index 0 is the not-available entry for length 0,
	 * index k stands for k/4 hours, and index 24 is 6:00, giving 25 entries.
	 */
	List<String> lengthOptions;
	ServiceMenuIconView iconView;
	/**
	 * Set only when an icon is picked in this session; while it is null, saveEntity leaves the
	 * menu's stored icon and color untouched.
	 */
	String iconName = null;
	Integer iconId = null;
	Button iconSelectButton;
	Spinner genderSpinner;
	Spinner categorySpinner;

	/**
	 * Shared by the select button and the icon view, so tapping a shown icon reopens the chooser;
	 * request code 2 routes the reply in onActivityResult.
	 */
	private OnClickListener iconSelectListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ServiceMenuIconSelectActivity.class);
			startActivityForResult(intent, 2);
		}
	};

	@Override
	protected void deleteEntity() {
		ServiceMenuMasterMgr.deleteById(targetEntity.getId());
		OnlineBookingUtil.refreshMasterIfNeeded();
	}

	@Override
	protected boolean canDelete() {
		// Any ServiceMenu record that still points at this master blocks deletion; the error names
		// bookings and service records as the dependents.
		boolean noBookings = (ServiceMenuMgr.findByMasterId(targetEntity.getId()).size() == 0);
		if (!noBookings) {
			showError(String.format(parentDeleteMessage, ((ServiceMenu) targetEntity).getName(),
					getString(R.string.booking) + ", " + getString(R.string.service_record)));
		}
		return noBookings;
	}

	@Override
	protected void clearInputs() {
		menuInput.setText("");
		priceInput.setText("");
		genderSpinner.setSelection(0);
		categorySpinner.setSelection(0);
		// Index 0 is the not-available label, which matches the zero length set on the next line.
		lengthInput.setText(lengthOptions.get(0));
		serviceLength = 0;
		iconName = null;
		iconId = null;
		// Hiding the icon view marks the icon as missing, and saveEntity reports that as a
		// mandatory field.
		iconSelectButton.setVisibility(View.VISIBLE);
		iconView.setVisibility(View.GONE);
	}

	@Override
	protected void bindInputs(Bundle savedInstanceState) {
		menuInput = (EditText) rootView.findViewById(R.id.menu);
		priceInput = (EditText) rootView.findViewById(R.id.price);
		genderSpinner = (Spinner) rootView.findViewById(R.id.gender_spinner);
		iconView = (ServiceMenuIconView) rootView.findViewById(R.id.icon);
		lengthInput = (EditText) rootView.findViewById(R.id.default_length);

		// Only the gender row is hidden in this flavor; the spinner is still bound and its
		// selection is still saved.
		if (AppFlavor.isTapGroom()) {
			rootView.findViewById(R.id.gender_layout).setVisibility(View.GONE);
		}

		// gender spinner
		String[] genderOptions = { getString(R.string.any), getString(R.string.ladies), getString(R.string.mens) };
		genderSpinner = (Spinner) rootView.findViewById(R.id.gender_spinner);
		ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_textview, genderOptions);
		genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(genderAdapter);

		// icon
		iconSelectButton = (Button) rootView.findViewById(R.id.button_icon_select);
		iconSelectButton.setOnClickListener(iconSelectListener);
		iconView.setOnClickListener(iconSelectListener);

		// category spinner
		categorySpinner = (Spinner) rootView.findViewById(R.id.category_spinner);
		// Index 0 is a placeholder for no category, so spinner positions run one ahead of the list
		// from ItemCategoryMgr; fillInputs and onActivityResult rely on this offset.
		List<GoodsCategory> itemCategories = ItemCategoryMgr.listActive(3);
		GoodsCategory nc = new GoodsCategory();
		nc.setCategoryName(getString(R.string.not_classified));
		itemCategories.add(0, nc);
		ArrayAdapter<GoodsCategory> itemCategoryAdaptor = new ArrayAdapter<GoodsCategory>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, itemCategories);
		categorySpinner.setAdapter(itemCategoryAdaptor);
		rootView.findViewById(R.id.button_category).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), ItemCategoryActivity.class);
				intent.putExtra("itemCategoryMode", 3);
				// Request code 1: onActivityResult rebuilds the category list on return, whatever
				// the result code.
				startActivityForResult(intent, 1);
			}
		});

		// length
		lengthOptions = new ArrayList<String>();
		String[] hours = { "00", "15", "30", "45" };
		// Outer loop is hours 0 to 6, inner loop the four minute labels; for hour 6 only 00 is
		// kept, and position 0 is relabelled as not available. For example, i=1, j=2 lands at
		// index 6 and is formatted from 1 and 30.
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 4; j++) {
				// dummy for service not provided service length = 0
				String value = String.format(getString(R.string.time_len_format), Integer.toString(i), hours[j]);
				if (i == 0 && j == 0) {
					value = getString(R.string.not_available);
				}
				if (!(i == 6 && j > 0)) { // not more than 6h00
					lengthOptions.add(value);
				}
			}
		}
		// With no input type and no focus the soft keyboard stays away, so a tap only opens the
		// picker dialog.
		lengthInput.setInputType(InputType.TYPE_NULL);
		lengthInput.setFocusable(false);
		lengthInput.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				HeaderAlertDialogBuilder alertDialog = new HeaderAlertDialogBuilder(ServiceMenuMasterEditFragment.this.getActivity());
				final NumberPicker picker = new NumberPicker(ServiceMenuMasterEditFragment.this.getActivity());
				// disable focus and keyboard popup
				picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				picker.setMinValue(0);
				picker.setMaxValue(lengthOptions.size() - 1);
				picker.setDisplayedValues(lengthOptions.toArray(new String[lengthOptions.size()]));
				picker.setWrapSelectorWheel(false);
				// Restores the current length as a picker position, e.g. 1.5 hours gives 6.
				picker.setValue((int) (serviceLength * 4));
				alertDialog.setView(picker);
				alertDialog.setTitle(getString(R.string.default_service_length));
				alertDialog.setCancelable(true);
				alertDialog.setNegativeButton(R.string.cancel, null);
				alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface intf, int id) {
						int pos = picker.getValue();
						lengthInput.setText(lengthOptions.get(pos));
						// Converts back to hours in quarter steps, e.g. position 6 gives 1.5; the
						// label and the number stay in step because both come from pos.
						serviceLength = (pos / 4f);
						AppLog.logDebugFormatted("ServiceMenuMasterEditFragment", "service length %s %f", lengthInput.getText(), serviceLength);
					}
				});
				alertDialog.create().show();
			}
		});
	}

	@Override
	protected void saveEntity(boolean isNew) {
		ServiceMenu menu = (ServiceMenu) targetEntity;
		// Name, price and an icon are mandatory; the missing ones are joined with commas into one
		// message and nothing is saved.
		if (FormatUtil.isEmpty(menuInput) || FormatUtil.isEmpty(priceInput) || iconView.getVisibility() == View.GONE) {
			String msg = "";
			if (FormatUtil.isEmpty(menuInput)) {
				msg += getString(R.string.menu);
			}
			if (FormatUtil.isEmpty(priceInput)) {
				if (msg.length() != 0)
					msg += ", ";
				msg += getString(R.string.price);
			}
			if (iconView.getVisibility() == View.GONE) {
				if (msg.length() != 0)
					msg += ", ";
				msg += getString(R.string.icon);
			}
			showError(getString(R.string.msg_mandate_common, msg));
			return;
		}
		// A price that is present but does not parse as a number also stops the save.
		if (FormatUtil.parseEditDouble(priceInput) == null) {
			showError(getString(R.string.msg_not_valid_common, getString(R.string.price)));
			return;
		}
		// A new record starts from a fresh ServiceMenu rather than targetEntity; for an update the
		// loaded entity is changed in place.
		if (isNew) {
			menu = new ServiceMenu();
		}
		menu.setMenu(menuInput.getText().toString());
		menu.setPrice(FormatUtil.parseEditDouble(priceInput));

		// icon and color
		if (iconName != null) {
			menu.setIcon(iconName);
			// Icon names containing this text are stored with no color; any other icon keeps the
			// color id returned by the chooser.
			if (iconName.contains("service_menu_icon")) {
				menu.setIconColor(null);
			} else {
				menu.setIconColor(iconId);
			}
		}

		// Spinner positions 0, 1 and 2 map to codes 10, 11 and 12, and fillInputs maps them back
		// the same way.
		if (genderSpinner.getSelectedItemPosition() == 0) {
			menu.setGenderCode("10");
		} else if (genderSpinner.getSelectedItemPosition() == 1) {
			menu.setGenderCode("11");
		} else if (genderSpinner.getSelectedItemPosition() == 2) {
			menu.setGenderCode("12");
		}
		// The placeholder at position 0 is a bare GoodsCategory with only a name, so its id is
		// what an uncategorized menu stores; fillInputs maps a null id back to position 0.
		menu.setCategoryId(((GoodsCategory) categorySpinner.getSelectedItem()).getId());
		AppLog.logDebug("ServiceMenuMasterEditFragment", "category id : " + menu.getCategoryId());

		// length
		menu.setDefaultLength(serviceLength);
		if (isNew) {
			ServiceMenuMasterMgr.insert(menu);
		} else {
			ServiceMenuMasterMgr.update(menu);
		}
		Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
		// Runs after the write so the form is cleared for the next entry.
		resetForm();

		OnlineBookingUtil.refreshMasterIfNeeded();
	}

	@Override
	protected void fillInputs(BaseEntity entity) {
		ServiceMenu menu = (ServiceMenu) entity;
		menuInput.setText(menu.getMenu());
		priceInput.setText(FormatUtil.formatNumber(menu.getPrice()));
		WidgetUtil.applyNumericInput(priceInput);
		// Converts the length to a label index in quarter hours, e.g. 2.25 gives index 9; the cast
		// drops any part below a quarter.
		lengthInput.setText(lengthOptions.get((int) (menu.getDefaultLength() / 0.25)));
		serviceLength = menu.getDefaultLength();
		if ("10".equals(menu.getGenderCode())) {
			genderSpinner.setSelection(0);
		} else if ("11".equals(menu.getGenderCode())) {
			genderSpinner.setSelection(1);
		} else if ("12".equals(menu.getGenderCode())) {
			genderSpinner.setSelection(2);
		}
		// An existing menu always has its icon shown, which satisfies the icon check in saveEntity
		// even if no new icon is picked.
		iconView.setImage(menu);
		iconView.setVisibility(View.VISIBLE);
		iconSelectButton.setVisibility(View.GONE);

		if (menu.getCategoryId() == null) {
			categorySpinner.setSelection(0);
		} else {
			// Searches a fresh category list and adds one to the match index to skip the
			// placeholder; with no match the spinner keeps its current position.
			List<GoodsCategory> itemCategories = ItemCategoryMgr.listActive(3);
			for (int i = 0; i < itemCategories.size(); i++) {
				if (itemCategories.get(i).getId().equals(menu.getCategoryId())) {
					categorySpinner.setSelection(i + 1);
				}
			}
		}
	}

	@Override
	protected void inflateLayout(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.service_menu_master_edit_fragment, container, false);
	}

	@Override
	protected void onActivationToggled() {
		// Persists targetEntity as it stands after the base class toggles it, then refreshes
		// online booking data as save and delete do.
		ServiceMenuMasterMgr.update((ServiceMenu) targetEntity);
		OnlineBookingUtil.refreshMasterIfNeeded();
	}

	// handles results from the category edit and icon select screens
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// Remembers the selected category id before the adapter is replaced, since categories
			// may have been added, removed or reordered.
			Integer id = ((GoodsCategory) categorySpinner.getSelectedItem()).getId();
			AppLog.logDebug("ServiceMenuMasterEditFragment", "original selected " + id);

			List<GoodsCategory> itemCategories = ItemCategoryMgr.listActive(3);
			GoodsCategory nc = new GoodsCategory();
			nc.setCategoryName(getString(R.string.not_classified));
			itemCategories.add(0, nc);
			ArrayAdapter<GoodsCategory> itemCategoryAdaptor = new ArrayAdapter<GoodsCategory>(getActivity(),
					android.R.layout.simple_spinner_dropdown_item, itemCategories);
			categorySpinner.setAdapter(itemCategoryAdaptor);
			if (itemCategories.size() == 0) {
				return;
			}
			// Starts at 1 to skip the placeholder; if the old id is not found, the spinner keeps
			// whatever the new adapter selects.
			for (int i = 1; i < itemCategories.size(); i++) {
				if (itemCategories.get(i).getId().equals(id)) {
					categorySpinner.setSelection(i);
				}
			}
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			iconName = data.getStringExtra(ServiceMenuIconSelectActivity.iconNameExtra);
			// -1 is used as the color when the reply carries none.
			iconId = data.getIntExtra(ServiceMenuIconSelectActivity.iconColorExtra, -1);
			AppLog.logDebugFormatted("ServiceMenuMasterEditFragment", "icon selected : %s %d %d", iconName, iconId, iconId & 0xFFFFFFFFL);
			iconView.showIcon(iconName, iconId);
			// Showing the icon view and hiding the button records that an icon is chosen, which
			// the mandatory check in saveEntity reads.
			iconView.setVisibility(View.VISIBLE);
			iconSelectButton.setVisibility(View.GONE);
		}
	}
}
