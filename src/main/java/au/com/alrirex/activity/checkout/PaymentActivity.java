/*
 * Settles a sale that arrives as an Invoice model in the "payment" intent extra. The sale is paid
 * with up to two payment types plus gift voucher redemptions, or saved as an invoice with issue
 * and due dates. initLayout inflates both pager pages, adds tax to the total and wires the amount
 * fields, spinners and buttons. OK on the first page runs validateAmounts and
 * applyPaymentSelection, OK on the second page sets the invoice fields, and both paths end in
 * completePayment. Card charges go to PayPal Here, Square or SumUp and return through
 * onActivityResult or onNewIntent into PaymentResultDialogFragment, whose OK either starts a
 * second charge or calls applyPaymentSelection. The shared state is the payment model,
 * voucherRedeemList, loyaltyPoints and squareRetryPending.
 */
package au.com.alrirex.activity.checkout;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.checkout.invoice.Invoice;
import au.com.alrirex.activity.checkout.invoice.InvoiceItem;
import au.com.alrirex.activity.customer.CustomerLoyaltyPointFragment;
import au.com.alrirex.activity.customer.RewardMessageFragment;
import au.com.alrirex.activity.schedule.GoogleCalendarSync;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.GiftVoucherDao;
import au.com.alrirex.dao.GiftVoucherRedeemDao;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.LoyaltyRedeemMgr;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.model.GiftVoucherRedeem;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.LoyaltyReward;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.IconDrawable;
import au.com.alrirex.util.MailSendTask;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.PriceCalculator;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.widget.DatePickerUtil;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.LabelValueAdapter;
import au.com.alrirex.util.widget.PaymentTypeSpinner;
import au.com.alrirex.util.widget.WidgetUtil;

import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpPayment;
import com.fenvevo.merchant.reader.models.TransactionInfo;
import com.squareup.sdk.pos.ChargeRequest;
import com.squareup.sdk.pos.CurrencyCode;
import com.squareup.sdk.pos.PosClient;
import com.squareup.sdk.pos.PosSdk;

import net.tapgroom.R;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Implements the mail-sent and reward-message listeners so that sending or cancelling a reward
 * message from the loyalty dialog closes the screen.
 */
public class PaymentActivity extends BaseActivity implements MailSendTask.MailSendListener, RewardMessageFragment.RewardMessageListener {

    /**
     * Picker for the first payment type on the confirmation page. A selected item whose process
     * type code is "1" makes the card reader button show.
     */
    private PaymentTypeSpinner paymentTypeSpinner;
    /**
     * Picker for the second payment type. Its selection counts toward the card reader button only
     * while the second payment row is visible.
     */
    private PaymentTypeSpinner paymentType2Spinner;
    /**
     * These labels and icons are loaded once in initLayout. payment2ToggleListener swaps them to
     * show whether the second payment row can be added or removed.
     */
    String removeLabel;
    String addLabel;
    Drawable removeIcon;
    Drawable addIcon;
    /**
     * The two pager pages are inflated once and handed out by PaymentPagerAdapter: index 0 is this
     * confirmation view and index 1 the invoice view. The same instances are removed and added
     * again on swipes, so typed values stay in them.
     */
    View confirmationView;
    View invoiceView;
    ViewPager viewPager;
    EditText receiveEdit;
    EditText receive2Edit;
    TextView changeText;
    Button cardReaderButton;
    Button cancelButton;
    Button okButton;
    EditText issueDateEdit;
    EditText dueDateEdit;
    TextView invoiceIdText;
    Button redeemVoucherButton;
    Button clearVoucherButton;
    TextView redeemValueText;
    LinearLayout priorityText;
    ImageView payment2Button;
    TextSwitcher payment2ButtonText;
    LinearLayout payment2Layout;
    /**
     * Created in startSquarePayment and re-created in onActivityResult when it is null, so a
     * returned charge result can always be parsed.
     */
    PosClient squareClient;
    /**
     * The sale being settled. It is read from the intent in initLayout, filled by
     * applyPaymentSelection or the invoice path, stored by completePayment, and returned to the
     * caller as the "payment" result extra.
     */
    private au.com.alrirex.model.Invoice payment;
    /**
     * Set by payButtonListener. PaymentResultDialogFragment clears it before starting the second
     * charge, so the next successful result goes to applyPaymentSelection instead.
     */
    boolean squareRetryPending; // true when a second card payment is still to be processed.
    /**
     * Redeems chosen for this sale. It is public because VoucherRedeemDialog appends to it, and
     * getVouchersTotal sums it for every amount calculation on the screen. In edit mode initLayout
     * replaces it with the redeems already stored for the payment.
     */
    public List<GiftVoucherRedeem> voucherRedeemList = new ArrayList<GiftVoucherRedeem>();

    /**
     * Hiding the row also removes the second payment from the model, zeroes its amount, resets its
     * spinner to the first entry and recomputes change from the first amount alone. For example,
     * total 100, vouchers 10 and received 95 give change 5. Showing the row only changes the
     * label, icon and priority note.
     */
    View.OnClickListener payment2ToggleListener = new View.OnClickListener() {       // shows or hides the second payment type.
        @Override
        public void onClick(View v) {
            if (payment2Layout.getVisibility() == View.VISIBLE) {
                payment2Layout.setVisibility(View.GONE);
                priorityText.setVisibility(View.GONE);
                payment2ButtonText.setText(addLabel);
                payment2Button.setImageDrawable(addIcon);
                payment.setSalesForPayment2(null);
                payment.setPaymentMethod2(null);
                receive2Edit.setText(FormatUtil.formatNumber(0d));
                paymentType2Spinner.setSelection(0);
                changeText.setText(FormatUtil.formatNumber(FormatUtil.parseEditDouble(receiveEdit) - (payment.getTotalAmount() - getVouchersTotal())));
                updateCardButtonVisibility();
            } else {
                payment2Layout.setVisibility(View.VISIBLE);
                payment2ButtonText.setText(removeLabel);
                payment2Button.setImageDrawable(removeIcon);
                priorityText.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Attached to both amount fields. Change is both received amounts minus the total left after
     * vouchers: 80 and 30 against total 100 with 10 in vouchers gives 110 - 90 = 20. Emptying the
     * edited field shows 0 even if the other field holds an amount. Text that doesn't parse leaves
     * the last change on screen.
     */
    private TextWatcher amountTextWatcher = new TextWatcher() {     // to refresh change value.
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s == null || s.length() == 0) {
                changeText.setText(FormatUtil.formatNumber(0d));
            } else if (FormatUtil.parseDouble(s.toString()) != null) {
                changeText.setText(FormatUtil.formatNumber(FormatUtil.parseEditDouble(receiveEdit) + FormatUtil.parseEditDouble(receive2Edit) - (payment.getTotalAmount() - getVouchersTotal())));
            }
        }
    };

    /**
     * Computed in completePayment only for a new, non-invoice payment. showLoyaltyRewards reads it
     * and skips the loyalty dialog, finishing at once, when it is still 0.
     */
    int loyaltyPoints = 0;     // value of loyalty point to be added to customer.

    /**
     * Request codes passed with startActivityForResult and SumUpAPI.checkout. onActivityResult
     * matches them to tell the two processors' results apart.
     */
    int squareRequestCode = 102;
    int sumUpRequestCode = 103;

    @Override
    protected void applyDialogTheme() {
        super.applyDialogTheme();
        // On tablets the tablet dialog theme is layered on top of the base dialog theme applied by
        // the superclass.
        if(BaseApplication.isTablet){
            applyDialogThemeForTablet();
        }
    }

    @Override
    protected void initLayout() {

        // The extra must be a serializable Invoice model. Every later step reads and writes this
        // one object.
        payment = (au.com.alrirex.model.Invoice) getIntent().getSerializableExtra("payment");

        setContentView(R.layout.payment_invoice);

        // Tablets size the window to 70% of screen width and 97% of screen height. A 1600 x 2560
        // screen gives 1120 x 2483, because the casts drop the fractions.
        if(BaseApplication.isTablet){
            int h = (int) (BaseApplication.screenHeight * 0.97);
            int w = (int) (BaseApplication.screenWidth * 0.7);
            getWindow().setLayout(w, h);
        }

        // views for confirmation
        confirmationView = ((LayoutInflater)  getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.payment_confirmation_dialog,null,false);
        // Both pages are inflated without a parent, so the pager adapter can attach them later.
        invoiceView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.invoice_issue,null,false);

        // used for altering font
        overrideFonts(confirmationView);
        overrideFonts(invoiceView);

        PaymentPagerAdapter adapter = new PaymentPagerAdapter();
        viewPager = (ViewPager) findViewById(R.id.view_pager_main);
        PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);

        // With a page count of 1 only the payment page can be created, so a sale that already has
        // a payment type can't be switched to an invoice here.
        if(hasPaymentType()){       // already paid: hide the invoice tab and the tab strip
            tabStrip.setVisibility(View.GONE);
            adapter.setPageCount(1);
            setTitle(R.string.payment);
        } else{
            setTitle(String.format("%s / %s", getString(R.string.payment), getString(R.string.invoice)));
            tabStrip.setTabIndicatorColor(getResources().getColor(R.color.orange_a400));
            tabStrip.setDrawFullUnderline(true);
        }

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Moving to the invoice page hides the card reader button, since card charges
                // start only from the payment page. updateCardButtonVisibility is what shows the
                // button again.
                if(position !=0 && cardReaderButton != null) cardReaderButton.setVisibility(View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // =============== change to after tax =============================
        payment.addTaxToSales();
        // Tax is added before the total is read, so every amount displayed, defaulted and
        // validated below is after tax.
        AppLog.logDebugFormatted(logTag, "after add tax : %.16f", payment.getTotalAmount());
        Double total = payment.getTotalAmount();
        ((TextView) confirmationView.findViewById(R.id.total)).setText(FormatUtil.formatNumber(total));

        paymentTypeSpinner = (PaymentTypeSpinner) confirmationView.findViewById(R.id.payment_type_spinner);
        paymentType2Spinner = (PaymentTypeSpinner) confirmationView.findViewById(R.id.payment_type_2_spinner);
        cardReaderButton = (Button) findViewById(R.id.button_card_reader);

        redeemValueText = (TextView) confirmationView.findViewById(R.id.redeem_value);
        redeemValueText.setText(FormatUtil.formatNumber(0D));
        redeemVoucherButton = (Button) confirmationView.findViewById(R.id.redeem_voucher);
        redeemVoucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is capped at the amount still owed after the vouchers already chosen.
                // It gets voucherRedeemList so the new redeems can be checked against the existing
                // ones.
                new VoucherRedeemDialog(PaymentActivity.this, payment.getCustomerId(), getRemainingAmount(), voucherRedeemList).show();
            }
        });

        clearVoucherButton = (Button) confirmationView.findViewById(R.id.clear_voucher);
        clearVoucherButton.setEnabled(false);
        clearVoucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing drops every chosen redeem and re-enables both voucher redemption and
                // the first payment type. refreshVoucherUi then refills the first amount with the
                // remaining total minus the second amount.
                voucherRedeemList.clear();
                redeemVoucherButton.setEnabled(true);
                refreshVoucherUi();
                paymentTypeSpinner.setEnabled(true);
            }
        });

        // set value
        receiveEdit = (EditText) confirmationView.findViewById(R.id.receive);
        // Received defaults to the full after-tax total, so an exact single-type payment needs no
        // typing.
        receiveEdit.setText(FormatUtil.formatNumber(total));
        WidgetUtil.applyNumericInput(receiveEdit);

        changeText = (TextView) confirmationView.findViewById(R.id.change);
        changeText.setText(FormatUtil.formatNumber(0d));
        // Touching the field clears it so a new amount is typed from scratch. Returning false lets
        // the field still take focus and place the cursor. The clearing also fires
        // amountTextWatcher, which shows 0 change.
        receiveEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    receiveEdit.setText(null);
                }
                return false;
            }
        });

        // ==================  Payment 2  ===========================

        priorityText = (LinearLayout) confirmationView.findViewById(R.id.priority_text);
        payment2Layout = (LinearLayout) confirmationView.findViewById(R.id.payment_2_layout);
        payment2ButtonText = (TextSwitcher) confirmationView.findViewById(R.id.payment_2_button_text);

        // The fades animate the TextSwitcher when the toggle label changes between add and remove.
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        payment2ButtonText.setInAnimation(in);
        payment2ButtonText.setOutAnimation(out);

        addLabel = this.getString(R.string.add);
        removeLabel = this.getString(R.string.remove);
        // Icons take the amount field's default text color so they match the surrounding text.
        addIcon = new IconDrawable("fa-plus-square-o", 18, receiveEdit.getTextColors().getDefaultColor(), this);
        removeIcon = new IconDrawable("fa-minus-square-o", 18, receiveEdit.getTextColors().getDefaultColor(), this);

        payment2Button = (ImageView) confirmationView.findViewById(R.id.payment_2_button);
        payment2Button.setImageDrawable(addIcon);
        payment2Button.setOnClickListener(payment2ToggleListener);
        // Both the icon and its label run the same toggle listener.
        payment2ButtonText.setOnClickListener(payment2ToggleListener);

        // The factory must be in place before setText, because a TextSwitcher shows text through
        // the child views the factory creates.
        payment2ButtonText.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                // Create a new TextView
                TextView t = new TextView(PaymentActivity.this);
                t.setGravity(Gravity.LEFT);
                return t;
            }
        });
        payment2ButtonText.setText(addLabel);

        // set value
        receive2Edit = (EditText) confirmationView.findViewById(R.id.receive_2);
        // Starts as the total minus the first amount, which is 0 while the first field still holds
        // the full total.
        receive2Edit.setText(FormatUtil.formatNumber(total - FormatUtil.parseEditDouble(receiveEdit)));
        WidgetUtil.applyNumericInput(receive2Edit);
        receive2Edit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    receive2Edit.setText(null);
                }
                return false;
            }
        });

        // Watchers are added only after both fields exist, because each recalculation reads both
        // of them.
        receiveEdit.addTextChangedListener(amountTextWatcher);
        receive2Edit.addTextChangedListener(amountTextWatcher);

        // button
        okButton = (Button) findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 settles the payment and stops at the first failed check in
                // validateAmounts.
                if(viewPager.getCurrentItem() == 0){  // confirmation
                    if(!validateAmounts()) return;
                    applyPaymentSelection();
                } else{ // invoice issue
                    // The invoice path skips applyPaymentSelection, so no received amounts or
                    // payment types are taken from the payment page. Both dates are parsed from
                    // their fields and the payment date is cleared before saving.
                    payment.setInvoiceFlg(true);
                    payment.setInvoiceDueDate(FormatUtil.parseLocalDate(dueDateEdit.getText().toString()));
                    payment.setInvoiceIssueDate(FormatUtil.parseLocalDate(issueDateEdit.getText().toString()));
                    payment.setPaymentDateTime(null); // payment date not available on invoice.
                    completePayment();
                }
            }
        });

        cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before completePayment this closes the screen with no result set. Afterwards the
                // button reads OK and returns the result set there.
                finish();
            }
        });

        // retrieve previous data if edit mode
        if (payment.getId() != null) {
            // A non-null id means a stored payment is being edited. The previous types and second
            // amount are restored, and performClick runs the toggle listener to show the second
            // row. The stored redeems then replace voucherRedeemList.
            paymentTypeSpinner.selectByCode(payment.getPaymentTypeCode());
            if (payment.getPaymentMethod2() != null) {
                paymentType2Spinner.selectByCode(payment.getPaymentTypeCode2());
                receive2Edit.setText(FormatUtil.formatNumber(payment.getSalesForPayment2()));
                payment2Button.performClick();
            }
            voucherRedeemList = (GiftVoucherRedeemDao.findByPaymentId(payment.getId()));
            refreshVoucherUi();
            // A loaded payment that already has vouchers can't take more until Clear empties the
            // list.
            if(getVouchersTotal() > 0){
                redeemVoucherButton.setEnabled(false);
            }
        }

        // Visibility is set once from the restored selection here. After that, the spinner
        // listeners below refresh it on each selection.
        cardReaderButton.setOnClickListener(payButtonListener);

        updateCardButtonVisibility();
        paymentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateCardButtonVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        paymentType2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateCardButtonVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // views for invoiceView
        invoiceIdText = (TextView) invoiceView.findViewById(R.id.invoice_id);
        issueDateEdit = (EditText) invoiceView.findViewById(R.id.issue_date);
        dueDateEdit = (EditText) invoiceView.findViewById(R.id.due_date);

        // set value
        invoiceIdText.setText(payment.getInvoiceNo());
        DatePickerUtil.setDatePicker(issueDateEdit);
        DatePickerUtil.setDatePicker(dueDateEdit);

        // The issue date falls back to the payment date when none is stored. The due date falls
        // back to one calendar month after the current time.
        Date issue = (payment.getInvoiceIssueDate() == null) ? payment.getPaymentDateTime() : payment.getInvoiceIssueDate();
        issueDateEdit.setText(FormatUtil.formatDate(issue));
        Date due = payment.getInvoiceDueDate();
        if(due == null){
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, 1);
            due = cal.getTime();
        }
        dueDateEdit.setText(FormatUtil.formatDate(due));
    }

    // ================== action after confirmation ====================

    private void updateCardButtonVisibility() {
        // Shows the card reader button when the first type's process code is "1", or when the
        // second row is visible and its type's code is "1". Otherwise the button is hidden.
        if("1".equals(paymentTypeSpinner.getSelectedItem().getProcessTypeCode()) || (payment2Layout.getVisibility() == View.VISIBLE &&  "1".equals(paymentType2Spinner.getSelectedItem().getProcessTypeCode()))){
            cardReaderButton.setVisibility(View.VISIBLE);
        } else{
            cardReaderButton.setVisibility(View.GONE);
        }
    }

    /**
     * Validates first, then charges. When both types have process code "1" and a second amount is
     * owed, it charges the first amount and sets squareRetryPending so the result dialog starts
     * the second charge. Otherwise it charges once: as type 1 when the first type's code is "1",
     * and as type 2 when it isn't.
     */
    View.OnClickListener payButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!validateAmounts()) return;
            squareRetryPending = false;
            if("1".equals(paymentTypeSpinner.getSelectedItem().getProcessTypeCode()) && "1".equals(paymentType2Spinner.getSelectedItem().getProcessTypeCode()) && getSecondPaymentAmount()> 0){ // if 2 swipe payments
                squareRetryPending = true;
                startPaymentProcess(1);
            } else{
                if("1".equals(paymentTypeSpinner.getSelectedItem().getProcessTypeCode())) startPaymentProcess(1);
                else startPaymentProcess(2);
            }
        }
    };

    /**
     * The first check compares received amounts plus vouchers with the total, both rounded by
     * roundCents, as BigDecimal, so tiny double differences don't fail a correct payment. The
     * second check rejects any second amount when the first amount and vouchers already cover the
     * total. With total 100, 60 + 30 + 10 in vouchers passes, while 95 with 10 in vouchers and 5
     * as a second amount fails. That error's OK runs the second-row toggle listener.
     */
    private boolean validateAmounts(){
        AppLog.logDebugFormatted(logTag, "after add tax 2 : %.16f", payment.getTotalAmount());
        if (BigDecimal.valueOf(PriceCalculator.roundCents(FormatUtil.parseEditDouble(receiveEdit) + FormatUtil.parseEditDouble(receive2Edit) + getVouchersTotal())).compareTo(BigDecimal.valueOf(PriceCalculator.roundCents(payment.getTotalAmount()))) == -1) {
            showError(String.format(getString(R.string.msg_receive_less_than_charge), FormatUtil.formatNumber(FormatUtil.parseEditDouble(receiveEdit) + FormatUtil.parseEditDouble(receive2Edit) + getVouchersTotal()), (FormatUtil.formatNumber(payment.getTotalAmount()))));
            return false;
        }
        // validation for payment 1 and 2. (payment 1 should not cover all)
        if (FormatUtil.parseEditDouble(receiveEdit) + getVouchersTotal() >= payment.getTotalAmount()  &&  FormatUtil.parseEditDouble(receive2Edit) > 0d) {
            showErrorWithListener(getString(R.string.msg_payment_type1_covers_all_payment), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    payment2Button.performClick();
                }
            });
            return false;
        }
        return true;
    }


    /**
     * Picks the amount for one card charge. With no second amount it is the whole remaining total
     * after vouchers, whatever the first field says. Otherwise type 1 charges the first field and
     * type 2 charges getSecondPaymentAmount. For example, total 100, vouchers 10, first 60 and
     * second 50 give 60 for charge 1 and a capped 30 for charge 2. The integration type preference
     * selects the processor, and any other value starts nothing.
     */
    private void startPaymentProcess(int paymentType) {

        // get amount
        double chargeAmount = 0;
        if(FormatUtil.parseEditDouble(receive2Edit) == 0){
            chargeAmount = getRemainingAmount();
        } else if(paymentType == 1){
            chargeAmount = FormatUtil.parseEditDouble(receiveEdit);
        } else{
            chargeAmount = getSecondPaymentAmount();
        }

        if (Preferences.getCardReaderIntegrationType() == 1) {  // PayPal here
            startPayPalHere(chargeAmount);
        } else if (Preferences.getCardReaderIntegrationType() == 2) { // Square
            startSquarePayment(chargeAmount);
        } else if (Preferences.getCardReaderIntegrationType() == 3) { // Sum up
            startSumUpPayment(chargeAmount);
        }
    }

    private void startPayPalHere(double chargeAmount){
        // The brace fields sit in an argument to MessageFormat, which doesn't re-parse arguments,
        // so they reach the other app unchanged after Uri.encode. onNewIntent recognises the
        // return by the handlePphResponse host.
        String returnURL = getString(R.string.pph_protocol) + "://handlePphResponse/{result}?Type={Type}&InvoiceId={InvoiceId}&Tip={Tip}&TxId={TxId}";
        AppLog.logDebugFormatted(logTag,"returnURL %s", returnURL);

        // The charge goes out as a single line item titled Total, with quantity 1 and the full
        // charge amount, currency fixed at AUD, no discount and payment due on receipt.
        Invoice invoice = new Invoice();
        InvoiceItem invoiceItem = new InvoiceItem(getString(R.string.total), getString(R.string.total), 1.0, chargeAmount );
        invoice.addItem(invoiceItem);
        invoice.setCurrencyCode("AUD");
        invoice.setDiscountPercent("0");
        invoice.setPaymentTerms("DueOnReceipt");
        invoice.setNote("");

        if (!FormatUtil.isEmpty(Preferences.getPaypalMerchantAccount())) {
            invoice.setMerchantEmail(Preferences.getPaypalMerchantAccount());
        }
        if (payment.getCustomerId() != null) {
            Customer customer = CustomerDao.findCustomerById(payment.getCustomerId());
            if (customer != null && !FormatUtil.isEmpty(customer.getEmail())) {
                invoice.setPayerEmail(customer.getEmail());
            }
        }
        String jsonInvoice = Invoice.InvoiceEncoder.encode(invoice);
        // Debuggable builds also accept cash and PayPal tenders, while release builds accept card
        // only. startSquarePayment applies the same rule to cash.
        String acceptedString = BaseApplication.debuggable ? "card"+",cash,paypal" : "card";
        String url = MessageFormat.format("paypalhere://takePayment/v2?accepted={0}&returnUrl={1}&invoice={2}&step=choosePayment&payerPhone={3}", Uri.encode(acceptedString), Uri.encode(returnURL), jsonInvoice, "");
        AppLog.logDebugFormatted(logTag, "PayPal Here URL = %s", url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) { // PayPal Here App not installed
            HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(this);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.msg_paypal_here_app_not_installed);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SystemUtil.openPlayStore(PaymentActivity.this, "com.paypal.here");
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    private void startSquarePayment(double chargeAmount) {
        // A new client is made for each charge. The charge screen's result comes back to
        // onActivityResult under squareRequestCode.
        squareClient = PosSdk.createClient(this, "YOUR_SQUARE_APPLICATION_ID");

        Set<ChargeRequest.TenderType> methods = new LinkedHashSet<ChargeRequest.TenderType>();
        methods.add(ChargeRequest.TenderType.CARD);
        if (BaseApplication.debuggable) {
            methods.add(ChargeRequest.TenderType.CASH);
        }

        // amount in the smallest currency unit (JPY has no cents)
        int amountInCent = (int) chargeAmount;
        // Currencies other than JPY are multiplied by 100 and rounded, so 12.5 becomes 1250. For
        // JPY the cast above keeps only the whole part, so 500.7 becomes 500.
        if (!"JPY".equals(Preferences.getPaypalCurrencyCode())) {
            amountInCent = (int) Math.round(chargeAmount * 100);
        }
        // autoReturn brings this app back 3500 ms after the charge. CurrencyCode.valueOf throws
        // IllegalArgumentException when the stored currency code isn't one of its constant names.
        ChargeRequest checkoutRequest = new ChargeRequest.Builder(amountInCent, CurrencyCode.valueOf(Preferences.getPaypalCurrencyCode())).autoReturn(3500, TimeUnit.MILLISECONDS).restrictTendersTo(methods).build();
        try {
            startActivityForResult(squareClient.createChargeIntent(checkoutRequest), squareRequestCode);
        } catch (ActivityNotFoundException e) {
            // Without the point-of-sale app its store listing opens instead, and no result
            // arrives.
            squareClient.openPointOfSalePlayStoreListing();
        }
    }

    /**
     * Each checkout gets a random UUID as its foreign transaction id. Receipts go to the
     * customer's email and phone when those are present. The result returns to onActivityResult
     * under sumUpRequestCode.
     */
    private void startSumUpPayment(double chargeAmount){
        SumUpPayment.Builder builder = SumUpPayment.builder();
        builder.total(BigDecimal.valueOf(chargeAmount));
        builder.currency(SumUpPayment.Currency.valueOf(Preferences.getPaypalCurrencyCode()));
        builder.foreignTransactionId(UUID.randomUUID().toString());
        if(payment.getCustomerId() != null){
            Customer customer = CustomerDao.findCustomerById(payment.getCustomerId());
            if(!FormatUtil.isEmpty(customer.getEmail())) builder.receiptEmail(customer.getEmail());
            if(!FormatUtil.isEmpty(customer.getPhoneNumber())) builder.receiptSMS(customer.getPhoneNumber());
        }
        // A tip equal to the model's service sales for payment 2 is added only when the second
        // amount field is 0 and that value is positive.
        if (FormatUtil.parseEditDouble(receive2Edit) == 0d && payment.getServiceSalesForPayment2() != null && payment.getServiceSalesForPayment2() > 0){
            builder.tip(BigDecimal.valueOf(payment.getServiceSalesForPayment2()));
        }
        SumUpPayment sumUpPayment = builder.build();
        AppLog.logDebugFormatted(logTag, "sum up processing : %s", sumUpPayment.toString());
        SumUpAPI.checkout(this, sumUpPayment, sumUpRequestCode);
    }


    /**
     * Copies the amounts and chosen types into the model, then calls completePayment. When
     * vouchers equal the total exactly (a double comparison), no payment type is stored and
     * received is set to 0. Otherwise type 2 is kept only when getSecondPaymentAmount is nonzero,
     * and it stores that capped value as sales for payment 2. Receive2 keeps the raw field value.
     */
    private void applyPaymentSelection() {
        payment.setReceive(FormatUtil.getEditAmount(receiveEdit));
        payment.setReceive2(FormatUtil.getEditAmount(receive2Edit));
        if(getVouchersTotal() != payment.getTotalAmount()){     // if only voucher is not used
            payment.setPaymentTypeCode(paymentTypeSpinner.getSelectedPaymentTypeCode());
            payment.setPaymentMethod(paymentTypeSpinner.getSelectedItem());
            double paymentAmount2 = getSecondPaymentAmount();
            if (paymentAmount2 != 0) {  // only happens when payment 2 shown and amount not zero
                payment.setPaymentTypeCode2(paymentType2Spinner.getSelectedPaymentTypeCode());
                payment.setPaymentMethod2(paymentType2Spinner.getSelectedItem());
                payment.setSalesForPayment2(paymentAmount2);
            } else {
                payment.setPaymentTypeCode2(null);
                payment.setPaymentMethod2(null);
                payment.setSalesForPayment2(null);
            }
        } else {
            payment.setPaymentTypeCode(null);
            payment.setPaymentMethod(null);
            payment.setPaymentTypeCode2(null);
            payment.setPaymentMethod2(null);
            payment.setSalesForPayment2(null);
            payment.setReceive(0d);
        }

        completePayment();
    }

    /**
     * Caps the typed second amount at what is left after the first amount and vouchers. With total
     * 100, first 60 and vouchers 10: a typed 50 gives 30, a typed 20 stays 20, and 0 stays 0.
     */
    private double getSecondPaymentAmount(){
        double payment2 = FormatUtil.parseEditDouble(receive2Edit);
        double payment1 = FormatUtil.parseEditDouble(receiveEdit);
        if (payment2 == 0d) return 0d;
        else if(payment2 > (payment.getTotalAmount() - payment1 - getVouchersTotal())) return payment.getTotalAmount() - payment1 - getVouchersTotal();
        return payment2;
    }

    /**
     * True once the model carries a first payment type code, which initLayout treats as a sale
     * already paid.
     */
    private boolean hasPaymentType() {
        return (payment != null && payment.getPaymentTypeCode() != null);
    }


    @Override
    public void onMailSent() {
        finish();
    }

    private void completePayment() {

        // if walk in customer, insert booking.
        for (Booking booking : payment.getServiceSaleList()) {
            // Walk-in bookings without an id are inserted before the payment is stored, so each
            // one has an id by then. They are also added to Google Calendar when sync is on.
            if (booking.getId() == null && booking.isWalkInCustomer()) {
                booking.setId(BookingDao.insertBooking(booking));
                if (Preferences.isSyncGoogleCalendarFlg()) {
                    new GoogleCalendarSync(this).insertEvent(booking);
                }
            }
        }

        // register payment
        AppLog.logDebugFormatted(logTag, "#test2 %d", payment.getId());

        // A null id means a new payment. The redeems are inserted after the payment. For a
        // non-invoice payment, the next payment number, a reward passed in the "loyaltyReward"
        // extra, and the earned points are then handled.
        if (payment.getId() == null) { // new
            PaymentMgr.insert(payment);
            AppLog.logDebug(logTag, "voucherRedeemList size:"+ voucherRedeemList.size());
            redeemVouchers();

            Toast.makeText(this, payment.isInvoiceFlg() ? R.string.msg_invoice_created : R.string.msg_payment_registered, Toast.LENGTH_SHORT).show();

            // update reward
            if(!payment.isInvoiceFlg()){
                // Only settled payments advance the payment number; invoices leave it unchanged.
                Preferences.setNextPaymentNo(Preferences.getNextPaymentNo() + 1);

                if(getIntent().getSerializableExtra("loyaltyReward") != null){
                    LoyaltyReward reward = (LoyaltyReward) getIntent().getSerializableExtra("loyaltyReward");
                    // The reward passed in is marked redeemed with this payment's date and id.
                    reward.setRedeemDate(payment.getPaymentDateTime());
                    reward.setPaymentId(payment.getId());
                    LoyaltyRedeemMgr.update(reward);
                }

                // add loyalty program points (-10 is the walk-in customer)
                if(Preferences.isUseLoyaltyProgram() && payment.getCustomerId() != null && payment.getCustomerId().intValue() != -10
                        && (!Preferences.isLoyaltyEarnOnlyWithService() || payment.getServiceSaleList().size() > 0)){  // if only with service, charge only when service included.
                    // Points need the loyalty program on, a customer other than the walk-in id,
                    // and at least one service sale when earning requires a service. Visit-based
                    // earning gives 1 point when the total reaches the minimum purchase.
                    // Spend-based earning gives the total divided by the required spend,
                    // truncated: 95 at 20 per point gives 4.
                    if (Preferences.getLoyaltyEarnType() == AppConfig.type0 && payment.getTotalAmount() >= Preferences.getLoyaltyVisitEarnMinPurchase()) { // based on visit
                        loyaltyPoints = 1;
                    } else if (Preferences.getLoyaltyEarnType() == AppConfig.type1 && Preferences.getLoyaltyEarnSpentReqAmount() > 0) { // based on price
                        loyaltyPoints = (int) (payment.getTotalAmount() / Preferences.getLoyaltyEarnSpentReqAmount());
                    }
                    AppLog.logDebugFormatted(logTag, "adding point to the customer : %d", loyaltyPoints);
                }
            }

        } else { // edit
            // An edit updates through updateWithRestock, deletes every stored redeem for the
            // payment, and inserts the current list, so the stored redeems match
            // voucherRedeemList.
            PaymentMgr.updateWithRestock(payment);
            Toast.makeText(this, R.string.msg_saved, Toast.LENGTH_SHORT).show();

            for(GiftVoucherRedeem redeem : GiftVoucherRedeemDao.findByPaymentId(payment.getId())){
                GiftVoucherRedeemDao.delete(redeem.getId());
            }
            redeemVouchers();
        }

        // After saving, OK is hidden and Cancel now reads OK, so this screen's OK can't save the
        // payment a second time.
        cancelButton.setText(R.string.ok);
        okButton.setVisibility(View.GONE);

        // set return data
        Intent intent = getIntent();
        // The updated model goes back to the caller as the "payment" extra with RESULT_OK,
        // whichever dialog later closes the screen.
        intent.putExtra("payment", payment);
        setResult(RESULT_OK, intent);

        // show gift voucher purchase details
        if (payment.getVoucherSaleList().size()  > 0){
            // Gift vouchers sold in this payment are listed first. Only its OK button, since the
            // dialog can't be cancelled, leads on to showLoyaltyRewards.
            HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(this);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View giftVoucherDetailView = inflater.inflate(R.layout.gift_voucher_purchase_list, null);
            builder.setView(giftVoucherDetailView);
            GiftVoucherDetailAdapter adapter = new GiftVoucherDetailAdapter(this, payment.getVoucherSaleList());
            ListView listView = (ListView) giftVoucherDetailView.findViewById(R.id.voucherListView);
            listView.setAdapter(adapter);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {      // to show loyalty program entry
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoyaltyRewards();
                }
            });

            builder.setCancelable(false);
            builder.setTitle(R.string.purchased_gift_voucher_detail);
            builder.show();
        } else{
            showLoyaltyRewards();
        }
    }


    /**
     * Shows the points just earned, and its buttons finish the activity. The customer is loaded
     * again and oldPoints is read before adjustPoints, so the total shown is old plus new: 12 old
     * and 4 earned shows 16. With no rewards returned, the reward section is hidden and OK
     * finishes.
     */
    private void showLoyaltyRewards(){
        // show reward points
        if(loyaltyPoints > 0){
            Customer customer = CustomerDao.findCustomerById(payment.getCustomerId());
            AppLog.logDebugFormatted(logTag,"customer null %b id %d", (customer == null), payment.getCustomerId());
            int oldPoints = customer.getCurrentPoint();
            final List<LoyaltyReward> rewards = CustomerLoyaltyPointFragment.adjustPoints(customer, loyaltyPoints);

            HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(this);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View loyaltyAcquiredView = inflater.inflate(R.layout.loyalty_point_acquired_dialog, null);
            ((TextView) loyaltyAcquiredView.findViewById(R.id.acquired_point)).setText(FormatUtil.integerToString(loyaltyPoints));
            ((TextView) loyaltyAcquiredView.findViewById(R.id.total_point)).setText(FormatUtil.integerToString(loyaltyPoints + oldPoints));

            builder.setView(loyaltyAcquiredView);
            builder.setCancelable(false);
            if (rewards != null && rewards.size() > 0) {
                List<String> listItems = new ArrayList<String>();
                for (LoyaltyReward reward : rewards) {
                    // Each row shows the reward's display name followed by its point cost in
                    // brackets.
                    listItems.add(String.format(Locale.getDefault(), "%s [ %d %s ]", reward.getDisplayName(), reward.getPoint(), this.getString(R.string.point)));
                    AppLog.logDebugFormatted(logTag, "getting reward list : %s", reward.getDisplayName());
                }
                ArrayAdapter<String> rewardAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, listItems.toArray(new String[0]));
                ListView acquiredList = (ListView) loyaltyAcquiredView.findViewById(R.id.acquired_list);
                acquiredList.setAdapter(rewardAdapter);
                ((TextView) loyaltyAcquiredView.findViewById(R.id.msg_loyalty_item_acquired)).setText(String.format(getString(R.string.msg_loyalty_item_acquired), customer.getName()));

                // In manual redeem mode the user can mark every listed reward as redeemed now or
                // choose later. Both choices end in finish.
                if (Preferences.getLoyaltyRewardType() == AppConfig.REWARD_TYPE_MANUAL_REDEEM) {   // rewards are marked as redeemed by hand
                    builder.setPositiveButton(R.string.mark_as_redeemed, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Marking sets the current date as each reward's redeem date, and
                            // takes one unit from the stock of its linked goods, if any. An
                            // information dialog then asks the user to hand the item over.
                            for (LoyaltyReward reward : rewards) {
                                reward.setRedeemDate(new Date());
                                LoyaltyRedeemMgr.update(reward);
                                if (reward.getGoodsId() != null) {
                                    Goods goods = GoodsMasterMgr.findById(reward.getGoodsId());
                                    goods.setStock(goods.getStock() - 1);
                                    GoodsMasterMgr.update(goods);
                                }
                            }
                            HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(PaymentActivity.this);
                            builder.setTitle(R.string.information);
                            builder.setMessage(R.string.msg_mark_as_redeemed_hand_over_item_to_customer);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            builder.show();
                        }
                    });
                    builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } else {
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
                // Sending a message opens RewardMessageFragment. onCancel and onMailSent in this
                // activity both finish it.
                builder.setNegativeButton(R.string.send_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RewardMessageFragment.newInstance(rewards, customer).show(getSupportFragmentManager(), "rewardMessageSendFragment");
                    }
                });
            } else {
                loyaltyAcquiredView.findViewById(R.id.redeemable_item_layout).setVisibility(View.GONE);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
            builder.setCancelable(false); // force to choose one
            builder.setTitle(R.string.loyalty_program);
            builder.show();
        } else{
            // With no points earned the activity closes at once.
            finish();
        }
    }

// ================= voucher redeem ====================
    void redeemVouchers(){
        // Inserts each chosen redeem linked to this payment. When the payment has a customer, the
        // voucher is moved to that customer if it had no owner or a different one; guest payments
        // change no owner.
        for(GiftVoucherRedeem r : voucherRedeemList){
            AppLog.logDebug(logTag, "redeem value :" + r.getRedeemValue());
            r.setPayment(payment);
            GiftVoucherRedeemDao.insert(r);
            GiftVoucher voucher = r.getGiftVoucher();

            // transfer ownership if necessary.
            if(payment.getCustomerId() != null && ( voucher.getOwnerCustomerId() == null || !voucher.getOwnerCustomerId().equals(payment.getCustomerId()))){
                voucher.setOwnerCustomerId(payment.getCustomerId());
                GiftVoucherDao.update(voucher);
            }
        }
    }

    /**
     * Redraws the voucher state after the list changes. The redeem total shows as a negative
     * amount. The first field becomes the remaining total minus the second amount, floored at 0:
     * total 100, vouchers 30 and second 20 give 50, and a second amount of 80 gives 0. Setting
     * that field also runs amountTextWatcher.
     */
    void refreshVoucherUi(){
        double totalVoucherValue = getVouchersTotal();
        redeemValueText.setText(FormatUtil.formatNumber(-1 * totalVoucherValue));
        double appliedPrice = getRemainingAmount() - FormatUtil.parseEditDouble(receive2Edit);
        if(appliedPrice < 0 ) appliedPrice = 0d;
        else appliedPrice = getRemainingAmount() - FormatUtil.parseEditDouble(receive2Edit);
        receiveEdit.setText(FormatUtil.formatNumber(appliedPrice));
        // Redemption closes once vouchers cover the total, and the first type is locked only when
        // they equal it exactly.
        if(getRemainingAmount() <= 0){
            redeemVoucherButton.setEnabled(false);
        }
        if(totalVoucherValue == payment.getTotalAmount()){
            paymentTypeSpinner.setEnabled(false);
        }

        // set values
        if(voucherRedeemList.size() > 0){
            ((LinearLayout) confirmationView.findViewById(R.id.redeem_voucher_detail)).setVisibility(View.VISIBLE);
            // Each detail row shows the voucher's formatted id, or a not-available label when the
            // redeem has no voucher, beside its redeem value.
            ListView redeemList = (ListView) confirmationView.findViewById(R.id.redeem_detail_list);
            List<String[]> listItems = new ArrayList<String[]>();
            for(GiftVoucherRedeem redeem : voucherRedeemList){
                listItems.add(new String[] {redeem.getGiftVoucher() == null? getString(R.string.not_available) : redeem.getGiftVoucher().getFormattedId(), FormatUtil.formatNumber(redeem.getRedeemValue())});
            }
            redeemList.setAdapter(new LabelValueAdapter(this, listItems));

            clearVoucherButton.setEnabled(true);
        } else{
            ((LinearLayout) confirmationView.findViewById(R.id.redeem_voucher_detail)).setVisibility(View.GONE);
            clearVoucherButton.setEnabled(false);
        }
    }

    /**
     * Lets the user enter redeem values against the customer's vouchers or against one voucher
     * found by id, with the total limited to maxAmount. The context must be a PaymentActivity,
     * because the results are appended to its voucherRedeemList and refreshVoucherUi is called on
     * it. OK passes through the handler set in show, then the expiry and owner confirmations, then
     * applyVoucherRedeem.
     */
    private static class VoucherRedeemDialog extends AlertDialog {
        List<GiftVoucher> vouchers;
        double maxAmount;
        GiftVoucherDetailAdapter voucherAdapter;
        Context context;
        Integer customerId;
        ListView voucherListView;

        /**
         * Known customers see the vouchers they own; guests start with an empty list and must
         * search by id. The existing redeems and maxAmount are passed to the adapter with the
         * list.
         */
        protected VoucherRedeemDialog(final Context context, final Integer customerId, double maxAmount, List<GiftVoucherRedeem> redeemList) {
            super(context, R.style.AlertDialogCustom);
            this.context = context;
            this.maxAmount = maxAmount;
            this.customerId = customerId;

            LinearLayout headerLayout = HeaderAlertDialogBuilder.createHeaderLayout(context);
            TextView titleText = (TextView) headerLayout.findViewWithTag(HeaderAlertDialogBuilder.TITLE_TAG);
            titleText.setText(R.string.gift_voucher_select);
            setCustomTitle(headerLayout);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View contentView = inflater.inflate(R.layout.gift_voucher_redeem_select, null);
            ((BaseActivity) context).overrideFonts(contentView);
            setView(contentView);

            if(customerId != null){
                vouchers = GiftVoucherDao.findByOwnerCustomerId(customerId);
            } else{ // for guest customer
                vouchers = new ArrayList<GiftVoucher>();
            }
            voucherAdapter = new GiftVoucherDetailAdapter(context, vouchers, redeemList, maxAmount);
            voucherListView = (ListView) contentView.findViewById(R.id.voucherList);
            voucherListView.setAdapter(voucherAdapter);
            ((TextView) contentView.findViewById(R.id.balance)).setText(FormatUtil.formatNumber(maxAmount));

            // Both buttons get empty listeners so the dialog creates them. show then replaces the
            // positive button's click handler, so a failed check leaves the dialog open.
            setButton(Dialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            setButton(Dialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // voucher search
            contentView.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A found voucher replaces the whole list, so only that voucher can be
                    // redeemed from here. The keyboard is hidden and the OK button state is
                    // checked again.
                    String voucherId = ((TextView) contentView.findViewById(R.id.voucher_id)).getText().toString();
                    if(FormatUtil.isEmpty(voucherId)){
                        ((BaseActivity) context).showError(context.getString(R.string.msg_mandate_common, context.getString(R.string.voucher_id)));
                    } else{
                        GiftVoucher voucher = GiftVoucherDao.findByIdString(voucherId);
                        if(voucher == null){
                            ((BaseActivity) context).showError(context.getString(R.string.msg_not_found_common, context.getString(R.string.gift_voucher)));
                        } else{
                            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            vouchers.clear();
                            vouchers.add(voucher);
                            voucherAdapter.notifyDataSetChanged();
                            updateOkButton();
                        }
                    }
                }
            });
        }

        /**
         * OK is disabled for an empty list, and disabled with a notice when the adapter counts no
         * redeemable voucher; otherwise it is enabled. It uses getButton, so it only works after
         * show.
         */
        void updateOkButton() {
            if (vouchers.size() == 0) {
                getButton(BUTTON_POSITIVE).setEnabled(false);
            } else if (voucherAdapter.countRedeemable() == 0) {
                getButton(BUTTON_POSITIVE).setEnabled(false);
                ((BaseActivity) context).showInfoRes(R.string.msg_no_voucher_redeemable);
            } else{
                getButton(BUTTON_POSITIVE).setEnabled(true);
            }
        }

        /**
         * Collects the ids, formatted by padInteger with width 5, of listed vouchers that the
         * customer doesn't own; for a guest there are none. If any are found it asks before
         * redeeming, and cancelling leaves the dialog open with nothing applied.
         */
        void confirmOwnerChange(){
            // set owner if necessary after confirmation
            List<String> voucherIds = new ArrayList<String>();
            for (GiftVoucher voucher : vouchers) {
                if (customerId != null) {
                    if(voucher.getOwnerCustomerId() == null || !voucher.getOwnerCustomerId().equals(customerId)){
                        voucherIds.add(FormatUtil.padInteger(voucher.getId(), 5));
                    }
                }
            }
            if(voucherIds.size() > 0){
                final String customerName = CustomerDao.findCustomerById(customerId).getName();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.confirmation);
                builder.setMessage(context.getString(R.string.msg_confirmation_voucher_owner_set, customerName, FormatUtil.joinCommaList(voucherIds)));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyVoucherRedeem();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            } else{
                applyVoucherRedeem();
            }
        }

        /**
         * Every voucher with a nonzero entered value becomes a redeem appended to the activity's
         * list. The activity's voucher UI is then refreshed and the dialog closes. Earlier entries
         * stay in the list, so using the dialog again adds more redeems.
         */
        void applyVoucherRedeem(){
            for (GiftVoucher voucher : vouchers) {
                if (voucher.getEnteredRedeemValue() != null && voucher.getEnteredRedeemValue() != 0d) {
                    GiftVoucherRedeem redeem = new GiftVoucherRedeem();
                    redeem.setGiftVoucher(voucher);
                    redeem.setRedeemValue(voucher.getEnteredRedeemValue());
                    ((PaymentActivity) context).voucherRedeemList.add(redeem);
                }
            }
            ((PaymentActivity) context).refreshVoucherUi();
            dismiss();
        }

        @Override
        public void show() {
            // super.show must come first, because the buttons exist only after it. The new handler
            // clears the list's focus, then sums the entered values with totalRedeem. A total of
            // 0, or one above maxAmount, shows an error and keeps the dialog open: with maxAmount
            // 90, a total of 95 is rejected and 90 is accepted.
            super.show();
            updateOkButton();

            // override default behavior to check field entry
            getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    voucherListView.clearFocus();
                    double totalRedeem = voucherAdapter.totalRedeem();
                    if (totalRedeem == 0) {
                        ((BaseActivity) context).showError(context.getString(R.string.msg_mandate_common, getContext().getString(R.string.redeem_value)));
                        return;
                    } else if (totalRedeem > maxAmount){
                        ((BaseActivity) context).showError(context.getString(R.string.msg_enter_between_a_and_b, FormatUtil.formatNumber(0d), FormatUtil.formatNumber(maxAmount)));
                        return;
                    }

                    // check expiry date
                    List<String> expiredVoucherIds = new ArrayList<String>();
                    // Expiry is checked only for vouchers with a value entered. Confirming goes on
                    // to the owner check, and cancelling keeps the dialog open.
                    for (GiftVoucher voucher : vouchers) {
                        if (voucher.getEnteredRedeemValue() != null && voucher.getEnteredRedeemValue() != 0d) {
                            if (voucher.isExpired()) expiredVoucherIds.add(FormatUtil.padInteger(voucher.getId(), 5));
                        }
                    }
                    if(expiredVoucherIds.size() >0){
                        // confirm use of expired vouchers
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.confirmation);
                        builder.setMessage(context.getString(R.string.msg_voucher_expired, FormatUtil.joinCommaList(expiredVoucherIds)));
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmOwnerChange();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    } else{
                        confirmOwnerChange();
                    }
                }
            });
        }
    }

    /**
     * Serves the two pre-inflated pages, 0 for payment and 1 for invoice. Calling setPageCount(1)
     * before setAdapter leaves only the payment page.
     */
    class PaymentPagerAdapter extends PagerAdapter {

        int pageCount = 2;

        public void setPageCount(int count) {
            pageCount = count;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the activity keeps it in a field so the next instantiateItem
            // can add the same view back.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // These titles are what the PagerTabStrip shows above the pages.
            return (position == 0 ? PaymentActivity.this.getString(R.string.payment) : PaymentActivity.this.getString(R.string.invoice));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = (position == 0) ? confirmationView : invoiceView;
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so identity is the match.
            return object == view;
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.logDebugFormatted(logTag, "onActivityResult %d", resultCode);
        // A Square result without data is dropped, and no dialog appears. Otherwise the success
        // ids, or the error code name and debug description, go into a bundle with the activity
        // result code for PaymentResultDialogFragment.
        if(requestCode == squareRequestCode){
            if (data == null) {
                return;
            }

            Bundle params = new Bundle();
            params.putInt("resultCode", resultCode);
            // The client is rebuilt when this instance doesn't hold one, since parsing the result
            // needs it.
            if(squareClient == null){
                squareClient = PosSdk.createClient(this, "YOUR_SQUARE_APPLICATION_ID");
            }

            if (resultCode == Activity.RESULT_OK) {
                ChargeRequest.Success result = squareClient.parseChargeSuccess(data);
                String clientTransactionId = result.clientTransactionId;
                String serverTransactionId = result.serverTransactionId;
                params.putString("clientTransactionId", clientTransactionId);
                params.putString("serverTransactionId", serverTransactionId);
            } else {
                ChargeRequest.Error error = squareClient.parseChargeError(data);
                params.putString("errorCode", error.code.name());
                params.putString("errorDescription", error.debugDescription);
                AppLog.logDebugFormatted(logTag, "error description : %s", error.debugDescription);
            }

            PaymentResultDialogFragment squareResultDialogFragment = new PaymentResultDialogFragment();
            squareResultDialogFragment.setArguments(params);
            squareResultDialogFragment.setCancelable(false);
            squareResultDialogFragment.show(getSupportFragmentManager(), "squareResultDialogFragment");
        } else if (requestCode == sumUpRequestCode){
            // The SumUp extras carry the result code, message and transaction code under smp-
            // keys. They are logged and passed to the result dialog, which counts a code of 1 as
            // success.
            if (data != null) {
                Bundle extras = data.getExtras();
                // Here you can obtain the Sum Up Result code.
                AppLog.logDebug(logTag, "Result code: " + extras.getInt("smp-result-code"));

                // Here you can get the message which describes the result.
                AppLog.logDebug(logTag, "Message: " + extras.getString("smp-message"));

                // Here you can get the transaction code from a successful transaction.
                String txCode = extras.getString("smp-tx-code");
                AppLog.logDebug(logTag, txCode == null ? "" : "Transaction Code: " + txCode);

                // This call indicates whether the merchant sent a receipt for this transaction.
                boolean receiptSent = extras.getBoolean("smp-receipt-sent");
                AppLog.logDebug(logTag, "Receipt sent: " + receiptSent);

                // Here we get the transaction information.
                TransactionInfo txInfo = (TransactionInfo) extras.getParcelable("tx-info");
                AppLog.logDebug(logTag, txInfo != null ? "Transaction Info : " + txInfo : "");


                Bundle params = new Bundle();
                params.putInt("resultCode", extras.getInt("smp-result-code"));
                params.putString("transactionCode", txCode);
                params.putString("message", extras.getString("smp-message"));
                PaymentResultDialogFragment resultDialogFragment = new PaymentResultDialogFragment();
                resultDialogFragment.setArguments(params);
                resultDialogFragment.setCancelable(false);
                resultDialogFragment.show(getSupportFragmentManager(), "squareResultDialogFragment");
            } else {
                AppLog.logDebug(logTag, "data null for sumup transaction");
            }
        } else if (requestCode == 888 || requestCode == SystemUtil.smsRequestCode ) {
            // sent email or sms is sent - finish this activity.
            finish();
            // The activity is already finishing when the toast shows; the toast still appears
            // because it uses the application-wide toast display.
            Toast.makeText(this, getString(R.string.sent_saved), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // PayPal Here returns by opening the return URL built in startPayPalHere. Only the
        // handlePphResponse host is handled, and the whole URI goes to the result dialog.
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        if ("handlePphResponse".equals(uri.getHost())) {
            Bundle params = new Bundle();
            params.putParcelable("paypalResultUri", uri);
            PaymentResultDialogFragment resultDialogFragment = new PaymentResultDialogFragment();
            resultDialogFragment.setArguments(params);
            resultDialogFragment.setCancelable(false);
            resultDialogFragment.show(getSupportFragmentManager(), "squareResultDialogFragment");
        }
    }

    // =================================== inner class for fragment ===================================
    public static class PaymentResultDialogFragment extends DialogFragment {
        /**
         * Built in onAttach and shown beside the success or cancellation message.
         */
        Drawable cancelledIcon;
        Drawable successIcon;
        /**
         * Set in onAttach only when the host is a PaymentActivity. The OK handler calls into it to
         * save or to start the next charge.
         */
        private PaymentActivity paymentActivity;

        @Override
        public void setArguments(Bundle args) {
            super.setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final int resultCode = getArguments().getInt("resultCode");
            // The processor is taken from the current integration preference, not from the
            // arguments. For PayPal no resultCode is passed, so getInt reads 0.
            Boolean isPayPal = Preferences.getCardReaderIntegrationType() == 1;
            Boolean isSquare = Preferences.getCardReaderIntegrationType() == 2;
            Boolean isSumUp = Preferences.getCardReaderIntegrationType() == 3;
            Uri resultUri = getArguments().getParcelable("paypalResultUri");
            String paypalResultDetail = (resultUri != null) ? resultUri.getQueryParameter("Type") : "";
            // Square succeeds on RESULT_OK, SumUp on result code 1, and PayPal Here when the URI's
            // Type is neither Cancel nor Unknown. A missing Type also passes the PayPal test.
            final Boolean isSucceeded = (isSquare && resultCode == Activity.RESULT_OK) || (isSumUp && resultCode ==1) || (isPayPal &&  !"Cancel".equalsIgnoreCase(paypalResultDetail) && !"Unknown".equalsIgnoreCase(paypalResultDetail));

            HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());
            View resultView = getActivity().getLayoutInflater().inflate(R.layout.square_result,null);
            builder.setView(resultView);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // After a success, OK either saves through applyPaymentSelection or, with a
                    // second charge pending, clears the flag and starts charge 2. After a failure
                    // it only closes, leaving the payment screen open for another try.
                    if(isSucceeded){
                        if (!paymentActivity.squareRetryPending) {   // double process not needed.
                            paymentActivity.applyPaymentSelection();
                        } else {
                            paymentActivity.squareRetryPending = false;
                            paymentActivity.startPaymentProcess(2);
                        }
                    }
                }
            });

            // set icon for transaction result
            TextView detailLabel_1 = (TextView) resultView.findViewById(R.id.transaction_detail_1_label);
            TextView detailLabel_2= (TextView) resultView.findViewById(R.id.transaction_detail_2_label);
            TextView detailText_1 = (TextView) resultView.findViewById(R.id.transaction_detail_1);
            TextView detailText_2 = (TextView) resultView.findViewById(R.id.transaction_detail_2);

            ImageView resultImage = (ImageView) resultView.findViewById(R.id.txResultImage);
            TextView resultMessage = (TextView) resultView.findViewById(R.id.txResultMessage);
            ImageView logoImage = (ImageView) resultView.findViewById(R.id.card_processor_logo);
            if (isSucceeded) {
                resultMessage.setText(R.string.transaction_completed);
                resultImage.setImageDrawable(successIcon);
            } else{
                resultMessage.setText(R.string.transaction_cancelled);
                resultImage.setImageDrawable(cancelledIcon);
            }

            // Square shows the server transaction id and, when present, the client id. On failure
            // it shows the error code and description instead.
            if (isSquare) {
                if(isSucceeded){
                    String serverTransactionId = getArguments().getString("serverTransactionId");
                    String clientTransactionId = getArguments().getString("clientTransactionId");
                    detailLabel_1.setText(String.format("%s (%s)", getString(R.string.transaction_id), getString(R.string.server_tech)));
                    detailText_1.setText(FormatUtil.isEmpty(serverTransactionId) ? getString(R.string.not_available) : serverTransactionId);
                    if(FormatUtil.isEmpty(clientTransactionId)){
                        resultView.findViewById(R.id.transaction_detail_2_layout).setVisibility(View.GONE);
                    } else{
                        detailLabel_2.setText(String.format("%s (%s)", getString(R.string.transaction_id), getString(R.string.client_tech )));
                        detailText_2.setText(FormatUtil.isEmpty(clientTransactionId) ? getString(R.string.not_available) : clientTransactionId);
                    }
                } else{     // square payment error
                    detailLabel_1.setText(getString(R.string.error));
                    String errorCode = getArguments().getString("errorCode");
                    detailText_1.setText(FormatUtil.isEmpty(errorCode) ? getString(R.string.not_available) : errorCode);
                    detailLabel_2.setText("");
                    String errorDescription = getArguments().getString("errorDescription");
                    detailText_2.setText(FormatUtil.isEmpty(errorDescription) ? getString(R.string.not_available) : errorDescription);
                }
            } else if(isSumUp){
                // SumUp shows its message, with the numeric code appended on failure, plus the
                // transaction code when one was returned.
                logoImage.setImageResource(R.drawable.sumup_logo);

                if(isSucceeded) {
                    detailLabel_1.setText(getArguments().getString("message"));
                } else{
                    detailLabel_1.setText(String.format("%s (code : %d)", getArguments().getString("message"), resultCode));
                }
                if(getArguments().getString("transactionCode") != null){
                    detailText_1.setText(getArguments().getString("transactionCode"));
                }
                resultView.findViewById(R.id.transaction_detail_2_layout).setVisibility(View.GONE);

            } else if(isPayPal){
                // PayPal Here shows the returned Type and InvoiceId query values on success, and
                // not-available labels otherwise.
                logoImage.setImageResource(R.drawable.paypal_logo);

                if(isSucceeded){
                    detailLabel_1.setText(paypalResultDetail);
                    detailText_1.setText(resultUri.getQueryParameter("InvoiceId"));
                } else{
                    detailLabel_1.setText(R.string.not_available);
                    detailText_1.setText(R.string.not_available);
                }
                resultView.findViewById(R.id.transaction_detail_2_layout).setVisibility(View.GONE);
            }

            // Create the AlertDialog from builder
            return builder.create();
        }

        @Override
        public void onAttach(Activity activity) {
            if(activity instanceof PaymentActivity) {
                paymentActivity = (PaymentActivity) activity;
            }

            // Icons are 50 on tablets and 30 otherwise, multiplied by screen density, so 30 at
            // density 2.0 gives 60.
            int size = BaseApplication.isTablet ? 50 : 30;
            cancelledIcon =  new IconDrawable("fa-times", (int) (size * BaseApplication.density), Color.RED, getActivity());
            successIcon =  new IconDrawable("fa-check", (int) (size * BaseApplication.density), Color.GREEN, getActivity());

            super.onAttach(activity);
        }
    }

    /**
     * The total after vouchers: 100 with 30 redeemed gives 70.
     */
    double getRemainingAmount(){            // this amount doesn't use "payment2"
        return payment.getTotalAmount() - getVouchersTotal();
    }

    double getVouchersTotal(){
        // Sums the redeem values in voucherRedeemList; an empty list gives 0.
        double total = 0d;
        for(GiftVoucherRedeem redeem : voucherRedeemList){
            total = total + redeem.getRedeemValue();
        }
        return total;
    }
}
