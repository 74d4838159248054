/*
 * Robolectric tests of the admin online-booking flow: refusing to create a booking account while
 * the app is unpaid, and showing booking requests that arrive through
 * OnlineBookingGcmListenerService. The SntpStandIn and WebServiceStandIn objects are opened in
 * try-with-resources blocks, so they close when each test ends. push builds a message with the
 * extras of a booking request, starts the service directly and blocks until notification 888 is
 * posted. The tests then read that notification's text, send its delete intent, or start
 * OnlineBookingActivity from its content intent. Each test opens the app through DataAdminSteps
 * before anything else.
 */
package au.com.alrirex.activity.admin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.Screens;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.gcm.OnlineBookingGcmListenerService;

import net.tapgroom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.SntpStandIn;
import standin.WebServiceStandIn;

import static au.com.alrirex.activity.admin.DataAdminSteps.click;
import static au.com.alrirex.activity.admin.DataAdminSteps.dialog;
import static au.com.alrirex.activity.admin.DataAdminSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A13 and A14: the online booking account set up on the screen, and a request pushed to the device. */
@RunWith(RobolectricTestRunner.class)
public class OnlineBookingScreenTest {

    /**
     * The text is set on the EditText directly, with no key events; the cast fails with
     * ClassCastException if the id belongs to another kind of view.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void anUnpaidAppGetsTheLicencePromptAndSendsNothing() throws Exception {
        // Both objects close at the end of the try block, even when an assertion fails, so the
        // next test does not start with them open.
        try (WebServiceStandIn server = new WebServiceStandIn(); SntpStandIn time = new SntpStandIn()) {
            // Opens the admin hub and taps its "Online booking" entry.
            Activity screen = DataAdminSteps.open("menu_admin", "Online booking");
            type(screen, R.id.user_name, "salon9");
            click(screen, R.id.button_create);
            // The test recognises the unpaid state by the neutral button of the dialog, which
            // carries the check-licence-price label; it does not check the message text.
            assertEquals(screen.getString(R.string.check_license_price),
                    dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
            // No booking account reached the server and no account name was saved locally, so
            // creation stopped before any request was sent.
            assertTrue(server.bookingAccounts.isEmpty());
            assertNull(Preferences.getOnlineBookingAccountName());
        }
    }

    /** Hands the push service a booking request as the push server would, and waits for its notification. */
    private static Notification push(String name) throws Exception {
        // The notification manager is shadowed by Robolectric, so getNotification below reads the
        // notifications this process has posted.
        NotificationManager notifications = (NotificationManager) BaseApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications means the wait below passes only when this push posts id
        // 888 again, not because of an older one.
        notifications.cancelAll();
        // The client, slot and memo are fixed and only the name varies; request_datetime is the
        // current time formatted with Locale.US, so the digits do not depend on the default
        // locale.
        Intent message = new Intent()
                .putExtra("stylist_id", "1").putExtra("name", name).putExtra("tel", "0400555666")
                .putExtra("email", "mia@mail.example").putExtra("service_menu_ids", "[\"1\"]").putExtra("memo", "first visit")
                .putExtra("date", "2030-03-04").putExtra("time", "10:30")
                .putExtra("request_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        // Runs create and then startCommand with flags 0 and start id 1 on the test thread; the
        // wait after it covers work that finishes later.
        Robolectric.buildService(OnlineBookingGcmListenerService.class, message).create().startCommand(0, 1);
        // waitFor takes a label for what is awaited and a condition that holds once notification
        // 888 exists.
        waitFor("the notification", () -> shadowOf(notifications).getNotification(888) != null);
        return shadowOf(notifications).getNotification(888);
    }

    @Test
    public void aPushedRequestIsNotifiedAndListed() throws Exception {
        try (SntpStandIn time = new SntpStandIn()) {
            DataAdminSteps.open(); // the app has been started once
            Notification notification = push("Mia Stone");
            assertTrue(shadowOf(notification).getContentText().toString().contains("Mia Stone"));

            // Starting the screen with the intent saved in the notification's PendingIntent has
            // the same effect as a user tapping the notification.
            Activity screen = Screens.start(OnlineBookingActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
            ListView list = screen.findViewById(R.id.booking_request_list);
            // Exactly one row, the single request pushed in this test.
            assertEquals(1, list.getAdapter().getCount());
            assertTrue(Screens.visibleTexts(screen).contains("Mia Stone"));
        }
    }

    @Test
    public void requestsPendingTogetherAreCountedUntilTheNotificationIsDismissed() throws Exception {
        try (SntpStandIn time = new SntpStandIn()) {
            DataAdminSteps.open();
            push("Mia Stone");
            Notification second = push("Leo Park");
            // After two pushes with no dismissal in between, the text is the counted message
            // formatted with 2, not the newer client's name.
            assertEquals(BaseApplication.getAppContext().getString(R.string.msg_received_x_online_booking, 2),
                    shadowOf(second).getContentText().toString());

            // Sending the delete intent has the same effect as swiping the notification away;
            // idling the main looper handles it before the next push.
            second.deleteIntent.send();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Notification third = push("Ava Green");
            // After the dismissal the count starts again, so the third push shows its own name
            // instead of a count of 3.
            assertTrue(shadowOf(third).getContentText().toString().contains("Ava Green"));
            // opening the list from it clears the count as well
            Screens.start(OnlineBookingActivity.class, shadowOf(third.contentIntent).getSavedIntent());
        }
    }
}
