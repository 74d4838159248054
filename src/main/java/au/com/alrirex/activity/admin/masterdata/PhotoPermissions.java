/*
 * Gates the photo buttons of GoodsMasterEditFragment on runtime permissions. Each request method
 * calls the fragment's action at once when the permission is already held, or else asks for it
 * with code 6 (storage) or 7 (camera). The fragment passes the answer to handlePermissionResult,
 * which calls the matching grant or denial method through PermissionsDispatcher's PermissionUtils.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.Manifest;
import android.os.Build;

import permissions.dispatcher.PermissionUtils;

final class PhotoPermissions {

    private static final String[] STORAGE_PERMISSIONS = new String[] {
          Manifest.permission.READ_EXTERNAL_STORAGE };

    private static final String[] CAMERA_PERMISSIONS = new String[] { Manifest.permission.CAMERA };

    static void handlePermissionResult(GoodsMasterEditFragment fragment, int requestCode, int[] grantResults) {
        // Codes 6 and 7 must match the ones used by requestStoragePermission and
        // requestCameraPermission; any other code is ignored.
        if (requestCode == 6) {
            // When the target SDK is below M, hasSelfPermissions decides refusal regardless of
            // grantResults.
            if (fragment.getActivity().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils
                .hasSelfPermissions(fragment.getActivity(), STORAGE_PERMISSIONS)) {
                fragment.showStorageDenied();
            } else if (PermissionUtils.verifyPermissions(grantResults)) {
                fragment.onStoragePermissionGranted();
            } else {
                fragment.showStorageDenied();
            }
        } else if (requestCode == 7) {
            // Same rule as storage, but a grant launches the camera and a refusal shows the camera
            // message.
            if (fragment.getActivity().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils
                .hasSelfPermissions(fragment.getActivity(), CAMERA_PERMISSIONS)) {
                fragment.showCameraDenied();
            } else if (PermissionUtils.verifyPermissions(grantResults)) {
                fragment.launchCamera();
            } else {
                fragment.showCameraDenied();
            }
        }
    }

    static void requestCameraPermission(GoodsMasterEditFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), CAMERA_PERMISSIONS)) {
            fragment.launchCamera();
        } else {
            // The answer returns through the fragment's onRequestPermissionsResult with code 7.
            fragment.requestPermissions(CAMERA_PERMISSIONS, 7);
        }
    }

    static void requestStoragePermission(GoodsMasterEditFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), STORAGE_PERMISSIONS)) {
            fragment.onStoragePermissionGranted();
        } else {
            // The answer returns through the fragment's onRequestPermissionsResult with code 6.
            fragment.requestPermissions(STORAGE_PERMISSIONS, 6);
        }
    }
}
