/*
 * Edits the saved receipt template (salon names, phone, business number and invoice payment info)
 * in Preferences and lets the user try it on a demo invoice. Test output goes to a Bluetooth
 * printer through ReceiptPrinter, an Epson ePOS printer through Print and Builder, email, SMS,
 * WhatsApp or LINE, or to a cash-drawer pulse. The ePOS connection lives in the shared printer
 * field: openPrinterConnection must succeed before printReceipt or the drawer command sends data,
 * and closePrinter releases it. A toggle picks receipt or invoice tests and enables the two print
 * buttons only while receipt is checked.
 */
package au.com.alrirex.activity.admin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.MailSendTask;
import au.com.alrirex.util.NetworkUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.ReceiptPrinter;
import au.com.alrirex.util.ReceiptUtil;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.printer.PrinterErrorHelper;

import com.epson.eposprint.Builder;
import com.epson.eposprint.EposException;
import com.epson.eposprint.Print;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.io.IOException;

import net.tapgroom.R;

public class ReceiptTemplateFragment extends BaseFragment {
	/**
	 * Set in onCreateView by casting getActivity(), so the hosting activity must be a
	 * ReceiptActivity or creation throws ClassCastException.
	 */
	ReceiptActivity receiptActivity;
	
	// UI
	private EditText salonName1Input;
	private EditText salonName2Input;
	private EditText telInput;
	private EditText businessNoInput;
	private EditText paymentInfoInput;
	private EditText emailInput;
	private EditText phoneInput;
	private Button eposPrintButton;
	private Button testPrintButton;
    private MaterialButtonToggleGroup testTypeToggle;
    
	/**
	 * Shared by the ePOS print and drawer buttons; openPrinterConnection closes any earlier
	 * connection before assigning a new one, and sets it to null when opening fails.
	 */
	private Print printer;

	/**
	 * Close errors are only printed, so cleanup callers such as onPause and printReceipt never see
	 * an exception from here.
	 */
	private void closePrinter() {
		if (printer != null) {
			try {
				printer.closePrinter();
			} catch (EposException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Click listeners
	 */
	private View.OnClickListener eposPrintListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The template counts as registered once salon name 1 has been saved, not merely
			// typed.
			if (!isTemplateRegistered()) {
                showError(getString(R.string.msg_mandate_register_common, getString(R.string.template)));
				return;
			}
			// openPrinterConnection shows its own message on failure, so the listener only has to
			// return.
			if (!openPrinterConnection()) {
				return;
			}
			printReceipt();
		}
	};

	private View.OnClickListener testPrintListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This Bluetooth path reads the receipt printer address, a different preference from
			// the ePOS address used by openPrinterConnection.
			if (FormatUtil.isEmpty(Preferences.getReceiptPrinterAddress())) {
				PrinterErrorHelper.showInfo(getString(R.string.msg_common_select, getString(R.string.printer)), getActivity());
				return;
			}

			// connect to bluetooth printer
			ReceiptPrinter p = new ReceiptPrinter();
			try {
				// Only RESULT_OK together with a live connection prints; RESULT_NOT_CONNECTED
				// shows the msg_already_connected toast and any other code shows the
				// connect-failure error.
				int ret = p.connect2(Preferences.getReceiptPrinterAddress());
				AppLog.logDebug("ReceiptTemplateFragment", "bt connect return val : " + ret);
				if (ret == ReceiptPrinter.RESULT_OK && p.isConnected()) {
					Invoice receipt = ReceiptUtil.createDemoReceipt(receiptActivity);
					p.printReceipt(receipt, receiptActivity);
				} else if (ret == ReceiptPrinter.RESULT_NOT_CONNECTED) {
					Toast.makeText(receiptActivity, R.string.msg_already_connected, Toast.LENGTH_SHORT).show();
				} else {
					showErrorRes(R.string.msg_failed_to_connect_printer);
				}
			} catch (IOException e) {
				showErrorRes(R.string.msg_failed_to_connect_printer);
			} finally {
				// Runs after success, error codes or an IOException alike, so each test click
				// makes its own connection.
				p.disconnect();
			}

			// Reloads the inputs from Preferences, which discards any unsaved edits in the form.
			loadSettings();
		}
	};

	private View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// validate
			if (FormatUtil.isEmptyInput(salonName1Input)) {
				// Only salon name 1 is mandatory; the other fields may be saved empty.
				showError(receiptActivity.getString(R.string.msg_mandate_common, receiptActivity.getString(R.string.salon_name) + " 1"));
				return;
			}

			// save
			Preferences.setReceiptSalonName1(salonName1Input.getText().toString());
			Preferences.setReceiptSalonName2(salonName2Input.getText().toString());
			Preferences.setReceiptTelNo(telInput.getText().toString());
			Preferences.setReceiptOtherInfo(businessNoInput.getText().toString());
			Preferences.setInvoicePaymentInfo(paymentInfoInput.getText().toString());

			Toast.makeText(receiptActivity, R.string.msg_saved, Toast.LENGTH_SHORT).show();
		}
	};

	private View.OnClickListener smsSendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// validate
			if (FormatUtil.isEmptyInput(phoneInput)) {
				showError(getString(R.string.msg_mandate_common, getString(R.string.tel_no)));
				return;
			}
			// Stored before sending so onCreateView can prefill the number next time.
			Preferences.setLastReminderTestTel(phoneInput.getText().toString());
			sendSms();
		}
	};

	/**
	 * Requires a printer already opened by openPrinterConnection. The demo invoice is formatted
	 * into the builder and sent with a 10000 ms timeout; then the buffer is cleared and a cut
	 * command is sent as a second job, so the cut follows the content. EposException from sending
	 * shows a status dialog; any other exception, such as from the Builder constructor, goes to
	 * handleException with methodName. Afterwards the buffer is cleared and the printer closed in
	 * every case, so each print needs a fresh open.
	 */
	private void printReceipt() {
		Builder builder = null;
		String methodName = "";
		try {
			// Language code 0 maps to series 0 and any other stored value to 1; for example a
			// stored 2 gives 1.
			int printerSeries = Preferences.getReceiptPrinterLanguageCode() == 0 ? 0 : 1;
			// create builder
			String printerModel = Preferences.getReceiptPrinterModel();
			// methodName tells handleException which step failed; it stays "Builder" for anything
			// thrown after the constructor too.
			methodName = "Builder";
			builder = new Builder(printerModel, printerSeries, getActivity());
			Invoice receipt = ReceiptUtil.createDemoReceipt(getActivity());
			ReceiptUtil ru = new ReceiptUtil(builder);
			ru.formatReceipt(getActivity(), receipt);
			int[] status = new int[1];
			int[] battery = new int[1];
			try {
				// Send print data
				printer.sendData(builder, 10000, status, battery);
				// Clear buffer
				builder.clearCommandBuffer();
				// cut
				builder.addCut(1);
				// The buffer was cleared after the first send, so this send carries only the cut
				// command.
				printer.sendData(builder, 10000, status, battery);
			} catch (EposException e) {
				// show error dialog
				PrinterErrorHelper.showEposError(e.getErrorStatus(), e.getPrinterStatus(), e.getBatteryStatus(), getActivity());
			}
		} catch (Exception e) {
			e.printStackTrace();
			PrinterErrorHelper.handleException(e, methodName, getActivity());
		}
		// builder is still null when the constructor threw, so clearing is skipped in that case.
		if (builder != null) {
			try {
				builder.clearCommandBuffer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// cleanup
		closePrinter();
	}

	/*
	 * Sub
	 */
	private void sendSms() {
		// The toggle decides invoice or receipt wording; the number is stripped by
		// FormatUtil.stripPhone before the SMS is handed to SystemUtil, and the text is built from
		// a fresh demo invoice.
		boolean isInvoice = testTypeToggle.getCheckedButtonId() == R.id.test_invoice;
		String tel = FormatUtil.stripPhone(phoneInput.getText().toString());
		// create msg
		String msg = new ReceiptUtil().formatReceiptOptions(getActivity(), ReceiptUtil.createDemoReceipt(getActivity()), isInvoice, false);
		AppLog.logDebug("ReceiptTemplateFragment", msg);
		SystemUtil.sendSms(getActivity(), tel, msg);
	}


	// registered
	private boolean isTemplateRegistered() {
		return !FormatUtil.isEmpty(Preferences.getReceiptSalonName1());
	}

	/*
	 *  receipt printer
	 */
	private boolean openPrinterConnection() {
		// Closing first keeps a repeated click from leaving an earlier connection open.
		closePrinter();

		if (FormatUtil.isEmpty(Preferences.getReceiptEposPrinterAddress())) {
			PrinterErrorHelper.showInfo(getString(R.string.msg_common_select, getString(R.string.printer)), getActivity());
			return false;
		}
		// Connection type 0 maps to port type 0 and any other stored value to 1.
		int portType = Preferences.getReceiptPrinterConnectionType() == 0 ? 0 : 1;
		printer = new Print(getActivity());
		try {
			AppLog.logDebugFormatted("ReceiptTemplateFragment", "device address : %s %d %d",
					Preferences.getReceiptEposPrinterAddress(), portType, 1);
			printer.openPrinter(portType, Preferences.getReceiptEposPrinterAddress(), 0, -2);
		} catch (Exception e) {
			// Cleared so a later closePrinter skips the object that failed to open.
			printer = null;
			PrinterErrorHelper.handleException(e, "openPrinter", getActivity());
			return false;
		}
		AppLog.logDebugFormatted("ReceiptTemplateFragment", "printer %s opened", Preferences.getReceiptEposPrinterAddress());
		return true;
	}

	// LifeCycle
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.receipt_template, container, false);
		receiptActivity = (ReceiptActivity) getActivity();

		// UI reference
		salonName1Input = (EditText) rootView.findViewById(R.id.salon_name_1);
		salonName2Input = (EditText) rootView.findViewById(R.id.salon_name_2);
		telInput = (EditText) rootView.findViewById(R.id.tel);
		businessNoInput = (EditText) rootView.findViewById(R.id.business_no);
		TextView tvPayInfoLabel = rootView.findViewById(R.id.payment_info_label);
		// The label shows the payment info caption with the invoice caption in parentheses on a
		// second line.
		tvPayInfoLabel.setText(String.format("%s\n(%s)",getString(R.string.payment_info),getString(R.string.invoice)));
		paymentInfoInput = (EditText) rootView.findViewById(R.id.payment_info);
		testPrintButton = (Button) rootView.findViewById(R.id.button_test_print);
		testPrintButton.setOnClickListener(testPrintListener);
		emailInput = (EditText) rootView.findViewById(R.id.email);
		// Email and phone are prefilled from the last test values, not from the template settings.
		emailInput.setText(Preferences.getLastReminderTestEmail());
		phoneInput = (EditText) rootView.findViewById(R.id.phone);
		phoneInput.setText(Preferences.getLastReminderTestTel());

		// button
		//  save
		Button button = (Button) rootView.findViewById(R.id.button_save);
		button.setOnClickListener(saveListener);

		//  reset
		rootView.findViewById(R.id.button_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadSettings();
			}
		});
		// send email
		rootView.findViewById(R.id.send_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validate
				if (FormatUtil.isEmptyInput(emailInput)) {
					showError(getString(R.string.msg_mandate_common, getString(R.string.email)));
					return;
				}
				Preferences.setLastReminderTestEmail(emailInput.getText().toString());
				// The email is stored before the template check, so it persists even when sending
				// is refused.
				if (!isTemplateRegistered()) {
					showError(getString(R.string.msg_mandate_register_common, getString(R.string.template)));
				} else if (FormatUtil.isEmpty(Preferences.getStoredGa2())) {
					// no email setting, notify
					showErrorResWithListener(R.string.msg_set_gmail_account, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// launch
							Intent intent = new Intent(receiptActivity, MailSettingActivity.class);
							startActivity(intent);
						}
					});
				} else {
					Invoice receipt = ReceiptUtil.createDemoReceipt(receiptActivity);
					// A receipt test is mailed as a plain formatted body through MailSendTask,
					// only when checkNetworkAvailable passes; an invoice test goes through
					// ReceiptUtil.shareByEmail instead.
					if (testTypeToggle.getCheckedButtonId() == R.id.test_receipt) {
						if (NetworkUtil.checkNetworkAvailable(receiptActivity, true)) {
							String commonMessage = new ReceiptUtil().formatReceipt(receiptActivity, receipt);
							AppLog.logDebug("ReceiptTemplateFragment","receipt : " + commonMessage);
							MailSendTask mail = new MailSendTask(receiptActivity, emailInput.getText().toString(), commonMessage, "1");
							mail.execute();
						}
					} else {
						ReceiptUtil.shareByEmail(getActivity(),receipt,emailInput.getText().toString(),true);
					}
				}
			}
		});
		//  test print
		eposPrintButton = (Button) rootView.findViewById(R.id.button_epos_print);
		eposPrintButton.setOnClickListener(eposPrintListener);

		//  test sms send
		button = (Button) rootView.findViewById(R.id.smsSend);
		button.setOnClickListener(smsSendListener);
		// whatsapp share
		button = (Button) rootView.findViewById(R.id.whatsapp);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareReceipt(SystemUtil.ChatApp.WHATSAPP);
			}
		});
		// line share
		button = (Button) rootView.findViewById(R.id.line);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareReceipt(SystemUtil.ChatApp.LINE);
			}
		});

		// test type listener
		testTypeToggle = (MaterialButtonToggleGroup) rootView.findViewById(R.id.test_type_segment);
		testTypeToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
			@Override
			public void onButtonChecked(MaterialButtonToggleGroup materialButtonToggleGroup, int checkedId, boolean isChecked) {
				// Unchecked events are ignored, so only the newly selected button sets the enabled
				// state of both print buttons.
				if (!isChecked) return;
				boolean canPrint = (checkedId == R.id.test_receipt);
				eposPrintButton.setEnabled(canPrint);
				testPrintButton.setEnabled(canPrint);
			}
		});

		// drawer open
		rootView.findViewById(R.id.button_drawer_open).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike printReceipt, this handler does not close the printer; the connection
				// stays open until the next openPrinterConnection or onPause.
				if (!openPrinterConnection()) {
					return;
				}
				int printerSeries = Preferences.getReceiptPrinterLanguageCode() == 0 ? 0 : 1;
				// create builder
				String printerModel = Preferences.getReceiptPrinterModel();
				try {
					Builder builder = new Builder(printerModel, printerSeries, getActivity());
					// The buffer is cleared first so the pulse command is the only content sent.
					builder.clearCommandBuffer();
					builder.addPulse(0, 0);
					// This sendData overload takes only a status array, with the same 10000 ms
					// timeout as printing.
					printer.sendData(builder, 10000, new int[1]);
					AppLog.logDebug("ReceiptTemplateFragment", "drawer opened");
				} catch (EposException e) {
					showError(String.format("%s : %s",getString(R.string.error),e.getMessage()));
					AppLog.logDebug("ReceiptTemplateFragment", "drawer open error");
				}
			}
		});

		// init
		loadSettings();
		return rootView;
	}

	// load the saved template settings into the inputs
	private void loadSettings() {
		// Needs the input views found in onCreateView; it is called at creation, by the reset
		// button and after each Bluetooth test print.
		salonName1Input.setText(Preferences.getReceiptSalonName1());
		salonName2Input.setText(Preferences.getReceiptSalonName2());

		telInput.setText(Preferences.getReceiptTelNo());
		businessNoInput.setText(Preferences.getReceiptOtherInfo());
		paymentInfoInput.setText(Preferences.getInvoicePaymentInfo());
	}

	private void shareReceipt(SystemUtil.ChatApp app) {
		// Same registration guard as the ePOS print and email buttons, so nothing is shared before
		// salon name 1 is saved.
		if (!isTemplateRegistered()) {
			showError(getString(R.string.msg_mandate_register_common, getString(R.string.template)));
			return;
		}
		boolean isInvoice = testTypeToggle.getCheckedButtonId() == R.id.test_invoice ;
		Invoice receipt = ReceiptUtil.createDemoReceipt(receiptActivity);
		// create msg
		String msg = new ReceiptUtil().formatReceiptOptions(receiptActivity, receipt, isInvoice,false);
		SystemUtil.shareViaChatApp(getActivity(),msg,app);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases the ePOS connection when the screen is paused, including one left open by the
		// drawer button.
		closePrinter();
	}
}
