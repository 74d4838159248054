/*
 * Drives the report screens against the demo data seeded before each test. reportMenu reaches them
 * through the main menu as a user would, while open starts one screen directly. payDemoBooking and
 * bookAgain change the seeded bookings first, so each test reads back known amounts from grids,
 * list adapters, a chart's WebView call or an exported CSV. firstStart resets process-wide state
 * (screen height, AsyncTask executor, FileProvider cache) so tests sharing one JVM do not see each
 * other's leftovers.
 */
package au.com.alrirex.activity.report;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.Screens;
import au.com.alrirex.activity.checkout.CheckOutActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.ExpenseMgr;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.dao.ServiceMenuMasterMgr;
import au.com.alrirex.data.DemoDataSeeder;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Expense;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;

import net.tapgroom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The report menu and one test per report (jobs R1 to R4), plus the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class ReportScreensTest {

    @Before
    public void firstStart() throws Exception {
        // the demo data the first start seeds, in place before the first screen opens
        new DemoDataSeeder().seed(RuntimeEnvironment.getApplication());
        // the device clock was checked today: no time server here
        Preferences.setLastSystemDateCheckDate(new Date());
        // a new process: the first screen measures the display again (phone and tablet share this JVM)
        BaseApplication.screenHeight = 0;
        // the screens load in AsyncTasks: run them in step so a test sees what the user would
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps the roots it read in a static map; each test has its own folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it must be made accessible before get(null) can
        // read the map without an instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Launches the app, taps the main menu's report entry and fails unless a
     * ReportPreferenceActivity opens, returning it for further taps.
     */
    private static Activity reportMenu() throws Exception {
        Activity menu = Screens.launch();
        Activity reports = Screens.tap(menu, "menu_report");
        assertTrue(reports instanceof ReportPreferenceActivity);
        return reports;
    }

    /**
     * Starts the given screen with an empty Intent, skipping the menu; the cast throws
     * ClassCastException if Screens.start returns another screen type.
     */
    private static <T extends Activity> T open(Class<T> type) {
        return type.cast(Screens.start(type, new Intent()));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Pays one of today's demo bookings in cash: 110 with 10 tax. */
    private static Booking payDemoBooking() {
        Date today = new Date();
        // Takes the first unpaid booking dated today, so the demo seed must place at least one
        // there; an empty list throws IndexOutOfBoundsException.
        Booking booking = BookingDao.getUnpaidBookings(today, today).get(0);
        booking.setFee(110d);
        // With a 10 percent rate the 110 fee splits as the tests read it: 110 / 1.1 = 100 net and
        // 10 tax.
        booking.setTaxRate(10d);
        Invoice invoice = new Invoice();
        invoice.setPaymentDateTime(booking.getEndDateTime());
        invoice.setPaymentTypeCode("10");
        invoice.setServiceSaleList(Collections.singletonList(booking));
        invoice.setGoodsSaleList(new ArrayList<>());
        invoice.setVoucherSaleList(new ArrayList<>());
        PaymentMgr.insert(invoice);
        return booking;
    }

    /** A copy of a demo booking, days later, with the given fee (null: not yet paid). */
    private static void bookAgain(int days, Double fee) {
        Date today = new Date();
        Booking booking = BookingDao.getUnpaidBookings(today, today).get(0);
        Calendar day = new GregorianCalendar();
        // days counts from now and keeps the current time of day, so bookAgain(1, …) books
        // tomorrow at this time; start and end below get this one instant.
        day.add(Calendar.DATE, days);
        // Clearing the id keeps the copy from carrying the original booking's id into the insert.
        booking.setId(null);
        booking.setStartDateTime(day.getTime());
        booking.setEndDateTime(day.getTime());
        booking.setFee(fee);
        BookingDao.insertBooking(booking);
    }

    @Test
    public void reportMenuOpensFromTheMainMenuOnPhone() throws Exception {
        Activity reports = reportMenu();
        String texts = Screens.visibleTexts(reports);
        // Each of the four report entries must show; the collected text is the failure message, so
        // a miss shows what the screen held.
        for (int entry : new int[] {R.string.yearly_report, R.string.sales_report, R.string.uncollected_sales, R.string.sales_projection}) {
            assertTrue(texts, texts.contains(reports.getString(entry)));
        }
        Activity uncollected = Screens.tap(reports, reports.getString(R.string.uncollected_sales));
        assertTrue(Screens.visibleTexts(uncollected).contains(reports.getString(R.string.demo_user_1)));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void reportMenuOpensFromTheMainMenuOnTablet() throws Exception {
        Activity reports = reportMenu();
        assertTrue(Screens.tap(reports, reports.getString(R.string.yearly_report)) instanceof AnnualReportActivity);
        assertTrue(Screens.tap(reports, reports.getString(R.string.sales_projection)) instanceof SalesProjectionActivity);
        // On the tablet each entry is tapped from the same report menu; the sales report's first
        // gender row must count 2.
        Activity sales = Screens.tap(reports, reports.getString(R.string.sales_report));
        assertEquals("2", ((TextView) ((ListView) sales.findViewById(R.id.gender_list)).getAdapter()
                .getView(0, null, null).findViewById(R.id.count)).getText().toString());
        // Nothing is paid in this test, so the uncollected list must name all three demo users.
        String texts = Screens.visibleTexts(Screens.tap(reports, reports.getString(R.string.uncollected_sales)));
        for (int name : new int[] {R.string.demo_user_1, R.string.demo_user_2, R.string.demo_user_3}) {
            assertTrue(texts, texts.contains(reports.getString(name)));
        }
    }

    /** R1: the month's sale and expense in the grid and the CSV; profit is sale less expense. */
    @Test
    public void annualReportShowsTheMonthInGridAndCsv() throws Exception {
        payDemoBooking();                       // 100 net + 10 tax
        Expense expense = new Expense();        // 50 net + 5 tax
        expense.setPrice(55d);
        expense.setTaxRate(10d);
        expense.setPaymentDate(new Date());
        expense.setCategoryId(1);
        ExpenseMgr.insert(expense);

        AnnualReportActivity report = open(AnnualReportActivity.class);
        report.onDateSelected();                // as after picking the ending month
        // Settling lets the reload that follows the date pick finish before the grid's text is
        // read.
        Screens.settle();
        String grid = Screens.visibleTexts(report);
        // The run reads sale net 100, sale tax 10, expense net 50, expense tax 5 and profit 55,
        // which is 110 − 55 with tax on both sides.
        assertTrue(grid, grid.contains("\n100.00\n10.00\n50.00\n5.00\n55.00\n"));

        // printing draws the grid into a bitmap for the system print service
        assertTrue(shadowOf(report).getOptionsMenu().findItem(R.id.menu_print).isVisible());
        assertTrue(shadowOf(report).clickMenuItem(R.id.menu_print));
        report.dataExport(null);
        Screens.settle();
        // The started activity wraps the share intent in EXTRA_INTENT, as a chooser does; the
        // stream URI comes from that inner intent.
        Intent share = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI's last path segment is taken as the file name inside BaseApplication.exportPath,
        // and the file is read back as UTF-8 lines.
        List<String> rows = Files.readAllLines(new File(BaseApplication.exportPath, uri.getLastPathSegment()).toPath(), StandardCharsets.UTF_8);
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        // 1 + 12 + 4 + 2 + 1 = 20 lines; rows.get(12) is the twelfth line after the first, which
        // must hold the current month.
        assertEquals(1 + 12 + 4 + 2 + 1, rows.size());
        // Quotes are stripped before splitting on commas, so column 0 is the month and columns 1
        // to 5 the same five amounts as the grid.
        String[] row = rows.get(12).replace("\"", "").split(",");
        assertEquals(month, row[0]);
        double[] expected = {100, 10, 50, 5, 55};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], Double.parseDouble(row[i + 1]), 0.001);
        }
    }

    /** R2: today's payment in the totals and the payment-type table and chart. */
    @Test
    public void salesReportTotalsTablesAndChartsHoldTodaysPayment() throws Exception {
        payDemoBooking();
        SalesReportActivity report = open(SalesReportActivity.class);
        // The total shows the 110 fee whole, with its 10 of tax beside it.
        assertEquals("110.00", text(report, R.id.total_sale));
        assertEquals("10.00", text(report, R.id.tax));
        View row = ((ListView) report.findViewById(R.id.payment_type_list)).getAdapter().getView(0, null, null);
        assertEquals(report.getString(R.string.cash), ((TextView) row.findViewById(R.id.item)).getText().toString());

        // The chart is drawn after a refresh; its last loaded URL is the JavaScript call with the
        // pie data, which must carry the 110 paid.
        report.findViewById(R.id.button_refresh).performClick();
        Screens.settle();
        String chart = shadowOf((WebView) report.findViewById(R.id.payment_type_sale_wv)).getLastLoadedUrl();
        assertTrue(chart, chart.startsWith("javascript:showPieChart("));
        assertTrue(chart, chart.contains("\"data\":110"));
    }

    /** R2: menus priced 0 still share the fee paid for them in the service rows. */
    @Test
    public void salesReportServiceRowsShareTheFeeOfMenusPricedZero() throws Exception {
        // Every service menu is repriced to 0 before the payment, so the rows cannot split the fee
        // by menu price.
        for (ServiceMenu menu : ServiceMenuMasterMgr.listAll()) {
            menu.setPrice(0d);
            ServiceMenuMasterMgr.update(menu);
        }
        payDemoBooking();
        SalesReportActivity report = open(SalesReportActivity.class);
        ListView services = report.findViewById(R.id.service_list);
        double total = 0;
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            View row = services.getAdapter().getView(i, null, services);
            // Thousands separators are removed before parsing; the row sales must still add up to
            // the full 110 fee.
            total += Double.parseDouble(((TextView) row.findViewById(R.id.sale)).getText().toString().replace(",", ""));
        }
        assertEquals(110, total, 0.001);
    }

    /** R3: the demo bookings not yet paid; a row opens checkout for its booking. */
    @Test
    public void uncollectedSalesListsTheUnpaidBookingsAndOpensCheckout() throws Exception {
        payDemoBooking();
        Activity uncollected = open(UncollectedSalesActivity.class);
        ListView list = uncollected.findViewById(R.id.list_view);
        // Three demo bookings are unpaid; paying one leaves 3 − 1 = 2 rows.
        assertEquals(2, list.getAdapter().getCount());
        // Clicking row 0 must start CheckOutActivity with that row's booking passed as the
        // serializable "booking" extra.
        shadowOf(list).performItemClick(0);
        Intent checkout = shadowOf(uncollected).getNextStartedActivity();
        assertEquals(CheckOutActivity.class.getName(), checkout.getComponent().getClassName());
        assertNotNull(checkout.getSerializableExtra("booking"));
    }

    @Test
    public void uncollectedFiltersByKindWhileTheSummaryCountsAll() throws Exception {
        Activity uncollected = open(UncollectedSalesActivity.class);
        ListView list = uncollected.findViewById(R.id.list_view);
        // Checking the filter box empties the list, yet the summary still counts all three unpaid
        // bookings at 345.00; unchecking restores the three rows.
        uncollected.findViewById(R.id.cb_without_sr).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(Screens.visibleTexts(uncollected).contains("345.00\n3\n"));
        uncollected.findViewById(R.id.cb_without_sr).performClick();
        assertEquals(3, list.getAdapter().getCount());
    }

    /** R4: next week's unpaid bookings, beside last year's and the previous week's. */
    @Test
    public void salesProjectionCountsNextWeeksUnpaidBookings() throws Exception {
        // One unpaid copy tomorrow and one with an 80 fee the day after; the projection must hold
        // a single booking totalling 105.00.
        bookAgain(1, null);
        bookAgain(2, 80d); // already paid: not projected
        Activity projection = open(SalesProjectionActivity.class);
        String texts = Screens.visibleTexts(projection);
        assertTrue(texts, texts.contains("Total\n105.00\n1\n"));
        // Next week runs from tomorrow to seven days out: if today is the 10th, the 11th to the
        // 17th, and last year's range is the same dates a year back.
        Calendar from = new GregorianCalendar();
        from.add(Calendar.DATE, 1);
        Calendar to = new GregorianCalendar();
        to.add(Calendar.DATE, 7);
        Calendar lastYearFrom = (Calendar) from.clone();
        lastYearFrom.add(Calendar.YEAR, -1);
        Calendar lastYearTo = (Calendar) to.clone();
        lastYearTo.add(Calendar.YEAR, -1);
        // The previous week starts six days back and ends today, the 4th to the 10th in the same
        // example.
        Calendar previousFrom = new GregorianCalendar();
        previousFrom.add(Calendar.DATE, -6);
        assertTrue(texts, texts.contains(String.format("(%s ~ %s)", FormatUtil.formatDate(lastYearFrom.getTime()), FormatUtil.formatDate(lastYearTo.getTime()))));
        assertTrue(texts, texts.contains(String.format("(%s ~ %s)", FormatUtil.formatDate(previousFrom.getTime()), FormatUtil.formatDate(new Date()))));
    }
}
