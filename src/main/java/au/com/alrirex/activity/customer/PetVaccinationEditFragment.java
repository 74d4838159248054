/*
 * Edits the vaccination records of the pet held by PetVaccinationActivity by filling in the bind,
 * clear, fill, save and delete hooks of MasterDataEditFragment. The pet is shared through the host
 * activity: getPet and setPet read and write its pet field, so picking another pet in the spinner
 * changes which pet later saves are attached to. Saving inserts or updates through
 * PetVaccinationMgr, then reloads the vaccination-name suggestions and resets the form.
 */
package au.com.alrirex.activity.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import au.com.alrirex.activity.admin.masterdata.MasterDataEditFragment;
import au.com.alrirex.dao.PetMgr;
import au.com.alrirex.dao.PetVaccinationMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.Pet;
import au.com.alrirex.model.Vaccination;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.widget.DatePickerUtil;

import java.util.Date;
import java.util.List;

import net.tapgroom.R;

public class PetVaccinationEditFragment extends MasterDataEditFragment {

    private EditText applyDateField;
    private EditText expiryDateField;
    private AutoCompleteTextView vaccinationField;
    private EditText memoField;
    private Spinner petSpinner;
    private boolean loaded;

    /**
     * Kept in a field so saveEntity can refill the suggestions after a save.
     */
    ArrayAdapter<String> adapter;

    @Override
    protected void clearInputs() {
        // New entries default to today as the apply date and have no expiry.
        applyDateField.setText(FormatUtil.formatDate(new Date()));
        expiryDateField.setText(null);
        vaccinationField.setText(null);
        memoField.setText(null);
    }

    @Override
    protected void inflateLayout(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.pet_vaccination_edit, container, false);
    }

    @Override
    protected void onActivationToggled() {
        // Persists the record through update after its activation state is toggled.
        PetVaccinationMgr.update((Vaccination) targetEntity);
    }

    @Override
    protected void deleteEntity() {
        PetVaccinationMgr.delete((Vaccination) targetEntity);
    }

    @Override
    protected void bindInputs(Bundle arg0) {
        loaded = true;
        applyDateField = (EditText) rootView.findViewById(R.id.apply_date);
        expiryDateField = (EditText) rootView.findViewById(R.id.expiry_date);
        vaccinationField = (AutoCompleteTextView) rootView.findViewById(R.id.vaccination);
        memoField = (EditText) rootView.findViewById(R.id.memo);

        // The apply date uses the default picker setup, and the expiry date gets no callback and
        // the true flag.
        DatePickerUtil.setDatePicker(applyDateField);
        DatePickerUtil.setDatePicker(expiryDateField, null, true);

        petSpinner = (Spinner) rootView.findViewById(R.id.pet_spinner);

        // The spinner lists every pet of the same customer, so records can be switched among that
        // customer's pets.
        List<Pet> pets = PetMgr.listByCustomer(getPet().getCustomerId());
        ArrayAdapter<Pet> petAdapter = new ArrayAdapter<Pet>(getActivity(), R.layout.spinner_textview, pets);
        petAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        petSpinner.setAdapter(petAdapter);

        // Matched by id, so the activity's pet is found even if it is a different instance from
        // the list entry; the loop stops at the first match.
        for (Pet pet : pets) {
            if (pet.getId().equals(getPet().getId())) {
                petSpinner.setSelection(pets.indexOf(pet));
                break;
            }
        }

        // Choosing a pet makes it the activity's pet, so the next save is attached to it, and the
        // form is reset.
        petSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setPet(pets.get(position));
                resetForm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Names come from PetVaccinationMgr and serve as autocomplete suggestions for the
        // vaccination field.
        List<String> vaccinationNames = PetVaccinationMgr.listVaccinationNames();
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, vaccinationNames);
        vaccinationField.setAdapter(adapter);

        // Runs last, once every field is bound, so the default values can be written.
        clearInputs();
    }

    @Override
    protected boolean canDelete() {
        // Any record may be deleted.
        return true;
    }

    @Override
    protected void saveEntity(boolean insert) {
        // targetEntity is the record being edited; for an insert it is replaced below by a new
        // Vaccination.
        Vaccination vaccination = (Vaccination) targetEntity;
        // The vaccination name is mandatory; dates and memo may be blank.
        if (FormatUtil.isEmpty(vaccinationField)) {
            showError(getString(R.string.msg_mandate_common, getString(R.string.vaccination)));
            return;
        }

        if (insert) {
            vaccination = new Vaccination();
        }
        // Pet and customer ids come from the activity's current pet, so choosing another pet in
        // the spinner moves the record to that pet.
        vaccination.setPetId(getPet().getId());
        vaccination.setCustomerId(getPet().getCustomerId());
        vaccination.setVaccination(vaccinationField.getText().toString());
        vaccination.setApplyDate(FormatUtil.parseLocalDate(applyDateField.getText().toString()));
        vaccination.setExpiryDate(FormatUtil.parseLocalDate(expiryDateField.getText().toString()));
        vaccination.setMemo(memoField.getText().toString());

        if (insert) {
            PetVaccinationMgr.insert(vaccination);
        } else {
            PetVaccinationMgr.update(vaccination);
        }

        Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();

        // update adapter
        adapter.clear();
        // Reloading the names lets a newly typed vaccination name appear as a suggestion next
        // time.
        adapter.addAll(PetVaccinationMgr.listVaccinationNames());
        adapter.notifyDataSetChanged();

        resetForm();
    }

    @Override
    protected void fillInputs(BaseEntity e) {
        Vaccination vaccination = (Vaccination) e;
        applyDateField.setText(FormatUtil.formatDate(vaccination.getApplyDate()));
        expiryDateField.setText(FormatUtil.formatDate(vaccination.getExpiryDate()));
        vaccinationField.setText(vaccination.getVaccination());
        memoField.setText(vaccination.getMemo());
    }

    /**
     * Works only while the host is a PetVaccinationActivity; otherwise the cast throws.
     */
    private Pet getPet() {
        return ((PetVaccinationActivity) getActivity()).pet;
    }

    private void setPet(Pet pet) {
        ((PetVaccinationActivity) getActivity()).pet = pet;
    }
}
