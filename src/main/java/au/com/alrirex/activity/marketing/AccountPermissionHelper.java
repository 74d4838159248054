/*
 * Checks the account-listing permission before the marketing screen composes an email, and routes
 * the later permission result back to it. requestAccounts either calls sendEmail at once or asks
 * the system for the permission. handlePermissionResult is fed from the activity's
 * onRequestPermissionsResult and ends in sendEmail or showPermissionDenied.
 */
package au.com.alrirex.activity.marketing;

import android.Manifest;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class AccountPermissionHelper {

    private static final String[] accountPermissions = new String[] { Manifest.permission.GET_ACCOUNTS };

    static void requestAccounts(final MarketingActivity activity) {

        if (PermissionUtils.hasSelfPermissions(activity, accountPermissions)) {
            activity.sendEmail();
        } else {
            // The request code passed here must equal the one handlePermissionResult tests, or the
            // result is ignored.
            ActivityCompat.requestPermissions(
                activity, accountPermissions, 8);
        }
    }

    static void handlePermissionResult(MarketingActivity activity, int requestCode, int[] grantResults) {

        if (requestCode == 8) {
            if (activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(activity, accountPermissions)) {
                activity.showPermissionDenied();
                return;
            }

            // sdk < 23 -- permission ok
            // sdk >= 23 -- check grant result
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.sendEmail();
            } else {
                activity.showPermissionDenied();
            }
        }
    }
}
