/*
 * Gets read-storage access for the image fragment with request code 1. When access is already
 * held, or once it is granted, it calls onPermissionGranted, and otherwise showPermissionDenied.
 */
package au.com.alrirex.activity.catalog;

import android.Manifest;
import android.os.Build;

import permissions.dispatcher.PermissionUtils;

final class CatalogPhotoPermissionHelper {

    private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

    static void handlePermissionResult(CatalogPhotoImageFragment fragment, int requestCode, int[] grantResults) {
        if (requestCode != 1) {
            return;
        }

        // Apps targeting below Android M receive permissions at install time, so the permission
        // actually held is checked instead of grantResults.
        if (fragment.getActivity().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M
                && !PermissionUtils.hasSelfPermissions(fragment.getActivity(), storagePermissions)) {
            fragment.showPermissionDenied();
            return;
        }

        if (PermissionUtils.verifyPermissions(grantResults)) {
            fragment.onPermissionGranted();
        } else {
            fragment.showPermissionDenied();
        }
    }

    static void requestStoragePermission(CatalogPhotoImageFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), storagePermissions)) {
            fragment.onPermissionGranted();
            return;
        }
        // The answer comes back through the fragment's onRequestPermissionsResult, which forwards
        // it to handlePermissionResult.
        fragment.requestPermissions(storagePermissions, 1);
    }
}
