/*
 * Runs the READ_CONTACTS runtime permission flow for DataImportActivity. requestPermission either
 * starts importFromContacts at once or asks the system. The activity is expected to pass its
 * permission result to handleResult, which imports when the permission is granted and calls
 * showPermissionDenied when it is not.
 */
package au.com.alrirex.activity.admin;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ContactsPermissionHelper {
    private final static String[] permissions = new String[] { Manifest.permission.READ_CONTACTS };

    static void requestPermission(DataImportActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            activity.importFromContacts();
        } else {
            // Request code 3 must match the check in handleResult, which ignores results carrying
            // any other code.
            ActivityCompat.requestPermissions(activity, permissions, 3);
        }
    }

    static void handleResult(DataImportActivity activity, int requestCode, int[] grantResults) {
        if (requestCode != 3) {
            return;
        }
        // below target SDK 23 check the permission itself
        if (activity.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(activity, permissions)) {
            activity.showPermissionDenied();
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
            activity.importFromContacts();
        } else {
            activity.showPermissionDenied();
        }
    }
}
