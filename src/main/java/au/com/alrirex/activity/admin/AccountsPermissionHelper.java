/*
 * Runs the GET_ACCOUNTS runtime permission flow for MailSettingActivity. requestPermission either
 * goes straight to chooseAccount or asks the system. The activity is expected to pass its
 * permission result to handleResult, which calls chooseAccount when the permission is granted and
 * onCleared when it is not.
 */
package au.com.alrirex.activity.admin;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class AccountsPermissionHelper {
    private final static String[] permissions = new String[] { Manifest.permission.GET_ACCOUNTS };

    static void requestPermission(MailSettingActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            activity.chooseAccount();
        } else {
            // Request code 2 must match the check in handleResult, which ignores results carrying
            // any other code.
            ActivityCompat.requestPermissions(activity, permissions, 2);
        }
    }

    static void handleResult(MailSettingActivity activity, int requestCode, int[] grantResults) {
        if (requestCode != 2) {
            return;
        }
        // below target SDK 23 check the permission itself
        if (activity.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(activity, permissions)) {
            activity.onCleared();
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
            activity.chooseAccount();
        } else {
            activity.onCleared();
        }
    }
}
