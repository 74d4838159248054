/*
 * Builds the shared options menu and turns item selections into screen changes. setupMenuIcons
 * inflates the menu, gives each item it finds a named icon in one size and colour, and hides the
 * item that would open the screen already shown. handleMenuItem maps a selected item id to
 * starting or finishing an activity. Both methods cast to Activity, so the context passed in must
 * be one.
 */
package au.com.alrirex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import au.com.alrirex.activity.admin.AdminPreferenceActivity;
import au.com.alrirex.activity.catalog.CatalogPhotoListActivity;
import au.com.alrirex.activity.checkout.CheckOutActivity;
import au.com.alrirex.activity.customer.CustomerSearchActivity;
import au.com.alrirex.activity.schedule.ScheduleActivity;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.IconDrawable;

import net.tapgroom.R;

/**
 * Both methods are package-private and static, so only classes in this package call them and no
 * instance is needed.
 */
public class OptionMenuHelper {

    // inflate option menu and set icons, hiding the item of the current screen
    static void setupMenuIcons(Menu menu, Context context) {
        ((Activity)context).getMenuInflater().inflate(R.menu.option_menu, menu);
        // The same size and colour are used for every icon built below.
        int iconSize = 28;
        int color = context.getResources().getColor(R.color.cyan_50);
        AppLog.logDebugFormatted("OptionMenuUtil", "context class %s", context.getClass());
        // A null check guards each item, so an id absent from the inflated menu is simply skipped.
        if (menu.findItem(R.id.menu_home) != null) {
            menu.findItem(R.id.menu_home).setIcon(new IconDrawable("fa-home", iconSize, color, context));
        }
        MenuItem item = null;
        // Uses instanceof, so a subclass of the current screen's activity also hides this item.
        if ((item = menu.findItem(R.id.menu_schedule)) != null) {
            if (context instanceof  ScheduleActivity) item.setVisible(false);
            else item.setIcon(new IconDrawable("fa-calendar", iconSize, color, context));
        }
        if ((item = menu.findItem(R.id.menu_customer)) != null) {
            if (context instanceof CustomerSearchActivity) item.setVisible(false);
            else item.setIcon(new IconDrawable("fa-group", iconSize, color, context));
        }
        if ((item = menu.findItem(R.id.menu_catalog)) != null) {
            if (context instanceof CatalogPhotoListActivity) item.setVisible(false);
            else item.setIcon(new IconDrawable("fa-book", iconSize, color, context));
        }
        if ((item = menu.findItem(R.id.menu_checkout)) != null) {
            if (context instanceof CheckOutActivity) item.setVisible(false);
            else item.setIcon(new IconDrawable("fa-shopping-cart", iconSize, color, context));
        }
        if (menu.findItem(R.id.menu_reminder) != null) {
            menu.findItem(R.id.menu_reminder).setIcon(new IconDrawable("fa-envelope-o", iconSize, color, context));
        }
        if (menu.findItem(R.id.menu_help) != null) {
            menu.findItem(R.id.menu_help).setIcon(new IconDrawable("fa-question-circle", iconSize, color, context));
        }
        if ((item = menu.findItem(R.id.menu_setting)) != null) {
            if (context instanceof AdminPreferenceActivity) item.setVisible(false);
            else item.setIcon(new IconDrawable("fa-cog", iconSize, color, context));
        }
        // The return item gets an icon but is hidden here, so it stays out of the menu unless
        // something makes it visible later.
        if (menu.findItem(R.id.menu_return) != null) {
            menu.findItem(R.id.menu_return).setIcon(new IconDrawable("fa-undo", iconSize, color, context));
            menu.findItem(R.id.menu_return).setVisible(false);
        }
        if (menu.findItem(R.id.menu_print) != null) {
            menu.findItem(R.id.menu_print).setIcon(new IconDrawable("fa-print", iconSize, color, context));
        }
        if (menu.findItem(R.id.menu_payment_list) != null) {
            menu.findItem(R.id.menu_payment_list)
                    .setIcon(new IconDrawable("fa-credit-card-alt", iconSize, color, context));
        }
    }

    /**
     * Every path returns true, including ids not matched below, so the caller treats any item as
     * handled.
     */
    static boolean handleMenuItem(MenuItem item, Activity activity) {
        // handle menu
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.menu_home) {
            // CLEAR_TOP removes the activities above an existing MenuActivity in the task and
            // brings it forward instead of stacking a new one.
            Intent intent = new Intent();
            intent.setClass(activity, MenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_setting) {
            activity.startActivity(new Intent(activity, AdminPreferenceActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_return) {
            // Return just closes the current screen, going back to whatever is under it.
            activity.finish();
            return true;
        } else if (item.getItemId() == R.id.menu_catalog) {
            activity.startActivity(new Intent(activity, CatalogPhotoListActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_customer) {
            activity.startActivity(new Intent(activity, CustomerSearchActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_schedule) {
            // Uses the same flags as home, so an existing schedule screen is reused and the
            // screens above it are cleared.
            Intent intent = new Intent(activity, ScheduleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_checkout) {
            // No return here; this branch falls through to the final return true.
            activity.startActivity(new Intent(activity, CheckOutActivity.class));
        }
        return true;
    }
}
