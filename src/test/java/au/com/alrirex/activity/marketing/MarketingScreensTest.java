package au.com.alrirex.activity.marketing;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import au.com.alrirex.Screens;
import au.com.alrirex.activity.MenuActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.model.Booking;
import au.com.alrirex.util.AutoBookingReminderReceiver;
import au.com.alrirex.util.Preferences;

import net.tapgroom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The marketing menu and its jobs P1 to P4, reached from the main menu as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class MarketingScreensTest {

    @Before
    public void runTasksInOrder() {
        // background loads finish before the screen is looked at
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The marketing menu, reached from the main menu; the app seeds its demo data on this first start. */
    private static Activity marketingMenu() throws Exception {
        Activity menu = Screens.start(MenuActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return Screens.tap(menu, "menu_marketing");
    }

    /** Books the first of today's demo bookings again for tomorrow at the same time. */
    private static Booking bookTomorrow() {
        Date today = new Date();
        Booking booking = BookingDao.getUnpaidBookings(today, today).get(0);
        Calendar day = new GregorianCalendar();
        day.setTime(booking.getStartDateTime());
        day.add(Calendar.DATE, 1);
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

    @Test
    public void visitCountSearchThenSmsToTheChosen() throws Exception {
        Activity menu = marketingMenu();
        MarketingActivity mail = (MarketingActivity) Screens.tap(menu, menu.getString(R.string.targeted_direct_mail));
        mail.findViewById(R.id.button_marketing4).performClick();
        Screens.settle();
        ListView results = mail.findViewById(R.id.ResultListView);
        assertEquals(3, results.getAdapter().getCount());
        mail.findViewById(R.id.all_checkbox).performClick();
        mail.findViewById(R.id.button_sms).performClick();
        Intent sms = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0123456789;0123456789;0123456789", sms.getDataString());
    }

    @Test
    public void reminderListHoldsTomorrowsBookingsAndSendsBySms() throws Exception {
        Activity menu = marketingMenu();
        Booking tomorrow = bookTomorrow();
        Activity reminder = Screens.tap(menu, menu.getString(R.string.booking_reminder));
        reminder.findViewById(R.id.sms).performClick();
        Screens.settle();
        ListView list = reminder.findViewById(R.id.bookingList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(tomorrow.getId(), ((Booking) list.getAdapter().getItem(0)).getId());
        list.getChildAt(0).findViewById(R.id.send_sms).performClick();
        Intent sms = shadowOf(reminder).getNextStartedActivity();
        assertEquals("smsto:0123 456 789", sms.getDataString());
        System.out.println(sms.getStringExtra("sms_body"));
        assertNotNull(BookingDao.getBookingById(tomorrow.getId()).getReminderSentDateTime());
    }

    @Test
    public void semiAutoReminderSchedulesTheAlarmThatNotifiesOfTomorrowsBookings() throws Exception {
        Activity menu = marketingMenu();
        bookTomorrow();
        Activity reminder = Screens.tap(menu, menu.getString(R.string.booking_reminder));
        reminder.findViewById(R.id.reminder_semi_auto).performClick();
        Screens.settle();
        assertEquals(1, Preferences.getAutoReminderMode());
        AlarmManager alarms = (AlarmManager) reminder.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        Preferences.setAutoReminderTargetBookingOffset(1);
        new AutoBookingReminderReceiver().onReceive(reminder, new Intent("net.alrirex.intent.action.ALARM"));
        NotificationManager notifications = (NotificationManager) reminder.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void templateIsSavedAndReadBackAndTestSentBySms() throws Exception {
        Activity menu = marketingMenu();
        Activity reminder = Screens.tap(menu, menu.getString(R.string.booking_reminder));
        EditText body = reminder.findViewById(R.id.message_template_body);
        body.setText("See you soon ");
        body.setSelection(body.length());
        reminder.findViewById(R.id.place_holder_customer).performClick();
        String saved = Preferences.getTemplateReminderSmsBody1();
        System.out.println(saved);
        assertTrue(saved, saved.startsWith("See you soon"));

        ((EditText) reminder.findViewById(R.id.tel)).setText("0400 111 222");
        reminder.findViewById(R.id.send_sms).performClick();
        Intent sms = shadowOf(reminder).getNextStartedActivity();
        assertEquals("smsto:0400111222", sms.getDataString());
        System.out.println(sms.getStringExtra("sms_body"));
        assertTrue(sms.getStringExtra("sms_body").startsWith("See you soon " + menu.getString(R.string.demo_user_1)));

        Activity again = Screens.start(ReminderSendActivity.class, new Intent(menu, ReminderSendActivity.class));
        assertEquals(body.getText().toString().trim(), ((EditText) again.findViewById(R.id.message_template_body)).getText().toString().trim());
    }

    @Test
    public void smsHistoryOpensForTheSignedInAccountAndStepsMonthsWithoutTheServer() throws Exception {
        Activity menu = marketingMenu();
        Preferences.setFirebaseAccount("owner@mail.example");
        Activity reminder = Screens.tap(menu, menu.getString(R.string.booking_reminder));
        reminder.findViewById(R.id.reminder_full_auto).performClick();
        Screens.settle();
        Activity history = Screens.tap(reminder, "view_sms_history");
        assertTrue(history instanceof SmsHistoryActivity);
        EditText month = history.findViewById(R.id.month);
        String shown = month.getText().toString();
        history.findViewById(R.id.button_month_next).performClick();
        Screens.settle();
        System.out.println(shown + " -> " + month.getText());
        assertEquals("0", ((TextView) history.findViewById(R.id.current_balance)).getText().toString());
    }
}
