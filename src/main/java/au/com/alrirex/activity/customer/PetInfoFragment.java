/*
 * Shows and edits the pets of the customer held by the hosting CustomerInfoActivity. A spinner
 * lists that customer's pets, and picking one stores it in the pet field and fills the form
 * through showPet. The register button clears the form and sets the editing flag, so the next save
 * inserts a new Pet instead of overwriting the selected one. Save, cancel and delete each end by
 * reloading the spinner through refreshPetList, which also decides which layouts are visible.
 * Dates picked in the birthday and deceased fields call back into onDateSelected, which recomputes
 * the age labels.
 */
package au.com.alrirex.activity.customer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.dao.PetMgr;
import au.com.alrirex.dao.ServicedPetMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.BookingPet;
import au.com.alrirex.model.Pet;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.widget.DatePickerUtil;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tapgroom.R;

// Pet Info
public class PetInfoFragment extends BaseFragment implements DatePickerUtil.DateSetCallback {
	/**
	 * Log tag passed to every AppLog call in this class.
	 */
	private final static String tag = "PetFragment";
	// activity
	CustomerInfoActivity activity;

	// housekeeping
	private boolean editing = false;

	// target pet
	private Pet pet;

	// UI
	// pet selector
	private View selectExistingLayout;
	/**
	 * Its adapter is rebuilt on each refreshPetList, and its selection listener is what loads a
	 * pet into the form.
	 */
	private Spinner petSpinner;
	/**
	 * Enabled only while showPet has a pet to show, and it opens the vaccination screen for that
	 * pet.
	 */
	private Button vaccinationHistoryButton;
	// pet info
	private EditText nameField;
	private EditText memoField;
	/**
	 * On save the checked button becomes a pet type code: dog "1", cat "2", anything else "0".
	 */
	private MaterialButtonToggleGroup petTypeGroup;
	private EditText birthdayField;
	private EditText deceasedDateField;
	private EditText petTypeDetailField;
	private EditText breedField;
	private EditText vetField;
	/**
	 * On save the checked button becomes a gender code: female "11", male "12", anything else
	 * "10".
	 */
	private MaterialButtonToggleGroup genderGroup;
	private SwitchCompat desexedSwitch;
	// button
	private Button saveButton;
	private Button cancelButton;
	private Button deleteButton;
	// layout
	private LinearLayout editLayout;
	private LinearLayout buttonLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logDebug(tag, "onCreateView");

		// rootView belongs to BaseFragment, and updateAges looks up the age labels through it, so
		// it must be set before any date or pet is shown.
		rootView = inflater.inflate(R.layout.pet_info, container, false);

		// The cast means this fragment only works inside CustomerInfoActivity, whose customer
		// field is read by register, refreshPetList and save.
		activity = (CustomerInfoActivity) getActivity();

		editLayout = rootView.findViewById(R.id.edit_layout);
		buttonLayout = rootView.findViewById(R.id.button_layout);
		// The button bar is only tinted when the application-wide flag is set; otherwise it keeps
		// its layout colour.
		if (BaseApplication.coloredButtonLayout) {
			buttonLayout.setBackgroundColor(getResources().getColor(R.color.cyan_900));
		}

		petSpinner = (Spinner) rootView.findViewById(R.id.pet_spinner);
		// Any selection change comes through here, including the setSelection calls made after a
		// save.
		petSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The adapter holds the Pet list built in refreshPetList, and the chosen pet
				// becomes the target for save, delete and vaccination history.
				PetInfoFragment.this.pet = (Pet) parent.getAdapter().getItem(position);
				// refresh UI
				showPet();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		nameField = (EditText) rootView.findViewById(R.id.name);
		memoField = (EditText) rootView.findViewById(R.id.memo);
		petTypeGroup = rootView.findViewById(R.id.radio_group_pet_type);
		birthdayField = (EditText) rootView.findViewById(R.id.birthday);
		deceasedDateField = (EditText) rootView.findViewById(R.id.deceasedDate);
		petTypeDetailField = (EditText) rootView.findViewById(R.id.pet_type_detail);
		selectExistingLayout = rootView.findViewById(R.id.select_exisiting_pet_layout);
		genderGroup = rootView.findViewById(R.id.radio_group_gender);
		desexedSwitch = rootView.findViewById(R.id.desexed_flg);
		breedField = rootView.findViewById(R.id.breed);
		vetField = rootView.findViewById(R.id.vet);

		// font awesome button
		Button female = rootView.findViewById(R.id.radio_button_female);
		female.setTypeface(FormatUtil.getIconTypeface());
		// The text is the FontAwesome glyph looked up by name, and it only renders correctly
		// because the icon typeface was set on the line before.
		female.setText((CharSequence) com.beardedhen.androidbootstrap.FontAwesome.getFaMap().get("fa-venus"));

		Button male = rootView.findViewById(R.id.radio_button_male);
		male.setTypeface(FormatUtil.getIconTypeface());
		male.setText((CharSequence) com.beardedhen.androidbootstrap.FontAwesome.getFaMap().get("fa-mars"));

		Button unknown = rootView.findViewById(R.id.radio_button_unknown);
		unknown.setTypeface(FormatUtil.getIconTypeface());
		unknown.setText((CharSequence) com.beardedhen.androidbootstrap.FontAwesome.getFaMap().get("fa-question"));

		// This fragment is passed as the DateSetCallback, so onDateSelected runs after each pick
		// and the age labels follow the new dates.
		DatePickerUtil.setDatePicker(birthdayField, this, true);
		DatePickerUtil.setDatePicker(deceasedDateField, this, true);

		saveButton = (Button) rootView.findViewById(R.id.button_save);
		cancelButton = (Button) rootView.findViewById(R.id.button_cancel);
		deleteButton = (Button) rootView.findViewById(R.id.button_delete);

		// The three listeners are field initializers, so they already exist when onCreateView
		// wires them.
		saveButton.setOnClickListener(saveListener);
		cancelButton.setOnClickListener(cancelListener);
		deleteButton.setOnClickListener(deleteListener);

		rootView.findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A pet is stored with its customer's id, so registering is refused until the
				// customer record exists.
				if (activity.customer == null) {
					showError(getString(R.string.msg_mandate_register_common, getString(R.string.customer_detail)));
					return;
				}

				// set flg to editing
				editing = true;

				// resetForm also sets pet to null; because editing is now true, save will create a
				// new Pet rather than touch that null reference.
				resetForm();

				// hide pet selector view
				vaccinationHistoryButton.setEnabled(false);
				selectExistingLayout.setVisibility(View.GONE);
				editLayout.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				buttonLayout.setVisibility(View.VISIBLE);
			}
		});

		// Assigned before refreshPetList, so showPet, reached through the spinner listener, can
		// enable or disable it.
		vaccinationHistoryButton = rootView.findViewById(R.id.vaccination_history);
		vaccinationHistoryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PetVaccinationActivity.class);
				// Hands the pet currently shown to PetVaccinationActivity under the key "pet".
				intent.putExtra("pet", pet);
				startActivity(intent);
			}
		});

		// With no customer this yields an empty spinner and hides the editor, leaving only
		// registration.
		refreshPetList();

		return rootView;
	}

	// clear form
	private void resetForm() {
		// Dropping the selected pet here is what lets the register path build a fresh one on save.
		pet = null;
		nameField.setText(null);
		memoField.setText(null);
		birthdayField.setText(null);
		deceasedDateField.setText(null);
		petTypeDetailField.setText(null);
		// Defaults for a new pet: dog, unknown gender, not desexed, all text blank.
		petTypeGroup.check(R.id.radio_button_dog);
		breedField.setText(null);
		vetField.setText(null);
		desexedSwitch.setChecked(false);
		genderGroup.check(R.id.radio_button_unknown);
		// With both date fields just emptied, this clears both age labels.
		updateAges();
	}

	// update pet list spinner
	private void refreshPetList() {
		// show exisiting
		BaseEntity c = activity.customer;
		List<Pet> petList;

		// No customer yet, so an empty list keeps the spinner valid without querying PetMgr.
		if (c == null) {
			petList = new ArrayList<Pet>();
		} else {
			petList = PetMgr.listByCustomer(c.getId());
		}

		// spinner
		ArrayAdapter<Pet> petAdapter = new ArrayAdapter<Pet>(activity, R.layout.spinner_textview, petList);
		petAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		petSpinner.setAdapter(petAdapter);

		AppLog.logDebug(tag, "refresh()" + petList.size());

		// This also runs after cancelling a registration when the customer has no pets, which
		// hides the form that was open.
		if (petList.size() == 0) {
			// if no existing pet, then hide pets info
			editLayout.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.GONE);
			selectExistingLayout.setVisibility(View.GONE);
		} else {
			// The form's contents come from showPet once the spinner reports a selection.
			selectExistingLayout.setVisibility(View.VISIBLE);
			AppLog.logDebug(tag, "refresh() : adjusting button");
			editLayout.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.VISIBLE);
		}
	}

	// update age and deceased age related with datepicker
	private void updateAges() {
		// The labels are looked up on each call rather than kept in fields.
		TextView age = rootView.findViewById(R.id.age);
		TextView deceasedAge = rootView.findViewById(R.id.deceasedAge);

		// Only one label holds text at a time. Example: with a birthday set and no deceased date,
		// age runs from the birthday to now and deceasedAge is cleared; once a deceased date is
		// set, deceasedAge runs from the birthday to that date and age is cleared.
		if (!FormatUtil.isEmpty(birthdayField)) {
			// Parsed with the same parseLocalDate that save uses, so the age matches what would be
			// stored.
			Date birthday = FormatUtil.parseLocalDate(birthdayField.getText().toString());

			// if no deceased, age field
			if (FormatUtil.isEmpty(deceasedDateField)) {
				age.setText(FormatUtil.formatAge(birthday, new Date(), getActivity()));
				deceasedAge.setText(null);
			} else {
				age.setText(null);
				Date deceasedDate = FormatUtil.parseLocalDate(deceasedDateField.getText().toString());
				deceasedAge.setText(FormatUtil.formatAge(birthday, deceasedDate, getActivity()));
			}
		} else {
			// birthday is blank
			age.setText(null);
			deceasedAge.setText(null);
		}
	}

	private void showPet() {
		// Without a pet the form keeps whatever it last showed; only the vaccination button
		// changes.
		if (pet == null) {
			vaccinationHistoryButton.setEnabled(false);
			return;
		}
		vaccinationHistoryButton.setEnabled(true);

		// refresh
		editLayout.setVisibility(View.VISIBLE);
		nameField.setText(pet.getName());
		memoField.setText(pet.getMemo());
		if (pet.getBirthday() != null) {
			birthdayField.setText(FormatUtil.formatDate(pet.getBirthday()));
		} else {
			// birthday unknown
			birthdayField.setText("");
		}
		deceasedDateField.setText(FormatUtil.formatDate(pet.getDeceasedDate()));
		petTypeDetailField.setText(pet.getPetTypeDetail());
		AppLog.logDebugFormatted(tag, "pet type : %s", pet.getPetType());
		// Example: type "2" checks the cat button, while "0", null or any other code falls through
		// to others.
		if ("1".equals(pet.getPetType())) {
			petTypeGroup.check(R.id.radio_button_dog);
		} else if ("2".equals(pet.getPetType())) {
			petTypeGroup.check(R.id.radio_button_cat);
		} else {
			petTypeGroup.check(R.id.radio_button_others);
		}
		breedField.setText(pet.getBreed());
		vetField.setText(pet.getVet());
		desexedSwitch.setChecked(pet.isDesexedFlg());
		// Code "10", which save writes for unknown, lands in the last branch along with any other
		// code.
		if ("11".equals(pet.getGenderCode())) {
			genderGroup.check(R.id.radio_button_female);
		} else if ("12".equals(pet.getGenderCode())) {
			genderGroup.check(R.id.radio_button_male);
		} else {
			genderGroup.check(R.id.radio_button_unknown);
		}
		// Runs after both date fields are filled, so the ages belong to this pet.
		updateAges();
	}

	@Override
	public void onDateSelected() {
		updateAges();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Checks the name, copies every form field into pet, and then inserts it in register mode or
	 * updates the pet selected in the spinner.
	 */
	View.OnClickListener saveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			AppLog.logInfo(tag, "Register/Update Button Cliked");

			// Name is the only mandatory field; all others may be saved blank.
			if (FormatUtil.isEmpty(nameField)) {
				showError(getString(R.string.msg_mandate_common, getString(R.string.name)));
				return;
			}

			// save
			if (editing) {
				// In register mode a fresh Pet receives the form values; otherwise they overwrite
				// the pet chosen in the spinner.
				pet = new Pet();
			}

			// The register path refuses to start without a customer, so a customer id is present
			// for new pets.
			pet.setCustomerId(activity.customer.getId());
			pet.setName(nameField.getText().toString());
			pet.setMemo(memoField.getText().toString());
			// A blank birthday is stored as null.
			if (FormatUtil.isEmpty(birthdayField)) {
				pet.setBirthday(null);
			} else {
				pet.setBirthday(FormatUtil.parseLocalDate(birthdayField.getText().toString()));
			}
			pet.setDeceasedDate(FormatUtil.parseLocalDate(deceasedDateField.getText().toString()));
			pet.setPetTypeDetail(petTypeDetailField.getText().toString());
			// Example: with the cat button checked the stored type is "2"; with others, or nothing
			// checked, it is "0".
			if (petTypeGroup.getCheckedButtonId() == R.id.radio_button_dog) {
				pet.setPetType("1");
			} else if (petTypeGroup.getCheckedButtonId() == R.id.radio_button_cat) {
				pet.setPetType("2");
			} else {
				pet.setPetType("0");
			}
			pet.setBreed(breedField.getText().toString());
			pet.setVet(vetField.getText().toString());
			if (genderGroup.getCheckedButtonId() == R.id.radio_button_female) {
				pet.setGenderCode("11");
			} else if (genderGroup.getCheckedButtonId() == R.id.radio_button_male) {
				pet.setGenderCode("12");
			} else {
				pet.setGenderCode("10");
			}
			pet.setDesexedFlg(desexedSwitch.isChecked());

			// The register path hid the delete button, and after a save the pet exists and can be
			// deleted.
			deleteButton.setVisibility(View.VISIBLE); // to update case

			// save

			if (editing) {
				// editing is cleared right after the insert so later saves on this pet go to
				// update.
				PetMgr.insert(pet);
				Toast.makeText(activity, R.string.msg_saved, Toast.LENGTH_SHORT).show();
				editing = false;
				// The rebuilt adapter is then set to its last entry, which relies on
				// listByCustomer returning the new pet last. Example: three pets before the
				// insert, four after, so position 3 is selected.
				refreshPetList();
				// preset pet selection to current entry
				petSpinner.setSelection(petSpinner.getAdapter().getCount() - 1);
			} else {
				PetMgr.update(pet);
				Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
				// The position is read before refreshPetList replaces the adapter, and it is
				// restored afterwards on the assumption that the edit did not change the list
				// order.
				int position = petSpinner.getSelectedItemPosition();
				refreshPetList();
				// preselect edited data
				petSpinner.setSelection(position);
			}
		}
	};

	/**
	 * In register mode cancel reloads the list, which drops the blank form and returns to the
	 * selector; otherwise showPet refills the form from the in-memory pet, discarding unsaved
	 * edits.
	 */
	View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (editing) {
				refreshPetList();
				editing = false;
			} else {
				// update
				showPet();
			}
		}
	};

	/**
	 * Deletion needs a confirmation first, and a second warning when the pet has booking records.
	 */
	View.OnClickListener deleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(activity);
			builder.setTitle(R.string.confirmation);
			builder.setMessage(R.string.msg_confirm_delete);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// check exisiting serviced pet
					final List<BookingPet> servicedPetList = ServicedPetMgr.findByPetId(pet.getId());
					// if exists, serviced records will be deleted as well
					// so notify to user.
					if (servicedPetList.size() != 0) {
						// The second warning appears only when booking records exist for the pet,
						// because confirming it removes those records too.
						HeaderAlertDialogBuilder waringBuilder = new HeaderAlertDialogBuilder(activity);
						waringBuilder.setTitle(R.string.warning);
						waringBuilder.setMessage(R.string.msg_confirm_delete_pet_with_serviced_record);

						waringBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// delete pet
								PetMgr.delete(pet);

								// delete serviced pet
								for (BookingPet servicedPet : servicedPetList) {
									// Each booking record is removed one at a time after the pet
									// itself.
									ServicedPetMgr.delete(servicedPet);
								}

								Toast.makeText(activity, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
								// Reloading moves the spinner to a remaining pet, or hides the
								// form if none are left.
								refreshPetList();
							}
						});

						// Declining the warning leaves the pet and its booking records untouched.
						waringBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						// The warning may also be dismissed with back, with the same effect as
						// cancel.
						waringBuilder.setCancelable(true);
						waringBuilder.create().show();
					} else {
						// simply delete
						PetMgr.delete(pet);
						// With no booking records the pet is deleted directly, without a second
						// warning.
						Toast.makeText(activity, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
						refreshPetList();
					}
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
					return;
				}
			});

			builder.create().show();
		}
	};

}
