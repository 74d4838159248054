/*
 * Checks and requests read and write calendar permission for a SchedulePreferenceActivity and
 * reports each outcome back to that activity. When both are already held it goes straight to
 * checkCalendarSync. Otherwise it requests them with request code 5, and the result handler
 * ignores any other code.
 */
package au.com.alrirex.activity.admin;

import android.Manifest;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Helper for runtime calendar permission handling.
 */
final class CalendarPermissionHelper {

	private static final String[] CALENDAR_PERMISSIONS = {
			Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_CALENDAR
	};

	static void requestCalendarPermission(final SchedulePreferenceActivity activity) {
		if (PermissionUtils.hasSelfPermissions(activity, CALENDAR_PERMISSIONS)) {
			activity.checkCalendarSync();
			return;
		}
		ActivityCompat.requestPermissions(activity, CALENDAR_PERMISSIONS, 5);
	}

	static void handleCalendarPermissionResult(final SchedulePreferenceActivity activity, int requestCode, int[] grantResults) {
		if (requestCode != 5) {
			return;
		}
		// For apps targeting below API 23, the handler checks the real permission state here
		// instead of trusting grantResults.
		if (activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(activity, CALENDAR_PERMISSIONS)) {
			activity.showPermissionDenied();
			return;
		}
		if (PermissionUtils.verifyPermissions(grantResults)) {
			activity.checkCalendarSync();
		} else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, CALENDAR_PERMISSIONS)) {
			activity.showNeverAskMessage();
		} else {
			activity.showPermissionDenied();
		}
	}
}
