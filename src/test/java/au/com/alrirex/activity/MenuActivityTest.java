/*
 * Robolectric tests of the app start, the main menu, its password and trial gates, the contact
 * dialog and the phone side menu. They run on phone qualifiers unless a test overrides them. Each
 * test begins with launch, which prepares install time, the clock check and screen size before
 * opening the launcher screen. The tests move between screens with Screens.tap, which returns the
 * same activity when a tap starts nothing. waitFor polls for work that ends after launch returns,
 * and press clicks a dialog button and lets the main looper run.
 */
package au.com.alrirex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.Screens;
import au.com.alrirex.activity.admin.AdminPreferenceActivity;
import au.com.alrirex.activity.admin.LicenseActivity;
import au.com.alrirex.activity.catalog.CatalogPhotoListActivity;
import au.com.alrirex.activity.checkout.CheckOutActivity;
import au.com.alrirex.activity.customer.CustomerSearchActivity;
import au.com.alrirex.activity.marketing.MarketingPreferenceActivity;
import au.com.alrirex.activity.report.ReportPreferenceActivity;
import au.com.alrirex.activity.schedule.ScheduleActivity;
import au.com.alrirex.activity.stats.StatsPreferenceActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.model.Booking;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.Preferences;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.tapgroom.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S1-S5: the app start, the main menu and its gates, and the frame every screen shares. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class MenuActivityTest {

    /**
     * Starts the app from the launcher, installed just now (as on a device: no backup reminder yet)
     * and with the device clock checked today (no time server here: each check would hold the
     * app's background tasks for its 10 s timeout).
     */
    public static Activity launch() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Changes the package info Robolectric hands back for this app, so the app reads its own
        // first install time as now.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        Preferences.setLastSystemDateCheckDate(new Date());
        // a new process: the first screen measures the display again (phone and tablet share this JVM)
        au.com.alrirex.BaseApplication.screenHeight = 0;
        return Screens.launch();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 250 rounds. Each round sleeps 20 ms so other threads can run, then advances
        // the main looper 20 ms so results they post get delivered. In total that is about 5 s of
        // real sleep.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        // Asserted again after the loop, so a condition that never turns true fails the test and
        // does not pass silently.
        assertTrue(condition.getAsBoolean());
    }

    public static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Lets the click's effects run, such as dismissing the dialog or opening a new one, before
        // the caller checks them.
        Screens.settle();
    }

    @Test
    public void firstStartShowsTheMenuSeedsDemoDataAndTheLicenceLine() throws Exception {
        Activity menu = launch();

        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_customer).getVisibility());
        assertTrue(menu.findViewById(R.id.menu_customer).isShown());
        // Polled rather than checked at once, because the three customers may appear only after
        // launch has returned.
        waitFor(() -> CustomerDao.countCustomers() == 3);
        // A fresh install stores the same mark that anUpgradeShowsWhatsNewOnce expects after its
        // dialog, but shows no dialog.
        assertEquals(10, Preferences.getVersionHistoryChecked());
        // a fresh install shows no what's-new dialog
        assertNull(ShadowDialog.getLatestDialog());
        // no subscription: the licence line tells so and leads to the licence screen
        TextView licence = menu.findViewById(R.id.license_expire_soon);
        assertEquals(menu.getString(R.string.msg_subscription_expired), licence.getText().toString());
        assertEquals(LicenseActivity.class, Screens.tap(menu, "license_expire_soon").getClass());
    }

    @Test
    public void anUpgradeShowsWhatsNewOnce() throws Exception {
        // A stored mark that differs from the one launch writes is what makes the what's-new
        // dialog appear.
        Preferences.setVersionHistoryChecked(500);

        Activity menu = launch();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(menu.getString(R.string.whats_new), ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The mark is rewritten as the dialog is shown, so the next launch does not show it again.
        assertEquals(10, Preferences.getVersionHistoryChecked());
        assertFalse(Preferences.isScheduleInstructionShowedFlg());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void everyIconAndOptionsMenuItemOpensItsScreenOnTablet() throws Exception {
        Activity menu = launch();
        Map<String, Class<?>> icons = new LinkedHashMap<>();
        icons.put("menu_customer", CustomerSearchActivity.class);
        icons.put("menu_catalog", CatalogPhotoListActivity.class);
        icons.put("menu_schedule", ScheduleActivity.class);
        icons.put("menu_marketing", MarketingPreferenceActivity.class);
        icons.put("menu_admin", AdminPreferenceActivity.class);
        icons.put("menu_stats", StatsPreferenceActivity.class);
        icons.put("menu_accounting", au.com.alrirex.activity.account.AccountPreferenceActivity.class);
        icons.put("menu_check_out", CheckOutActivity.class);
        icons.put("menu_report", ReportPreferenceActivity.class);
        // Every icon is tapped from the same menu instance. The key is the assertion message, so a
        // failure names the icon.
        for (Map.Entry<String, Class<?>> icon : icons.entrySet()) {
            assertEquals(icon.getKey(), icon.getValue(), Screens.tap(menu, icon.getKey()).getClass());
        }

        // On the admin screen these ids are tapped through Screens.tap's order of view, then
        // preference key, then options-menu item.
        Activity admin = Screens.tap(menu, "menu_admin");
        Map<String, Class<?>> items = new LinkedHashMap<>();
        items.put("menu_home", MenuActivity.class);
        items.put("menu_schedule", ScheduleActivity.class);
        items.put("menu_customer", CustomerSearchActivity.class);
        items.put("menu_catalog", CatalogPhotoListActivity.class);
        items.put("menu_checkout", CheckOutActivity.class);
        for (Map.Entry<String, Class<?>> item : items.entrySet()) {
            assertEquals(item.getKey(), item.getValue(), Screens.tap(admin, item.getKey()).getClass());
        }
        // the settings entry is hidden on the settings screen itself and shown elsewhere
        assertFalse(shadowOf(admin).getOptionsMenu().findItem(R.id.menu_setting).isVisible());
        Activity customers = Screens.tap(admin, "menu_customer");
        assertTrue(shadowOf(customers).getOptionsMenu().findItem(R.id.menu_setting).isVisible());
        assertEquals(AdminPreferenceActivity.class, Screens.tap(customers, "menu_setting").getClass());
    }

    @Test
    public void thePasswordGateKeepsAProtectedAreaShutUntilTheRightPassword() throws Exception {
        // All three settings are set together here to arm the gate: the statistics protect flag,
        // the auth method and the password.
        Preferences.setPasswordProtectStatisticsFlg(true);
        Preferences.setSecurityAuthMethod(AppConfig.stateOn);
        Preferences.setAdminPassword("1234");
        Activity menu = launch();

        // The tap returns the menu itself because only the password dialog opens and no activity
        // starts.
        assertEquals(menu, Screens.tap(menu, "menu_stats"));
        Dialog gate = ShadowDialog.getLatestDialog();
        ((EditText) gate.findViewById(R.id.password)).setText("9999");
        press(gate, DialogInterface.BUTTON_POSITIVE);
        // Reading the next started activity also takes it from the queue, so the later check sees
        // only the second attempt.
        assertNull(shadowOf(menu).getNextStartedActivity());
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(menu.getString(R.string.msg_password_wrong),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());

        // The returned activity is ignored, because this tap again opens only the gate dialog.
        Screens.tap(menu, "menu_stats");
        gate = ShadowDialog.getLatestDialog();
        ((EditText) gate.findViewById(R.id.password)).setText("1234");
        press(gate, DialogInterface.BUTTON_POSITIVE);
        assertEquals(StatsPreferenceActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTrialStopsAddingBookingsAtMaxRowsAndOffersTheLicence() throws Exception {
        BaseActivity menu = (BaseActivity) launch();
        // Fills bookings up to one below maxRows. The test expects room for one more row now and
        // none once the last booking is inserted, e.g. with a maxRows of 50 the counts are 49 and
        // then 50.
        while (BookingDao.getBookingCount() < AppConfig.maxRows - 1) {
            Booking booking = new Booking();
            booking.setStartDateTime(new Date());
            booking.setEndDateTime(new Date());
            BookingDao.insertBooking(booking);
        }
        assertTrue(menu.isWithinTrialLimit(1));
        // A request within the limit must not show the offer dialog.
        assertNull(ShadowDialog.getLatestDialog());

        Booking last = new Booking();
        last.setStartDateTime(new Date());
        last.setEndDateTime(new Date());
        BookingDao.insertBooking(last);
        assertFalse(menu.isWithinTrialLimit(1));

        Dialog offer = ShadowDialog.getLatestDialog();
        // The offer's neutral button is the one that leads to the licence screen.
        press(offer, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(LicenseActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theContactDialogMailsDiagnosticInfoWithTheDataAttached() throws Exception {
        Activity menu = launch();
        Screens.tap(menu, "menu_info");
        Dialog contact = ShadowDialog.getLatestDialog();
        // The diagnostic button opens a confirmation dialog. The looper is run before its positive
        // button is pressed.
        contact.findViewById(R.id.send_diagnostic_info).performClick();
        Screens.settle();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        // The app starts a chooser, and the mail intent itself travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // False because the class runs on phone qualifiers.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("isTablet : false"));
        // The attached data is shared as a content URI of the app's file provider, not as a file
        // path.
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://net.tapgroom.file.provider/"));
    }

    @Test
    public void onPhonesTheSideMenuOpensFromItsButtonAndBackClosesIt() throws Exception {
        Activity schedule = Screens.tap(launch(), "menu_schedule");
        FloatingActionButton fab = null;
        android.view.ViewGroup main = schedule.findViewById(R.id.main_layout);
        // Does not break, so the last floating action button among the direct children is the one
        // used.
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof FloatingActionButton) {
                fab = (FloatingActionButton) main.getChildAt(i);
            }
        }
        BaseActivity base = (BaseActivity) schedule;
        // The menu's starting state is not fixed, so the first click is checked as a toggle, then
        // a second click opens the menu if it began open.
        boolean shown = base.slidingMenu.isMenuShowing();
        fab.performClick();
        assertEquals(!shown, base.slidingMenu.isMenuShowing());
        if (shown) {
            fab.performClick();
        }
        assertTrue(base.slidingMenu.isMenuShowing());
        // Back closes the open side menu and leaves the activity running.
        schedule.onBackPressed();
        assertFalse(base.slidingMenu.isMenuShowing());
        assertFalse(schedule.isFinishing());
    }
}
