package au.com.alrirex.activity.account;

import android.app.Activity;
import android.content.Intent;

import au.com.alrirex.Screens;
import au.com.alrirex.activity.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The accounting menu opens from the main menu, and each entry opens its screen, on phone and tablet. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AccountMenuTest {

    private static final String[][] ENTRIES = {
            {"Profit", "ProfitReviewActivity"},
            {"Payment review", "PaymentReviewActivity"},
            {"Invoice", "InvoiceReviewActivity"},
            {"Expense", "ExpenseManagementActivity"},
            {"Gift voucher", "GiftVoucherReviewActivity"},
            {"Commission", "CommissionReviewActivity"},
    };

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
        Activity menu = Screens.start(MenuActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity accounting = Screens.tap(menu, "menu_accounting");
        assertTrue(accounting instanceof AccountPreferenceActivity);
        for (String[] entry : ENTRIES) {
            Activity screen = Screens.tap(accounting, entry[0]);
            assertEquals(entry[1], screen.getClass().getSimpleName());
            System.out.println("=== " + entry[1] + "\n" + Screens.visibleTexts(screen));
            Screens.screenshot(screen, new java.io.File("target/screens/" + getClass().getSimpleName() + entry[1] + screen.getResources().getConfiguration().screenWidthDp + ".png"));
        }
    }
}
