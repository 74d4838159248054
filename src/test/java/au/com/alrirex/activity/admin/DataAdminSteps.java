package au.com.alrirex.activity.admin;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.Screens;
import au.com.alrirex.data.DemoDataSeeder;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Steps the data admin screen tests share: reaching a screen from the main menu, waiting on background work, answering dialogs. */
final class DataAdminSteps {
    private DataAdminSteps() {
    }

    /** The launcher's main menu, then each step (a view id, preference key or menu item) in turn. */
    static Activity open(String... steps) throws Exception {
        Activity screen = Screens.launch();
        // the first start seeds the demo data on a thread of its own
        waitFor("the demo data", () -> !new DemoDataSeeder().seedIsNeeded());
        for (String step : steps) {
            screen = Screens.tap(screen, step);
        }
        return screen;
    }

    /** Taps a button as a user can: only while it is shown and enabled. */
    static void click(Activity screen, int id) {
        View button = screen.findViewById(id);
        assertTrue(screen.getResources().getResourceEntryName(id) + " can be tapped", button.isShown() && button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper while background tasks work, until the condition holds (at most 30 s).
     * The app's tasks run one after another: the device clock check that each main menu start
     * queues waits up to 10 s unless a time server (SntpStandIn) answers.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        Dialog last = ShadowDialog.getLatestDialog();
        fail("timed out waiting for " + what + (last == null ? "" : "; last dialog: " + texts(last.getWindow().getDecorView())));
    }

    /**
     * Waits, as a user does, until the progress dialog that the last press brought up is gone:
     * the task behind it has ended and shown its result.
     */
    static void waitForProgressToEnd(String what) throws InterruptedException {
        assertTrue("a progress dialog for " + what, ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof ProgressDialog));
        waitFor("the end of " + what, () -> ShadowDialog.getShownDialogs().stream().noneMatch(shown -> shown instanceof ProgressDialog && shown.isShowing()));
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(texts(group.getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The first view of the type in the view tree. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The alert dialog on screen now, once one is showing. */
    static AlertDialog dialog() throws InterruptedException {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog on screen and lets the main looper run; dialog() then waits for the next one. */
    static void press(AlertDialog dialog, int which) {
        ShadowDialog.reset();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressOk() throws InterruptedException {
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Forgets the dialogs shown so far, so that dialog() waits for the next one. */
    static void forgetDialogs() {
        ShadowDialog.reset();
    }
}
