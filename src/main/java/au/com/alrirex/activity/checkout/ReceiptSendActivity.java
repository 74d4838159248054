/*
 * Shows a saved payment as a receipt or an unpaid invoice in a dialog-sized window and lets the
 * user attach a customer, send it by email, SMS or chat app, print it, or open a cash drawer. A
 * configured ePOS printer address takes precedence over a Bluetooth printer address. A
 * handler-driven poller retries the printer connection on worker threads every 3000 ms until it
 * reports online, and only then enables the print and drawer buttons; connectPrinter and
 * releasePrinter are synchronized so connecting and releasing never overlap. Choosing, clearing or
 * typing customer details writes back to the payment row, the customer record or the sold
 * vouchers.
 */
package au.com.alrirex.activity.checkout;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.admin.MailSettingActivity;
import au.com.alrirex.activity.customer.CustomerSearchActivity;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.GiftVoucherDao;
import au.com.alrirex.dao.GiftVoucherRedeemDao;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.CommonUtil;
import au.com.alrirex.util.MailSendTask;
import au.com.alrirex.util.ReceiptPrinter;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.ReceiptUtil;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.printer.PrinterErrorHelper;
import au.com.alrirex.util.widget.MessagingIconButton;

import com.epson.eposprint.Builder;
import com.epson.eposprint.EposException;
import com.epson.eposprint.Print;

import java.io.IOException;

import net.tapgroom.R;

public class ReceiptSendActivity extends BaseActivity implements MailSendTask.MailSendListener {

	private EditText customerField;
	private EditText emailField;
	private EditText phoneField;
	private Customer customer;
	private Invoice payment;
	/**
	 * ePOS printer handle, replaced on every ePOS connection attempt and closed after every print
	 * attempt.
	 */
	private Print printer;
	/**
	 * Bluetooth printer session, replaced on every Bluetooth connection attempt and disconnected
	 * after every print.
	 */
	private ReceiptPrinter printerSession;
	private Button printButton;
	private Button drawerButton;
	private TextView printerStatus;
	private boolean refund;
	/**
	 * Request code for the customer search; onActivityResult uses it to tell the search result
	 * apart from sending results.
	 */
	private int customerRequestCode = 2;
	private MessagingIconButton whatsappButton;
	private MessagingIconButton lineButton;

	//====printer
    Handler handler;
    /**
     * Delay in milliseconds between connection attempts.
     */
    long pollDelay = 3000;
    /**
     * Last connection worker; a tick starts a new one only when this one is absent or finished.
     */
    Thread pollThread;
    /**
     * Each tick tries a connection on a new worker thread, unless the previous attempt is still
     * running, and queues the next tick 3000 ms later.
     * Polling stops only when connectPrinter reports the printer online or onPause removes the
     * callback.
     */
    Runnable statusPoller = new Runnable() {
    	public void run() {
    		if (pollThread == null || !pollThread.isAlive()) {
    			pollThread = new Thread(new Runnable() {
    				public void run() {
    					connectPrinter();
    				}
    			});
    			pollThread.start();
    		}
    		handler.postDelayed(statusPoller, pollDelay);
    	}
    };

    // command builder for the ePOS printer
    Builder builder = null;

	@Override
	protected void preCreateSetup() {
		applyDialogTheme(); // to override layout background
	}
	
	@Override
	protected void initLayout() {
		setContentView(R.layout.receipt_send);
		if (AppFlavor.isTapPos()) {
			findViewById(R.id.customer_layout).setVisibility(View.GONE);
		}
		// size the dialog relative to the screen
		int height;
		int width;
		if (BaseApplication.isTablet) {
			height = (int) (BaseApplication.screenHeight * 0.9);
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				width = (int) (BaseApplication.screenWidth * 0.55);
			} else {
				width = (int) (BaseApplication.screenWidth * 0.65);
			}
		} else {
			height = (int) (BaseApplication.screenHeight * 0.8);
			width = (int) (BaseApplication.screenWidth * 0.9);
		}
		getWindow().setLayout(width, height);
		Intent intent = getIntent();
		// The intent must carry the payment; the lines below dereference it straight away.
		payment = (Invoice)intent.getSerializableExtra("payment");
		refund = intent.getBooleanExtra("payment.action.refund", false);
		// load voucher redemptions and compute tax for the receipt
		payment.setVoucherRedeemList(GiftVoucherRedeemDao.findByPaymentId(payment.getId()));
		if (!refund) {
			// Tax is added only for sales; refunds are shown without it.
			payment.addTaxToSales();
		}
		if (payment.isUnpaidInvoice()) {
			setTitle(R.string.invoice);
			findViewById(R.id.receipt_only_layout).setVisibility(View.GONE);
		} else {
			setTitle(R.string.receipt);
		}
		
		customerField = (EditText) findViewById(R.id.customer);
		emailField = (EditText) findViewById(R.id.email);
		phoneField = (EditText) findViewById(R.id.phone);
		printerStatus = (TextView) findViewById(R.id.printerStatus);

		
		// No keyboard appears for this field; tapping it opens the customer search instead.
		customerField.setInputType(InputType.TYPE_NULL);
		customerField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReceiptSendActivity.this, CustomerSearchActivity.class);
				intent.putExtra("fromBookingFlg", true);
				startActivityForResult(intent, customerRequestCode);
			}
		});
		findViewById(R.id.customer_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customer = null;
				// The payment row is written only when there was a customer to clear.
				if (payment.getCustomerId() != null || payment.getCustomerName() != null) {
					payment.setCustomerId(null);
					payment.setCustomerName(null);
					PaymentMgr.updateRow(payment);
				}
				refreshCustomerFields();
			}
		});
		
		whatsappButton = (MessagingIconButton) findViewById(R.id.whatsapp);
		lineButton = (MessagingIconButton) findViewById(R.id.line);
		
		// initialise fields
		if (payment.getCustomerId() != null) {
			customer = CustomerDao.findCustomerById(payment.getCustomerId());
			refreshCustomerFields();
		}
		
		whatsappButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareReceipt(SystemUtil.ChatApp.WHATSAPP);
				
			}});
		
		lineButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareReceipt(SystemUtil.ChatApp.LINE);
			}});
		
		findViewById(R.id.emailSend).setOnClickListener(emailListener);
		findViewById(R.id.smsSend).setOnClickListener(smsListener);
		printButton = (Button) findViewById(R.id.print);
		printButton.setOnClickListener(printListener);
		drawerButton = (Button) findViewById(R.id.drawer_open);
		drawerButton.setOnClickListener(drawerListener);
		
		handler = new Handler();
		
		((Button)findViewById(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppLog.logDebug(logTag, "not send");
				finish();
			}
		});
	}
	
	@Override
	protected void refresh() {
		super.refresh();
		AppLog.logDebug(logTag, "start onResume");
		// Buttons and status stay disabled until a connection attempt reports the printer online.
		printButton.setEnabled(false);
		drawerButton.setEnabled(false);
		showPrinterStatus(getString(R.string.not_available));
		if (hasPrinterAddress() || hasBluetoothPrinter()) {
			// Callbacks are removed before posting so that repeated calls keep a single chain of
			// ticks.
			handler.removeCallbacks(statusPoller);
			handler.post(statusPoller);
		}
		AppLog.logDebug(logTag, "end onResume");
	}
	   
	@Override
	protected void onPause() {
		super.onPause();
		// Stops future ticks; a connection already running still finishes first, because
		// releasePrinter waits on the same lock.
		if (handler != null) handler.removeCallbacks(statusPoller);
		// Releasing runs off the UI thread so closing the printer does not block the pause.
		new Thread(new Runnable() {
			public void run() {
				releasePrinter();
			}
		}).start();
	}

	private synchronized void releasePrinter() {
		closePrinter();
		if (printerSession != null) printerSession.disconnect();
	}

	private void closePrinter() {
		if(printer != null){			
			try {
				// Errors while closing are ignored; the handle is simply replaced on the next
				// connection attempt.
				printer.closePrinter();
			} catch (EposException e) {
			}
		}
	}
	
	/**
	 * Runs on a poll worker thread. For ePOS it opens the printer with a 5000 ms timeout and sends
	 * an empty builder with a 6000 ms timeout to read its status; the printer counts as online
	 * when the ST_OFF_LINE bit is clear, and any exception only updates the status text, so
	 * polling goes on.
	 */
	private synchronized void connectPrinter() {
    	AppLog.logDebug(logTag, "establishing printer connection,,,");
    	if (hasPrinterAddress()) {
	    	closePrinter();
	    	
	    	// get connection type as Epson specific int
	    	int connectionType = Preferences.getReceiptPrinterConnectionType() == 0 ? Print.DEVTYPE_TCP: Print.DEVTYPE_BLUETOOTH;
	    	// create printer
	    	try {
	    		printer = new Print(this);
	    		printer.openPrinter(connectionType, Preferences.getReceiptEposPrinterAddress(), 0, 5000 );
	    		AppLog.logDebugFormatted(logTag, "printer %s opened", Preferences.getReceiptEposPrinterAddress());
		    	int[] status = new int[] { 0 };
		    	//create builder
		    	int language = Preferences.getReceiptPrinterLanguageCode() == 0 ? Builder.MODEL_ANK: Builder.MODEL_JAPANESE;
		    	builder = new Builder(Preferences.getReceiptPrinterModel(), language, this);
		    	printer.sendData(builder, 6000, status);
		    	if ((status[0] & Print.ST_OFF_LINE) != Print.ST_OFF_LINE) {
		    		handler.post(new Runnable() {
		    			public void run() {
							printButton.setEnabled(true);
							drawerButton.setEnabled(true);
		    			}
		    		});
		    		// Removing the pending tick ends polling; the worker posts the button changes
		    		// because it cannot touch views directly.
		    		handler.removeCallbacks(statusPoller);
		    		showPrinterStatus(getString(R.string.online));
		    	}
	    	} catch (EposException ex) {
    			String msg = PrinterErrorHelper.getErrorMessage(ex.getErrorStatus());
    			showPrinterStatus(msg);
	    	}
    	} else if (hasBluetoothPrinter()) {
    		// The previous session is disconnected before a new one is opened.
    		if (printerSession != null) printerSession.disconnect();
    		printerSession = new ReceiptPrinter();
    		try {
	    		int r = printerSession.connect2(Preferences.getReceiptPrinterAddress());
				if (r == ReceiptPrinter.RESULT_OK) {
					handler.post(new Runnable() {
		    			public void run() {
							// Only printing is enabled here; the drawer listener acts only on an
							// ePOS printer.
							printButton.setEnabled(true);
		    			}
		    		});
		    		handler.removeCallbacks(statusPoller);
		    		showPrinterStatus(getString(R.string.online));
				} else {
					showPrinterStatus(getString(R.string.error));
				}
			} catch (Exception e) {
    			showPrinterStatus(getString(R.string.error));
			}
    	}
    }

	private boolean hasPrinterAddress() {
    	return !CommonUtil.isEmpty(Preferences.getReceiptEposPrinterAddress());
    }
	
	private boolean hasBluetoothPrinter() {
		return !CommonUtil.isEmpty(Preferences.getReceiptPrinterAddress());
	}
	
	//=============	
	
	private void shareReceipt(SystemUtil.ChatApp app) {
		// Builds the plain-text receipt details and hands them to the chosen chat app.
		String msg = new ReceiptUtil().formatReceiptDetails(this, payment, payment.isUnpaidInvoice(), refund, false);
		SystemUtil.shareViaChatApp(this, msg, app);
	}

	private void refreshCustomerFields() {
		customerField.setText(customer == null ? "" : customer.getName());
		emailField.setText(customer == null ? "" : customer.getEmail());
		phoneField.setText(customer == null ? "" : customer.getPhoneNumber());
		whatsappButton.setCustomer(customer);
		lineButton.setCustomer(customer);
	}
	
	@Override
	public void onMailSent() {
		finish();
	}
	
	void sendSms() {
		// The phone number is stripped before sending, while the text exactly as typed is what
		// gets stored below.
		String phoneNo = CommonUtil.stripPhone(phoneField.getText().toString());
		String msg = (new ReceiptUtil()).formatReceiptDetails(this, payment, payment.isUnpaidInvoice(), refund, false);
		AppLog.logDebug(logTag, msg);
		SystemUtil.sendSmsMessage(this, phoneNo, msg, true);

		// update customer record if necessary
		String entered = phoneField.getText().toString();
		// Without a customer, the typed phone is saved as the payment's customer name; with one,
		// it replaces the primary number only when it matches neither stored number.
		if (customer == null) {
			payment.setCustomerName(entered);
			PaymentMgr.updateRow(payment);
		} else if (!(entered.equals(customer.getPhoneNumber()))
				&& (!entered.equals(customer.getPhoneNumber2()))) {
			customer.setPhoneNumber(entered);
			CustomerDao.updateCustomer(customer);
		}
	}
	
	// ============= view listener
	// mail
	private View.OnClickListener emailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// check settings
			if (CommonUtil.isEmpty(Preferences.getStoredGa2())) {
				Intent intent = new Intent(ReceiptSendActivity.this, MailSettingActivity.class);
				startActivity(intent);
				Toast.makeText(ReceiptSendActivity.this, R.string.msg_set_gmail_account, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// mandatory
			if (CommonUtil.isEmpty(emailField)) {
				showError(getString(R.string.msg_mandate_common, getString(R.string.email)));
				return;
			}
			// validate e-mail address
			if (!CommonUtil.isValidEmail(emailField.getText().toString())) {
				showError(getString(R.string.msg_not_valid_common, getString(R.string.email)));
				return;
			}
			
			String emailAddress = emailField.getText().toString();

			if (payment.isUnpaidInvoice()) {
				// unpaid invoice.. send as PDF
				ReceiptUtil.shareByEmail(ReceiptSendActivity.this, payment, emailAddress, true);
			} else {
				// else, send regular receipt
				MailSendTask task = new MailSendTask(ReceiptSendActivity.this, emailAddress,
						(new ReceiptUtil()).formatReceipt(ReceiptSendActivity.this, payment), "1", ReceiptSendActivity.this);
				task.execute();
			}

			// update customer info if necessary
			if (customer == null) {
				payment.setCustomerName(emailField.getText().toString());
				PaymentMgr.updateRow(payment);
			} else if (!(emailAddress.equals(customer.getEmail()))) {
				customer.setEmail(emailAddress);
				CustomerDao.updateCustomer(customer);
			}
		}
	};
	
	// sms
	private View.OnClickListener smsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// mandatory
			if (CommonUtil.isEmpty(phoneField)) {
				showError(getString(R.string.msg_mandate_common, getString(R.string.tel_no)));
				return;
			}
			
			sendSms();
		}
	};

	private View.OnClickListener printListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (hasPrinterAddress()) {
				// The receipt is formatted into the shared builder and sent with a 6000 ms
				// timeout; a send failure shows the error and returns, and the finally block still
				// runs.
				builder.clearCommandBuffer();
				ReceiptUtil util = new ReceiptUtil(builder);
				util.formatReceiptDetails(ReceiptSendActivity.this, payment, false, refund, false);
				int[] status = new int[] { 0 };
				int[] battery = new int[] { 0 };
				try {
					try {
						printer.sendData(builder, 6000, status, battery);
					} catch (EposException ex) {
						PrinterErrorHelper.showPrintError(ex.getErrorStatus(),
								ex.getPrinterStatus(), ex.getBatteryStatus(), ReceiptSendActivity.this);
						return;
					}
					// cut
					try {
						// The cut is sent as a separate job, and its failure is ignored.
						builder.clearCommandBuffer();
						builder.addCut(Builder.CUT_FEED);
						printer.sendData(builder, 6000, status, battery);
					} catch (EposException ex) {
					}
				} finally {
					// The connection is closed after every attempt, so the buttons are disabled
					// and polling restarts to reconnect.
					builder.clearCommandBuffer();
					closePrinter();
					printButton.setEnabled(false);
					drawerButton.setEnabled(false);
					handler.removeCallbacks(statusPoller);
					handler.post(statusPoller);
				}
			} else if (hasBluetoothPrinter()) {
				try {
					// On success the screen closes; in both outcomes the finally block disconnects
					// the session.
					printerSession.printReceipt(payment, ReceiptSendActivity.this);
					finish();
				} catch (IOException e) {
					Toast.makeText(ReceiptSendActivity.this, R.string.msg_failed_to_connect_printer, Toast.LENGTH_LONG).show();
					// The session is closed below, so polling restarts to reconnect.
					printButton.setEnabled(false);
					handler.removeCallbacks(statusPoller);
					handler.post(statusPoller);
				} finally {
					printerSession.disconnect();
				}
			}
		}
	};
	
	private View.OnClickListener drawerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (hasPrinterAddress()) {
				builder.clearCommandBuffer();
				try {
					// open cash drawer
					builder.addPulse(Builder.DRAWER_1, Builder.PULSE_100);
					printer.sendData(builder, 6000, new int[] { 0 });
				} catch (EposException e) {
					PrinterErrorHelper.showPrintError(e.getErrorStatus(),
							e.getPrinterStatus(), e.getBatteryStatus(), ReceiptSendActivity.this);
				}
			}
		}
	};
	
	private void showPrinterStatus(final String msg) {
		handler.post(new Runnable() {
			public void run() {
				// The name shown follows the same precedence as connecting: ePOS name, then
				// Bluetooth name, then a generic status label.
				String printerName = hasPrinterAddress() ? Preferences.getReceiptEposPrinterName() : hasBluetoothPrinter() ? 
						Preferences.getReceiptEspcPrinterName() : getString(R.string.status);
				printerStatus.setText(String.format("[ %s : %s ]", printerName, msg));
			}});
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 888 or the SMS request code closes the screen with a sent notice.
		if (requestCode == 888 || requestCode == SystemUtil.smsRequestCode) {
			finish();
			Toast.makeText(this, getString(R.string.sent_saved), Toast.LENGTH_SHORT).show();
		} else if (requestCode == customerRequestCode && data != null) {
			final Customer cust = (Customer) data.getSerializableExtra("customerEntity");
			// Only a different customer is written to the payment, and every voucher sold in this
			// payment is given that customer as its owner.
			if (customer == null || !customer.getId().equals(cust.getId())) {
				payment.setCustomerId(cust.getId());
				payment.setCustomerName(cust.getName());
				PaymentMgr.updateRow(payment);

				// assign sold vouchers to the new customer
				if (payment.getVoucherSaleList() != null) {
					for (GiftVoucher v : payment.getVoucherSaleList()) {
						v.setOwnerCustomerId(cust.getId());
						v.setOwnerCustomerName(cust.getName());
						GiftVoucherDao.update(v);
					}
				}
			}
			customer = cust;
			refreshCustomerFields();
		}
	}

}
