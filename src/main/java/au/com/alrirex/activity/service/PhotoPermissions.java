/*
 * Checks camera or storage permission for the image fragment. If the permission is already held,
 * it calls launchCamera or openImagePicker directly; otherwise it asks the system and picks up
 * again in handlePermissionResult once the fragment forwards the answer. The request code ties
 * each answer to its action, and a denial in either flow shows the fragment's permission message.
 */
package au.com.alrirex.activity.service;

import android.Manifest;
import android.os.Build;

import permissions.dispatcher.PermissionUtils;

final class PhotoPermissions {
    /**
     * These two codes differ so that handlePermissionResult can tell the camera flow from the
     * storage flow; a result with any other code is ignored.
     */
    private static final int REQUEST_CODE_CAMERA_IMAGE = 11;
    private static final int REQUEST_CODE_STORAGE_IMAGE = 12;

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA
    };

    static void requestStoragePermission(ServiceRecordImageFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), STORAGE_PERMISSIONS)) {
            fragment.openImagePicker();
        } else {
            fragment.requestPermissions(STORAGE_PERMISSIONS, REQUEST_CODE_STORAGE_IMAGE);
        }
    }

    static void requestCameraPermission(ServiceRecordImageFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), CAMERA_PERMISSIONS)) {
            fragment.launchCamera();
        } else {
            fragment.requestPermissions(CAMERA_PERMISSIONS, REQUEST_CODE_CAMERA_IMAGE);
        }
    }

    static void handlePermissionResult(ServiceRecordImageFragment fragment, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_CODE_CAMERA_IMAGE) {
            // Apps targeting below API 23 receive permissions at install time, but the user can
            // still revoke them in settings, so the actual current state is checked instead of
            // relying on grantResults.
            if (fragment.getActivity().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M &&
                    !PermissionUtils.hasSelfPermissions(fragment.getActivity(), CAMERA_PERMISSIONS)) {
                fragment.showPermissionDenied();
                return;
            }

            // verifyPermissions passes only when every entry is granted; an empty array, as from
            // an interrupted request, counts as denied.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                fragment.launchCamera();
            } else {
                fragment.showPermissionDenied();
            }
        } else if (requestCode == REQUEST_CODE_STORAGE_IMAGE) {
            if (fragment.getActivity().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M &&
                    !PermissionUtils.hasSelfPermissions(fragment.getActivity(), STORAGE_PERMISSIONS)) {
                fragment.showPermissionDenied();
                return;
            }
            if (PermissionUtils.verifyPermissions(grantResults)) {
                fragment.openImagePicker();
            } else {
                fragment.showPermissionDenied();
            }
        }
    }
}
