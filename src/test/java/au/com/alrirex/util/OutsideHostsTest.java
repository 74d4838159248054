/*
 * Takes one job through each outside host the app talks to, using the app's own client code
 * against servers from the standin package. Each server is opened in try-with-resources and closes
 * when its test ends. The tests share the Robolectric application and the static Preferences, and
 * each test sets the preferences it needs before calling a client. Some work finishes off the test
 * thread, so the tests wait for it: a fixed sleep for the master refresh and a polling loop for
 * the pushed booking.
 */
package au.com.alrirex.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.CalendarContract;

import au.com.alrirex.activity.schedule.GoogleCalendarSync;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.OnlineBookingMgr;
import au.com.alrirex.data.DemoDataSeeder;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.OnlineBooking;
import au.com.alrirex.model.SmsLedgerEntry;
import au.com.alrirex.util.dropbox.DropboxClientFactory;
import au.com.alrirex.util.dropbox.DropboxV2Util;
import au.com.alrirex.util.gcm.OnlineBookingGcmListenerService;

import com.dropbox.core.v2.files.FileMetadata;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import standin.CalendarStandIn;
import standin.DropboxStandIn;
import standin.MailStandIn;
import standin.SntpStandIn;
import standin.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One job's round trip through each outside host, by the app's own clients, against the
 * stand-ins in stubs/standin (the surefire settings point the clients at them).
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideHostsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void versionCheckAndLicenceServer() throws Exception {
        try (WebServiceStandIn server = new WebServiceStandIn()) {
            // checkAppVersion gives 0 while the server sets no version, 1 once it recommends
            // version 1000, and 2 once it also requires it.
            assertEquals(0, VersionChecker.checkAppVersion(app));
            server.recommendVersion = 1000;
            assertEquals(1, VersionChecker.checkAppVersion(app));
            server.mustVersion = 1000;
            assertEquals(2, VersionChecker.checkAppVersion(app));

            // the licence server refuses every order: the stored subscription stays invalid
            assertEquals("4", WebServiceClient.checkSubscriptionStatus(true, null).getCode());
            assertFalse(SubscriptionUtil.isSubscriptionValid());
        }
    }

    @Test
    public void smsCreditsAreSpentAndListed() throws Exception {
        try (WebServiceStandIn server = new WebServiceStandIn()) {
            Preferences.setFirebaseAccount("salon-1");
            // Credit is kept per account name, so the preference and the credit must both use
            // "salon-1".
            server.addSmsCredit("salon-1", 5);
            assertEquals(5, SmsApi.getSmsBalance());

            JSONArray messages = new JSONArray().put(new JSONObject().put("tel", "0400000000").put("message", "See you tomorrow"));
            assertTrue(SmsApi.sendSmsMessages(messages));
            // One message costs one credit: the balance goes from 5 to 4, and the server records
            // exactly one sent SMS.
            assertEquals(4, SmsApi.getSmsBalance());
            assertEquals(1, server.sentSms.size());

            List<SmsLedgerEntry> history = SmsApi.getSmsHistory(new Date());
            // The newest ledger entry is expected last, showing the balance after the send.
            assertEquals(4, history.get(history.size() - 1).getBalance());
        }
    }

    @Test
    public void onlineBookingMasterIsNotSentWithoutASubscription() throws Exception {
        try (WebServiceStandIn server = new WebServiceStandIn()) {
            // An empty map for the account lets the test see whether anything was written under
            // "master_data".
            server.bookingAccounts.put("salon-2", new HashMap<>());
            Preferences.setOnlineBookingAccountName("salon-2");
            Preferences.setOnlineBookingSalonName("Salon Two");
            Preferences.setOnlineBookingSalonTel("0299990000");
            Preferences.setOnlineBookingSalonEmail("two@salon.example");
            new DemoDataSeeder().seed(app);
            AppDataCache.loadAll();
            assertFalse(SubscriptionUtil.isSubscriptionValid());

            // a master data edit asks for a refresh; unpaid, nothing goes to the booking site
            OnlineBookingUtil.refreshMasterIfNeeded();
            // The refresh may finish on another thread. The one-second wait gives it time to reach
            // the server before the map is checked.
            Thread.sleep(1000);
            assertFalse(server.bookingAccounts.get("salon-2").containsKey("master_data"));
        }
    }

    @Test
    public void mailGoesOutWithAFreshTokenFromTheGoogleAccount() throws Exception {
        try (MailStandIn mail = new MailStandIn(18091)) {
            Account owner = new Account("owner@salon.example", "com.google");
            shadowOf(AccountManager.get(app)).addAccount(owner);
            String token = mail.issueToken();
            // The fresh token is stored on the account for the gmail.send scope while the
            // preference holds "expired". The final assertion therefore shows that MailSender took
            // the account's token and stored it in place of the old one.
            AccountManager.get(app).setAuthToken(owner, "oauth2:https://www.googleapis.com/auth/gmail.send", token);
            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
            Preferences.setStoredGa2(owner.name);
            Preferences.setGmailOauthToken("expired");

            new MailSender(app).send("Booking reminder", "See you tomorrow at 10:00", owner.name, "client@mail.example", null);

            assertEquals(1, mail.sent.size());
            assertTrue(mail.sent.get(0).contains("Subject: Booking reminder"));
            assertEquals(token, Preferences.getGmailOauthToken());
        }
    }

    @Test
    public void deviceClockIsComparedWithTheTimeServer() throws Exception {
        try (SntpStandIn ntp = new SntpStandIn()) {
            // 30 days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000. That is above int's
            // maximum of 2,147,483,647, so the product is started with the long 30L.
            long monthAhead = 30L * 24 * 3600 * 1000;
            ntp.offsetMillis = monthAhead;
            SntpClient client = new SntpClient();
            assertTrue(client.requestTime(System.getProperty("tapgroom.ntp.host"), 5000));
            // The network time is rebuilt from the reply's offset plus the elapsed-realtime ticks
            // since the response. It must land within one minute of the device clock moved a month
            // ahead.
            long networkTime = client.getOffset() + SystemClock.elapsedRealtime() - client.getResponseTime();
            assertTrue(Math.abs(networkTime - (System.currentTimeMillis() + monthAhead)) < 60_000);
        }
    }

    @Test
    public void pushedOnlineBookingIsStored() throws Exception {
        // The extras carry every field as a string, including the stylist id, the service menu id
        // list as JSON text, and the dates.
        Intent push = new Intent()
                .putExtra("stylist_id", "-99").putExtra("name", "Amy Lee").putExtra("tel", "0400111222")
                .putExtra("email", "amy@mail.example").putExtra("service_menu_ids", "[\"1\",\"2\"]").putExtra("memo", "first visit")
                .putExtra("date", "2026-12-24").putExtra("time", "10:30").putExtra("request_datetime", "2026-12-17 09:00");
        // Creating the service and then calling startCommand delivers the intent the way the
        // system would.
        Robolectric.buildService(OnlineBookingGcmListenerService.class, push).create().startCommand(0, 1);

        List<OnlineBooking> requests = OnlineBookingMgr.listByRequestDate(null, null);
        // Storing may finish off the test thread, so the list is polled up to 50 times at 100 ms,
        // about five seconds in all. The loop stops at the first non-empty result.
        for (int i = 0; i < 50 && requests.isEmpty(); i++) {
            Thread.sleep(100);
            requests = OnlineBookingMgr.listByRequestDate(null, null);
        }
        assertEquals(1, requests.size());
        assertEquals("Amy Lee", requests.get(0).getName());
    }

    @Test
    public void bookingIsWrittenToTheDeviceCalendar() throws Exception {
        // Registering CalendarStandIn under CalendarContract.AUTHORITY sends every calendar
        // ContentResolver call in this test to it.
        Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        new DemoDataSeeder().seed(app);
        AppDataCache.loadAll();
        Booking booking = BookingDao.getBookingsBetween(new Date(), new Date()).get(0);
        // A calendar must exist before an event is written. It is given the booking's stylist's
        // name as its display name.
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, booking.getStylist().getName());
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "owner@salon.example");
        assertNotNull(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));

        GoogleCalendarSync sync = new GoogleCalendarSync(app);
        assertTrue(sync.insertEvent(booking));
        // updateEvent returns a row count. A count of 1, followed by a single row in the query
        // below, shows the update changed the inserted event and added no duplicate.
        assertEquals(1, sync.updateEvent(booking));
        try (Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, events.getCount());
            events.moveToFirst();
            // DTSTART is compared in epoch milliseconds with the booking's start.
            assertEquals(booking.getStartDateTime().getTime(), events.getLong(events.getColumnIndex(CalendarContract.Events.DTSTART)));
        }
    }
}
