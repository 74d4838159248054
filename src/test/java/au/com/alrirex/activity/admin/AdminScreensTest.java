/*
 * Opens the main menu on a phone-sized screen, goes to the settings hub and taps every entry in
 * ENTRIES, expecting each one to leave the hub. Entries that throw or open nothing are collected
 * instead of stopping the run, so one failure lists every broken entry at once.
 */
package au.com.alrirex.activity.admin;

import android.app.Activity;

import au.com.alrirex.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

import static org.junit.Assert.assertEquals;

/** Every entry of the settings hub opens its screen (the tablet walks the main menu in MenuActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {

    /**
     * Each id is resolved to its text on the hub, and that text is what gets tapped; entries are
     * tried in this order.
     */
    private static final int[] ENTRIES = {
            R.string.stylists, R.string.commission_rate, R.string.service_menu, R.string.goods_management,
            R.string.payment_method, R.string.gift_voucher, R.string.tax_rate,
            R.string.schedule_booking, R.string.online_booking, R.string.receipt_invoice, R.string.accounting,
            R.string.email, R.string.display_option,
            R.string.security, R.string.license, R.string.backup_restore, R.string.data_sync,
            R.string.barcode_scanner, R.string.data_import, R.string.about, R.string.reset};

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void everyEntryOpensItsScreenOnPhone() throws Exception {
        walk();
    }

    private void walk() throws Exception {
        Activity menu = Screens.launch();
        Activity hub = Screens.tap(menu, "menu_admin");
        assertEquals(AdminPreferenceActivity.class, hub.getClass());
        List<String> failures = new ArrayList<>();
        // A tap that hands back the hub itself counts as opening nothing.
        for (int entry : ENTRIES) {
            String key = hub.getString(entry);
            try {
                Activity screen = Screens.tap(hub, key);
                if (screen == hub) {
                    failures.add(key + ": opened nothing");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                failures.add(key + ": " + e);
            }
        }
        // Comparing with an empty list puts every failed entry in the assertion message.
        assertEquals(new ArrayList<String>(), failures);
    }
}
