package au.com.alrirex.activity.schedule;

import android.Manifest;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class CalendarPermissions {
    private static final String[] calendarPermissions = {
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR
    };

    /**
     * Refreshes at once when PermissionUtils.hasSelfPermissions accepts the set. Otherwise it asks for read and write access
     * under request code 0.
     */
    static void requestCalendarPermission(final ScheduleActivity context) {
        // BEGIN check permissions
        if (PermissionUtils.hasSelfPermissions(context, calendarPermissions)) {
            context.refreshAfterPermission();
            return ;
        }
        // END check permissions
        ActivityCompat.requestPermissions(context, calendarPermissions, 0);
    }

    /**
     * Only request code 0 is handled. Any outcome that does not refresh calls
     * uncheckGoogleCalendar.
     */
    static void handlePermissionResult(final ScheduleActivity context, int requestCode, int[] grantResults) {
        if (requestCode == 0) {
            // older target SDKs: check the permissions directly
            if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(context, calendarPermissions)) {
                context.uncheckGoogleCalendar();
                return;
            }
            if (PermissionUtils.verifyPermissions(grantResults)) {
                context.refreshAfterPermission();
            }
            else {
                context.uncheckGoogleCalendar();
            }
        }
    }

}
