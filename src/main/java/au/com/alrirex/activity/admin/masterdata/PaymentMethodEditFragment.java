/*
 * Binds the payment-method form, copies a stored method into it, and writes it back through
 * PaymentMethodMgr on save. Each hook works on the shared targetEntity, and a successful save
 * clears the form through resetForm. The card-reader box is tied to a single process type code,
 * CARD_READER. The form and the list adapter both read that code.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import au.com.alrirex.dao.PaymentMethodMgr;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.PaymentMethod;
import au.com.alrirex.util.FormatUtil;

import net.tapgroom.R;

/**
 * Edit form for a payment method: its name and whether the payment is taken by the card reader.
 */
public class PaymentMethodEditFragment extends MasterDataEditFragment {

	/**
	 * Process type code of a method paid through the card reader, as the payment screen reads it.
	 */
	static final String CARD_READER = "1";

	EditText nameEdit;
	CheckBox cardReaderCheckBox;

	@Override
	protected void inflateLayout(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.payment_method_edit_fragment, container, false);
	}

	@Override
	protected void bindInputs(Bundle savedInstanceState) {
		nameEdit = (EditText) rootView.findViewById(R.id.name);
		cardReaderCheckBox = (CheckBox) rootView.findViewById(R.id.card_reader);
	}

	@Override
	protected void clearInputs() {
		nameEdit.setText("");
		cardReaderCheckBox.setChecked(false);
	}

	@Override
	protected void fillInputs(BaseEntity entity) {
		PaymentMethod method = (PaymentMethod) entity;
		nameEdit.setText(method.getName());
		// Any other code, or null, leaves the box unticked.
		cardReaderCheckBox.setChecked(CARD_READER.equals(method.getProcessTypeCode()));
	}

	@Override
	protected void saveEntity(boolean isNew) {
		PaymentMethod method = (PaymentMethod) targetEntity;
		// Validation comes first, so an empty name returns before targetEntity is touched.
		if (FormatUtil.isEmpty(nameEdit)) {
			showError(getString(R.string.msg_mandate_common, getString(R.string.name)));
			return;
		}
		// An existing method is changed in place on targetEntity; a new one starts from a fresh
		// object.
		if (isNew) {
			method = new PaymentMethod();
		}
		method.setName(nameEdit.getText().toString());
		// Unticking stores null, so saving replaces any other process type code the method had.
		method.setProcessTypeCode(cardReaderCheckBox.isChecked() ? CARD_READER : null);
		if (isNew) {
			PaymentMethodMgr.insert(method);
		} else {
			PaymentMethodMgr.update(method);
		}
		Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
		resetForm();
	}

	@Override
	protected boolean canDelete() {
		// A method that payments were taken with can only be deactivated.
		boolean delete = !PaymentMgr.hasPaymentsFor(targetEntity.getId().toString());
		// Payments are looked up by the method id as a string; the error passes the method's name
		// and the payment-data label to parentDeleteMessage.
		if (!delete) {
			showError(String.format(parentDeleteMessage, ((PaymentMethod) targetEntity).getName(),
					getString(R.string.payment_data)));
		}
		return delete;
	}

	@Override
	protected void deleteEntity() {
		PaymentMethodMgr.delete(targetEntity.getId());
	}

	@Override
	protected void onActivationToggled() {
		// Writes the whole target method, so the toggled activation is stored with its other
		// fields.
		PaymentMethodMgr.update((PaymentMethod) targetEntity);
	}
}
