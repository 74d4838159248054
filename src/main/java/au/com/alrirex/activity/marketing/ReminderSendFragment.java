/*
 * Builds the reminder screen, which lists one day's bookings for a stylist, emails reminders for
 * the checked bookings, and manages the automatic reminder settings and SMS credit purchases. The
 * date picker, the stylist spinner and the send-method toggle each call refreshBookings, which
 * reloads the bookings and replaces the adapter together, so checked positions always index the
 * current bookings list. The auto mode (0 off, 1 semi auto, 2 full auto) is kept in Preferences,
 * and mode changes schedule or cancel the AutoBookingReminderReceiver alarm. Full auto depends on
 * a Firebase sign-in. SMS credits are bought through the Play billing client; each purchase is
 * consumed, credited through SmsApi, and then the balance is reloaded by CreditLoadTask.
 */
package au.com.alrirex.activity.marketing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.MessageTemplateActivity;
import au.com.alrirex.activity.admin.MailSettingActivity;
import au.com.alrirex.activity.customer.CustomerInfoActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.AutoBookingReminderReceiver;
import au.com.alrirex.util.CommonUtil;
import au.com.alrirex.util.MailSender;
import au.com.alrirex.util.NetworkUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SmsApi;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.widget.DatePickerUtil;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.StylistSpinner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.AuthenticationFailedException;

import net.tapgroom.R;

/**
 * Serves as the date picker callback and as the billing client's purchase listener, so picked
 * dates and completed purchases both come back to this fragment.
 */
public class ReminderSendFragment extends BaseFragment implements DatePickerUtil.DateSetCallback, PurchasesUpdatedListener {
    private static final String TAG = "ReminderSendFragment";

    /**
     * Request codes for the Firebase sign-in activity; onActivityResult uses them to decide
     * whether a purchase continues after sign-in.
     */
    private static final int FIREBASE_CALL_PURCHASE = 112;
    private static final int FIREBASE_CALL_REFRESH = 113;

    /**
     * Maps each purchasable product id to the SMS credits it grants. Its keys form the billing
     * product query, and findCreditsForSku reads it to price and grant purchases.
     */
    private static Map<String, Integer> skuCredits = new HashMap<>();

    static {
        skuCredits.put("sms.300", 300);
    }

    ListView bookingList;
    EditText dateInput;
    StylistSpinner stylistSpinner;
    MaterialButtonToggleGroup reminderTypeSegment;
    Button sendButton;
    CheckBox selectAllCheckBox;
    TextView firebaseAccountText;
    Spinner targetSpinner;
    EditText autoSendTimeInput;
    TextView smsCreditText;
    MaterialButtonToggleGroup autoReminderTypeSegment;
    Button purchaseButton;
    Button viewSmsHistoryButton;
    Button refreshCreditButton;
    LinearLayout sendTimeLayout;

    List<Booking> bookings;
    ReminderSendActivity activity;
    ReminderSendListAdapter adapter;

    private BillingClient billingClient;

    /* product offered for purchase */
    SkuDetails selectedSku;

    /* currency code */
    private String currencyCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The target spinner offers day offsets 0 through this value, so it gets eight entries,
        // and the chosen position is the offset itself.
        final int TARGET_END_DEFAULT_OFFSET = 7;

        rootView = inflater.inflate(R.layout.reminder_send, container, false);
        activity = (ReminderSendActivity) getActivity();

        // select all check box
        selectAllCheckBox = rootView.findViewById(R.id.select_all);
        firebaseAccountText = rootView.findViewById(R.id.firebase_account);

        // date
        dateInput = rootView.findViewById(R.id.date);
        dateInput.setInputType(InputType.TYPE_NULL); // disable keyboard

        // The hosting activity may supply a date. When it is null the field defaults to tomorrow;
        // for example, opened on the 14th it shows the 15th.
        Date inputDate = activity.reminderDate;
        if (inputDate == null) { // default tomorrow
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            inputDate = calendar.getTime();
        }

        dateInput.setText(CommonUtil.formatDate(inputDate));
        // The picker reports a new date through onDateSelected, which reloads the bookings for the
        // new text.
        DatePickerUtil.setDatePicker(dateInput, this);

        // stylist spinner
        stylistSpinner = rootView.findViewById(R.id.stylist_spinner);
        stylistSpinner.showAllStylistOption();
        stylistSpinner.reloadSpecialEntries();
        stylistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshBookings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // not used
            }
        });

        // booking list
        bookingList = rootView.findViewById(R.id.bookingList);
        bookingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(activity, CustomerInfoActivity.class);
                Customer customer = new Customer();
                customer.setId(bookings.get(position).getCustomerId());
                // The row position indexes bookings because refreshBookings sets bookings and the
                // adapter together; the customer is looked up by id and the first match is passed
                // on.
                intent.putExtra("customerEntity", (Serializable) CustomerDao.searchCustomers(customer).get(0));
                startActivity(intent);
            }
        });

        // reminder type segment
        reminderTypeSegment = rootView.findViewById(R.id.reminder_type_segment);
        AppLog.logDebugFormatted(TAG, "methodSegment : %b %d %d", (reminderTypeSegment == null), Preferences.getLastReminderSendMethod(), reminderTypeSegment.getChildCount());
        // The last send method is stored as a child index, not a view id, so restoring it picks
        // the toggle button at that index.
        reminderTypeSegment.check(reminderTypeSegment.getChildAt(Preferences.getLastReminderSendMethod()).getId());
        reminderTypeSegment.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if(!isChecked) return;
                // Saves the index of the newly checked button and reloads, because the list
                // adapter is built for one send channel.
                Preferences.setLastReminderSendMethod(group.indexOfChild(group.findViewById(checkedId)));
                refreshBookings();
            }
        });

        // send button
        sendButton = rootView.findViewById(R.id.send);
        sendButton.setOnClickListener(sendClickListener);
        sendButton.setVisibility(reminderTypeSegment.getCheckedButtonId() == R.id.email ? View.VISIBLE : View.INVISIBLE);

        // select all
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // bookings stays null until the first refreshBookings in onResume, so a toggle
                // before then does nothing.
                if(bookings == null) return;
                if(isChecked) adapter.checkAll();
                else adapter.clearSelection();
            }
        });

        viewSmsHistoryButton = rootView.findViewById(R.id.view_sms_history);
        autoReminderTypeSegment = rootView.findViewById(R.id.auto_reminder_type_segment);
        purchaseButton = rootView.findViewById(R.id.purchase_sms_credit);
        refreshCreditButton = rootView.findViewById(R.id.refresh_credit);

        // sms
        LinearLayout smsLayout = rootView.findViewById(R.id.full_auto_layout);
        // The SMS section is shown only in full auto mode, and the send-time section is hidden
        // only in off mode.
        smsLayout.setVisibility(View.GONE);

        // time
        sendTimeLayout = rootView.findViewById(R.id.send_time_layout);
        sendTimeLayout.setVisibility(View.VISIBLE);

        // auto reminder mode - 0: off, 1: semi auto, 2: full auto
        int checkId = R.id.reminder_off;
        if(Preferences.getAutoReminderMode() == 0) {
            sendTimeLayout.setVisibility(View.GONE);
        } else if(Preferences.getAutoReminderMode() == 1) {
            checkId = R.id.reminder_semi_auto;
        } else if(Preferences.getAutoReminderMode() == 2){
            checkId = R.id.reminder_full_auto;
            smsLayout.setVisibility(View.VISIBLE);

            // check if account is signed in
            refreshAccountState();
        }
        autoReminderTypeSegment.check(checkId);
        autoReminderTypeSegment.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if(!isChecked) return;
                // Semi and full auto both need at least one reminder template body, SMS or other.
                // Without one an error is shown and the toggle is reset to off.
                if(((checkedId == R.id.reminder_full_auto || checkedId == R.id.reminder_semi_auto)
                        && (CommonUtil.isEmpty(Preferences.getTemplateReminderSmsBody1()) && CommonUtil.isEmpty(Preferences.getTemplateReminderOthersBody1())))) {
                    // user does not have any template prepared - ask to prepare one
                    showError(getString(R.string.msg_mandate_register_common, getString(R.string.template)));

                    // move to the template tab
                    if (!BaseApplication.isTablet) {
                        ViewPager pager = getActivity().findViewById(R.id.view_pager_main);
                        if (pager != null) pager.setCurrentItem(1, true);
                    }
                    // revert radio button selection to off
                    autoReminderTypeSegment.check(R.id.reminder_off);
                    return;
                }

                if(checkedId == R.id.reminder_full_auto) smsLayout.setVisibility(View.VISIBLE);
                else smsLayout.setVisibility(View.GONE);

                int mode;
                if(checkedId == R.id.reminder_semi_auto) mode = 1;
                else if(checkedId == R.id.reminder_full_auto) mode = 2;
                else mode = 0;
                Preferences.setAutoReminderMode(mode);

                // Shown by default here and hidden again only in the off branch below.
                sendTimeLayout.setVisibility(View.VISIBLE);
                if(checkedId == R.id.reminder_semi_auto) {
                    // register alarm
                    AutoBookingReminderReceiver.scheduleAlarm(getActivity().getApplicationContext());
                } else if (checkedId == R.id.reminder_full_auto) {
                    refreshAccountState();
                    // Full auto schedules the alarm only when an account is already stored;
                    // otherwise onActivityResult schedules it after a successful sign-in.
                    if (!CommonUtil.isEmpty(Preferences.getFirebaseAccount())) {
                        AutoBookingReminderReceiver.scheduleAlarm(getActivity().getApplicationContext());
                    }
                } else {
                    AutoBookingReminderReceiver.cancelAlarm(getActivity().getApplicationContext());
                    clearFirebaseAccount();
                    sendTimeLayout.setVisibility(View.GONE);
                }
            }
        });

        autoSendTimeInput = rootView.findViewById(R.id.reminder_auto_send_time);

        // The calendar holds the stored send hour and minute. It is handed to
        // TimePickerClickListener, which updates it in place when a new time is picked, so the
        // text field can be re-formatted.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Preferences.getAutoReminderSendTime());
        calendar.set(Calendar.MINUTE, Preferences.getAutoReminderSendMinutes());
        autoSendTimeInput.setText(CommonUtil.formatTime(calendar.getTime()));
        // Keyboard input and focus are turned off, so a click that opens the time picker is the
        // only way to change the value.
        autoSendTimeInput.setInputType(InputType.TYPE_NULL);
        autoSendTimeInput.setFocusable(false);
        autoSendTimeInput.setOnClickListener(new TimePickerClickListener(this, calendar));

        viewSmsHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored account a sign-in starts with the refresh request code, so no
                // purchase follows it.
                if(CommonUtil.isEmpty(Preferences.getFirebaseAccount())) {
                    // if user have never signed in, force sign in
                    startFirebaseSignIn(true);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SmsHistoryActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Stays disabled until the product query returns a product that has a credit entry.
        purchaseButton.setEnabled(false);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in here uses the purchase request code, so onActivityResult resumes the
                // purchase once sign-in succeeds.
                if(CommonUtil.isEmpty(Preferences.getFirebaseAccount())) {
                    // if user have never signed in, force sign in
                    startFirebaseSignIn(false);
                    return;
                }

                launchPurchaseFlow();
            }
        });

        smsCreditText = rootView.findViewById(R.id.sms_credit);
        new CreditLoadTask().execute();

        refreshCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtil.isEmpty(Preferences.getFirebaseAccount())) {
                    // if user have never signed in, force sign in
                    startFirebaseSignIn(true);
                } else {
                    // check unconsumed purchase
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    boolean hasPurchase = false;
                    if (purchasesResult != null && purchasesResult.getPurchasesList() != null) {
                        for (Purchase purchase : purchasesResult.getPurchasesList()) {
                            handlePurchase(purchase);
                            hasPurchase = true;
                        }
                    }

                    if (!hasPurchase)
                        new CreditLoadTask().execute();
                }
            }
        });

        // target spinner
        targetSpinner = rootView.findViewById(R.id.target_spinner);
        // Index 0 is the same day, index 1 the next day, and indexes 2 to 7 read as that many days
        // later, so a spinner position equals the stored booking offset.
        String[] targetSpinnerEntries = new String[TARGET_END_DEFAULT_OFFSET + 1];
        // target option
        targetSpinnerEntries[0] = getString(R.string.same_day);
        targetSpinnerEntries[1] = getString(R.string.next_day);
        for (int i = 2; i <= TARGET_END_DEFAULT_OFFSET; i++)
            targetSpinnerEntries[i] = getString(R.string.x_days_later, i);

        ArrayAdapter<String> targetSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_textview, targetSpinnerEntries);
        targetSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        targetSpinner.setAdapter(targetSpinnerAdapter);

        targetSpinner.setSelection(Preferences.getAutoReminderTargetBookingOffset());

        targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The offset is always saved, but the alarm is rescheduled only in semi or full
                // auto, where the new offset has to take effect.
                if (Preferences.getAutoReminderMode() == 2
                        || Preferences.getAutoReminderMode() == 1) {
                    Preferences.setAutoReminderTargetBookingOffset(position);
                    // update
                    AutoBookingReminderReceiver.scheduleAlarm(getActivity().getApplicationContext());
                } else {
                    Preferences.setAutoReminderTargetBookingOffset(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // billing client for sms credit purchase
        billingClient = BillingClient.newBuilder(getActivity()).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. Query sku details here.
                    List<String> skuList = new ArrayList<>();
                    // Queries details for every product id in skuCredits.
                    skuList.addAll(skuCredits.keySet());

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            int code = billingResult.getResponseCode();
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                // The response can arrive after the fragment is detached, and the
                                // views and getString used below need it attached.
                                if (getActivity() == null || !isAdded()) return;
                                AppLog.logDebugFormatted(TAG, "onSkuDetailsResponse : %d size:%d", code, skuDetailsList.size());
                                for (SkuDetails skuDetail : skuDetailsList) {
                                    // currencyCode is set before findCreditsForSku because that
                                    // lookup lowers the credits for JPY.
                                    currencyCode = skuDetail.getPriceCurrencyCode();
                                    Integer c = findCreditsForSku(skuDetail.getSku());
                                    if (c == null) continue;
                                    purchaseButton.setEnabled(true);
                                    // The last product in the list with a credit entry becomes the
                                    // one launchPurchaseFlow buys.
                                    selectedSku = skuDetail;
                                    String sku = skuDetail.getSku();
                                    String title = skuDetail.getTitle();
                                    String price = skuDetail.getPrice();
                                    double priceValue = skuDetail.getPriceAmountMicros();
                                    NumberFormat formatter = NumberFormat.getInstance();
                                    formatter.setMaximumFractionDigits(2);
                                    formatter.setMinimumFractionDigits(0);
                                    // Price per SMS equals price micros divided by one million,
                                    // then by credits. For example, 4,990,000 micros for 300
                                    // credits gives 4.99 / 300 = 0.01663, shown as 0.02 with at
                                    // most two fraction digits.
                                    String pricePerSms = formatter.format(priceValue / 1000000L / c);
                                    purchaseButton.setText(String.format("%s  %s / %s SMS  (%s %s/SMS)", getString(R.string.purchase), price, c.toString(), skuDetail.getPriceCurrencyCode(), pricePerSms));
                                    AppLog.logDebugFormatted(TAG, "sku:%s price:%s", sku, price);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // country code
        Spinner countryCodeSpinner = rootView.findViewById(R.id.country_code_spinner);
        ArrayAdapter<String> countryCodeSpinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, SystemUtil.getCountryCodeEntries());
        countryCodeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryCodeSpinner.setAdapter(countryCodeSpinnerAdapter);
        // The stored SMS country code selects the entry; a "JP" code also lowers the credits in
        // findCreditsForSku.
        countryCodeSpinner.setSelection(SystemUtil.indexOfCountryCode(Preferences.getSmsCountryCode()));

        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Preferences.setSmsCountryCode(SystemUtil.getCountryCodeAt(position));
                AppLog.logDebugFormatted(TAG, "code : %s index:%d", Preferences.getSmsCountryCode(), position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // help
        rootView.findViewById(R.id.reminder_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp(360018690054L);
            }
        });

        return rootView;
    }

    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The send needs at least one checked booking and a reminder template, checked in that
            // order before the confirmation dialog.
            if(adapter.getCheckedPositions().size() == 0) {
                showErrorRes(R.string.not_selected);
                return;
            }
            if (CommonUtil.isEmpty(Preferences.getTemplateReminderSmsBody1()) && CommonUtil.isEmpty(Preferences.getTemplateReminderOthersBody1())) {
                // user does not have any template prepared - ask to prepare one
                showError(getString(R.string.msg_mandate_register_common, getString(R.string.template)));
                return;
            }
            confirmSendReminders();
        }
    };

    @Override
    public void onResume() {
        // Reloading here means bookings and the adapter exist before the user can interact, and
        // also picks up booking changes made on other screens.
        refreshBookings();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any progress dialog a background task left open when the fragment leaves the
        // foreground.
        dismissProgress();
    }

    private void refreshBookings() {
        // send button and select all only for email
        sendButton.setVisibility(reminderTypeSegment.getCheckedButtonId() == R.id.email ? View.VISIBLE : View.INVISIBLE);
        selectAllCheckBox.setVisibility(sendButton.getVisibility());

        // The date is parsed back from the text field, so the field's text decides which day is
        // loaded.
        bookings = BookingDao.getBookingsForStylistOn(CommonUtil.parseLocalDate(dateInput.getText().toString()), stylistSpinner.getSelectedItem());
        AppLog.logDebug(TAG, "bookingList.size() : " + bookings.size());
        // A fresh adapter drops all previous checks, which keeps checked positions valid for the
        // new bookings list.
        adapter = new ReminderSendListAdapter(activity, bookings, getReminderChannel());
        bookingList.setAdapter(adapter);

        // With no bookings the send button is disabled.
        if(bookings.size() > 0) sendButton.setEnabled(true);
        else sendButton.setEnabled(false); // disable button if there is no booking

        // Unchecking select-all fires its listener, which clears the selection on the new adapter.
        selectAllCheckBox.setChecked(false);
    }

    /**
     * Maps the checked toggle to a channel: email, SMS, and anything else counts as messaging.
     */
    private ReminderSendListAdapter.SendChannel getReminderChannel() {
        switch (reminderTypeSegment.getCheckedButtonId()) {
            case R.id.email:
                return ReminderSendListAdapter.SendChannel.EMAIL;
            case R.id.sms:
                return ReminderSendListAdapter.SendChannel.SMS;
            default:
                return ReminderSendListAdapter.SendChannel.MESSAGING;
        }
    }

    // show confirm dialog first and then send reminder
    private void confirmSendReminders() {
        if(!NetworkUtil.checkNetworkAvailable(activity, true)) return;
        // Email reminders need a stored sender account. Without one the error dialog leads to
        // MailSettingActivity and nothing is sent.
        if(CommonUtil.isEmpty(Preferences.getStoredGa2())) {
            showErrorResWithListener(R.string.msg_set_gmail_account, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(activity, MailSettingActivity.class);
                    startActivity(intent);
                }
            });
            return;
        }

        // The selection is used here only for the count in the message; sendReminders reads the
        // checked positions again when it runs.
        final List<Integer> selection = adapter.getCheckedPositions();

        HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(activity);
        builder.setTitle(activity.getString(R.string.send))
               .setMessage(activity.getString(R.string.msg_send_reminder, Integer.toString(selection.size())))
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                      new ReminderSender().execute();
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // do nothing
                   }
               })
               .show();
    }

    /**
     * Sends the email reminders off the main thread. The result is 0 when mail authentication
     * fails and 1 otherwise; other per-message failures are logged and skipped.
     */
    private class ReminderSender extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return sendReminders();
        }

        @Override
        protected void onPostExecute(Integer result) {
            dismissProgress();
            // An authentication failure sends the user to mail settings. Success refreshes the
            // list so the stored reminder times are reloaded.
            if(result == 0) {
                showErrorResWithListener(R.string.msg_email_authentication_fail, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, MailSettingActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                Toast.makeText(activity, R.string.msg_msg_sent, Toast.LENGTH_SHORT).show();
                // refresh
                refreshBookings();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            showProgressWithMessage(getString(R.string.msg_sending));
            super.onPreExecute();
        }

        private int sendReminders() {
            String from = Preferences.getStoredGa2();

            // Positions index bookings, which stays aligned with the adapter unless
            // refreshBookings runs while the task is in progress.
            List<Integer> positions = adapter.getCheckedPositions();
            int completed = 0;
            for(int pos : positions) {
                // The counter goes up for every checked booking, including those skipped below for
                // having no email address.
                completed++;
                publishProgress(completed);

                Booking bk = bookings.get(pos);
                String to = bk.getCustomer().getEmail();
                // Bookings whose customer has no email address are skipped without an error.
                if(CommonUtil.isEmpty(to)) continue;

                try {
                    MailSender mailSender = new MailSender(getActivity());
                    // The mail subject comes from the reminder title template and the body from
                    // the other-reminder template built for this booking.
                    String bookingTime = Preferences.getTemplateReminderTitle();
                    MessageTemplateActivity templateActivity = (MessageTemplateActivity) getActivity();
                    String message = MessageTemplateActivity.buildMessage(bk, MessageTemplateActivity.MessageTemplateType.OthersReminder, getActivity());
                    // When the copy-myself setting is on, the sender address also gets a blind
                    // copy.
                    String bcc = Preferences.isReminderCcMyself() ? from : null;
                    mailSender.send(bookingTime, message, from, to, bcc);

                    // update booking, not to send duplicate reminder
                    bk.setReminderSentDateTime(new Date());
                    bk.setServiceMenuList(null); // not to update service menu list
                    BookingDao.updateBooking(bk);
                } catch (AuthenticationFailedException afe) {
                    afe.printStackTrace();
                    // An authentication failure stops the whole batch; bookings processed before
                    // it have already been sent and updated.
                    return 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 1;
        }
    }

    /* Override for DatePickerUtil.DateSetCallback */
    @Override
    public void onDateSelected() {
        AppLog.logDebug(TAG, "date set");
        refreshBookings();
    }


    /* launch Firebase sign-in */
    private void startFirebaseSignIn(boolean signin) {

        // Google is the only sign-in provider offered.
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.GoogleBuilder().build());

        String appName = AppFlavor.isTapPos() ? "alrirex" : getString(R.string.app_name).toLowerCase();
        // Create and launch sign-in intent
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setLogo(R.drawable.logo_icon)
                        .setPrivacyPolicyUrl("https://www." + appName + ".net/privacy.php")
                        .build(),
                signin ? FIREBASE_CALL_REFRESH : FIREBASE_CALL_PURCHASE);
    }

    /**
     * Removes the stored account, signs out of Firebase, shows a zero balance and cancels the
     * alarm, so full auto does not run without an account.
     */
    private void clearFirebaseAccount() {
        // remove account information
        Preferences.setFirebaseAccount(null);
        FirebaseAuth.getInstance().signOut();
        smsCreditText.setText(Integer.toString(0));
        AutoBookingReminderReceiver.cancelAlarm(getActivity().getApplicationContext());
    }

    /* find credits for the sku from skuCredits */
    private Integer findCreditsForSku(String purchasedSku) {
        if (purchasedSku == null) return null;

        AppLog.logDebugFormatted(TAG, "purchased sku : %s", purchasedSku);

        for (Map.Entry<String, Integer> entry : skuCredits.entrySet()) {
            AppLog.logDebugFormatted(TAG, "check against sku : %s", entry.getKey());

            if (entry.getKey().equals(purchasedSku)) {
                AppLog.logDebugFormatted(TAG, "find credit : %d", entry.getValue());
                Integer credits = entry.getValue();
                // fewer credits for JPY or Japan
                if ("JPY".equals(currencyCode) || "JP".equals(Preferences.getSmsCountryCode()))
                    credits = credits - 100;
                return credits;
            }
        }
        return null;
    }

    // grant purchased credits and reload the balance
    private class CreditGrantTask extends AsyncTask<Integer, Void, Void> {
        String purchaseToken;
        String sku;
        String orderId;

        CreditGrantTask(String purchaseToken, String sku, String orderId) {
            this.purchaseToken = purchaseToken;
            this.sku = sku;
            this.orderId = orderId;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The credit count is passed as the first execute argument.
            int credits = params[0];
            SmsApi.transferCredit(credits, purchaseToken, sku, orderId);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The progress is dismissed first because CreditLoadTask shows its own progress while
            // it reloads.
            dismissProgress();
            // refresh
            new CreditLoadTask().execute();
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }


    /**
     * Fetches the SMS balance in the background and shows it in the credit field; CreditGrantTask,
     * consumeAndGrant, refreshAccountState and the refresh button all start it.
     */
    private class CreditLoadTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return SmsApi.getSmsBalance();
        }

        @Override
        protected void onPostExecute(Integer result) {
            smsCreditText.setText(Integer.toString(result));
            dismissProgress();
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();

        AppLog.logDebugFormatted(TAG, "purchase updated : %d", code);

        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (code != BillingClient.BillingResponseCode.USER_CANCELED) {
            AppLog.logDebugFormatted(TAG, "purchase update : other error : %d", code);
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED purchases are credited; any other state shows the pending message and
        // grants nothing.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            AppLog.logDebugFormatted(TAG, "purchased : %s", purchase.getOriginalJson());
            AppLog.logDebugFormatted(TAG, "purchaseState : %d", purchase.getPurchaseState());

            // map sku with free credit to be transferred
            Integer credits = findCreditsForSku(purchase.getSku());
            // Credits are granted only for a known product bought under this app's package name.
            if (credits != null && BaseApplication.packageName.equals(purchase.getPackageName())) {
                consumeAndGrant(purchase.getPurchaseToken(), purchase.getSku(), purchase.getOrderId(), credits);
            } else {
                // some error
                AppLog.logDebugFormatted(TAG, "sku not found : %s or wrong package", purchase.getSku(), purchase.getPackageName());
            }
        } else {
            // Purchase not approved yet
            showError("Payment is currently in PENDING state");
        }
    }

    /**
     * Consumes the purchase first so the same product can be bought again, and grants credits only
     * after the consume succeeds. A failed consume just reloads the balance.
     */
    private void consumeAndGrant(final String purchaseToken, final String sku, final String orderId, final Integer credits) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                int responseCode = billingResult.getResponseCode();
                AppLog.logDebugFormatted(TAG, "onConsumeResponse : %d", responseCode);
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // issue credit
                    new CreditGrantTask(purchaseToken, sku, orderId).execute(credits);
                } else {
                    // update credit regardless
                    new CreditLoadTask().execute();
                }
            }
        });
    }

    /**
     * Buys selectedSku, which the product query sets; the button that calls this stays disabled
     * until then.
     */
    private void launchPurchaseFlow() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(Preferences.getFirebaseAccount().getBytes());
            String hash = new String(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        BillingFlowParams billingFlowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(selectedSku)
                .build();

        BillingResult result = billingClient.launchBillingFlow(getActivity(), billingFlowParams);
        int code = result.getResponseCode();
        AppLog.logDebugFormatted(TAG, "launchPurchase : %d", code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles results only from the two sign-in request codes.
        if (requestCode == FIREBASE_CALL_PURCHASE || requestCode == FIREBASE_CALL_REFRESH) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // Successfully signed in
            if (resultCode == Activity.RESULT_OK) {
                FirebaseAuth fa = FirebaseAuth.getInstance();
                FirebaseUser user = fa.getCurrentUser();

                AppLog.logDebugFormatted(TAG, "%s %s", user.getEmail(), user.getUid());
                // The signed-in email becomes the stored account. The alarm is then scheduled, and
                // a purchase started before sign-in continues.
                Preferences.setFirebaseAccount(user.getEmail());
                AutoBookingReminderReceiver.scheduleAlarm(getActivity().getApplicationContext());
                refreshAccountState();
                if (requestCode == FIREBASE_CALL_PURCHASE) {
                    launchPurchaseFlow();
                }
            } else {
                // Sign in failed or was cancelled
                clearFirebaseAccount();
                refreshAccountState();

                if (response != null && response.getError() != null) {
                    String errorMessage = response.getError().getMessage();
                    showError(errorMessage);
                }
            }
        }
    }

    /**
     * The account label and the SMS history button depend on whether an account is stored. With an
     * account the balance is also reloaded.
     */
    private void refreshAccountState() {
        // set text field label
        boolean hasAccount = !CommonUtil.isEmpty(Preferences.getFirebaseAccount());
        if (hasAccount) {
            firebaseAccountText.setText(String.format("%s", Preferences.getFirebaseAccount()));
            new CreditLoadTask().execute();
        } else {
            firebaseAccountText.setText(null);
        }
        viewSmsHistoryButton.setEnabled(hasAccount);
    }
}
