/*
 * Binds the tax-rate form, fills it from a stored TaxRate, and saves it back through TaxRateMgr,
 * registering new rates and updating existing ones. Only the rate is validated; the name is taken
 * as typed. Deletion is allowed only when no goods refer to the rate, and activation changes are
 * written with the same update call.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.TaxRateMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.TaxRate;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.widget.WidgetUtil;

import net.tapgroom.R;

/**
 * Edit form for a tax rate: name, rate in percent, and whether it is the default for goods and
 * for services.
 */
public class TaxRateEditFragment extends MasterDataEditFragment {

	EditText nameEdit;
	EditText rateEdit;
	CheckBox goodsDefaultCheckBox;
	CheckBox serviceDefaultCheckBox;

	@Override
	protected void inflateLayout(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.tax_rate_edit_fragment, container, false);
	}

	@Override
	protected void bindInputs(Bundle savedInstanceState) {
		nameEdit = (EditText) rootView.findViewById(R.id.name);
		rateEdit = (EditText) rootView.findViewById(R.id.rate);
		WidgetUtil.applyNumericInput(rateEdit);
		goodsDefaultCheckBox = (CheckBox) rootView.findViewById(R.id.goods_default_flg);
		serviceDefaultCheckBox = (CheckBox) rootView.findViewById(R.id.service_default_flg);
		// As in the list, the POS edition has no services.
		if (AppFlavor.isTapPos()) {
			// The hidden box still holds the value that fillInputs set, so saving in the POS
			// edition keeps a rate's stored service default.
			serviceDefaultCheckBox.setVisibility(View.GONE);
		}
	}

	@Override
	protected void clearInputs() {
		nameEdit.setText("");
		rateEdit.setText("");
		goodsDefaultCheckBox.setChecked(false);
		serviceDefaultCheckBox.setChecked(false);
	}

	@Override
	protected void fillInputs(BaseEntity entity) {
		TaxRate taxRate = (TaxRate) entity;
		nameEdit.setText(taxRate.getName());
		rateEdit.setText(FormatUtil.formatNumber(taxRate.getRate()));
		goodsDefaultCheckBox.setChecked(taxRate.isGoodsDefault());
		serviceDefaultCheckBox.setChecked(taxRate.isServiceDefault());
	}

	@Override
	protected void saveEntity(boolean isNew) {
		TaxRate taxRate = (TaxRate) targetEntity;
		// An empty field and an unparsable one get separate messages; both return before anything
		// is changed.
		if (FormatUtil.isEmpty(rateEdit)) {
			showError(getString(R.string.msg_mandate_common, getString(R.string.tax_rate)));
			return;
		}
		Double rate = FormatUtil.parseEditDouble(rateEdit);
		if (rate == null) {
			showError(getString(R.string.msg_not_valid_common, getString(R.string.tax_rate)));
			return;
		}
		// An existing rate is changed in place on targetEntity; a new one starts from a fresh
		// TaxRate.
		if (isNew) {
			taxRate = new TaxRate();
		}
		taxRate.setName(nameEdit.getText().toString());
		taxRate.setRate(rate);
		taxRate.setGoodsDefaultFlg(goodsDefaultCheckBox.isChecked());
		taxRate.setServiceDefaultFlg(serviceDefaultCheckBox.isChecked());
		if (isNew) {
			TaxRateMgr.register(taxRate);
		} else {
			TaxRateMgr.update(taxRate);
		}
		Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
		resetForm();
	}

	@Override
	protected boolean canDelete() {
		// A rate that goods still use can only be deactivated.
		boolean delete = GoodsMasterMgr.listByTaxRate(targetEntity.getId()).size() == 0;
		// The error message gets the rate's toString and the goods label as its format arguments.
		if (!delete) {
			showError(String.format(parentDeleteMessage, targetEntity.toString(), getString(R.string.goods)));
		}
		return delete;
	}

	@Override
	protected void deleteEntity() {
		TaxRateMgr.delete(targetEntity.getId());
	}

	@Override
	protected void onActivationToggled() {
		// Writes the whole target rate, so the toggled activation is stored with its other fields.
		TaxRateMgr.update((TaxRate) targetEntity);
	}
}
