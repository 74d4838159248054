/*
 * Exercises the settings hub end to end under Robolectric. Each test launches the main menu, taps
 * the admin entry and opens one settings screen by its label, then acts on it as a user would. It
 * then checks what lands in Preferences, the database and files, and which dialogs or activities
 * follow. The static helpers hand polling and dialog button presses to MenuActivityTest, and
 * findGrid locates the icon grid once it is laid out. The tests rely on the defaults a fresh
 * launch gives, such as the 0000 admin password and three demo customers.
 */
package au.com.alrirex.activity.admin;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.com.alrirex.Screens;
import au.com.alrirex.activity.MenuActivity;
import au.com.alrirex.activity.MenuActivityTest;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.model.Goods;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SubscriptionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

import net.tapgroom.R;

import static au.com.alrirex.activity.admin.DataAdminSteps.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of the settings hub (A1-A6, A11, A12, A15-A17), reached as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class AdminJobsTest {

    /**
     * Starts from a freshly launched main menu every time, and finds the entry by the text of its
     * string resource, so the test follows the label as displayed.
     */
    private static Activity open(int entry) throws Exception {
        Activity hub = Screens.tap(MenuActivityTest.launch(), "menu_admin");
        return Screens.tap(hub, hub.getString(entry));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        MenuActivityTest.waitFor(condition);
    }

    private static void press(Dialog dialog, int button) {
        MenuActivityTest.press(dialog, button);
    }

    /**
     * Sets the field's text directly, as typing would, without pressing any button.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void a1LanguageAndFormatsAreSavedAndTheMenuRestarts() throws Exception {
        Activity region = open(R.string.display_option);

        // Each radio button saves as soon as it is clicked: month-day-year is stored as code 2 and
        // the 12-hour clock as code 1, and formatDate then puts the month first.
        region.findViewById(R.id.radio_button_format_mdy).performClick();
        region.findViewById(R.id.radio_button_format_12hr).performClick();
        assertEquals("2", Preferences.getDefaultDateFormatCode());
        assertEquals("1", Preferences.getTimeFormatCode());
        assertEquals("05/02/2024", FormatUtil.formatDate(new GregorianCalendar(2024, Calendar.MAY, 2).getTime()));

        // Choosing German stores de and restarts into MenuActivity, which tap returns as the next
        // screen.
        Activity next = Screens.tap(region, "radio_button_german");
        assertEquals("de", Preferences.getLanguageCode());
        assertEquals(MenuActivity.class, next.getClass());
    }

    @Test
    public void a2ReceiptTextsAreSavedAndATestPrintNeedsAPrinter() throws Exception {
        Activity receipt = open(R.string.receipt_invoice);

        // the template counts as registered only once saved
        receipt.findViewById(R.id.whatsapp).performClick();
        // Before any save, the message-template action refuses with the must-register message
        // naming the template.
        assertEquals(receipt.getString(R.string.msg_mandate_register_common, receipt.getString(R.string.template)),
                message(ShadowDialog.getLatestDialog()));

        type(receipt, R.id.salon_name_1, "Paws & Co");
        type(receipt, R.id.tel, "02 9999 0000");
        // Only the save button writes the typed salon name and phone number into Preferences.
        Screens.tap(receipt, "button_save");
        assertEquals("Paws & Co", Preferences.getReceiptSalonName1());
        assertEquals("02 9999 0000", Preferences.getReceiptTelNo());

        // With no printer chosen, a test print asks for one instead of printing.
        Screens.tap(receipt, "button_test_print");
        assertEquals(receipt.getString(R.string.msg_common_select, receipt.getString(R.string.printer)),
                message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void a3AccountingSettingsGoToTheAppPreferences() throws Exception {
        FragmentActivity accounting = (FragmentActivity) open(R.string.accounting);
        // The settings sit in a PreferenceFragmentCompat inside fragment_container, and each one
        // is reached by its key.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) accounting.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // tips are on until turned off
        SwitchPreferenceCompat tip = fragment.findPreference("tip.enable.flg");
        assertTrue(tip.isChecked());
        // Tapping the row by its key turns the tip switch off.
        Screens.tap(accounting, "tip.enable.flg");
        assertFalse(Preferences.isTipEnabledFlg());

        EditTextPreference currency = fragment.findPreference("currency.symbol");
        // callChangeListener only runs the fragment's change listener and returns whether that
        // listener accepts the value. It stores nothing itself, so the values asserted below show
        // that the listeners wrote them.
        currency.callChangeListener("€");
        ListPreference roundoff = fragment.findPreference("price.roundoff.code");
        roundoff.callChangeListener("2");
        ListPreference month = fragment.findPreference("financial.year.start.month");
        month.callChangeListener("6");
        EditTextPreference next = fragment.findPreference("next.payment.no");
        // An empty next payment number is refused, while 120 is accepted and stored as a number.
        assertFalse(next.callChangeListener(""));
        assertTrue(next.callChangeListener("120"));

        assertEquals("€", Preferences.getDefaultCurrencySymbol());
        assertEquals("2", Preferences.getPriceRoundoffCode());
        // Round-off code 2 changes the list's summary to the third-decimal label.
        assertEquals(accounting.getString(R.string.third_decimal), roundoff.getSummary().toString());
        assertEquals(6, Preferences.getFinancialYearStartMonth());
        assertEquals(120, (int) Preferences.getNextPaymentNo());
    }

    @Test
    public void a4TheChosenMailAccountIsStoredAndCanBeCleared() throws Exception {
        // GET_ACCOUNTS is granted before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Activity mail = open(R.string.email);

        mail.findViewById(R.id.button_select_account).performClick();
        // The picker was started for result, and the test answers it with an account name and
        // type, as a picker would.
        Intent picker = shadowOf(mail).getNextStartedActivityForResult().intent;
        Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "salon@example.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        shadowOf(mail).receiveResult(picker, Activity.RESULT_OK, chosen);
        Screens.settle();
        assertEquals("salon@example.com", Preferences.getStoredGa2());
        assertEquals("salon@example.com", ((TextView) mail.findViewById(R.id.gmail_account)).getText().toString());

        // Clearing removes the stored account and puts back the not-selected label.
        mail.findViewById(R.id.button_clear).performClick();
        assertNull(Preferences.getStoredGa2());
        assertEquals(mail.getString(R.string.not_selected), ((TextView) mail.findViewById(R.id.gmail_account)).getText().toString());
    }

    @Test
    public void a5PasswordChangeProtectionAndForgottenPassword() throws Exception {
        Activity security = open(R.string.security);

        // The admin password starts as 0000, so 1111 given as the current password is refused and
        // nothing is changed.
        type(security, R.id.current_password, "1111");
        type(security, R.id.new_password, "2468");
        type(security, R.id.new_password_confirm, "2468");
        Screens.tap(security, "button_save");
        assertEquals(security.getString(R.string.msg_password_wrong), message(ShadowDialog.getLatestDialog()));
        assertEquals("0000", Preferences.getAdminPassword());

        type(security, R.id.current_password, "0000");
        type(security, R.id.new_password_confirm, "2469");
        Screens.tap(security, "button_save");
        assertEquals(security.getString(R.string.msg_different_confirmation_password), message(ShadowDialog.getLatestDialog()));

        // With the right current password and a matching confirmation, the new password is saved.
        type(security, R.id.new_password_confirm, "2468");
        Screens.tap(security, "button_save");
        assertEquals("2468", Preferences.getAdminPassword());

        // protecting an area is free; lifting the protection asks for the password
        Screens.tap(security, "cb_report");
        assertTrue(Preferences.isPasswordProtectReportFlg());
        // switching the password check on needs no password while it is off
        Screens.tap(security, "auth_type_password");
        // The password check is stored as method 1.
        assertEquals(1, Preferences.getSecurityAuthMethod());
        // Unticking now opens a password gate: the old 0000 no longer passes, so both the flag and
        // the tick stay.
        Screens.tap(security, "cb_report");
        Dialog gate = ShadowDialog.getLatestDialog();
        ((EditText) gate.findViewById(R.id.password)).setText("0000");
        press(gate, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Preferences.isPasswordProtectReportFlg());
        assertTrue(((CheckBox) security.findViewById(R.id.cb_report)).isChecked());
        Screens.tap(security, "cb_report");
        gate = ShadowDialog.getLatestDialog();
        ((EditText) gate.findViewById(R.id.password)).setText("2468");
        // The new password 2468 lifts the protection.
        press(gate, DialogInterface.BUTTON_POSITIVE);
        assertFalse(Preferences.isPasswordProtectReportFlg());

        // with no mail account the forgotten password can't be sent: the mail setting is offered
        Screens.tap(security, "button_forgot");
        // Confirming the prompt opens MailSettingActivity instead of sending anything.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(MailSettingActivity.class.getName(), shadowOf(security).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a6TheLicenceStaysInTrialWhenTheStoreHasNoPurchase() throws Exception {
        Activity licence = open(R.string.license);

        // With no purchase known to the store, the status reads not purchased and subscribe stays
        // disabled.
        assertEquals(licence.getString(R.string.not_purchased), ((TextView) licence.findViewById(R.id.auto_renewable_status)).getText().toString());
        assertFalse(licence.findViewById(R.id.button_subscribe).isEnabled());
        Screens.tap(licence, "button_restore");
        // Restore fails with the error label followed by the store's message, and the licence
        // stays unpurchased with no valid subscription.
        assertEquals(licence.getString(R.string.error) + " : No purchase found", message(ShadowDialog.getLatestDialog()));
        assertFalse(SubscriptionUtil.isPurchased());
        assertFalse(SubscriptionUtil.isSubscriptionValid());
    }

    @Test
    public void a11AboutShowsTheVersionAndTheLicenceTexts() throws Exception {
        Activity about = open(R.string.about);

        assertEquals("V 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        // The licence text has the app's name put in for the placeholder, and the placeholder must
        // not remain.
        String eula = ((TextView) about.findViewById(R.id.eula)).getText().toString();
        assertTrue(eula.contains(about.getString(R.string.app_name)));
        assertFalse(eula.contains("@@app_name@@"));
        assertTrue(((TextView) about.findViewById(R.id.third_party_license)).getText().length() > 0);
    }

    @Test
    public void a12ResetRemovesDemoDataErasesDataAndClearsSettings() throws Exception {
        Activity reset = open(R.string.reset);
        // waitFor polls until the condition holds, because the reset work finishes after the tap;
        // the demo data starts with three customers.
        waitFor(() -> CustomerDao.countCustomers() == 3);

        Screens.tap(reset, "remove_demo_data");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> CustomerDao.countCustomers() == 0);
        // Removing demo data deletes the customers but only marks goods 1 inactive.
        waitFor(() -> !((Goods) GoodsMasterMgr.findById(1)).isActive());

        Screens.tap(reset, "erase_data");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Erasing deletes goods 1 outright and then offers to add demo data again; accepting
        // brings back the three customers.
        waitFor(() -> message(ShadowDialog.getLatestDialog()).equals(reset.getString(R.string.msg_add_demo_data)));
        assertNull(GoodsMasterMgr.findById(1));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> CustomerDao.countCustomers() == 3);

        // Changing the password first shows that clearing settings restores the 0000 default,
        // after which the app restarts at MenuActivity.
        Preferences.setAdminPassword("2468");
        Screens.tap(reset, "clear_setting");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("0000", Preferences.getAdminPassword());
        assertEquals(MenuActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a15SchedulePreferences() throws Exception {
        FragmentActivity prefs = (FragmentActivity) open(R.string.schedule_booking);

        // business days: unticking Monday closes it
        Screens.tap(prefs, "business_day_hour");
        // The business-hours dialog is a DialogFragment found by its tag.
        DialogFragment hours = (DialogFragment) prefs.getSupportFragmentManager().findFragmentByTag("businessDayHourDialogFragment");
        ((CheckBox) hours.getDialog().findViewById(R.id.mon)).setChecked(false);
        // Unticking Monday stores the closed flag at once, before the dialog's OK is pressed.
        assertTrue(Preferences.isMonCloseFlg());
        press(hours.getDialog(), DialogInterface.BUTTON_POSITIVE);

        // default booking length from the picker
        Screens.tap(prefs, "default_booking_length");
        Dialog lengthDialog = ShadowDialog.getLatestDialog();
        // The picker is the first child of the dialog's custom view; picker value 5 is stored as a
        // default length of 1.5.
        NumberPicker picker = (NumberPicker) ((android.view.ViewGroup) lengthDialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        picker.setValue(5);
        press(lengthDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1.5f, Preferences.getDefaultBookingLength(), 0.001f);

        // cell colours dialog opens; the confirmation template editor opens with its message type
        Screens.tap(prefs, "schedule_cell_colors");
        // The cell-colour dialog is also a DialogFragment found by its tag, and it must be
        // showing.
        assertTrue(((DialogFragment) prefs.getSupportFragmentManager().findFragmentByTag("scheduleCellColorDialogFragment")).getDialog().isShowing());
        Activity template = Screens.tap(prefs, "confirmation_message_template");
        assertEquals(ConfirmationMessageTemplateActivity.class, template.getClass());

        // help link
        prefs.findViewById(R.id.no_name_help).performClick();
        // The help icon starts an activity whose data is the help article's web address.
        assertEquals("http://support.salon.example/hc/articles/360000884253",
                shadowOf(prefs).getNextStartedActivity().getDataString());
    }

    @Test
    public void a16APickedServiceMenuIconIsReturned() throws Exception {
        // The icon picker is started directly, not through the hub.
        Activity picker = Screens.start(ServiceMenuIconSelectActivity.class, new Intent());
        // The wait ends when a shown RecyclerView with an adapter has laid out at least one cell.
        waitFor(() -> {
            RecyclerView grid = findGrid(picker.getWindow().getDecorView());
            return grid != null && grid.getChildCount() > 0;
        });
        RecyclerView grid = findGrid(picker.getWindow().getDecorView());
        // Each cell's tag holds its icon name; clicking the first cell finishes the picker with
        // RESULT_OK and that name under intent.key.icon.name.
        String icon = (String) grid.getChildAt(0).getTag();
        grid.getChildAt(0).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(icon, shadowOf(picker).getResultIntent().getStringExtra("intent.key.icon.name"));
        assertTrue(icon.startsWith("sm_groom"));
    }

    @Test
    public void a17TheDebugEntryCopiesTheDatabase() throws Exception {
        // Only a path at this point; the copy is written when the debug entry opens.
        File copy = new File(AppConfig.filesDir + "/debug/examplesalon.db");
        Activity debug = open(R.string.database_debug_copy);

        assertTrue(debug instanceof AdminDebugActivity);
        // The debug screen copies the file and finishes at once, so the copy is in place when open
        // returns. Equal, non-zero lengths show the whole database file was copied.
        assertTrue(debug.isFinishing());
        assertEquals(new File(AppConfig.databaseFile).length(), copy.length());
        assertTrue(copy.length() > 0);
    }

    private static RecyclerView findGrid(android.view.View view) {
        // Depth-first, it returns the first RecyclerView that has an adapter and is shown,
        // skipping hidden ones or ones without an adapter.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null && view.isShown()) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findGrid(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // null while no such grid exists yet, which keeps the waitFor in the icon test polling.
        return null;
    }
}
