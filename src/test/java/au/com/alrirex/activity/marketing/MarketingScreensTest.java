/*
 * Drives the marketing screens under Robolectric: the targeted mail search, booking reminders by
 * hand and on a daily alarm, the reminder template and the SMS history. Before each test the demo
 * data is seeded, the date check is marked done, the stored screen height is reset to 0, and
 * `AsyncTask` work runs on the calling thread, so a click's loading is done when
 * `Screens.settle()` returns. Several tests first call `bookTomorrow`, which copies one of today's
 * unpaid demo bookings to the next day, because the reminder screens list the next day's bookings.
 * Sent messages are checked through the activities that are started and through the stored booking
 * and preference values.
 */
package au.com.alrirex.activity.marketing;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import au.com.alrirex.BaseApplication;
import au.com.alrirex.Screens;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.data.DemoDataSeeder;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.util.AutoBookingReminderReceiver;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;

import com.google.android.material.button.MaterialButtonToggleGroup;

import androidx.viewpager.widget.ViewPager;

import net.tapgroom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import standin.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The marketing menu, reached from the main menu, and one test per job (P1 to P4) through its screen, plus the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class MarketingScreensTest {

    /**
     * This seeds without asking the seeder whether seeding is needed first.
     */
    @Before
    public void firstStart() {
        // the demo data the first start seeds, in place before the first screen opens
        new DemoDataSeeder().seed(RuntimeEnvironment.getApplication());
        // the device clock was checked today: no time server here
        Preferences.setLastSystemDateCheckDate(new Date());
        // a new process: the first screen measures the display again (phone and tablet share this JVM)
        BaseApplication.screenHeight = 0;
        // the screens load in AsyncTasks: run them in step so a test sees what the user would
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Opens the marketing menu from the main menu and fails unless the screen reached is a
     * `MarketingPreferenceActivity`.
     */
    private static Activity marketingMenu() throws Exception {
        Activity menu = Screens.launch();
        Activity marketing = Screens.tap(menu, "menu_marketing");
        assertTrue(marketing instanceof MarketingPreferenceActivity);
        return marketing;
    }

    private static <T extends Activity> T open(Class<T> type) {
        return type.cast(Screens.start(type, new Intent()));
    }

    /** Books the first of today's demo bookings again for tomorrow at the same time. */
    private static Booking bookTomorrow() {
        Date today = new Date();
        Booking booking = BookingDao.getUnpaidBookings(today, today).get(0);
        Calendar day = new GregorianCalendar();
        day.setTime(booking.getStartDateTime());
        day.add(Calendar.DATE, 1);
        // A null id makes `insertBooking` add a new row, so the original booking stays; start and
        // end both move one day, keeping the duration.
        booking.setId(null);
        booking.setStartDateTime(day.getTime());
        day.setTime(booking.getEndDateTime());
        day.add(Calendar.DATE, 1);
        booking.setEndDateTime(day.getTime());
        BookingDao.insertBooking(booking);
        return booking;
    }

    @Test
    public void marketingMenuOpensFromMainMenuOnPhone() throws Exception {
        Activity menu = marketingMenu();
        String texts = Screens.visibleTexts(menu);
        for (int entry : new int[] {R.string.targeted_direct_mail, R.string.booking_reminder, R.string.customer_referral_map}) {
            assertTrue(texts, texts.contains(menu.getString(entry)));
        }
        Activity mail = Screens.tap(menu, menu.getString(R.string.targeted_direct_mail));
        mail.findViewById(R.id.button_marketing8).performClick();
        Screens.settle();
        assertTrue(Screens.visibleTexts(mail).contains(menu.getString(R.string.demo_user_2)));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void marketingMenuOpensFromMainMenuOnTablet() throws Exception {
        Activity menu = marketingMenu();
        Activity mail = Screens.tap(menu, menu.getString(R.string.targeted_direct_mail));
        mail.findViewById(R.id.button_marketing8).performClick();
        Screens.settle();
        String texts = Screens.visibleTexts(mail);
        for (int name : new int[] {R.string.demo_user_1, R.string.demo_user_2, R.string.demo_user_3}) {
            assertTrue(texts, texts.contains(menu.getString(name)));
        }
        Activity reminder = Screens.tap(menu, menu.getString(R.string.booking_reminder));
        assertNotNull(reminder.findViewById(R.id.bookingList));
        assertNotNull(reminder.findViewById(R.id.message_template_body));
    }

    /** P1: the customers who visit most come first; the chosen one gets an SMS. */
    @Test
    public void visitCountSearchThenSmsToTheChosen() throws Exception {
        Booking again = bookTomorrow();
        MarketingActivity mail = open(MarketingActivity.class);
        // This search orders customers by visit count; the customer whose booking was copied now
        // has 2 visits and comes first among the 3 results.
        mail.findViewById(R.id.button_marketing4).performClick();
        Screens.settle();
        ListView results = mail.findViewById(R.id.ResultListView);
        assertEquals(3, results.getAdapter().getCount());
        View first = results.getChildAt(0);
        assertEquals(again.getCustomerId(), ((Customer) results.getAdapter().getItem(0)).getId());
        assertEquals("2", ((TextView) first.findViewById(R.id.result_1)).getText().toString());
        // With only that row ticked, the SMS button starts an `ACTION_SENDTO` intent to that
        // customer's number.
        first.findViewById(R.id.marketing_checkbox).performClick();
        mail.findViewById(R.id.button_sms).performClick();
        Intent sms = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0123456789", sms.getDataString());
    }

    @Test
    public void mailGoesOutOnlyWhenEveryChosenCustomerHasAnAddress() throws Exception {
        Customer noMail = new Customer();
        noMail.setName("Zoe");
        noMail.setPhoneNumber("0400 000 000");
        CustomerDao.registerCustomer(noMail);
        // Granting the accounts permission keeps the email path from stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        MarketingActivity mail = open(MarketingActivity.class);
        mail.findViewById(R.id.button_marketing8).performClick(); // by name: Zoe comes last
        Screens.settle();
        mail.findViewById(R.id.all_checkbox).performClick();
        Screens.settle();
        mail.findViewById(R.id.button_email).performClick();
        // With a customer who has no email among those ticked, no email activity starts and a
        // dialog shows `msg_no_email` instead.
        assertNull(shadowOf(mail).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(mail.getString(R.string.msg_no_email), message.getText().toString());

        ((ListView) mail.findViewById(R.id.ResultListView)).getChildAt(3).findViewById(R.id.marketing_checkbox).performClick();
        mail.findViewById(R.id.button_email).performClick();
        Intent email = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(3, email.getStringArrayExtra(Intent.EXTRA_BCC).length);
    }

    /**
     * P2: the reminders list holds tomorrow's bookings; one is sent by SMS, with the default
     * template naming the customer and the booking's date and time, and marked sent.
     */
    @Test
    public void reminderListHoldsTomorrowsBookingsAndSendsBySms() throws Exception {
        Booking tomorrow = bookTomorrow();
        Activity reminder = open(ReminderSendActivity.class);
        reminder.findViewById(R.id.sms).performClick();
        Screens.settle();
        ListView list = reminder.findViewById(R.id.bookingList);
        // Only the booking copied to tomorrow is listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(tomorrow.getId(), ((Booking) list.getAdapter().getItem(0)).getId());
        list.getChildAt(0).findViewById(R.id.send_sms).performClick();
        Intent sms = shadowOf(reminder).getNextStartedActivity();
        // The reminder list sends to the number as stored, spaces included, while the template
        // test sends digits only.
        assertEquals("smsto:0123 456 789", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains(CustomerDao.findCustomerById(tomorrow.getCustomerId()).getName()));
        assertTrue(body, body.contains(FormatUtil.formatDayMonth(tomorrow.getStartDateTime())));
        assertTrue(body, body.contains(FormatUtil.formatTime(tomorrow.getStartDateTime())));
        // Sending marks the booking with a reminder-sent time, and the stored booking still has
        // its 2 service menus.
        Booking sent = BookingDao.getBookingById(tomorrow.getId());
        assertNotNull(sent.getReminderSentDateTime());
        assertEquals(2, sent.getServiceMenuList().size());
    }

    /** P2: automatic reminders: the daily alarm, then a notice of the bookings to remind. */
    @Test
    public void semiAutoReminderSchedulesTheAlarmThatNotifiesOfTomorrowsBookings() throws Exception {
        bookTomorrow();
        Activity reminder = open(ReminderSendActivity.class);
        reminder.findViewById(R.id.reminder_semi_auto).performClick();
        Screens.settle();
        // Choosing semi-automatic stores mode 1 and schedules an alarm.
        assertEquals(1, Preferences.getAutoReminderMode());
        AlarmManager alarms = (AlarmManager) reminder.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // The receiver is called directly with the alarm action, and an offset of 1 makes it look
        // at tomorrow's booking, so it posts one notification.
        Preferences.setAutoReminderTargetBookingOffset(1);
        new AutoBookingReminderReceiver().onReceive(reminder, new Intent("net.alrirex.intent.action.ALARM"));
        NotificationManager notifications = (NotificationManager) reminder.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }

    /** P2 and P4 signed in: fully automatic SMS asks for one of the device's Google accounts, then credits, history and the daily SMS go through the web service. */
    @Test
    public void fullAutoSmsSignsInAndTheDailyReminderGoesOutBySms() throws Exception {
        try (WebServiceStandIn server = new WebServiceStandIn()) {
            // The server is given 5 SMS credits for the account that signs in later, and the try
            // block closes it at the end.
            server.addSmsCredit("owner@salon.example", 5);
            Booking tomorrow = bookTomorrow();
            Activity reminder = Screens.tap(marketingMenu(), RuntimeEnvironment.getApplication().getString(R.string.booking_reminder));
            reminder.findViewById(R.id.reminder_full_auto).performClick();
            reminder.findViewById(R.id.refresh_credit).performClick();
            // The first credit refresh asks for an account; cancelling that request leaves no
            // account stored.
            shadowOf(reminder).receiveResult(shadowOf(reminder).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertNull(Preferences.getFirebaseAccount());

            reminder.findViewById(R.id.refresh_credit).performClick();
            Intent signIn = shadowOf(reminder).getNextStartedActivityForResult().intent;
            // Picking an account stores it, shows it and loads its credit balance of 5, which the
            // history screen also shows.
            shadowOf(reminder).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@salon.example"));
            Screens.settle();
            assertEquals("owner@salon.example", Preferences.getFirebaseAccount());
            assertEquals("owner@salon.example", ((TextView) reminder.findViewById(R.id.firebase_account)).getText().toString());
            assertEquals("5", ((TextView) reminder.findViewById(R.id.sms_credit)).getText().toString());
            Activity history = Screens.tap(reminder, "view_sms_history");
            assertEquals("5", ((TextView) history.findViewById(R.id.current_balance)).getText().toString());

            AlarmManager alarms = (AlarmManager) reminder.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // Firing the scheduled alarm's `PendingIntent` runs the daily reminder, and the loop
            // waits up to 200 times 50 ms, about 10 seconds, for its notification.
            shadowOf(alarms).getNextScheduledAlarm().operation.send();
            NotificationManager notifications = (NotificationManager) reminder.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int i = 0; i < 200 && shadowOf(notifications).size() == 0; i++) {
                Thread.sleep(50);
                Screens.settle();
            }
            // The daily run sent one SMS through the server to the booking's number and marked
            // that booking as reminded.
            assertEquals(1, server.sentSms.size());
            assertTrue(server.sentSms.get(0).getString("phone").endsWith("123456789"));
            assertNotNull(BookingDao.getBookingById(tomorrow.getId()).getReminderSentDateTime());
        }
    }

    @Test
    public void autoReminderWithoutATemplateStaysOffAndLeadsToTheTemplatePage() throws Exception {
        // With both reminder templates empty, automatic mode cannot be turned on: the mode stays
        // 0, the toggle falls back to off and the pager moves to page 1.
        Preferences.setTemplateReminderSmsBody1("");
        Preferences.setTemplateReminderOthersBody1("");
        Activity reminder = open(ReminderSendActivity.class);
        reminder.findViewById(R.id.reminder_semi_auto).performClick();
        Screens.settle();
        assertEquals(0, Preferences.getAutoReminderMode());
        assertEquals(R.id.reminder_off, ((MaterialButtonToggleGroup) reminder.findViewById(R.id.auto_reminder_type_segment)).getCheckedButtonId());
        assertEquals(1, ((ViewPager) reminder.findViewById(R.id.view_pager_main)).getCurrentItem());
    }

    /** P3: the reminder template is kept as typed, placeholders and all, and test-sent by SMS. */
    @Test
    public void templateIsSavedAndReadBackAndTestSentBySms() throws Exception {
        Activity reminder = open(ReminderSendActivity.class);
        EditText body = reminder.findViewById(R.id.message_template_body);
        body.setText("See you soon ");
        // The cursor goes to the end so the customer placeholder is inserted after the typed text.
        body.setSelection(body.length());
        reminder.findViewById(R.id.place_holder_customer).performClick();
        // The template is stored on every change, with the placeholder kept as an `img` tag.
        assertEquals("See you soon <img src=\"Customer\">", Preferences.getTemplateReminderSmsBody1().trim());

        ((EditText) reminder.findViewById(R.id.tel)).setText("0400 111 222");
        reminder.findViewById(R.id.send_sms).performClick();
        Intent sms = shadowOf(reminder).getNextStartedActivity();
        assertEquals("smsto:0400111222", sms.getDataString());
        // The test send replaces the customer placeholder with the first demo customer's name and
        // uses the typed number, digits only.
        assertTrue(sms.getStringExtra("sms_body").startsWith("See you soon " + reminder.getString(R.string.demo_user_1)));

        // A new instance of the screen loads the same template text from preferences.
        Activity again = open(ReminderSendActivity.class);
        assertEquals(body.getText().toString().trim(), ((EditText) again.findViewById(R.id.message_template_body)).getText().toString().trim());
    }

    /** P4: the SMS ledger of the signed-in account, month by month; no server here, so no entries and no credit. */
    @Test
    public void smsHistoryOpensForTheSignedInAccountAndStepsMonthsWithoutTheServer() throws Exception {
        Preferences.setFirebaseAccount("owner@mail.example");
        Activity reminder = open(ReminderSendActivity.class);
        reminder.findViewById(R.id.reminder_full_auto).performClick();
        Screens.settle();
        Activity history = Screens.tap(reminder, "view_sms_history");
        assertTrue(history instanceof SmsHistoryActivity);
        EditText month = history.findViewById(R.id.month);
        // The history opens on the current month, and the next button moves it forward by one
        // calendar month.
        assertEquals(FormatUtil.formatMonthYear(new Date()), month.getText().toString());
        history.findViewById(R.id.button_month_next).performClick();
        Screens.settle();
        Calendar next = new GregorianCalendar();
        next.add(Calendar.MONTH, 1);
        assertEquals(FormatUtil.formatMonthYear(next.getTime()), month.getText().toString());
        // With no server running, the balance shows 0.
        assertEquals("0", ((TextView) history.findViewById(R.id.current_balance)).getText().toString());
    }
}
