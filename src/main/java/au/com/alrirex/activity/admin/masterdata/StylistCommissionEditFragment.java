/*
 * Edits one stylist commission plan: up to three percentage rates, two sales thresholds where the
 * rate changes, and an optional end date. The base class calls the hooks: inflateLayout builds the
 * view, bindInputs wires the widgets, fillInputs loads a chosen plan, clearInputs resets the form,
 * and saveEntity validates and then inserts or updates through StylistCommissionMgr. An end-date
 * field that is blank or shows latestRateLabel means the plan has no end date. latestRateLabel is
 * set in onAttach, and bindInputs, clearInputs and isEndDateUnset read it, so a null label there
 * would break them.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.CommissionPlan;
import au.com.alrirex.dao.StylistCommissionMgr;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.widget.DatePickerUtil;
import au.com.alrirex.util.widget.StylistSpinner;

import java.util.Currency;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

public class StylistCommissionEditFragment  extends MasterDataEditFragment implements DatePickerUtil.DateSetCallback {

	// UI widgets
	StylistSpinner stylistSpinner;
	EditText rate1Edit;
	EditText rate2Edit;
	EditText rate3Edit;
	EditText threshold1Edit;
	EditText threshold2Edit;
	EditText endDateEdit;
	/**
	 * Placeholder text meaning "no end date". It is built in onAttach, and isEndDateUnset compares
	 * the field text against it.
	 */
	String latestRateLabel;
	
	public StylistCommissionEditFragment() {
		super();
		hideActivate = true;
	}
	
	@Override
	protected void deleteEntity() {
		// The cast assumes targetEntity is a CommissionPlan and throws ClassCastException
		// otherwise.
		CommissionPlan target = (CommissionPlan)targetEntity;
		StylistCommissionMgr.delete(target);
	}

	@Override
	protected boolean canDelete() {
		CommissionPlan target = (CommissionPlan)targetEntity;
		// set name with stylist name and end date
		target.setName(stylistSpinner.getSelectedItem().getName() + " - " + getString(R.string.end_date) + ":" + endDateEdit.getText());
 		// Deletion is never refused here. The method only prepares the name.
 		return true;
	}

	@Override
	protected void clearInputs() {
		// Position 0 is the blank "not selected" row added by setTopBlank, so a cleared form has
		// no stylist, and saveEntity rejects that until one is chosen.
		stylistSpinner.setSelection(0, true);
		// Rate 1 is mandatory, so it starts at "0.0". The optional fields are left empty, which
		// saveEntity reads as unset.
		String zeroStr = Double.toString(0);
		rate1Edit.setText(zeroStr);
		rate2Edit.setText("");
		rate3Edit.setText("");
		threshold1Edit.setText("");
		threshold2Edit.setText("");
		endDateEdit.setText(latestRateLabel);
	}

	@Override
	protected void bindInputs(Bundle savedInstanceState) {
		final String TAG = "StylistCommissionEditFragment";

		rate1Edit = (EditText)rootView.findViewById(R.id.rate1);
		rate2Edit = (EditText)rootView.findViewById(R.id.rate2);
		rate3Edit = (EditText)rootView.findViewById(R.id.rate3);
		threshold1Edit = (EditText)rootView.findViewById(R.id.threshold1);
		threshold2Edit = (EditText)rootView.findViewById(R.id.threshold2);
		endDateEdit = (EditText)rootView.findViewById(R.id.end_date);
		DatePickerUtil.setDatePicker(endDateEdit, this, true, false);
		// Shows the placeholder until a date is picked or fillInputs overwrites it.
		endDateEdit.setText(latestRateLabel);

		endDateEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// set to forever if it is empty
				AppLog.logDebugFormatted(TAG, "afterTextChanged %s", s);
				// Any edit that empties the field puts the placeholder back. That setText fires
				// this watcher once more, but the text is then non-empty, so it stops.
				if (FormatUtil.isEmpty(s.toString())) {
					endDateEdit.setText(latestRateLabel);
				}
			}
		});
		
		stylistSpinner = ((StylistSpinner)rootView.findViewById(R.id.stylist_spinner));
		stylistSpinner.setTopBlank(getString(R.string.not_selected));
		stylistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// set threshold prefix by currency symbol
		String prefix;
		try {
			// Currency.getInstance(Locale) throws IllegalArgumentException when the default
			// locale's country is missing or has no supported currency, so "$" is used instead.
			prefix = java.util.Currency.getInstance(Locale.getDefault()).getSymbol();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// choose a safe one
			prefix = "$";
		}
		// Builds the sale label followed by the symbol, and both threshold prefixes share it.
		prefix = getString(R.string.sale) + " " + prefix; 
		TextView thresholdPrefix = ((TextView)rootView.findViewById(R.id.threshold1_prefix));
		thresholdPrefix.setText(prefix);
		thresholdPrefix = ((TextView)rootView.findViewById(R.id.threshold2_prefix));
		thresholdPrefix.setText(prefix);
	}
	
	@Override
	protected void saveEntity(boolean isNew) {
		final String TAG = "StylistCommissionEditFragment";

		CommissionPlan target = (CommissionPlan)targetEntity;

		// stylist is mandate
		if (stylistSpinner.getSelectedItemPosition() == 0) {
			showError(getString(R.string.msg_mandate_common, getString(R.string.stylist)));
			return;
		}
		if (isNew) {
			// On the new-record path a fresh plan is filled, so a failed validation leaves
			// targetEntity untouched. For an existing plan, the fields below are written onto
			// targetEntity before validation runs.
			target = new CommissionPlan();
		}
		
		target.setStylistId(stylistSpinner.getSelectedItem().getId());
		
		// The checks below treat a null result as a field left empty.
		target.setPrimaryRate1(FormatUtil.parseEditDouble(rate1Edit));
		target.setPrimaryRate2(FormatUtil.parseEditDouble(rate2Edit));
		target.setPrimaryRate3(FormatUtil.parseEditDouble(rate3Edit));
		target.setRateChangeThreshold1(FormatUtil.parseEditDouble(threshold1Edit));
		target.setRateChangeThreshold2(FormatUtil.parseEditDouble(threshold2Edit));
		
		// set endDate
		if (isEndDateUnset()) {
			// Placeholder or blank text is stored as a null end date, meaning an open-ended plan.
			target.setEndDate(null);
		} else {
			target.setEndDate(FormatUtil.parseLocalDate(endDateEdit.getText().toString()));
		}
		
		// validation
		// primary rate 1 is mandatory
		if (target.getPrimaryRate1() == null) {
			showError(getString(R.string.msg_mandate_common, getString(R.string.initial_rate)));
			return;
		}
		
		// rate 2 & threshold1 at same time
		if (target.getPrimaryRate2() != null && target.getRateChangeThreshold1() == null) {
			showError(getString(R.string.msg_mandate_common, "*1"));
			return;
		}
		// Together with the previous check, rate 2 and threshold 1 must be both set or both empty.
		// For example, rate 2 = 15 with threshold 1 empty is rejected.
		if (target.getPrimaryRate2() == null && target.getRateChangeThreshold1() != null) {
			showError(getString(R.string.msg_mandate_common, getString(R.string.second_rate)));
			return;
		}

		// rate 3 & threshold2 at same time
		if (target.getPrimaryRate3() != null && target.getRateChangeThreshold2() == null) {
			showError(getString(R.string.msg_mandate_common, "*2"));
			return;
		}
		if (target.getPrimaryRate3() == null && target.getRateChangeThreshold2() != null) {
			showError(getString(R.string.msg_mandate_common, getString(R.string.third_rate)));
			return;
		}
		
		// rate range
		if ((target.getPrimaryRate1() != null && target.getPrimaryRate1() > 100) ||
			(target.getPrimaryRate2() != null && target.getPrimaryRate2() > 100) ||
			(target.getPrimaryRate3() != null && target.getPrimaryRate3() > 100)) {
			// Rates are percentages, and only the upper limit is checked, so 100 passes and 100.5
			// fails.
			showError(getString(R.string.msg_not_valid_common, getString(R.string.commission_rate)));
			return;
		}
		// threshold2 must be larger than threshold1
		if (target.getRateChangeThreshold1() != null && target.getRateChangeThreshold2() != null) {
			// Equal thresholds fail too. For example, 500 and 500 is rejected, because threshold 2
			// must be strictly larger.
			if (target.getRateChangeThreshold1() >= target.getRateChangeThreshold2()) {
				showError(getString(R.string.msg_x_must_be_larger_than_y, "*2", "*1"));
				return;
			}
		}
		// This is reached when rate 3 and threshold 2 are filled but rate 2 and threshold 1 are
		// empty: the third tier cannot exist without the second.
		if (target.getRateChangeThreshold2() != null && target.getRateChangeThreshold1() == null) {
			showError(getString(R.string.msg_mandate_common, getString(R.string.second_rate)));
			return;
		}
		
		// end date check: per stylist the same end date may exist only once (excluding saved record)
		// multiple end date items with different dates for one stylist are ok
		Integer id = stylistSpinner.getSelectedItem().getId();
		List<CommissionPlan> list = StylistCommissionMgr.queryCommissions(id, false);
		for (CommissionPlan plan : list) {
			AppLog.logDebugFormatted(TAG, "isEndDateEmpty %b : getEndDate %s", isEndDateUnset(), plan.getEndDate());
			// Skips the record being saved, so re-saving an unchanged plan does not clash with
			// itself.
			if (!plan.getId().equals(target.getId())) {
				// Two cases clash: both plans are open-ended, or both have the same end date. One
				// open-ended plan plus several plans with distinct end dates is accepted for one
				// stylist.
				if ((isEndDateUnset() && plan.getEndDate() == null) || (target.getEndDate() != null && target.getEndDate().equals(plan.getEndDate()))) {
					showError(getString(R.string.msg_item_duplicated, getString(R.string.end_date)));
					return;
				}
			}
		}
			
		if (isNew) {
			StylistCommissionMgr.insert(target);
		} else {
			StylistCommissionMgr.update(target);
		}
		Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();

		// Only reached once every check has passed and the plan is stored.
		resetForm();
	}
	
	@Override
	protected void fillInputs(BaseEntity entity) {
		final String TAG = "StylistCommissionEditFragment";
		CommissionPlan target = (CommissionPlan)entity;
		AppLog.logDebug(TAG, "item selected : id : " + target.getId() + " stylistId: " + target.getStylistId());
		rate1Edit.setText(FormatUtil.formatMoney(target.getPrimaryRate1()));
		rate2Edit.setText(FormatUtil.formatMoney(target.getPrimaryRate2()));
		rate3Edit.setText(FormatUtil.formatMoney(target.getPrimaryRate3()));
		threshold1Edit.setText(FormatUtil.formatMoney(target.getRateChangeThreshold1()));
		threshold2Edit.setText(FormatUtil.formatMoney(target.getRateChangeThreshold2()));
		
		// If the formatted text is empty for a null end date, the text watcher replaces it with
		// the placeholder.
		endDateEdit.setText(FormatUtil.formatDate(target.getEndDate()));

		stylistSpinner.selectStylistById(target.getStylistId());
	}

	@Override
	protected void inflateLayout(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.stylist_commission_edit, container, false);
	}
	
	@Override
	protected void onActivationToggled() {
		StylistCommissionMgr.update((CommissionPlan)targetEntity);
	}
	
	@Override
	public void onDateSelected() {
		final String TAG = "StylistCommissionEditFragment";
		
		AppLog.logDebug(TAG, "onDateSet");
		// If the picker leaves the field empty, the placeholder is restored, just as the text
		// watcher does.
		if (FormatUtil.isEmpty(endDateEdit)) {
			endDateEdit.setText(latestRateLabel);
		}
	}
	
	private boolean isEndDateUnset(){
		// The emptiness test covers the moment the field is blank before the watcher refills it.
		return latestRateLabel.equals(endDateEdit.getText().toString()) || FormatUtil.isEmpty(endDateEdit);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The format gives "<not available> [<latest rate>]". Fragment.getString needs an attached
		// host, which is why this runs in onAttach.
		latestRateLabel = String.format("%s [%s]", getString(R.string.not_available), getString(R.string.latest_rate));	
	}
}
