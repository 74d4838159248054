/*
 * Reaches the schedule through the main menu and drives it with taps, built touch events, dialog
 * buttons and faked activity results, then checks the outcome in BookingDao and in the intents and
 * dialogs the screens produce. cells and cellOf find a customer's booking cell in the drawn view
 * tree; touch builds the events for taps and drags; started and latestDialog read what a screen
 * opened. Expectations rest on the seeded bookings of the three DEMO_CUSTOMERS. The trial-limit
 * test lowers the static AppConfig.maxRows and restores it in a finally block.
 */
package au.com.alrirex.activity.schedule;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.Screens;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.Preferences;

import net.tapgroom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The schedule (C1), the booking editor (C2) and the confirmation message (C3), reached as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class ScheduleTest {

    /**
     * Demo customers whose bookings the schedule must show on the day it opens.
     */
    private static final String[] DEMO_CUSTOMERS = {"James Smith", "Lucy Wilson", "Sarah Brown"};

    private Activity schedule() throws Exception {
        Activity menu = Screens.launch();
        Activity screen = Screens.tap(menu, "menu_schedule");
        assertTrue(screen instanceof ScheduleActivity);
        return screen;
    }

    private void showsDemoBookings() throws Exception {
        String texts = Screens.visibleTexts(schedule());
        for (String name : DEMO_CUSTOMERS) {
            assertTrue(name + " in " + texts, texts.contains(name));
        }
    }

    @Test
    public void opensFromMenuOnPhoneWithDemoBookings() throws Exception {
        showsDemoBookings();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void opensFromMenuOnTabletWithDemoBookings() throws Exception {
        showsDemoBookings();
    }

    /**
     * Depth-first walk that collects visible BookingCells in child order; a matched cell is not
     * searched further, while any other view group is searched child by child.
     */
    private static List<BookingCell> cells(View view, List<BookingCell> found) {
        if (view instanceof BookingCell && view.getVisibility() == View.VISIBLE) {
            found.add((BookingCell) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cells(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Returns the first cell in tree order whose booking's customer has exactly this name; cells
     * without a customer are skipped, and no match fails the test.
     */
    public static BookingCell cellOf(Activity screen, String customer) {
        for (BookingCell cell : cells(screen.findViewById(R.id.scheduleRoot), new ArrayList<>())) {
            Booking booking = cell.getBookingFromPosition();
            if (booking.getCustomer() != null && customer.equals(booking.getCustomer().getName())) {
                return cell;
            }
        }
        throw new AssertionError("no cell for " + customer);
    }

    /**
     * Down time and event time are the same instant with no meta state; the event is recycled once
     * dispatched because it came from the pool.
     */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The latest screen or app the given screen asked Android to start with the given action. */
    public static Intent started(Activity screen, String action) {
        List<String> others = new ArrayList<>();
        // Drains the started intents: those with another action are consumed and listed in the
        // failure message, so a later call cannot see them.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (action.equals(next.getAction())) {
                return next;
            }
            others.add(String.valueOf(next));
        }
        throw new AssertionError(action + " not started, only " + others);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Settling after the click lets the work the button started finish before the test reads
        // its results.
        Screens.settle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void dayButtonsPageTheDayAndDraggingABookingMovesItToAnotherStylist() throws Exception {
        Activity screen = schedule();
        // Paging forward leaves Sarah Brown's day, and paging back brings her booking into view
        // again.
        Screens.tap(screen, "button_day_forward");
        assertFalse(Screens.visibleTexts(screen).contains("Sarah Brown"));
        Screens.tap(screen, "button_day_back");
        assertTrue(Screens.visibleTexts(screen).contains("Sarah Brown"));

        BookingCell cell = cellOf(screen, "Sarah Brown");
        Booking before = cell.getBookingFromPosition();
        List<KennelSchedule> stylists = AppDataCache.getPaymentTypes();
        // Finds the column of the booking's stylist; from column 2 the drag goes one cell width
        // left to column 1, otherwise one width right with column 2 as target, e.g. column 1 moves
        // to 2.
        int column = stylists.indexOf(stylists.stream().filter(s -> s.getId().equals(before.getStylistId())).findFirst().get());
        KennelSchedule target = stylists.get(column == 2 ? 1 : 2);
        int width = cell.getWidth();

        touch(cell, MotionEvent.ACTION_DOWN, 10, 10);
        // Idling the main looper past the long-press timeout, with 100 ms spare, lets the long
        // press fire so the following move drags the cell.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Move and release keep y at 10, so only the stylist should change, not the times.
        touch(cell, MotionEvent.ACTION_MOVE, 10 + (column == 2 ? -width : width), 10);
        touch(cell, MotionEvent.ACTION_UP, 10 + (column == 2 ? -width : width), 10);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        Booking after = BookingDao.getBookingById(before.getId());
        assertEquals(target.getId(), after.getStylistId());
        assertEquals(before.getStartDateTime(), after.getStartDateTime());
        assertEquals(before.getEndDateTime(), after.getEndDateTime());
    }

    /** The list mode's booking button opens the editor with a new booking of the first stylist. */
    private Activity newBookingEditor() throws Exception {
        Activity screen = schedule();
        Screens.tap(screen, "to_do");
        Activity editor = Screens.tap(screen, "button_create_new_booking");
        assertTrue(editor instanceof AppointmentActivity);
        return editor;
    }

    private static Customer demoCustomer(String name) {
        for (Customer c : CustomerDao.searchCustomers(null)) {
            if (name.equals(c.getName())) {
                return c;
            }
        }
        throw new AssertionError(name);
    }

    private static void chooseCustomer(Activity editor, Customer customer) {
        editor.findViewById(R.id.button_identify).performClick();
        // The customer search the identify button started is taken off the queue and answered with
        // RESULT_OK and a customerEntity extra, as if picked there.
        Intent search = shadowOf(editor).getNextStartedActivity(); // the customer search, answered here
        shadowOf(editor).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("customerEntity", customer));
        Screens.settle();
    }

    @Test
    public void editorSavesANewBookingForTheChosenCustomerRepeatedWeekly() throws Exception {
        Activity editor = newBookingEditor();
        Customer lucy = demoCustomer("Lucy Wilson");
        chooseCustomer(editor, lucy);
        ((CheckBox) editor.findViewById(R.id.repeat_cb)).setChecked(true);
        ((Spinner) editor.findViewById(R.id.repeat_spinner)).setSelection(2); // every week
        ((Spinner) editor.findViewById(R.id.repeat_times)).setSelection(0); // 2 bookings
        Screens.tap(editor, "button_save");
        assertTrue(editor.isFinishing());

        // Only bookings with a master booking id belong to the repeated series, so Lucy's other
        // demo bookings are left out.
        List<Booking> lucys = BookingDao.getBookingsForCustomer(lucy.getId(), false);
        List<Booking> saved = new ArrayList<>();
        for (Booking b : lucys) {
            if (b.getMasterBookingId() != null) {
                saved.add(b);
            }
        }
        assertEquals(2, saved.size());
        // A week is 604,800,000 ms; the one-hour tolerance admits a start shifted by an hour, as
        // across a daylight-saving change.
        long week = 7L * 24 * 3600 * 1000;
        assertEquals(week, Math.abs(saved.get(0).getStartDateTime().getTime() - saved.get(1).getStartDateTime().getTime()), 3600 * 1000);
        assertEquals(saved.get(0).getMasterBookingId(), saved.get(1).getMasterBookingId());
    }

    @Test
    public void aBookingThatEndsAtItsStartIsNotSaved() throws Exception {
        Activity editor = newBookingEditor();
        chooseCustomer(editor, demoCustomer("Lucy Wilson"));
        TextView start = editor.findViewById(R.id.book_start_time);
        ((TextView) editor.findViewById(R.id.book_end_time)).setText(start.getText());
        int bookings = BookingDao.getBookingCount();
        Screens.tap(editor, "button_save");

        // Save is refused: the editor stays open, the booking count is unchanged and a dialog is
        // showing.
        assertFalse(editor.isFinishing());
        assertEquals(bookings, BookingDao.getBookingCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void savingAnEditedBookingOffersTheConfirmationMessageBySms() throws Exception {
        // With the confirmation preference on, the test expects saving an edited booking to open
        // ConfirmationMessageSendActivity.
        Preferences.setSendConfirmationMessage(true);
        Activity screen = schedule();
        BookingCell cell = cellOf(screen, "Sarah Brown");
        // Down and up without waiting for the long-press timeout make a tap, which starts the
        // editor for a result; that intent is replayed into a real editor.
        touch(cell, MotionEvent.ACTION_DOWN, 10, 10);
        touch(cell, MotionEvent.ACTION_UP, 10, 10);
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity editor = Screens.start(AppointmentActivity.class, open);

        Activity confirmation = Screens.tap(editor, "button_save");
        assertTrue(confirmation instanceof ConfirmationMessageSendActivity);
        confirmation.findViewById(R.id.smsSend).performClick();
        Intent sms = started(confirmation, Intent.ACTION_SENDTO);
        Customer sarah = demoCustomer("Sarah Brown");
        assertTrue(sms.getDataString().startsWith("smsto:"));
        // The smsto URI must end with the customer's phone number stripped to digits and plus
        // signs.
        assertTrue(sms.getDataString().endsWith(sarah.getPhoneNumber().replaceAll("[^0-9+]", "")));
        assertTrue(sms.getStringExtra("sms_body").length() > 0);
    }

    @Test
    public void calendarEventsShowOnlyWithCalendarPermissionAndTheBookingsStayEitherWay() throws Exception {
        Activity screen = schedule();
        CheckBox show = screen.findViewById(R.id.show_google_calendar);
        Screens.tap(screen, "show_google_calendar");
        // The permission request must ask for READ_CALENDAR first.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CALENDAR, asked.requestedPermissions[0]);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Screens.settle();
        // After the denial the box stays unchecked, the preference stays off, and Sarah Brown is
        // still listed.
        assertFalse(show.isChecked());
        assertFalse(Preferences.isShowGoogleCalendarEventFlg());
        assertTrue(Screens.visibleTexts(screen).contains("Sarah Brown"));

        // Once both calendar permissions are granted, the same tap turns the option on without a
        // request.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Screens.tap(screen, "show_google_calendar");
        assertTrue(show.isChecked());
        assertTrue(Preferences.isShowGoogleCalendarEventFlg());
        assertTrue(Screens.visibleTexts(screen).contains("Sarah Brown"));
    }

    @Test
    public void withoutASubscriptionTheEditorSavesNothingAtTheTrialLimit() throws Exception {
        Activity editor = newBookingEditor();
        int bookings = BookingDao.getBookingCount();
        // maxRows is set to the current count so this save lands at the limit; the finally block
        // restores it because the static field outlives the test.
        int limit = AppConfig.maxRows;
        AppConfig.maxRows = bookings;
        try {
            Screens.tap(editor, "button_save");
        } finally {
            AppConfig.maxRows = limit;
        }
        // At the limit nothing is saved: the editor stays open, the count is unchanged and a
        // dialog shows.
        assertFalse(editor.isFinishing());
        assertEquals(bookings, BookingDao.getBookingCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
