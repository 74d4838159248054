/*
 * Fills and reads the form for the GiftVoucherMaster that the base class holds in targetEntity. It
 * checks the input, then inserts or updates through GiftVoucherMasterMgr and resets the form. A
 * type cannot be deleted while any sold voucher refers to it. Toggling activation writes the
 * entity back unchanged otherwise.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import au.com.alrirex.dao.GiftVoucherDao;
import au.com.alrirex.dao.GiftVoucherMasterMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.GiftVoucherMaster;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.widget.WidgetUtil;

import net.tapgroom.R;

/**
 * Edit form for a gift voucher type: name, sale price, face value and days of validity.
 */
public class GiftVoucherMasterEditFragment extends MasterDataEditFragment {

	EditText nameEdit;
	EditText priceEdit;
	EditText valueEdit;
	EditText validDaysEdit;

	@Override
	protected void inflateLayout(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.gift_voucher_master_edit_fragment, container, false);
	}

	@Override
	protected void bindInputs(Bundle savedInstanceState) {
		nameEdit = (EditText) rootView.findViewById(R.id.name);
		priceEdit = (EditText) rootView.findViewById(R.id.price);
		valueEdit = (EditText) rootView.findViewById(R.id.value);
		validDaysEdit = (EditText) rootView.findViewById(R.id.valid_days);
		// Price and value use the numeric input helper. Valid days is not given it here.
		WidgetUtil.applyNumericInput(priceEdit);
		WidgetUtil.applyNumericInput(valueEdit);
	}

	@Override
	protected void clearInputs() {
		nameEdit.setText("");
		priceEdit.setText("");
		valueEdit.setText("");
		validDaysEdit.setText("");
	}

	@Override
	protected void fillInputs(BaseEntity entity) {
		GiftVoucherMaster gvm = (GiftVoucherMaster) entity;
		nameEdit.setText(gvm.getName());
		priceEdit.setText(FormatUtil.formatNumber(gvm.getPrice()));
		valueEdit.setText(FormatUtil.formatNumber(gvm.getValue()));
		// getValidDays is an int, so the field always shows a number, 0 included.
		validDaysEdit.setText(Integer.toString(gvm.getValidDays()));
	}

	@Override
	protected void saveEntity(boolean isNew) {
		GiftVoucherMaster gvm = (GiftVoucherMaster) targetEntity;
		// Empty fields are checked first and get the mandatory message. Text that doesn't parse
		// gets the not-valid message below, for example "abc" typed as the price.
		if (FormatUtil.isEmpty(nameEdit) || FormatUtil.isEmpty(priceEdit) || FormatUtil.isEmpty(valueEdit)
				|| FormatUtil.isEmpty(validDaysEdit)) {
			showError(getString(R.string.msg_mandate_common, FormatUtil.joinArray(new String[]{getString(R.string.name),
					getString(R.string.price), getString(R.string.voucher_value), getString(R.string.valid_days)}, ", ")));
			return;
		}
		Double price = FormatUtil.parseEditDouble(priceEdit);
		Double value = FormatUtil.parseEditDouble(valueEdit);
		Integer validDays = FormatUtil.parseEditInteger(validDaysEdit);
		if (price == null || value == null || validDays == null) {
			showError(getString(R.string.msg_not_valid_common, FormatUtil.joinArray(new String[]{getString(R.string.price),
					getString(R.string.voucher_value), getString(R.string.valid_days)}, ", ")));
			return;
		}
		// A new type gets a fresh object. Otherwise targetEntity is edited in place.
		if (isNew) {
			gvm = new GiftVoucherMaster();
		}
		gvm.setName(nameEdit.getText().toString());
		gvm.setPrice(price);
		gvm.setValue(value);
		gvm.setValidDays(validDays);
		if (isNew) {
			GiftVoucherMasterMgr.insert(gvm);
		} else {
			GiftVoucherMasterMgr.update(gvm);
		}
		Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
		// The form is cleared after saving, ready for the next entry.
		resetForm();
	}

	@Override
	protected boolean canDelete() {
		// A type that vouchers were sold under stays; it can only be deactivated.
		boolean delete = GiftVoucherDao.findByMasterId(targetEntity.getId()).size() == 0;
		// The message names the type, for example which voucher type still has vouchers sold under
		// it.
		if (!delete) {
			showError(String.format(parentDeleteMessage, ((GiftVoucherMaster) targetEntity).getName(),
					getString(R.string.gift_voucher)));
		}
		return delete;
	}

	@Override
	protected void deleteEntity() {
		GiftVoucherMasterMgr.deleteById(targetEntity.getId());
	}

	@Override
	protected void onActivationToggled() {
		// Saves the activation state already changed on targetEntity.
		GiftVoucherMasterMgr.update((GiftVoucherMaster) targetEntity);
	}
}
