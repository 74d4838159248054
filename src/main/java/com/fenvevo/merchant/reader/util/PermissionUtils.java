/*
 * Asks for runtime permissions behind an explanation dialog. Each public request method picks a
 * permission with its icon and texts, and one of two requestPermission overloads shows the dialog.
 * When continue is pressed, the system prompt is raised if Android would show a rationale or the
 * stored per-permission flag allows asking; otherwise the app's settings page opens. That flag
 * lives in IdentityPreferencesManager: setCanAskPermission writes it from the current rationale
 * state, and getCanAskPermission reads it.
 */
package com.fenvevo.merchant.reader.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.reader.R;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.helpers.PermissionDialogHelper;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;
import com.fenvevo.merchant.reader.ui.interfaces.PermissionExplanationDialogListener;

public class PermissionUtils {

    private static Boolean canShowExplanation(@NonNull final Activity activity, final String permission) {
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The rationale for fine location is checked via coarse location
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Reads the flag stored by setCanAskPermission through the shared ReaderModuleCoreState
     * instance.
     */
    private static Boolean getCanAskPermission(String permissionName) {
        return ReaderModuleCoreState.Instance().get(IdentityPreferencesManager.class).canAskPermission(permissionName);
    }

    public static boolean hasCameraPermission(@NonNull Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermissions(@NonNull Context activity) {
        // True only when coarse and fine location are both granted.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteExternalStoragePermission(@NonNull final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(final Fragment fragment, final int requestCode) {
        // Goes through the fragment overload, so the result reaches the fragment.
        requestPermission(fragment,
                requestCode,
                Manifest.permission.CAMERA,
                R.drawable.vector_permission_camera_explanation,
                R.string.sumup_verification_camera_permission_request_title,
                R.string.sumup_camera_permission_request_text);
    }

    public static void requestLocationPermissions(@NonNull final Activity activity, final int requestCode) {
        // Requests one missing permission per call, coarse before fine: with coarse granted and
        // fine not, fine is requested. Callers must check hasLocationPermissions first, because
        // calling with both granted throws.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(activity,
                    requestCode,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    R.drawable.vector_permission_location_explanation,
                    R.string.sumup_location_permission_request_title,
                    R.string.sumup_location_permission_request_text);
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(activity,
                    requestCode,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    R.drawable.vector_permission_location_explanation,
                    R.string.sumup_location_permission_request_title,
                    R.string.sumup_location_permission_request_text);
        } else {
            throw new IllegalStateException("Permission already granted, should not have been requested");
        }
    }

    private static void requestPermission(@NonNull final Activity activity,
                                          final int requestCode,
                                          final String permissionType,
                                          @DrawableRes final int iconResourceId,
                                          @StringRes final int titleResourceId,
                                          @StringRes final int messageResourceId) {
        // Nothing is requested until the user presses continue, and the decision below is made at
        // click time, not when the dialog opens.
        PermissionDialogHelper.showPermissionExplanationDialog(activity, new PermissionExplanationDialogListener() {
            @Override
            public void onPermissionContinueButtonClicked() {
                // True when Android would show a rationale or the stored flag allows asking;
                // otherwise the user is sent to the settings page to grant it there.
                if (canShowExplanation(activity, permissionType) || getCanAskPermission(permissionType)) {
                    String[] permissionTypes = new String[]{permissionType};

                    // Below API 26, only the single permission chosen by the caller is requested.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Location permissions are requested together, fine and coarse.
                        if (permissionType.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                                permissionType.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            permissionTypes = new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION};
                        }
                    }

                    ActivityCompat.requestPermissions(activity, permissionTypes, requestCode);
                } else {
                    startSettingsActivity(activity);
                }
            }
        }, iconResourceId, titleResourceId, messageResourceId);
    }

    private static void requestPermission(final Fragment fragment,
                                          final int requestCode,
                                          final String permissionType,
                                          @DrawableRes final int iconResourceId,
                                          @StringRes final int titleResourceId,
                                          @StringRes final int messageResourceId) {
        // Follows the same flow as the Activity overload, but the request goes through the
        // fragment so the result reaches the fragment's callback, and location is never widened to
        // both. The fragment must be attached at show time and at click time, since getActivity()
        // is read at both.
        PermissionDialogHelper.showPermissionExplanationDialog(fragment.getActivity(), new PermissionExplanationDialogListener() {
            @Override
            public void onPermissionContinueButtonClicked() {
                if (canShowExplanation(fragment.getActivity(), permissionType) || getCanAskPermission(permissionType)) {
                    String[] permissionTypes = new String[]{permissionType};

                    fragment.requestPermissions(permissionTypes, requestCode);
                } else {
                    startSettingsActivity(fragment.getActivity());
                }
            }
        }, iconResourceId, titleResourceId, messageResourceId);
    }

    public static void requestWriteExternalStoragePermission(final Activity activity, final int requestCode) {
        // Uses the Activity overload, so the result arrives at the activity.
        requestPermission(activity, requestCode,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.drawable.vector_permission_storage_explanation,
                R.string.sumup_label_external_storage,
                R.string.sumup_external_storage_permission_request_text);
    }

    public static void setCanAskPermission(final Activity activity, final String permissionName) {
        // Stores whether Android would show a rationale right now; a later continue click reads
        // this value through getCanAskPermission.
        Boolean currentState = canShowExplanation(activity, permissionName);
        ReaderModuleCoreState.Instance().get(IdentityPreferencesManager.class).setCanAskPermission(permissionName, currentState);
    }

    public static void startSettingsActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the settings screen at this app's own details page.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Could not start Settings app.", e);
        }
    }

    public static void requestCameraPermission(Activity activity, int requestCode) {
        // Activity counterpart of the fragment camera request, with the same icon and texts.
        requestPermission(activity,
                requestCode,
                Manifest.permission.CAMERA,
                R.drawable.vector_permission_camera_explanation,
                R.string.sumup_verification_camera_permission_request_title,
                R.string.sumup_camera_permission_request_text);
    }
}
