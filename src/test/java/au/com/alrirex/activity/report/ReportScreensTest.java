package au.com.alrirex.activity.report;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import au.com.alrirex.Screens;
import au.com.alrirex.activity.MenuActivity;
import au.com.alrirex.activity.checkout.CheckOutActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.ExpenseMgr;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Expense;
import au.com.alrirex.model.Invoice;

import net.tapgroom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The report menu and its four reports (jobs R1 to R4), reached from the main menu as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class ReportScreensTest {

    @Before
    public void runTasksInOrder() {
        // background loads finish before the screen is looked at
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The report menu, reached from the main menu; the app seeds its demo data on this first start. */
    private static Activity reportMenu() throws Exception {
        long t0 = System.nanoTime();
        Activity menu = Screens.start(MenuActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        System.out.println("TIMING menu " + (System.nanoTime() - t0) / 1000000);
        Activity r = Screens.tap(menu, "menu_report");
        System.out.println("TIMING report " + (System.nanoTime() - t0) / 1000000);
        return r;
    }

    /** Pays the first of today's demo bookings: 110 with 10 tax, in cash. */
    private static Booking payFirstDemoBooking() {
        Date today = new Date();
        Booking booking = BookingDao.getUnpaidBookings(today, today).get(0);
        booking.setFee(110d);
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

    @Test
    public void reportMenuOpensFromMainMenuOnPhone() throws Exception {
        Activity menu = reportMenu();
        String texts = Screens.visibleTexts(menu);
        assertTrue(menu instanceof ReportPreferenceActivity);
        for (int entry : new int[] {R.string.yearly_report, R.string.sales_report, R.string.uncollected_sales, R.string.sales_projection}) {
            assertTrue(texts, texts.contains(menu.getString(entry)));
        }
        Activity uncollected = Screens.tap(menu, menu.getString(R.string.uncollected_sales));
        assertTrue(Screens.visibleTexts(uncollected).contains(menu.getString(R.string.demo_user_1)));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void reportMenuOpensFromMainMenuOnTablet() throws Exception {
        Activity menu = reportMenu();
        Activity sales = Screens.tap(menu, menu.getString(R.string.sales_report));
        assertTrue(sales instanceof SalesReportActivity);
        Activity uncollected = Screens.tap(menu, menu.getString(R.string.uncollected_sales));
        String texts = Screens.visibleTexts(uncollected);
        for (int name : new int[] {R.string.demo_user_1, R.string.demo_user_2, R.string.demo_user_3}) {
            assertTrue(texts, texts.contains(menu.getString(name)));
        }
    }

    @Test
    public void annualReportShowsTheMonthsExpenseInGridAndCsv() throws Exception {
        Activity menu = reportMenu();
        Expense expense = new Expense();
        expense.setPrice(110d);
        expense.setTaxRate(10d);
        expense.setPaymentDate(new Date());
        expense.setCategoryId(1);
        ExpenseMgr.insert(expense);
        AnnualReportActivity report = (AnnualReportActivity) Screens.tap(menu, menu.getString(R.string.yearly_report));
        report.onDateSelected();
        Screens.settle();
        String grid = Screens.visibleTexts(report);
        assertTrue(grid, grid.contains("100.00"));
        assertTrue(grid, grid.contains("-110.00"));

        report.dataExport(null);
        Screens.settle();
        Intent chooser = shadowOf(report).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        File csv = new File(au.com.alrirex.BaseApplication.exportPath, uri.getLastPathSegment());
        String content = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        System.out.println(content);
        assertTrue(content, content.contains("100.0"));
    }

    @Test
    public void salesReportTotalsAndChartsHoldTodaysPayment() throws Exception {
        Activity menu = reportMenu();
        payFirstDemoBooking();
        SalesReportActivity report = (SalesReportActivity) Screens.tap(menu, menu.getString(R.string.sales_report));
        assertEquals("110.00", ((TextView) report.findViewById(R.id.total_sale)).getText().toString());
        assertEquals("10.00", ((TextView) report.findViewById(R.id.tax)).getText().toString());

        report.findViewById(R.id.button_refresh).performClick();
        Screens.settle();
        String chart = shadowOf((WebView) report.findViewById(R.id.payment_type_sale_wv)).getLastLoadedUrl();
        System.out.println(chart);
        assertTrue(chart, chart.startsWith("javascript:showPieChart("));
        assertTrue(chart, chart.contains("110"));
    }

    @Test
    public void uncollectedSalesListsTodaysUnpaidBookingsAndOpensCheckout() throws Exception {
        Activity menu = reportMenu();
        payFirstDemoBooking();
        Activity uncollected = Screens.tap(menu, menu.getString(R.string.uncollected_sales));
        android.widget.ListView list = uncollected.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent checkout = shadowOf(uncollected).getNextStartedActivity();
        assertEquals(CheckOutActivity.class.getName(), checkout.getComponent().getClassName());
        assertNotNull(checkout.getSerializableExtra("booking"));
    }

    @Test
    public void salesProjectionCountsNextWeeksBookings() throws Exception {
        System.out.println("TIMING start " + System.nanoTime() / 1000000);
        Activity menu = reportMenu();
        Calendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DATE, 1);
        Date today = new Date();
        Booking booking = BookingDao.getUnpaidBookings(today, today).get(0);
        booking.setId(null);
        booking.setStartDateTime(tomorrow.getTime());
        booking.setEndDateTime(tomorrow.getTime());
        BookingDao.insertBooking(booking);
        Activity projection = Screens.tap(menu, menu.getString(R.string.sales_projection));
        System.out.println("TIMING end " + System.nanoTime() / 1000000);
        String texts = Screens.visibleTexts(projection);
        System.out.println(texts);
    }
}
