/*
 * Edits one customer's basic details in a form hosted by CustomerInfoActivity. onCreateView takes
 * the activity's customer, or builds a new one with the next id when it is null, and may prefill
 * it from an online booking; it then copies every field into the widgets. The save listener copies
 * the widgets back and either registers or updates through CustomerDao. Three flags, newCustomer,
 * fromReadOnly and fromOnlineBooking, decide which buttons show, what cancel returns and where a
 * new customer goes after saving. A chosen referral comes back through onActivityResult under
 * request code 1, and the next onResume then skips one button refresh.
 */
package au.com.alrirex.activity.customer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.schedule.ScheduleActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.dao.PetMgr;
import au.com.alrirex.dao.ServicedPetMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.OnlineBooking;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.IconDrawable;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.widget.BirthdayPicker;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.WidgetUtil;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Date;
import java.util.List;

import net.tapgroom.R;

/**
 * Customer Info (basic info) fragment
 * 
 */
public class CustomerBasicInfoFragment extends BaseFragment {

	// customer (passed in)
	private Customer customer;
	
	// flag for new customer
	private boolean newCustomer = false;
	
	/**
	 * Result code the host activity finishes with after a delete, so the caller can tell a
	 * deletion apart from the result code 1 set after registering a new customer.
	 */
	static int deleteResultCode = 100;

	/**
	 * Host activity; its customer field is shared with this fragment and is written back when a
	 * new customer is saved.
	 */
	private CustomerInfoActivity customerInfoActivity;
	
	// UI components
	private Button saveButton, cancelButton, deleteButton, mapButton, emailButton, phoneButton, phone2Button;
	private EditText nameInput, aliasInput, phoneInput, phone2Input, addressInput, zipCodeInput, emailInput, memoInput, alertInput,birthdayInput;
	private CheckBox lineCheckBox, whatsappCheckBox;
	private MaterialButtonToggleGroup genderToggleGroup, statusToggleGroup;
	private EditText  referralInput;
	/**
	 * Id of the referring customer; null means none. It comes from the stored customer, from a
	 * referral selection, or is cleared, and reaches the customer only when save is pressed.
	 */
	private Integer referralId;
	
	// flag set on return from referral selection
	private boolean referralSelected;
	
	// check flag from booking screen
	private boolean fromReadOnly;

	// check flag from online Booking screen 
	private boolean fromOnlineBooking;

	
	/**
	 * Removes a customer and the records tied to it. Bookings are fetched before the customer row
	 * is deleted so the list is still there for cleanup afterwards. Bookings and serviced pets are
	 * only touched when at least one booking exists. Pets and serviced pets are removed only in
	 * the TapGroom flavor, and payments are cleared by customer id in every flavor.
	 */
	public static void deleteCustomer(Customer customer) {
		List<Booking> bookingList = BookingDao.getBookingsForCustomer(customer.getId(), false);
		CustomerDao.deleteCustomer(customer);
		if (bookingList.size() > 0 ) BookingDao.deleteBookingsByCustomer(customer);
		PaymentMgr.clearCustomer(customer.getId());
		if (AppFlavor.isTapGroom()) {
			PetMgr.deleteByCustomer(customer);
			if (bookingList.size() > 0 ) {
				for (Booking booking : bookingList) {
					ServicedPetMgr.deleteByBooking(booking);
				}
			}
		}
	}

	/**
	 * Asks for confirmation with the customer's name in the message. Only OK deletes; it then
	 * shows a toast, sets deleteResultCode and closes the host activity. Cancel does nothing.
	 */
	private View.OnClickListener deleteListener = new View.OnClickListener() {
		public void onClick(View view) {
			//confirmation
			HeaderAlertDialogBuilder deleteConfirmation = new HeaderAlertDialogBuilder(customerInfoActivity);
			deleteConfirmation.setTitle(R.string.confirmation);
			deleteConfirmation.setMessage(getString(R.string.msg_delete_customer, customer.getName()));
			deleteConfirmation.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteCustomer(customer);
					Toast.makeText(customerInfoActivity, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
					customerInfoActivity.setResult(deleteResultCode);
					customerInfoActivity.finish();
				}
			});
			deleteConfirmation.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			deleteConfirmation.create().show();
		}
	};

	private View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AppLog.logInfo("CustomerBasicInfoFragment", "Register/Update Button Cliked");
			// check input data
			// check mandate field
			if (FormatUtil.isEmpty(nameInput)) {
				showError(getString(R.string.msg_mandate_common, getString(R.string.name)));
				return;
			}
			if (!FormatUtil.isEmpty(emailInput)) {
				if (!FormatUtil.isValidEmail(emailInput.getText().toString())) {
					showError(getString(R.string.msg_not_valid_common, getString(R.string.email)));
					return;
				}
			}
			// Every field is written onto the same customer object, so for an existing customer
			// the edits also change the activity's instance before the update call.
			customer.setName(nameInput.getText().toString());
			customer.setAliasName(aliasInput.getText().toString());
			customer.setPhoneNumber(phoneInput.getText().toString());
			customer.setPhoneNumber2(phone2Input.getText().toString());
			customer.setEmail(emailInput.getText().toString());
			customer.setWhatsappFlg(whatsappCheckBox.isChecked());
			customer.setLineFlg(lineCheckBox.isChecked());
			customer.setAddress(addressInput.getText().toString());
			customer.setMemo(memoInput.getText().toString());
			customer.setAlert(alertInput.getText().toString());
			customer.setBirthday(FormatUtil.parseBirthday(birthdayInput.getText().toString()));
			customer.setZipCode(zipCodeInput.getText().toString());
			customer.setReferralCustomerId(referralId); 

			// Hidden status is stored as a delete timestamp of the current time, and active clears
			// it. Saving a customer who is already hidden replaces the old timestamp with a new
			// one.
			if (statusToggleGroup.getCheckedButtonId() == R.id.hidden) {
				customer.setDeleteTstamp(new Date());
			} else {
				customer.setDeleteTstamp(null);
			}

			// gender is optional
			if (genderToggleGroup.getCheckedButtonId() == R.id.radio_button_female) {
				// Gender codes match the check in onCreateView: "11" is female and "12" is male.
				// No selection stores null.
				customer.setGenderCode("11");
			} else if (genderToggleGroup.getCheckedButtonId() == R.id.radio_button_male) {
				customer.setGenderCode("12");
			} else {
				customer.setGenderCode(null);
			}
			 
			// A first save registers the customer. newCustomer turns false so a second tap updates
			// instead of registering again. When opened from an online booking, the schedule
			// screen starts with the saved customer plus all extras of this activity's intent.
			// Otherwise the customer is returned to the caller with result code 1.
			if (newCustomer) {
				CustomerDao.registerCustomer(customer);
				Toast.makeText(customerInfoActivity, R.string.msg_saved, Toast.LENGTH_SHORT).show();
				newCustomer = false; // now existing customer
				if (fromOnlineBooking) {
					Intent scheduleIntent = new Intent(getActivity(), ScheduleActivity.class);
					scheduleIntent.putExtra("customerEntity", customer);
					Bundle bundle = getActivity().getIntent().getExtras();
					if (bundle != null) {
						scheduleIntent.putExtras(bundle);
					}
					startActivity(scheduleIntent);
				} else {
					// return the registered customer to the caller
					customerInfoActivity.setResult(1, new Intent().putExtra("customerEntity", customer));
				}
				// Made visible here, but updateButtons below sets visibility again and hides it
				// when the screen was opened from a booking.
				deleteButton.setVisibility(View.VISIBLE);
				newCustomer = false;
				// keep the activity's customer in sync with the saved one
				customerInfoActivity.customer = customer;
				updateButtons();
			} else {
				CustomerDao.updateCustomer(customer);
				Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Recomputes button state from the flags and from the field text at the moment of the call.
	 * Cancel reads "cancel" for a new customer and "return" otherwise. Delete is hidden for new
	 * customers and when opened from a booking. The contact and map buttons are enabled only when
	 * their field holds text. The cancel listener is assigned again on each call.
	 */
	private void updateButtons() {
		if (newCustomer) {
			cancelButton.setText(R.string.cancel);
			IconDrawable.applyIcon(cancelButton, "fa-times", false, true);
		} else {
			cancelButton.setText(R.string.return_str);
			IconDrawable.applyIcon(cancelButton, "fa-undo", false, true);
		}
		// Cannot delete when opened from booking / new customer 
		deleteButton.setVisibility(fromReadOnly || newCustomer ? View.GONE : View.VISIBLE);
		emailButton.setEnabled(!FormatUtil.isEmpty(emailInput));
		phoneButton.setEnabled(!FormatUtil.isEmpty(phoneInput));
		phone2Button.setEnabled(!FormatUtil.isEmpty(phone2Input));
		mapButton.setEnabled(!FormatUtil.isEmpty(addressInput));
		// When opened from a booking, the customer is put into this activity's own launching
		// intent and returned with RESULT_CANCELED, so the caller gets the customer even when
		// nothing was saved.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (fromReadOnly) {
					// pass the customer back when opened from booking
					Intent i = getActivity().getIntent();
					i.putExtra("customerEntity", customer);
					getActivity().setResult(Activity.RESULT_CANCELED, i);
				}
				customerInfoActivity.finish();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the referral select button. resultCode is not checked, so any
		// non-null data counts as a selection. The flag makes the next onResume leave the buttons
		// alone.
		if (requestCode == 1 && data != null ) {
			// returned from referral select screen
			referralSelected = true; // check it a referral selected
			Customer referral = (Customer) data.getSerializableExtra("customerEntity");
			referralInput.setText(referral.getName());
			referralId = referral.getId();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logDebug("CustomerBasicInfoFragment", "onCreateView");
		rootView = inflater.inflate(R.layout.customer_info_basic_fragment, container, false);

		customerInfoActivity = (CustomerInfoActivity) getActivity();
		// Null here means a new customer is being registered.
		customer = customerInfoActivity.customer;

		// if customer == null , then new customer is being registered.
		fromReadOnly = customerInfoActivity.fromBooking; 
		if (customer == null) {
			newCustomer = true;
			customer = new Customer();
			// The id is taken before saving so it can already be shown in the id field.
			customer.setId(CustomerDao.nextCustomerId());
			AppLog.logDebug("CustomerBasicInfoFragment", "register new customer");
		}
		AppLog.logDebug("CustomerBasicInfoFragment", customer.getId() + ":" + customer.getName());

		Intent intent = getActivity().getIntent();
		fromOnlineBooking = intent.getBooleanExtra("fromOnlineBooking", false);
		// Only name, phone and email are prefilled. They overwrite whatever the customer held,
		// which also applies when an existing customer was passed in.
		if (fromOnlineBooking) {
			// prepopulate input from online booking info.
			OnlineBooking onlienBooking = (OnlineBooking) intent.getSerializableExtra("onlineBooking");
			customer.setName(onlienBooking.getName());
			customer.setPhoneNumber(onlienBooking.getPhone());
			customer.setEmail(onlienBooking.getEmail());
		}

		((TextView) rootView.findViewById(R.id.customer_id)).setText(customer.getId().toString());

		nameInput = (EditText) rootView.findViewById(R.id.name);
		nameInput.setText(customer.getName());

		phoneInput = (EditText) rootView.findViewById(R.id.phone);
		phoneInput.setText(customer.getPhoneNumber());

		phone2Input = (EditText) rootView.findViewById(R.id.phone2);
		phone2Input.setText(customer.getPhoneNumber2());

		emailInput = (EditText) rootView.findViewById(R.id.email);
		emailInput.setText(customer.getEmail());

		whatsappCheckBox = (CheckBox) rootView.findViewById(R.id.whatsapp);
		whatsappCheckBox.setChecked(customer.isWhatsappFlg());

		lineCheckBox = (CheckBox) rootView.findViewById(R.id.line);
		lineCheckBox.setChecked(customer.isLineFlg());

		addressInput = (EditText)rootView.findViewById(R.id.address);
		addressInput.setText(customer.getAddress());
		
		memoInput = (EditText)rootView.findViewById(R.id.memo);
		memoInput.setText(customer.getMemo());
		
		alertInput = (EditText) rootView.findViewById(R.id.alert);
		alertInput.setText(customer.getAlert());

		genderToggleGroup = (MaterialButtonToggleGroup) rootView.findViewById(R.id.radio_group_gender);
		
		aliasInput = (EditText) rootView.findViewById(R.id.alias_name);
		aliasInput.setText(customer.getAliasName());
		
		zipCodeInput= (EditText) rootView.findViewById(R.id.zip_code);
		zipCodeInput.setText(customer.getZipCode());
		
		referralInput = (EditText) rootView.findViewById(R.id.referral);
		referralInput.setText(customer.getReferralCustomerName());
		referralId = customer.getReferralCustomerId();
		referralInput.setInputType(InputType.TYPE_NULL); // no soft keyboard; referral is chosen via the select button

		TextView tvPhone1Label = (TextView) rootView.findViewById(R.id.phone_1_label);
		// Label text is built from the phone and mobile strings in the form "phone (mobile)".
		String phoneLabel = String.format("%s (%s)", getString(R.string.phone), getString(R.string.mobile));
		tvPhone1Label.setText(phoneLabel);

		Button btnReferralSelect = (Button) rootView.findViewById(R.id.referral_select);
		btnReferralSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CustomerSearchActivity.class);
				// The chosen customer is read back in onActivityResult under request code 1.
				intent.putExtra("fromBookingFlg", true);
				startActivityForResult(intent, 1);
			}
		});
		Button btnReferralClear = (Button) rootView.findViewById(R.id.referral_clear);
		btnReferralClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the field and the id are cleared; the stored customer keeps its referral
				// until save is pressed.
				referralInput.setText("");
				referralId = null;
			}
		});
		Button btnReferralMap = (Button) rootView.findViewById(R.id.referral_map);
		btnReferralMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ReferralMapActivity.class);
				intent.putExtra("customerEntity", customer);
				startActivity(intent);
			}
		});

		// Only the two known codes select a button. Any other value leaves the group unchecked,
		// and a save then stores null.
		if ("11".equals(customer.getGenderCode())) {
			genderToggleGroup.check(R.id.radio_button_female);
		} else if ("12".equals(customer.getGenderCode())) {
			genderToggleGroup.check(R.id.radio_button_male);
		}
		
		birthdayInput = (EditText) rootView.findViewById(R.id.birthday);
		birthdayInput.setText(FormatUtil.formatBirthday(customer.getBirthday()));
		new BirthdayPicker().attachTo(birthdayInput);
		AppLog.logDebug("CustomerBasicInfoFragment", "birthday: " + customer.getBirthday());
		
		statusToggleGroup = (MaterialButtonToggleGroup) rootView.findViewById(R.id.status_segment);
		// A non-null delete timestamp shows the customer as hidden.
		if (customer.getDeleteTstamp() != null ) {
			statusToggleGroup.check(R.id.hidden);
		} else {
			statusToggleGroup.check(R.id.active);
		}

		saveButton = (Button) rootView.findViewById(R.id.button_save);
		cancelButton = (Button) rootView.findViewById(R.id.button_cancel);
		deleteButton = (Button) rootView.findViewById(R.id.button_delete);
		saveButton.setOnClickListener(saveListener);
		deleteButton.setOnClickListener(deleteListener);

		phoneButton = (Button) rootView.findViewById(R.id.button_phone);
		phoneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				WidgetUtil.showPhoneActions(getActivity(), phoneInput.getText().toString());
			}
		});
		phone2Button = (Button) rootView.findViewById(R.id.button_phone2);
		phone2Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				WidgetUtil.showPhoneActions(getActivity(), phone2Input.getText().toString());
			}
		});

		emailButton = (Button) rootView.findViewById(R.id.button_email);
		emailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// An empty email does nothing. Otherwise a mailto URI with the address is offered
				// through a chooser with an empty title, and nothing happens if the fragment is
				// detached.
				if (FormatUtil.isEmpty(emailInput)) return; 
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", emailInput.getText().toString(), null));
				if (getActivity() != null ) {
					getActivity().startActivity(Intent.createChooser(intent, ""));
				}
			}
		});

		mapButton = (Button) rootView.findViewById(R.id.button_map_view);
		mapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		    	// A geo URI at 0,0 with a q query asks a map app to search the address. For
		    	// example, "1 Main St" is encoded to "1%20Main%20St". When no app can handle it, a
		    	// dialog offers to open the store listing for the maps app instead.
		    	String url = "geo:0,0?q=" + Uri.encode(addressInput.getText().toString());
		    	Intent showMap = new Intent(android.content.Intent.ACTION_VIEW);
		    	showMap.setData(Uri.parse(url));
	            if (showMap.resolveActivity(getActivity().getPackageManager()) != null) {
	            	startActivity(showMap);
	            } else {
		            //show message
		    		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());
		    		builder.setTitle(R.string.error);
		    		builder.setMessage(R.string.msg_map_app_not_installed);
		    		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    			public void onClick(final DialogInterface dialog, final int which) {
		    			}
		    		});
		    		builder.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
		    			public void onClick(final DialogInterface dialog, final int which) {
		    				SystemUtil.openPlayStore(getActivity(), "com.google.android.apps.maps");
		    			}
		    		});
		    		builder.setCancelable(true);
		    		builder.show();
	            }			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// After a referral selection the flag is reset here, so only that one resume skips
		// updateButtons.
		if (referralSelected) {
			// skip refreshing the buttons once after returning from referral selection
			referralSelected = false; 
		} else {
			updateButtons();
		}
	}
}
