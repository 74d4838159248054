/*
 * Drives the accounting screens under Robolectric against the seeded demo database. Each test
 * writes payments, invoices, expenses, vouchers or commission plans straight through the DAO
 * managers, then opens a screen with the Screens helper. It then checks the totals, list rows,
 * dialogs, CSV exports and hand-offs to checkout or the expense editor that a user would see. The
 * private helpers build data the way checkout and the expense screen build it, and the view
 * helpers find labels, feed activity results back and read exported files. loadInStep runs before
 * each test: it clears cached FileProvider roots, seeds the demo data and makes AsyncTasks run
 * inline.
 */
package au.com.alrirex.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.Screens;
import au.com.alrirex.activity.checkout.CheckOutActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.data.DemoDataSeeder;
import au.com.alrirex.dao.ExpenseMgr;
import au.com.alrirex.dao.GiftVoucherMasterMgr;
import au.com.alrirex.dao.ItemCategoryMgr;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.dao.StylistCommissionMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.CommissionPlan;
import au.com.alrirex.model.Expense;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.model.GiftVoucherMaster;
import au.com.alrirex.model.GoodsCategory;
import au.com.alrirex.model.Invoice;

import net.tapgroom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test per accounting job (N1-N6), each through its screen, plus the range rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class AccountJobsTest {

    @Before
    public void loadInStep() throws Exception {
        // FileProvider keeps the roots it read in a static map; each test has its own cache dir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection opens it, and get(null) reads the static field without
        // an instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // demo data as the first start seeds it
        new DemoDataSeeder().seed(RuntimeEnvironment.getApplication());
        // the screens load in AsyncTasks: run them in step so a test sees what the user would
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Worked numbers: 110 paid at 10% tax is 100 net and 10 tax, and 55 spent is 50 net and 5 tax.
     * So net profit is 100 − 50 = 50, tax is 10 − 5 = 5 and the total is 50 + 5 = 55, the three
     * profit figures asserted below.
     */
    @Test
    public void profitIsSalesLessExpenses() {
        pay(BookingDao.getBookingById(1), 110d, new Date()); // 100 net + 10 tax
        addExpense(55d, new Date());                         // 50 net + 5 tax

        // An empty Intent opens the screen on its default range, which must take in today for
        // these payments and expenses to count.
        Activity profit = Screens.start(ProfitReviewActivity.class, new Intent());

        assertEquals("100.00", text(profit, R.id.net_sales_sum));
        assertEquals("50.00", text(profit, R.id.net_expense));
        assertEquals("50.00", text(profit, R.id.net_profit));
        assertEquals("5.00", text(profit, R.id.gst_profit));
        assertEquals("55.00", text(profit, R.id.total_profit));
    }

    @Test
    public void paymentReviewListsExportsAndRefundsAPayment() throws Exception {
        Invoice payment = pay(BookingDao.getBookingById(1), 110d, new Date());

        Activity review = Screens.start(PaymentReviewActivity.class, new Intent());
        assertEquals("110.00", text(review, R.id.total_sale));
        ListView list = review.findViewById(R.id.PaymentListView);
        assertEquals(1, list.getAdapter().getCount());

        // The export writes one file named with the payment_ prefix: a header line and one row,
        // with the amount quoted as the double 110.0 prints.
        clickText(review, "Export CSV");
        List<String> csv = exported("payment_");
        assertEquals(2, csv.size());
        assertTrue(csv.get(1), csv.get(1).contains("\"110.0\""));

        // Clicking the row opens a dialog with edit enabled before any refund. Its refund button
        // starts CheckOutActivity for this same payment, with the refund flag set.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.button_edit).isEnabled());
        dialog.findViewById(R.id.button_refund).performClick();
        Intent refund = shadowOf(review).getNextStartedActivity();
        assertEquals(CheckOutActivity.class.getName(), refund.getComponent().getClassName());
        assertTrue(refund.getBooleanExtra("payment.action.refund", false));
        assertEquals(payment.getId(), ((Invoice) refund.getSerializableExtra("payment")).getId());

        // the refund itself is entered on the checkout screen
        Activity checkout = Screens.start(CheckOutActivity.class, refund);
        ((EditText) checkout.findViewById(R.id.refund_price)).setText("110");
        // The refund button asks for confirmation in an AlertDialog, and only its positive button
        // goes on with the refund.
        checkout.findViewById(R.id.button_refund).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle runs the work left pending by the confirmation before the result is handed back.
        Screens.settle();
        // The test delivers RESULT_OK for the refund intent as if checkout had returned, and the
        // list then shows the refunded state.
        shadowOf(review).receiveResult(refund, Activity.RESULT_OK, null);
        Screens.settle();

        // After the refund, the row's dialog keeps edit disabled, and the row's refund column
        // shows 110.00 after a down arrow.
        list.performItemClick(list.getChildAt(0), 0, 0);
        dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.findViewById(R.id.button_edit).isEnabled());
        assertEquals("▼ 110.00", ((TextView) list.getChildAt(0).findViewById(R.id.refund)).getText().toString());
    }

    @Test
    public void invoiceReviewSplitsPaidAndUnpaidAndExports() throws Exception {
        Date today = new Date();
        // The paid invoice gets a payment time of today; the unpaid one gets none, which the
        // invoice helper turns into an unpaid invoice.
        invoice(BookingDao.getBookingById(1), 110d, today, today);  // paid
        invoice(BookingDao.getBookingById(2), 66d, today, null);    // unpaid

        Activity review = Screens.start(InvoiceReviewActivity.class, new Intent());

        assertEquals("1", text(review, R.id.count_paid));
        assertEquals("110.00", text(review, R.id.total_paid));
        assertEquals("1", text(review, R.id.count_unpaid));
        assertEquals("66.00", text(review, R.id.total_unpaid));
        ListView list = review.findViewById(R.id.invoice_list);
        assertEquals(2, list.getAdapter().getCount());
        ((Switch) review.findViewById(R.id.hide_paid)).setChecked(true);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0); // the unpaid one goes to checkout for payment
        Intent toPay = shadowOf(review).getNextStartedActivity();
        assertEquals(CheckOutActivity.class.getName(), toPay.getComponent().getClassName());
        assertTrue(toPay.getBooleanExtra("fromInvoiceList", false));

        clickText(review, "Export CSV");
        List<String> csv = exported("invoice_");
        // A header plus one line per invoice makes 3 lines.
        assertEquals(3, csv.size());
        for (String line : csv) { // as many fields as the header on every line
            // split with limit -1 keeps trailing empty fields, so a row ending in blanks still
            // counts them against the header.
            assertEquals(line, csv.get(0).split(",", -1).length, line.split(",", -1).length);
        }
    }

    @Test
    public void expenseAddedAndEditedShowsInListAndSummary() throws Exception {
        GoodsCategory rent = new GoodsCategory();
        rent.setCategoryName("Rent");
        // Inserted as kind 2, the same kind addExpense files expenses under; the CSV row later
        // shows the expense under Rent.
        ItemCategoryMgr.insertCategory(rent, 2);

        ExpenseManagementActivity expenses = (ExpenseManagementActivity) Screens.start(ExpenseManagementActivity.class, new Intent());
        // Tapping exp_add returns the edit screen that the list screen opened.
        Activity edit = Screens.tap(expenses, "exp_add");
        ((EditText) edit.findViewById(R.id.price)).setText("220");
        ((EditText) edit.findViewById(R.id.tax_rate)).setText("10");
        ((EditText) edit.findViewById(R.id.supplier)).setText("Landlord");
        // 220 at 10% tax is saved as 200 net and 20 tax, giving the net and total asserted once
        // the result is returned.
        edit.findViewById(R.id.button_save).performClick();
        // returnResult hands the editor's result back to the list screen, which then shows the new
        // row and totals.
        returnResult(expenses, edit);

        ListView list = expenses.findViewById(R.id.ExpenseListView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("200.00", text(expenses, R.id.total_net));
        assertEquals("220.00", text(expenses, R.id.total_expense));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The row click only records a start of ExpenseEditActivity, so the test starts it with
        // that intent, which brings the stored expense back into the fields.
        edit = Screens.start(ExpenseEditActivity.class, shadowOf(expenses).getNextStartedActivity());
        assertEquals("Landlord", ((EditText) edit.findViewById(R.id.supplier)).getText().toString());
        ((EditText) edit.findViewById(R.id.price)).setText("330");
        edit.findViewById(R.id.button_save).performClick();
        returnResult(expenses, edit);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("330.00", text(expenses, R.id.total_expense));

        clickText(expenses, "Export CSV");
        List<String> csv = exported("expense_");
        assertEquals(2, csv.size());
        assertTrue(csv.get(1), csv.get(1).contains("\"Rent\",\"300.0\",\"30.0"));

        Expense synced = new Expense(); // a row kept without supplier or memo, as the export allows
        synced.setCategoryId(rent.getId());
        synced.setPaymentDate(new Date());
        synced.setPrice(50d);
        synced.setTaxRate(10d);
        ExpenseMgr.insert(synced);
        // A freshly started list screen loads both rows, the second one having no supplier or
        // memo.
        expenses = (ExpenseManagementActivity) Screens.start(ExpenseManagementActivity.class, new Intent());
        // Tapping the supplier and memo headers while a row has both blank must still leave both
        // rows listed.
        Screens.tap(expenses, "header_supplier");
        Screens.tap(expenses, "header_memo");
        assertEquals(2, ((ListView) expenses.findViewById(R.id.ExpenseListView)).getAdapter().getCount());
    }

    @Test
    public void giftVoucherReviewShowsVouchersSold() {
        GiftVoucherMaster master = new GiftVoucherMaster();
        master.setName("Spa");
        master.setPrice(90d);
        master.setValue(100d);
        master.setValidDays(365);
        GiftVoucherMasterMgr.insert(master);
        GiftVoucher voucher = new GiftVoucher();
        // The voucher gets the master as re-read from listVouchers(true), the stored copy, not the
        // object built above.
        voucher.setGiftVoucherMaster(GiftVoucherMasterMgr.listVouchers(true).get(0));
        voucher.setSales(90d);
        // The sale carries only the voucher; its service and goods lists stay as newPayment left
        // them, empty.
        Invoice sale = newPayment(new Date());
        sale.setVoucherSaleList(Collections.singletonList(voucher));
        PaymentMgr.insert(sale);

        Activity review = Screens.start(GiftVoucherReviewActivity.class, new Intent());

        ListView list = review.findViewById(R.id.gift_voucher_list);
        assertEquals(1, list.getAdapter().getCount());
        // sold shows the 90 paid for the voucher, and value shows the 100 its master is worth.
        assertEquals("90.00", text(review, R.id.sold));
        assertEquals("100.00", text(review, R.id.value));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // its redeem history
    }

    @Test
    public void commissionReviewAppliesTheStylistsRate() throws Exception {
        Booking booking = BookingDao.getBookingById(1);
        CommissionPlan plan = new CommissionPlan();
        plan.setStylistId(booking.getStylistId());
        plan.setPrimaryRate1(10d);
        // A 10% primary rate for the booking's stylist; the total asserted below is 11.00, 10% of
        // the 110 paid.
        StylistCommissionMgr.insert(plan);
        pay(booking, 110d, new Date());

        Activity review = Screens.start(CommissionReviewActivity.class, new Intent());

        assertEquals("11.00", text(review, R.id.service_total));
        ListView stylists = review.findViewById(R.id.stylist_commision_list);
        assertEquals(1, stylists.getAdapter().getCount());
        // Picking the stylist loads the detail list, and settle lets that load finish before the
        // adapter is read.
        stylists.performItemClick(stylists.getChildAt(0), 0, 0);
        Screens.settle();
        ExpandableListAdapter detail = ((ExpandableListView) review.findViewById(R.id.commission_detail_list)).getExpandableListAdapter();
        assertEquals(1, detail.getChildrenCount(0)); // the paid booking under services
        assertEquals(0, detail.getChildrenCount(1)); // no goods

        // the commission goes on as an expense, its amount filled in
        Activity expenses = Screens.tap(review, "expense_link");
        // expense_link opens the expense list, which in turn starts the editor; the editor started
        // with that intent shows the commission 11 as its price, with no decimals.
        Activity edit = Screens.start(ExpenseEditActivity.class, shadowOf(expenses).getNextStartedActivity());
        assertEquals("11", ((EditText) edit.findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void rangeHandedFromProfitReviewWinsOverAStoredPreset() throws Exception {
        // A preset range is first stored by choosing one on PaymentReviewActivity, and then that
        // screen is closed.
        PaymentReviewActivity payments = (PaymentReviewActivity) Screens.start(PaymentReviewActivity.class, new Intent());
        ((Spinner) payments.findViewById(R.id.term)).setSelection(1); // the user picks "Today"
        Screens.settle();
        payments.finish();

        Activity profit = Screens.start(ProfitReviewActivity.class, new Intent());
        // The sales-detail button must open PaymentReviewActivity on the profit screen's start and
        // end, not on the preset chosen before.
        Activity detail = Screens.tap(profit, "button_sales_detail");

        assertTrue(detail instanceof PaymentReviewActivity);
        assertEquals(text(profit, R.id.start), text(detail, R.id.start));
        assertEquals(text(profit, R.id.end), text(detail, R.id.end));
    }

    @Test
    public void rangesIncludeBothEndDaysAndNothingBeyond() {
        // The range runs from the first minute of a month's 1st to the last minute of its 31st,
        // built in the default time zone.
        Calendar day = new GregorianCalendar(2026, Calendar.MARCH, 1, 0, 0);
        Date start = day.getTime();
        day.set(Calendar.DAY_OF_MONTH, 31);
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        Date endLastMinute = day.getTime();
        // One minute after the end is the next day's first minute, just outside the range;
        // beforeStart is 60000 ms, one minute, before start.
        day.add(Calendar.MINUTE, 1);
        Date nextDay = day.getTime();
        Date beforeStart = new Date(start.getTime() - 60000);

        // Rows dated on the two end minutes must count, and the 44 rows sit one minute outside, on
        // one side or the other.
        addExpense(11d, start);
        addExpense(22d, endLastMinute);
        addExpense(44d, nextDay);
        pay(BookingDao.getBookingById(1), 11d, start);
        pay(BookingDao.getBookingById(2), 22d, endLastMinute);
        pay(BookingDao.getBookingById(3), 44d, beforeStart);

        assertEquals(2, ExpenseMgr.listByDateRange(start, endLastMinute).size());
        // 11 and 22 at 10% tax are 10 and 20 net, 30 in all; the 44 expense on the next day is
        // left out.
        assertEquals(30d, ExpenseMgr.sumNet(start, endLastMinute) , 0.001);
        assertEquals(2, PaymentMgr.findByDateRange(start, endLastMinute, null, false).size());
        // Entry 2 of the summary must equal 11 + 22 = 33, the gross of the two payments in range;
        // the 44 from before the start is excluded.
        assertEquals(33d, BookingDao.getPaymentSummary(start, endLastMinute).get(2), 0.001);
    }

    // ---- helpers: data made the way checkout and the expense screen make it

    private static Invoice newPayment(Date when) {
        // A cash payment at the given time with all three sale lists empty; the callers then
        // replace the service list or the voucher list.
        Invoice payment = new Invoice();
        payment.setPaymentDateTime(when);
        payment.setPaymentTypeCode("10"); // cash
        payment.setServiceSaleList(new ArrayList<>());
        payment.setGoodsSaleList(new ArrayList<>());
        payment.setVoucherSaleList(new ArrayList<>());
        return payment;
    }

    private static Invoice pay(Booking booking, double fee, Date when) {
        // Bills the booking at the fee with 10% tax, inserts the payment and returns the inserted
        // Invoice.
        Invoice payment = newPayment(when);
        fillService(payment, booking, fee);
        PaymentMgr.insert(payment);
        return payment;
    }

    private static void invoice(Booking booking, double fee, Date issued, Date paid) {
        // A null paid date leaves the payment time empty, and the payment type is cleared as well;
        // together these make an invoice that the invoice screen counts as unpaid.
        Invoice invoice = newPayment(paid);
        if (paid == null) {
            invoice.setPaymentTypeCode(null);
        }
        fillService(invoice, booking, fee);
        invoice.setInvoiceFlg(true);
        invoice.setInvoiceIssueDate(issued);
        // The due date is 14 days after issue, that is 14 × 86,400,000 ms, and the L suffixes keep
        // the product in long arithmetic.
        invoice.setInvoiceDueDate(new Date(issued.getTime() + 14L * 86400000L));
        PaymentMgr.insert(invoice);
    }

    private static void fillService(Invoice payment, Booking booking, double fee) {
        // Writes the fee and a 10% tax rate onto the Booking object itself, so the caller's
        // booking changes too. That booking becomes the invoice's only service sale, and its
        // stylist and customer are copied onto the invoice.
        booking.setFee(fee);
        booking.setTaxRate(10d);
        payment.setStylistId(booking.getStylistId());
        payment.setCustomerId(booking.getCustomerId());
        payment.setServiceSaleList(Collections.singletonList(booking));
    }

    private static void addExpense(double price, Date date) {
        // Files the expense under the first active category of kind 2. When there is none, a
        // Supplies category is inserted once and the list is read again, so the category used
        // carries its stored id.
        List<GoodsCategory> categories = ItemCategoryMgr.listActive(2);
        if (categories.isEmpty()) {
            GoodsCategory category = new GoodsCategory();
            category.setCategoryName("Supplies");
            ItemCategoryMgr.insertCategory(category, 2);
            categories = ItemCategoryMgr.listActive(2);
        }
        Expense expense = new Expense();
        expense.setCategoryId(categories.get(0).getId());
        expense.setPaymentDate(date);
        expense.setPrice(price);
        expense.setTaxRate(10d);
        ExpenseMgr.insert(expense);
    }

    // ---- helpers: what a user sees and taps

    private static String text(Activity activity, int id) {
        // Throws if the id is not in the layout (the lookup gives null) or if the view found is
        // not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void returnResult(Activity caller, Activity finished) {
        // The finished screen must have called finish. Its result code and data then go to the
        // caller for the intent the caller started for result, so the caller must have such a
        // pending request. settle then lets the caller's reload finish.
        assertTrue(finished.isFinishing());
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Screens.settle();
    }

    private static void clickText(Activity activity, String label) {
        // Searching from the decor view covers the whole window, not only the content layout.
        View view = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        view.performClick();
        Screens.settle();
    }

    private static View find(View view, String label) {
        // Depth-first, children in order: the first TextView (Button included, as a subclass)
        // whose text exactly equals the label wins. contentEquals compares styled text by its
        // characters.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when nothing in this subtree matches, so the parent goes on to its next child.
        return null;
    }

    /** the lines of the CSV file the export wrote, whose name starts with the prefix */
    private static List<String> exported(String prefix) throws Exception {
        // listFiles gives null when the export folder does not exist, which the next assert
        // reports. Exactly one matching file is required, so two exports with the same prefix in
        // one test would fail here.
        File[] files = new File(BaseApplication.exportPath).listFiles((dir, name) -> name.startsWith(prefix));
        assertNotNull(files);
        assertEquals(1, files.length);
        return Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
    }
}
