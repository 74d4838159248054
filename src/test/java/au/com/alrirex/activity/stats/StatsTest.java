/*
 * Exercises the statistics, business analysis and customer ranking screens through Robolectric, on
 * a tablet by default and once on a phone. Each screen test launches the menu and may pay today's
 * demo bookings with payDemoBookings. It then opens a stats entry by tapping the stats icon and
 * the entry's label. Views filled by background work are polled with await, which idles the main
 * looper between sleeps. The figures asserted follow from the fees payDemoBookings(40, 100) sets:
 * 40 and 80 for the code 11 bookings and 100 for code 12, 220 in all.
 */
package au.com.alrirex.activity.stats;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.alrirex.Screens;
import au.com.alrirex.activity.customer.ReferralMapActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.dao.ServiceMenuMasterMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.DailySales;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.model.SalesSummary;
import au.com.alrirex.model.SeatPosition;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.FileUtil;
import au.com.alrirex.util.GraphUtil;
import au.com.alrirex.util.Preferences;

import net.tapgroom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Statistics (T1), business analysis (T2) and customer rankings (T3), reached from the menu's stats icon. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StatsTest.TABLET)
public class StatsTest {
    /**
     * Robolectric qualifiers for a portrait phone and a landscape tablet; the class runs on TABLET
     * unless a test overrides it.
     */
    static final String PHONE = "w411dp-h891dp-port-xxhdpi";
    static final String TABLET = "w1280dp-h800dp-land-mdpi";

    /** The launcher screen, with the demo data seeded. */
    private static Activity menu() {
        // the clock check already ran today, so no time-server request holds the background queue
        Preferences.setLastSystemDateCheckDate(new Date());
        return Screens.launch();
    }

    /** The menu's stats icon, then an entry of the stats list. */
    private static Activity open(Activity menu, int entry) throws Exception {
        // The inner tap opens the stats list from the icon named menu_stats, and the outer one
        // picks the entry by its localized text.
        return Screens.tap(Screens.tap(menu, "menu_stats"), menu.getString(entry));
    }

    /** Pays today's demo bookings, the fee of each by its customer's gender code. */
    private static void payDemoBookings(double fee11, double fee12) {
        // extra grows by fee11 after each code 11 booking, so successive code 11 bookings are
        // charged fee11, then 2 × fee11, and so on. With (40, 100) the expected fees are 40, 80
        // and 100.
        double extra = 0;
        for (Booking booking : BookingDao.getBookingsBetween(new Date(), new Date())) {
            boolean code11 = "11".equals(booking.getCustomer().getGenderCode());
            booking.setFee(code11 ? fee11 + extra : fee12);
            extra += code11 ? fee11 : 0;
            // Each booking found is marked complete and paid through its own Invoice holding only
            // that service, with the other sale lists empty.
            booking.setServiceCompleteFlg(true);
            Invoice payment = new Invoice();
            payment.setPaymentDateTime(new Date());
            payment.setCustomerId(booking.getCustomerId());
            payment.setServiceSaleList(List.of(booking));
            payment.setGoodsSaleList(new ArrayList<>());
            payment.setVoucherSaleList(new ArrayList<>());
            payment.setVoucherRedeemList(new ArrayList<>());
            PaymentMgr.insert(payment);
        }
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls up to 300 times with 10 ms sleeps, about 3 seconds. Each pass idles the main
        // looper so results posted from background work are delivered. If done never turns true,
        // the final assertTrue fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tabletStatsShowTodaysDemoVisitsAndExportThemAsCsv() throws Exception {
        Activity stats = open(menu(), R.string.sales_data_graph);
        ListView list = stats.findViewById(R.id.ServiceSaleListView);
        // One row, today's, with the value 3, the number of demo visits, as the default mode
        // counts visits.
        assertEquals(1, list.getAdapter().getCount());
        DailySales today = (DailySales) list.getAdapter().getItem(0);
        assertEquals(3, today.getSales().intValue());
        assertTrue(Screens.visibleTexts(stats).contains(stats.getString(R.string.visit_count)));

        // Export writes the shown rows to a CSV in FileUtil.getSecondaryDir() and then offers the
        // file through a share chooser.
        stats.findViewById(R.id.button_data_export).performClick();
        File csv = new File(FileUtil.getSecondaryDir(), "stats_customer_visit.csv");
        List<String> rows = Files.readAllLines(csv.toPath());
        // A header naming the visit count column, plus one data row ending in four quoted 3.0
        // values.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).contains(stats.getString(R.string.visit_count)));
        assertTrue(rows.get(1), rows.get(1).endsWith("\"3.0\",\"3.0\",\"3.0\",\"3.0\""));
        Intent share = shadowOf(stats).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneStatsShowServiceSalesAndDrawTheirGraph() throws Exception {
        Activity menu = menu();
        // Payment happens after the menu is up but before stats opens, so the screen reads the
        // paid fees.
        payDemoBookings(40, 100);
        Activity stats = open(menu, R.string.sales_data_graph);
        stats.findViewById(R.id.button_stats_mode_service_sales).performClick();
        stats.findViewById(R.id.button_show_data).performClick();
        ListView list = stats.findViewById(R.id.ServiceSaleListView);
        assertTrue(list.isShown());
        // In service sales mode today's total is 40 + 80 + 100 = 220.
        assertEquals(220, ((DailySales) list.getAdapter().getItem(0)).getSales().intValue());

        ((Spinner) stats.findViewById(R.id.graph_range_spinner)).setSelection(2);
        stats.findViewById(R.id.button_show_total_graph).performClick();
        WebView graph = stats.findViewById(R.id.GraphWebView);
        // The graph is drawn by loading a javascript: URL into the WebView, so the call and its
        // arguments are read back as the last loaded URL.
        String script = shadowOf(graph).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:showTotal("));
        assertTrue(script, script.endsWith("," + 2073600000L + ", 1)"));
        // The series ending in 120 and 100 add up to the 220 paid.
        assertTrue(script, script.contains(",120]") && script.contains(",100]")); // per stylist

        ((StatsActivity) stats).onLongPress(null);
        Intent zoom = shadowOf(stats).getNextStartedActivity();
        assertEquals(GraphZoomActivity.class.getName(), zoom.getComponent().getClassName());
        Activity zoomed = Screens.start(GraphZoomActivity.class, zoom);
        assertEquals("file:///android_asset/web/flot.html", shadowOf((WebView) zoomed.findViewById(R.id.GraphWebView)).getLastLoadedUrl());
    }

    @Test
    public void exportWithNoDataWritesNothing() throws Exception {
        Activity stats = open(menu(), R.string.sales_data_graph);
        ((Spinner) stats.findViewById(R.id.year_spinner)).setSelection(2); // last year: no bookings
        // Show data reloads for the selected year before the export runs.
        stats.findViewById(R.id.button_show_data).performClick();
        stats.findViewById(R.id.button_data_export).performClick();
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        // For a past year the file name carries the year. With no rows, neither that file nor a
        // share chooser appears.
        assertFalse(new File(FileUtil.getSecondaryDir(), "stats_customer_visit_" + lastYear + ".csv").exists());
        assertNull(shadowOf(stats).getNextStartedActivity());
    }

    @Test
    public void graphSeriesShareEveryXAndBarsSpanTheirPeriod() {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        // LinkedHashMap keeps series 1 before series 2, so the order of the data arrays in the
        // script is fixed.
        Map<Integer, List<SeatPosition>> series = new LinkedHashMap<>();
        series.put(1, List.of(point("Ann", 10L, 2L)));
        series.put(2, List.of(point("Bob", 20L, 5L)));
        String monthly = GraphUtil.loadChartData(series, 3, view);
        // Each series is padded with a zero at the x it lacks: series 1 gains [20,0] and series 2
        // gains [10,0], so both cover x 10 and 20.
        assertTrue(monthly, monthly.contains("\"data\":[[10,2],[20,0]]"));
        assertTrue(monthly, monthly.contains("\"data\":[[10,0],[20,5]]"));
        assertTrue(monthly, monthly.endsWith("," + 2073600000L + ", 1)"));
        // The second argument picks the period: 3 and 4 end with different trailing values, and 5
        // switches to the time distribution chart.
        assertTrue(GraphUtil.loadChartData(series, 4, view).endsWith("," + 25228800000L + ", 1)"));
        assertTrue(GraphUtil.loadChartData(series, 5, view).startsWith("javascript:showTimeDistribution("));
    }

    private static SeatPosition point(String name, long x, long y) {
        SeatPosition position = new SeatPosition();
        position.setName(name);
        position.setX(x);
        position.setY(y);
        return position;
    }

    @Test
    public void businessAnalysisAveragesPaidServicesAndRanksMenus() throws Exception {
        Activity menu = menu();
        payDemoBookings(40, 100);
        Activity analysis = open(menu, R.string.business_analysis);
        View root = analysis.getWindow().getDecorView();
        // The averages fill in after a background load, so the test first waits for the total to
        // be non-empty.
        await(() -> text(root, R.id.averageSalesServiceTotal).length() > 0);
        assertTrue(text(root, R.id.averageSalesServiceFemale).startsWith("60"));   // (40 + 80) / 2, code 11
        assertTrue(text(root, R.id.averageSalesServiceMale).startsWith("100"));    // code 12
        assertTrue(text(root, R.id.averageSalesServiceTotal).startsWith("73.3"));  // 220 / 3
        // No booking is marked a no-show, so the rate starts with 0.
        assertTrue(text(root, R.id.noShowRate).startsWith("0"));

        ExpandableListView ranking = root.findViewById(R.id.rankingList);
        // The ranking adapter arrives separately from the averages, so it gets its own wait.
        await(() -> ranking.getExpandableListAdapter() != null);
        SalesRankingExpandableListAdapter adapter = (SalesRankingExpandableListAdapter) ranking.getExpandableListAdapter();
        double total = 0;
        // Starting at Double.MAX_VALUE lets the first item pass. Each later item must not exceed
        // the one before, so sales descend.
        double previous = Double.MAX_VALUE;
        for (SalesRankingFragment.SalesRankingItem item : adapter.serviceItems) {
            assertTrue(item.getSales() <= previous);
            previous = item.getSales();
            total += item.getSales();
        }
        // Per-menu sales add up to the 220 paid, so no fee is lost or counted twice across menus.
        assertEquals(220, total, 0.001);
    }

    @Test
    public void businessAnalysisSplitsTheFeesOfMenusPricedZero() throws Exception {
        Activity menu = menu();
        for (ServiceMenu serviceMenu : ServiceMenuMasterMgr.listAll()) { // every menu priced 0
            serviceMenu.setPrice(0d);
            ServiceMenuMasterMgr.update(serviceMenu);
        }
        // Payment follows the price change, so the fees are paid against zero-priced menus.
        payDemoBookings(40, 100);
        Activity analysis = open(menu, R.string.business_analysis);
        ExpandableListView ranking = analysis.findViewById(R.id.rankingList);
        await(() -> ranking.getExpandableListAdapter() != null);
        SalesRankingExpandableListAdapter adapter = (SalesRankingExpandableListAdapter) ranking.getExpandableListAdapter();
        double total = 0;
        for (SalesRankingFragment.SalesRankingItem item : adapter.serviceItems) {
            total += item.getSales();
        }
        // Even with every price at 0, the fees reach the ranking in full and sum to 220.
        assertEquals(220, total, 0.001);
    }

    @Test
    public void customerRankingsOrderByPaidTotalAndByReferrals() throws Exception {
        Activity menu = menu();
        payDemoBookings(40, 100);
        Activity rankings = open(menu, R.string.customer_analysis);
        ListView results = rankings.findViewById(R.id.result_list);
        // One row per paying customer, three in all.
        assertEquals(3, results.getAdapter().getCount());
        double[] totals = new double[3];
        for (int i = 0; i < 3; i++) {
            totals[i] = ((SalesSummary) results.getAdapter().getItem(i)).getSales();
        }
        // Sorted by paid total, highest first: 100, then 80, then 40.
        assertEquals(100, totals[0], 0.001);
        assertEquals(80, totals[1], 0.001);
        assertEquals(40, totals[2], 0.001);

        ListView menuList = rankings.findViewById(R.id.menu_list);
        // The referral ranking is the menu list's last entry; position and id are both its index.
        int referral = menuList.getAdapter().getCount() - 1;
        menuList.performItemClick(null, referral, referral);
        // The referral ranking holds one customer, demo_user_1, with 2 referrals at rank 1.
        assertEquals(1, results.getAdapter().getCount());
        View row = results.getAdapter().getView(0, null, results);
        assertEquals(rankings.getString(R.string.demo_user_1), text(row, R.id.name));
        assertEquals("2", text(row, R.id.value));
        assertEquals("1", text(row, R.id.ranking));

        // Tapping the row opens the referral map.
        results.performItemClick(row, 0, 0);
        assertEquals(ReferralMapActivity.class.getName(), shadowOf(rankings).getNextStartedActivity().getComponent().getClassName());
    }
}
