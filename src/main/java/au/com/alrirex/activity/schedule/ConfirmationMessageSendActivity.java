/*
 * A dialog-style screen that sends a booking confirmation by email, SMS, WhatsApp or LINE.
 * initLayout reads the Booking and an array of millisecond timestamps from the intent and fills
 * the email and phone fields from the customer. Each channel builds its text with
 * MessageTemplateActivity.buildMessageForDates. Email and chat use the OthersConfirmation
 * template, and SMS uses SmsConfirmation. Email runs through a MailSendTask whose onMailSent
 * callback closes the screen. SMS and chat hand off to SystemUtil.
 */
package au.com.alrirex.activity.schedule;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.MessageTemplateActivity;
import au.com.alrirex.activity.MessageTemplateActivity.MessageTemplateType;
import au.com.alrirex.activity.admin.ConfirmationMessageTemplateActivity;
import au.com.alrirex.activity.admin.MailSettingActivity;
import au.com.alrirex.model.Booking;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.IconDrawable;
import au.com.alrirex.util.MailSendTask;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.widget.MessagingIconButton;

import java.util.ArrayList;
import java.util.Date;

import net.tapgroom.R;

public class ConfirmationMessageSendActivity extends BaseActivity implements MailSendTask.MailSendListener {

	private EditText emailField;
	private EditText phoneField;
	
	/**
	 * Dates rebuilt from the "bookDateList" extra and fed to every message build.
	 */
	private ArrayList<Date> bookDates;
	private Booking booking;


	@Override
	protected void preCreateSetup() {
		setTitle(R.string.booking_confirmation);
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.booking_confirmation_send);

		// get booking data
		booking = (Booking) getIntent().getSerializableExtra("booking");
		long[] bookDateLong = getIntent().getLongArrayExtra("bookDateList");
		bookDates = new ArrayList<Date>();
		// The long array must be present. Each value is taken as epoch milliseconds for a Date.
		for (long date : bookDateLong) {
			bookDates.add(new Date(date));
		}

		// dialog size
		int height = (int) (450 * BaseApplication.density);
		int mScreenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		double ratio;
		if (BaseApplication.isTablet) {
			ratio = (mScreenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) ? 0.55 : 0.65;
		} else {
			ratio = 0.9;
		}
		int width = (int) (BaseApplication.screenWidth * ratio);
		getWindow().setLayout(width, height);

		// email
		emailField = (EditText) findViewById(R.id.email);
		// The booking's customer must be non-null here and in the phone and chat setup below.
		emailField.setText(booking.getCustomer().getEmail());

		// phone
		phoneField = (EditText) findViewById(R.id.phone);
		phoneField.setText(booking.getCustomer().getPhoneNumber());

		// listeners
		findViewById(R.id.emailSend).setOnClickListener(emailSendListener);
		findViewById(R.id.smsSend).setOnClickListener(smsSendListener);

		// cancel button
		Button button = (Button) findViewById(R.id.button_cancel);
		IconDrawable.setIcon(button, "fa-times");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLog.logDebug(logTag, "not send");
				finish();
			}
		});

		// chat buttons
		MessagingIconButton whatsappButton = (MessagingIconButton) findViewById(R.id.whatsapp);
		whatsappButton.setCustomer(booking.getCustomer());
		whatsappButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendVia(SystemUtil.ChatApp.WHATSAPP);
			}
		});

		MessagingIconButton lineButton = (MessagingIconButton) findViewById(R.id.line);
		lineButton.setCustomer(booking.getCustomer());
		lineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendVia(SystemUtil.ChatApp.LINE);
			}
		});
	}

	/**
	 * Builds the same OthersConfirmation text as email and passes it to the chosen chat app.
	 */
	private void sendVia(SystemUtil.ChatApp app) {
		String message = MessageTemplateActivity.buildMessageForDates(booking, bookDates, MessageTemplateType.OthersConfirmation, this);
		SystemUtil.shareViaChatApp(this, message, app);
	}

	private View.OnClickListener emailSendListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// With no stored account from Preferences.getStoredGa2, the user is sent to
			// MailSettingActivity with a toast, and nothing is sent.
			if (FormatUtil.isEmpty(Preferences.getStoredGa2())) {
				Intent intent = new Intent(ConfirmationMessageSendActivity.this, MailSettingActivity.class);
				startActivity(intent);
				Toast.makeText(ConfirmationMessageSendActivity.this, R.string.msg_set_gmail_account, Toast.LENGTH_SHORT).show();
				return;
			}
			// An empty address and then a malformed one are each reported through showError, and
			// either one stops the send.
			if (FormatUtil.isEmpty(emailField)) {
				showError(getString(R.string.msg_mandate_common, getString(R.string.email)));
				return;
			} else if (!FormatUtil.isValidEmail(emailField.getText().toString())) {
				showError(getString(R.string.msg_not_valid_common, getString(R.string.email)));
				return;
			}
			// Passing this activity as listener routes completion to onMailSent.
			MailSendTask mailSendTask = new MailSendTask(ConfirmationMessageSendActivity.this,
					emailField.getText().toString(),
					MessageTemplateActivity.buildMessageForDates(booking, bookDates, MessageTemplateType.OthersConfirmation, ConfirmationMessageSendActivity.this),
					"2",
					ConfirmationMessageSendActivity.this);
			// The task runs asynchronously; the screen stays open until onMailSent.
			mailSendTask.execute();
		}
	};

	@Override
	public void onMailSent() {
		// Called back by MailSendTask; confirms the send and closes the screen.
		Toast.makeText(this, R.string.msg_msg_sent, Toast.LENGTH_SHORT).show();
		finish();
	}

	private View.OnClickListener smsSendListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only emptiness is checked for the phone number; no format check runs before sending.
			if (FormatUtil.isEmpty(phoneField)) {
				showError(getString(R.string.msg_mandate_common, getString(R.string.tel_no)));
			} else {
				sendSms();
			}
		}
	};

	void sendSms() {
		String orgPhone = phoneField.getText().toString();
		// The typed number goes through FormatUtil.stripPhone before it is handed off.
		String phone = FormatUtil.stripPhone(orgPhone);
		String messageBody = MessageTemplateActivity.buildMessageForDates(booking, bookDates, MessageTemplateType.SmsConfirmation, this);
		AppLog.logDebug(logTag, messageBody);
	    SystemUtil.sendSms(this,  phone, messageBody);
		// The screen closes right after the hand-off to SystemUtil.sendSms, whatever the outcome.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with request code 888 closes this screen.
		if (requestCode == 888) {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The added menu item opens the confirmation template editor preset to the SMS template
		// type.
		MenuItem templateMenuItem = menu.add(getString(R.string.template));
		templateMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(ConfirmationMessageSendActivity.this, ConfirmationMessageTemplateActivity.class);
				intent.putExtra("messageType", MessageTemplateType.SmsConfirmation);
				startActivity(intent);
				return true;
			}
		});
		return true;
	}

	@Override
	protected void onPause() {
		// Only delegates to the superclass; nothing is saved or released here.
		super.onPause();
	}
}
