package au.com.alrirex.activity.admin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.Screens;
import au.com.alrirex.activity.MenuActivity;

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
        Activity screen = Screens.start(MenuActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        for (String step : steps) {
            System.out.println("TIMING tap " + step + " at " + System.currentTimeMillis());
            screen = Screens.tap(screen, step);
        }
        return screen;
    }

    /** Taps a button as a user can: only while it is shown and enabled. */
    static void click(Activity screen, int id) {
        android.view.View button = screen.findViewById(id);
        assertTrue(screen.getResources().getResourceEntryName(id) + " can be tapped", button.isShown() && button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background tasks work, until the condition holds (at most 10 s). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        System.out.println("TIMING wait " + what + " at " + System.currentTimeMillis());
        long end = System.currentTimeMillis() + 10000;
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

    static String texts(android.view.View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(texts(group.getChildAt(i)));
            }
        }
        return all.toString();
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
