/*
 * Handles the storage and camera permissions for `ExpenseEditActivity`. A request method runs the
 * action at once when the permission is already held, otherwise it asks for it with request code 9
 * (storage) or 10 (camera). `onPermissionResult` maps that code back to the action or to the
 * matching denied callback.
 */
package au.com.alrirex.activity.account;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Permission checks and request results for ExpenseEditActivity.
 */
final class ExpensePermissions {

	private static final String[] storagePermissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
	private static final String[] cameraPermissions = new String[] { Manifest.permission.CAMERA };

	static void onPermissionResult(ExpenseEditActivity activity, int requestCode, int[] grantResults) {
		if (requestCode == 9) {
			// When the app targets an SDK below 23, the grant results are ignored and the
			// permission actually held decides.
			if (activity.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
				activity.onStoragePermissionDenied();
			} else {
				// The action proceeds only when `verifyPermissions` accepts the grant results,
				// otherwise the denied callback runs.
				if (PermissionUtils.verifyPermissions(grantResults)) {
					activity.onPickImageClicked();
				} else {
					activity.onStoragePermissionDenied();
				}
			}
		} else if (requestCode == 10) {
			if (activity.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(activity, cameraPermissions)) {
				activity.onCameraPermissionDenied();
			} else {
				if (PermissionUtils.verifyPermissions(grantResults)) {
					activity.captureImage();
				} else {
					activity.onCameraPermissionDenied();
				}
			}
		}
	}

	static void requestCameraPermission(ExpenseEditActivity activity) {
		String[] PERMISSIONS = cameraPermissions;
		int requestType = 10;
		// These codes must match the ones `onPermissionResult` checks.
		if (PermissionUtils.hasSelfPermissions(activity, PERMISSIONS)) {
			activity.captureImage();
		} else {
			ActivityCompat.requestPermissions(activity, PERMISSIONS, requestType);
		}
	}

	static void requestStoragePermission(ExpenseEditActivity activity) {
		String[] PERMISSIONS = storagePermissions;
		int requestType = 9;
		if (PermissionUtils.hasSelfPermissions(activity, PERMISSIONS)) {
			activity.onPickImageClicked();
		} else {
			ActivityCompat.requestPermissions(activity, PERMISSIONS, requestType);
		}
	}
}
