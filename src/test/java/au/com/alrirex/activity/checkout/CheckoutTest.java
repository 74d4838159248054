/*
 * Drives checkout, payment, receipt and refund screens the way a user reaches them: from the main
 * menu, through the schedule to pick a demo booking, then to the payment screen. Robolectric does
 * not deliver activity results on its own, so the helpers pass each finished screen's result
 * intent back to its caller with receiveResult before going on. The payment screen is started from
 * an intent copied through a Parcel, so it works on copies of the caller's objects as it would on
 * a device. Assertions check the screen texts and the rows stored by PaymentMgr, BookingDao,
 * LoyaltyRedeemMgr and Preferences, with amounts compared after formatting through FormatUtil.
 */
package au.com.alrirex.activity.checkout;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.Screens;
import au.com.alrirex.activity.customer.CustomerInfoActivity;
import au.com.alrirex.activity.schedule.BookingCell;
import au.com.alrirex.activity.schedule.ScheduleActivity;
import au.com.alrirex.activity.schedule.ScheduleTest;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.LoyaltyRedeemMgr;
import au.com.alrirex.dao.PaymentMethodMgr;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.model.LoyaltyReward;
import au.com.alrirex.model.PaymentMethod;
import au.com.alrirex.model.SaleItem2;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;

import net.tapgroom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checkout (K1), payment (K2), receipt (K3) and refund / delete (K4), reached as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class CheckoutTest {

    /**
     * Opens checkout from the main menu and fails at once if the menu entry leads anywhere else.
     */
    private static CheckOutActivity checkout() throws Exception {
        Activity menu = Screens.launch();
        Activity screen = Screens.tap(menu, "menu_check_out");
        assertTrue(screen instanceof CheckOutActivity);
        return (CheckOutActivity) screen;
    }

    /** The booking button shows the day's demo bookings on the schedule; a tap on one puts it in the cart. */
    private static CheckOutActivity checkoutWithBooking(String customer) throws Exception {
        CheckOutActivity checkout = checkout();
        // The booking button leads to the schedule, where the three demo customers must be visible
        // before one is picked.
        Activity schedule = Screens.tap(checkout, "button_select_booking");
        assertTrue(schedule instanceof ScheduleActivity);
        String texts = Screens.visibleTexts(schedule);
        for (String name : new String[] {"James Smith", "Lucy Wilson", "Sarah Brown"}) {
            assertTrue(name + " in " + texts, texts.contains(name));
        }
        BookingCell cell = ScheduleTest.cellOf(schedule, customer);
        // A DOWN then UP at the same point inside the cell counts as a tap, which selects the
        // booking and finishes the schedule.
        ScheduleTest.touch(cell, MotionEvent.ACTION_DOWN, 10, 10);
        ScheduleTest.touch(cell, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(schedule.isFinishing());
        // The request checkout made for the schedule is paired with the schedule's result intent
        // and delivered, which puts the booking into the cart.
        Intent request = shadowOf(checkout).getNextStartedActivityForResult().intent;
        shadowOf(checkout).receiveResult(request, Activity.RESULT_OK, shadowOf(schedule).getResultIntent());
        Screens.settle();
        return checkout;
    }

    private static CheckOutListAdapter cart(Activity checkout) {
        return (CheckOutListAdapter) ((ListView) checkout.findViewById(R.id.list_view)).getAdapter();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void cartHoldsTheBooking(CheckOutActivity checkout) {
        // The cart's only item is the chosen booking, and its payer label is the booking's
        // customer.
        Booking booking = (Booking) cart(checkout).getItem(0);
        assertEquals(1, cart(checkout).getCount());
        assertEquals("Sarah Brown", text(checkout, R.id.payer));
        // demo prices include tax
        assertEquals(FormatUtil.formatCurrency(booking.totalDuration(), true), text(checkout, R.id.total));
    }

    @Test
    public void opensFromMenuOnPhoneAndTakesADemoBookingFromTheSchedule() throws Exception {
        cartHoldsTheBooking(checkoutWithBooking("Sarah Brown"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void opensFromMenuOnTabletAndTakesADemoBookingFromTheSchedule() throws Exception {
        cartHoldsTheBooking(checkoutWithBooking("Sarah Brown"));
    }

    /**
     * Starts the screen a tap asks for with its extras passed through a Parcel, as Android does, so
     * the new screen works on copies of the caller's objects.
     */
    private static Activity tapParcelled(Activity from, int id) {
        // Clicking queues the start request on the shadow; settling first lets posted click
        // handling run so the request is there to read.
        from.findViewById(id).performClick();
        Screens.settle();
        Parcel parcel = Parcel.obtain();
        shadowOf(from).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Writing the intent to a Parcel and reading it back gives a copy whose extras are new
        // objects, so changes made on the new screen cannot reach the caller's objects.
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        try {
            // The screen class is looked up from the copied intent's component, so this works for
            // any activity the tap starts.
            return Screens.start(Class.forName(copy.getComponent().getClassName()).asSubclass(Activity.class), copy);
        } catch (ClassNotFoundException e) {
            // An unknown class means the tap started something outside the app, which fails the
            // test.
            throw new AssertionError(e);
        }
    }

    /** Pays the cart in cash with 10 more than the total; returns the payment screen. */
    private static Activity payCash(CheckOutActivity checkout) throws Exception {
        Activity pay = tapParcelled(checkout, R.id.button_pay);
        assertTrue(pay instanceof PaymentActivity);
        // The total is read from the payment screen itself, so any tax or discount applied there
        // is included.
        double total = FormatUtil.parseDouble(text(pay, R.id.total));
        ((EditText) pay.findViewById(R.id.receive)).setText(FormatUtil.formatNumber(total + 10));
        // Entering the total plus 10 must show exactly 10 as change.
        assertEquals(FormatUtil.formatNumber(10d), text(pay, R.id.change));
        Screens.tap(pay, "button_ok");
        return pay;
    }

    private static Invoice paidBooking() throws Exception {
        CheckOutActivity checkout = checkoutWithBooking("Sarah Brown");
        Integer bookingId = ((Booking) cart(checkout).getItem(0)).getId();
        payCash(checkout);
        // The booking is read back from the DAO to get the payment id written when the payment was
        // saved.
        return PaymentMgr.findById(BookingDao.getBookingById(bookingId).getPaymentId());
    }

    @Test
    public void payingCashRecordsThePaymentAndOffersTheReceiptBySms() throws Exception {
        CheckOutActivity checkout = checkoutWithBooking("Sarah Brown");
        Booking booking = (Booking) cart(checkout).getItem(0);
        int payments = PaymentMgr.count();
        // The count and next payment number are taken before paying so each can be checked to rise
        // by exactly one.
        int next = Preferences.getNextPaymentNo();
        Activity pay = payCash(checkout);

        assertEquals(payments + 1, PaymentMgr.count());
        assertEquals(next + 1, Preferences.getNextPaymentNo());
        Invoice saved = PaymentMgr.findById(BookingDao.getBookingById(booking.getId()).getPaymentId());
        // The saved invoice's total matches the booking value shown in the cart.
        assertEquals(booking.totalDuration(), saved.getTotalAmount(), 0.001);

        Intent payRequest = shadowOf(checkout).getNextStartedActivityForResult().intent;
        // Passing the payment screen's result back empties the cart, and checkout then asks for
        // the receipt screen.
        shadowOf(checkout).receiveResult(payRequest, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        Screens.settle();
        assertEquals(0, cart(checkout).getCount());
        Intent receiptRequest = shadowOf(checkout).getNextStartedActivityForResult().intent;
        Activity receipt = Screens.start(ReceiptSendActivity.class, receiptRequest);
        Customer sarah = CustomerDao.findCustomerById(booking.getCustomerId());
        // The receipt screen starts with the payer's phone number filled in.
        assertEquals(sarah.getPhoneNumber(), text(receipt, R.id.phone));
        receipt.findViewById(R.id.smsSend).performClick();
        // The SMS goes out as a SENDTO intent to an smsto: address with the amount in the body.
        Intent sms = ScheduleTest.started(receipt, Intent.ACTION_SENDTO);
        assertTrue(sms.getDataString().startsWith("smsto:"));
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(FormatUtil.formatNumber(booking.totalDuration())));
        // nothing was discounted, so no discount breakdown
        assertFalse(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(receipt.getString(R.string.regular_price)));
    }

    /**
     * Presses the positive button of the newest AlertDialog, the confirmation shown by refund,
     * revert and delete, then lets its handlers run.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
    }

    @Test
    public void aRefundIsSavedAndCanBeReverted() throws Exception {
        Invoice paid = paidBooking();
        double fee = paid.getServiceSaleList().get(0).getFee();
        // A checkout started with the paid invoice and the refund flag opens in refund mode for
        // that invoice.
        Intent intent = new Intent().putExtra("payment", paid).putExtra("payment.action.refund", true);
        Activity refund = Screens.start(CheckOutActivity.class, intent);
        ListView list = refund.findViewById(R.id.list_view);
        ((EditText) list.getChildAt(0).findViewById(R.id.refund_price)).setText(FormatUtil.formatNumber(fee));
        Screens.tap(refund, "button_refund");
        confirm();
        Invoice refunded = PaymentMgr.findById(paid.getId());
        assertNotNull(refunded.getRefundDateTime());
        // After confirming, the invoice carries a refund time and the line's subtotal equals the
        // refunded fee.
        assertEquals(fee, refunded.getServiceSaleList().get(0).getSubtotal(), 0.001);

        // The refunded invoice is opened the same way; reverting clears the refund time and leaves
        // the fee as it was.
        Activity revert = Screens.start(CheckOutActivity.class, new Intent().putExtra("payment", refunded).putExtra("payment.action.refund", true));
        Screens.tap(revert, "button_refund_revert");
        confirm();
        Invoice reverted = PaymentMgr.findById(paid.getId());
        assertNull(reverted.getRefundDateTime());
        assertEquals(fee, reverted.getServiceSaleList().get(0).getFee(), 0.001);
    }

    @Test
    public void aRefundKeepsItsButtonsWhenTheScreenIsRecreated() throws Exception {
        Invoice paid = paidBooking();
        Intent intent = new Intent().putExtra("payment", paid).putExtra("payment.action.refund", true);
        // setup() runs the whole create-start-resume sequence, so the refund button is checked on
        // a fully shown screen.
        ActivityController<CheckOutActivity> refund = Robolectric.buildActivity(CheckOutActivity.class, intent).setup();
        assertEquals(View.VISIBLE, refund.get().findViewById(R.id.button_refund).getVisibility());
        refund.recreate(); // e.g. a rotation
        Screens.settle();
        // The refund mode must survive recreation; the button stays visible afterwards.
        assertEquals(View.VISIBLE, refund.get().findViewById(R.id.button_refund).getVisibility());
    }

    @Test
    public void deletingAPaymentFreesItsBooking() throws Exception {
        Invoice paid = paidBooking();
        // The first service line's id is the booking's id, used to check the booking after the
        // payment is gone.
        Integer bookingId = paid.getServiceSaleList().get(0).getId();
        Activity edit = Screens.start(CheckOutActivity.class, new Intent().putExtra("payment", paid));
        Screens.tap(edit, "button_delete");
        confirm();
        assertNull(PaymentMgr.findById(paid.getId()));
        // Deleting the payment removes the invoice and clears the payment id on its booking, so
        // the booking can be paid again.
        assertNull(BookingDao.getBookingById(bookingId).getPaymentId());
    }

    /** Goods at 20 and 50 (tax 10%) in the cart of a fresh checkout. */
    private static CheckOutActivity cartWithGoods() throws Exception {
        // Each goods row is stored first so it has an id, then added straight to the cart adapter
        // without using the goods picker.
        CheckOutActivity checkout = checkout();
        for (double price : new double[] {20, 50}) {
            Goods goods = new Goods();
            goods.setName("Item " + price);
            goods.setPrice(price);
            goods.setStock(5);
            // The tax rate id comes from the cached secondary account, while the sale line itself
            // carries the 10% rate.
            goods.setTaxRateId(AppDataCache.getSecondaryAccount().getId());
            GoodsMasterMgr.insert(goods);
            SaleItem2 sale = new SaleItem2();
            sale.setGoodsId(goods.getId());
            sale.setGoods(goods);
            sale.setTaxRate(10d);
            cart(checkout).addItem(sale);
        }
        return checkout;
    }

    @Test
    public void aTotalDiscountIsSpreadOverTheItems() throws Exception {
        CheckOutActivity checkout = cartWithGoods();
        // Switches the discount to the whole total, entered as an amount.
        Screens.tap(checkout, "discount_total");
        Screens.tap(checkout, "discount_unit_amount");
        ((EditText) checkout.findViewById(R.id.total_discount)).setText("30");
        // A discount of 30 on 20 + 50 takes the first item down to 0 and the second to 40, so the
        // total becomes 40.
        assertEquals(0d, cart(checkout).getItem(0).getAmount(), 0.001);
        assertEquals(40d, cart(checkout).getItem(1).getAmount(), 0.001);
        assertEquals(FormatUtil.formatCurrency(40d, true), text(checkout, R.id.total));

        // As a percentage, 10 is taken from each item: 20 becomes 18 and 50 becomes 45.
        Screens.tap(checkout, "discount_unit_percent");
        ((EditText) checkout.findViewById(R.id.total_discount)).setText("10");
        assertEquals(18d, cart(checkout).getItem(0).getAmount(), 0.001);
        assertEquals(45d, cart(checkout).getItem(1).getAmount(), 0.001);
    }

    @Test
    public void taxIsTakenOutOfInclusivePricesAndAddedToExclusiveOnes() throws Exception {
        // The round-off setting is made before the cart is built, and the expected tax figures
        // depend on it.
        Preferences.setPriceRoundoffCode("2");
        CheckOutActivity checkout = cartWithGoods();
        // With inclusive prices the tax is taken out of the 70 total (70 / 11 is about 6.36),
        // shown as 6.37 under the round-off set above, and the total stays 70.
        assertEquals(FormatUtil.formatNumber(6.37), text(checkout, R.id.gst));
        assertEquals(FormatUtil.formatCurrency(70d, true), text(checkout, R.id.total));

        Preferences.setTaxInclusiveFlg(false);
        // The inclusive flag is only read when totals are worked out, so they are recomputed after
        // changing it.
        cart(checkout).refreshTotals();
        assertEquals(FormatUtil.formatNumber(7d), text(checkout, R.id.gst));
        assertEquals(FormatUtil.formatNumber(70d), text(checkout, R.id.subtotal));
        // With exclusive prices 10% of the 70 subtotal is added: tax 7, total 77.
        assertEquals(FormatUtil.formatCurrency(77d, true), text(checkout, R.id.total));
    }

    /** Picks an entry of a list setting in its dialog, as a user does. */
    private static void choose(Activity settings, String key, String entry) throws Exception {
        // Tapping a list setting by its key opens its choices dialog; the entry is found by its
        // shown text.
        Screens.tap(settings, key);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                Screens.settle();
                return;
            }
        }
        // An entry the dialog does not offer fails the test with the key named.
        throw new AssertionError(entry + " not offered by " + key);
    }

    /** The card-reader app and currency chosen in Setting > Accounting get the charge. */
    @Test
    public void aFailedCardReaderPaymentShowsItsMessageAndSavesNothing() throws Exception {
        Activity menu = Screens.launch();
        Activity hub = Screens.tap(menu, "menu_admin");
        Activity accounting = Screens.tap(hub, hub.getString(R.string.accounting));
        // The accounting screen stays open and is reused below while the payment screen is up, so
        // the reader type is read at each card tap.
        choose(accounting, "card.reader.integration.type", "SumUp");
        choose(accounting, "paypal.currency.code", "EUR");
        PaymentMethod card = PaymentMethodMgr.listActive().get(0);
        // The first active payment method is given process type "1" so the payment screen offers
        // the card reader button.
        card.setProcessTypeCode("1");
        PaymentMethodMgr.update(card);
        CheckOutActivity checkout = checkoutWithBooking("Sarah Brown");
        int payments = PaymentMgr.count();
        Activity pay = tapParcelled(checkout, R.id.button_pay);
        Screens.tap(pay, "button_card_reader");

        // The SumUp charge request is written to the log, and the test reads the currency from
        // that log line.
        String charge = ShadowLog.getLogsForTag("SumUpAPI").get(0).msg;
        assertTrue(charge, charge.contains("currency=EUR"));
        TextView result = ShadowDialog.getLatestDialog().findViewById(R.id.txResultMessage);
        assertEquals(pay.getString(R.string.transaction_cancelled), result.getText().toString());
        confirm();
        // After the cancelled result is confirmed the payment screen stays open and no payment is
        // stored.
        assertFalse(pay.isFinishing());
        assertEquals(payments, PaymentMgr.count());

        choose(accounting, "card.reader.integration.type", "Square");
        Screens.tap(pay, "button_card_reader");
        Intent square = shadowOf(pay).getNextStartedActivityForResult().intent;
        // Square is started as an activity for result with the chosen currency as an extra.
        assertEquals("EUR", square.getStringExtra("com.squareup.sdk.pos.extra.CURRENCY_CODE"));

        // as on a device, an intent that no installed app takes fails
        shadowOf(pay.getApplication()).checkActivities(true);
        choose(accounting, "card.reader.integration.type", "PayPal Here");
        Screens.tap(pay, "button_card_reader");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The missing app is reported in a message dialog and again no payment is stored.
        assertEquals(pay.getString(R.string.msg_paypal_here_app_not_installed), message.getText().toString());
        assertEquals(payments, PaymentMgr.count());
    }

    @Test
    public void paymentBelowTheTotalIsRefused() throws Exception {
        CheckOutActivity checkout = checkoutWithBooking("Sarah Brown");
        int payments = PaymentMgr.count();
        Activity pay = tapParcelled(checkout, R.id.button_pay);
        ((EditText) pay.findViewById(R.id.receive)).setText("1");
        Screens.tap(pay, "button_ok");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(payments, PaymentMgr.count());
    }

    /**
     * The loyalty program set up in Setting: a paid checkout earns points by its rules, the reward
     * message carries the reward, the customer's loyalty page shows both, and the reward is taken
     * as a discount at the next checkout.
     */
    @Test
    public void loyaltyProgramEarnsARewardThatIsMessagedShownAndTakenAsADiscount() throws Exception {
        Activity menu = Screens.launch();
        Activity hub = Screens.tap(menu, "menu_admin");
        FragmentActivity settings = (FragmentActivity) Screens.tap(hub, hub.getString(R.string.loyalty_program));
        // The program is switched on first; the rule values below are fed to their preferences one
        // at a time.
        Screens.tap(settings, "use.loyalty.program");
        PreferenceFragmentCompat rules = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // a point for each 20 spent, a 10% discount for each 3 points
        String[][] values = {{"loyalty.earn.type", "1"}, {"loyalty.earn.spent.req.amount", "20"}, {"loyalty.reward.type", "1"},
                {"loyalty.discount.req.point", "3"}, {"loyalty.discount.type", "1"}, {"loyalty.discount.amount", "10"}};
        for (String[] value : values) {
            // callChangeListener returns true only if the screen's listener accepts the value, so
            // each rule value must pass its check.
            assertTrue(value[0], rules.findPreference(value[0]).callChangeListener(value[1]));
        }
        // The reward placeholder is inserted into the reward message template, so the sent message
        // names the reward.
        Screens.tap(Screens.tap(settings, "template.loyalty.reward"), "place_holder_reward");

        CheckOutActivity checkout = checkoutWithBooking("Sarah Brown");
        Booking booking = (Booking) cart(checkout).getItem(0);
        // Points are whole multiples of 20 in the booking value, and each 3 points earn one
        // reward; e.g. a value of 130 gives 6 points and 2 rewards, with 0 points left.
        int points = (int) (booking.totalDuration() / 20);
        Activity pay = payCash(checkout);
        List<LoyaltyReward> rewards = LoyaltyRedeemMgr.listByCustomer(booking.getCustomerId());
        assertEquals(points / 3, rewards.size());
        AlertDialog acquired = (AlertDialog) ShadowDialog.getLatestDialog();
        // a discount waits for a checkout: nothing to mark as redeemed by hand
        assertEquals(pay.getString(R.string.ok), acquired.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        acquired.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // send message
        Screens.settle();
        ((DialogFragment) ((FragmentActivity) pay).getSupportFragmentManager().findFragmentByTag("rewardMessageSendFragment"))
                .getDialog().findViewById(R.id.smsSend).performClick();
        String message = shadowOf(pay).getNextStartedActivity().getStringExtra("sms_body");
        assertTrue(message, message.contains(rewards.get(0).getDisplayName()));

        Customer sarah = CustomerDao.findCustomerById(booking.getCustomerId());
        CustomerInfoActivity info = (CustomerInfoActivity) Screens.start(CustomerInfoActivity.class, new Intent().putExtra("customerEntity", sarah));
        ((ViewPager) info.findViewById(R.id.view_pager_main)).setCurrentItem(3);
        Screens.settle();
        assertEquals(FormatUtil.integerToString(points % 3), text(info, R.id.current_point));
        assertTrue(Screens.visibleTexts(info).contains(rewards.get(0).getDisplayName()));

        CheckOutActivity next = cartWithGoods();
        // The payer is chosen by delivering a customer result to the picker request that the payer
        // tap made.
        next.findViewById(R.id.payer).performClick();
        shadowOf(next).receiveResult(shadowOf(next).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("customerEntity", sarah));
        Screens.settle();
        // Recreating while the reward offer is up must bring the offer back on the new screen.
        next.recreate(); // e.g. a rotation while the reward is offered
        Screens.settle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm(); // redeem
        // The confirmed dialog's owner is the recreated checkout, so later checks read that screen
        // and not the old one.
        next = (CheckOutActivity) offer.getOwnerActivity();
        // Goods totalling 70 less the 10% reward discount give 63.
        assertEquals(FormatUtil.formatCurrency(63d, true), text(next, R.id.total));
        payCash(next);
        // Paying the discounted cart marks exactly one reward as used by attaching a payment id.
        assertEquals(1, LoyaltyRedeemMgr.listByCustomer(sarah.getId()).stream().filter(reward -> reward.getPaymentId() != null).count());
    }
}
