package au.com.alrirex.activity.admin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.Screens;
import au.com.alrirex.util.OnlineBookingUtil;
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

import standin.WebServiceStandIn;

import static au.com.alrirex.activity.admin.DataAdminSteps.click;
import static au.com.alrirex.activity.admin.DataAdminSteps.dialog;
import static au.com.alrirex.activity.admin.DataAdminSteps.press;
import static au.com.alrirex.activity.admin.DataAdminSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A13 and A14: the online booking account set up on the screen, and a request pushed to the device. */
@RunWith(RobolectricTestRunner.class)
public class OnlineBookingScreenTest {

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void createsTheAccountAndJoinsAnotherWithItsPin() throws Exception {
        try (WebServiceStandIn server = new WebServiceStandIn()) {
            // a debug build, which the screen lets past the subscription check, on a device with its id
            BaseApplication.debuggable = true;
            Settings.Secure.putString(BaseApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "this-device");
            Activity screen = DataAdminSteps.open("menu_admin", "Online booking");
            type(screen, R.id.user_name, "salon7");
            type(screen, R.id.salon_name, "Paws Salon");
            click(screen, R.id.button_create);
            waitFor("the new account", () -> "salon7".equals(Preferences.getOnlineBookingAccountName()));
            assertEquals("Paws Salon", server.bookingAccounts.get("salon7").get("salon_name"));
            assertTrue(server.bookingAccounts.get("salon7").get("master_data").contains(screen.getString(R.string.demo_stylist_1)));
            click(screen, R.id.reflect_now);
            waitFor("the blocked slots on the booking site", () -> server.bookingAccounts.get("salon7").get("block_slot_data") != null);

            // an account another device opened: this one joins it with the PIN the service sends
            OnlineBookingUtil.registerToken("other-token", "salon8", "other-device");
            type(screen, R.id.user_name, "salon8");
            DataAdminSteps.forgetDialogs();
            click(screen, R.id.button_connect);
            AlertDialog pinStep = dialog();
            EditText pin = DataAdminSteps.find(pinStep.getWindow().getDecorView(), EditText.class);
            pin.setText(server.bookingAccounts.get("salon8").get("pin"));
            press(pinStep, DialogInterface.BUTTON_POSITIVE);
            waitFor("the joined account", () -> "salon8".equals(Preferences.getOnlineBookingAccountName()));
        }
    }

    @Test
    public void anUnpaidAppGetsTheLicencePromptAndSendsNothing() throws Exception {
        try (WebServiceStandIn server = new WebServiceStandIn()) {
            Activity screen = DataAdminSteps.open("menu_admin", "Online booking");
            type(screen, R.id.user_name, "salon9");
            click(screen, R.id.button_create);
            assertEquals(screen.getString(R.string.check_license_price),
                    dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
            assertTrue(server.bookingAccounts.isEmpty());
            assertNull(Preferences.getOnlineBookingAccountName());
        }
    }

    @Test
    public void aPushedRequestIsNotifiedAndListed() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Intent push = new Intent()
                .putExtra("stylist_id", "1").putExtra("name", "Mia Stone").putExtra("tel", "0400555666")
                .putExtra("email", "mia@mail.example").putExtra("service_menu_ids", "[\"1\"]").putExtra("memo", "first visit")
                .putExtra("date", "2030-03-04").putExtra("time", "10:30").putExtra("request_datetime", format.format(new Date()));
        DataAdminSteps.open(); // the app has been started once
        Robolectric.buildService(OnlineBookingGcmListenerService.class, push).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) BaseApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(notifications).getNotification(888) != null);
        Notification notification = shadowOf(notifications).getNotification(888);
        assertTrue(shadowOf(notification).getContentText().toString().contains("Mia Stone"));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Activity screen = Screens.start(OnlineBookingActivity.class, tap);
        ListView list = screen.findViewById(R.id.booking_request_list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(Screens.visibleTexts(screen).contains("Mia Stone"));
    }
}
