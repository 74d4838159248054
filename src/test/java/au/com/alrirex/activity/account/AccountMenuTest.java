/*
 * Walks the accounting menu as a user would, from the main menu through each of its six entries,
 * once in a phone layout and once in a tablet layout. Every entry must open the expected screen,
 * with the entry's label as that screen's title.
 */
package au.com.alrirex.activity.account;

import android.app.Activity;

import au.com.alrirex.Screens;
import au.com.alrirex.dao.StylistMgr;
import au.com.alrirex.data.DemoDataSeeder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The accounting menu opens from the main menu, and each entry opens its screen, on phone and tablet. */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {

    /**
     * Each pair holds the label tapped in the menu and the simple class name of the screen it must
     * open. Commission must stay last, because the check after the loop reads the last screen
     * opened.
     */
    private static final String[][] ENTRIES = {
            {"Profit", "ProfitReviewActivity"},
            {"Payment review", "PaymentReviewActivity"},
            {"Invoice", "InvoiceReviewActivity"},
            {"Expense", "ExpenseManagementActivity"},
            {"Gift voucher", "GiftVoucherReviewActivity"},
            {"Commission", "CommissionReviewActivity"},
    };

    @Before
    public void firstStart() {
        // the demo data the first start seeds (done here so it is in place before the menu opens)
        new DemoDataSeeder().seed(RuntimeEnvironment.getApplication());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void phone() throws Exception {
        openEach();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void tablet() throws Exception {
        openEach();
    }

    private void openEach() throws Exception {
        Activity menu = Screens.launch();
        Activity accounting = Screens.tap(menu, "menu_accounting");
        assertTrue(accounting instanceof AccountPreferenceActivity);
        Activity screen = null;
        for (String[] entry : ENTRIES) {
            // The label followed by a newline must be among the menu's visible texts before it is
            // tapped.
            assertTrue(entry[0], Screens.visibleTexts(accounting).contains(entry[0] + "\n"));
            screen = Screens.tap(accounting, entry[0]);
            assertEquals(entry[1], screen.getClass().getSimpleName());
            assertEquals(entry[0], screen.getTitle().toString());
        }
        // the commission screen offers the demo stylists
        assertTrue(Screens.visibleTexts(screen).contains(StylistMgr.findAllActive().get(0).getName()));
    }
}
