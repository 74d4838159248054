/*
 * Starts printer discovery once storage-read and coarse-location permissions are held, asking for
 * them first if not. The fragment calls startFinderWithPermissions on resume and when the
 * connection type changes. It forwards permission results to handlePermissionResult, which acts
 * only on request code 4.
 */
package au.com.alrirex.activity.admin;

import android.Manifest;
import android.os.Build;

import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {
    private final static String[] requiredPermissions = new String[] {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    static void startFinderWithPermissions(ReceiptPrinterFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), requiredPermissions)) {
            fragment.startFinder();
        }
        else {
            fragment.requestPermissions(requiredPermissions, 4);
        }
    }

    static void handlePermissionResult(ReceiptPrinterFragment fragment, int requestCode, int[] grantResults) {
        if (requestCode != 4) {
            return;
        }

        // Discovery starts only when every requested permission came back granted; otherwise the
        // denied toast shows.
        if (fragment.getActivity().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M || PermissionUtils.hasSelfPermissions(fragment.getActivity(), requiredPermissions)) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                fragment.startFinder();
            }
            else {
                fragment.showPermissionDenied();
            }
        }
        else {
            fragment.showPermissionDenied();
        }
    }
}
